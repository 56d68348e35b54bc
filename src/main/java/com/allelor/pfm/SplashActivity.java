/*
 * Shows the splash screen and, after a timed count, opens the login screen or the main screen
 * depending on the saved login flag. onCreate reads that flag: a logged-in user gets a short wait
 * with the progress wheel hidden, and others get the entrance animations and a longer wait.
 * beginYourTask runs the count on a background thread that sleeps between steps, then posts the
 * navigation to the UI thread through myHandler. onDestroy interrupts that thread to end the count
 * early.
 */
package com.allelor.pfm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.eftimoff.androidplayer.Player;
import com.eftimoff.androidplayer.actions.property.PropertyAction;
import com.eftimoff.androidplayer.listeners.PlayerEndListener;
import com.eftimoff.androidplayer.listeners.PlayerStartListener;
import com.allelor.others.UserDetails;
import com.pnikosis.materialishprogress.ProgressWheel;

public class SplashActivity extends AppCompatActivity {
    /**
     * Milliseconds slept per step; with 100 steps, the logged-out wait is about 100 × 65 = 6500
     * ms.
     */
    private static int SPLASH_TIME_OUT = 65;
    /**
     * Last value returned by performTask; the loop ends once it reaches 100. It is written by the
     * background thread.
     */
    private int progressStatus = 0;
    private ProgressWheel progressWheel;
    private LinearLayout layout;
    private ImageView iv;


    /**
     * Created while the activity is constructed on the main thread, so runnables that splashThread
     * posts to it run on the UI thread.
     */
    private Handler myHandler = new Handler();
    /**
     * Each instance counts on its own. beginYourTask resets it to 0 on every start.
     */
    private int myProgress;
    private Thread splashThread;
    private SharedPreferences pref;

    /**
     * Empty callbacks handed to the Player in animateSampleThree.
     */
    private PlayerStartListener playerStartListener = new PlayerStartListener() {
        @Override
        public void onStart() {
        }
    };

    private PlayerEndListener playerEndListener = new PlayerEndListener() {
        @Override
        public void onEnd() {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        pref = this.getSharedPreferences(UserDetails.USER_PREFERENCES, Context.MODE_PRIVATE);
        iv = (ImageView) findViewById(R.id.logo);
        layout = (LinearLayout) findViewById(R.id.splash_title_detail_layout);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel_splash);
        // Logged-in users get 100 steps of 5 ms, about 500 ms, with the wheel invisible and no
        // animation.
        if (pref.getBoolean(UserDetails.IS_USER_LOGIN, false)) {
            progressWheel.setVisibility(View.INVISIBLE);
            beginYourTask(5);
        } else {
            // Everyone else sees the animations while the count runs with SPLASH_TIME_OUT per
            // step.
            StartAnimations();
            beginYourTask(SPLASH_TIME_OUT);
        }
    }


    private void StartAnimations() {
        // Fades the whole splash_layout with R.anim.alpha; reset and clearAnimation make it start
        // again from its first frame.
        final Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
        anim.reset();
        FrameLayout layout = (FrameLayout) findViewById(R.id.splash_layout);
        layout.clearAnimation();
        layout.startAnimation(anim);

        // this.layout is the title and detail LinearLayout field, not the local FrameLayout
        // declared above.
        animateSampleOne(progressWheel, this.layout, iv);

    }

    /**
     * Chains three actions with then(), so they play one after another: the logo rises 200 px and
     * fades to 0.4 alpha (550 ms), the title shrinks to zero size (550 ms), and the wheel drops
     * 500 px and fades out (350 ms), about 1450 ms in all.
     */
    private void animateSampleOne(View wheelView, View titleView, View logoView) {
        PropertyAction titleAction = PropertyAction.newPropertyAction(titleView)
                .scaleX(0.0f)
                .scaleY(0.0f)
                .duration(550)
                .interpolator(new AccelerateDecelerateInterpolator())
                .build();

        PropertyAction logoAction = PropertyAction.newPropertyAction(logoView)
                .interpolator(new DecelerateInterpolator())
                .translationY(-200)
                .duration(550)
                .alpha(0.4f)
                .build();


        PropertyAction wheelAction = PropertyAction.newPropertyAction(wheelView)
                .translationY(500)
                .duration(350)
                .alpha(0f)
                .build();

        Player.init()
                .animate(logoAction)
                .then()
                .animate(titleAction)
                .then()
                .animate(wheelAction)
                .play();

    }

    /**
     * Plays, in order, animView rising 200 px and fading to 0.4 after a 1233 ms delay, then
     * rotateView turning -180° while shrinking to 0.1 and sliding 200 px left, then followerView
     * dropping 200 px and fading out, each for 750 ms, and reports to the empty start and end
     * listeners.
     */
    private void animateSampleThree(View animView, View rotateView, View followerView) {
        PropertyAction mAction = PropertyAction.newPropertyAction(animView)
                .interpolator(new DecelerateInterpolator())
                .translationY(-200)
                .duration(750)
                .delay(1233)
                .alpha(0.4f)
                .build();

        PropertyAction mAction2 = PropertyAction.newPropertyAction(followerView)
                .translationY(200)
                .duration(750)
                .alpha(0f)
                .build();


        PropertyAction mAction3 = PropertyAction.newPropertyAction(rotateView)
                .rotation(-180.f)
                .scaleX(0.1f)
                .scaleY(0.1f)
                .translationX(-200f)
                .duration(750)
                .build();


        Player.init()
                .setPlayerStartListener(playerStartListener)
                .setPlayerEndListener(playerEndListener)
                .animate(mAction)
                .then()
                .animate(mAction3)
                .then()
                .animate(mAction2)
                .play();
    }


    public void beginYourTask(final int splash_time_out) {

        myProgress = 0;

        // Counts up to 100 steps of splash_time_out ms, then opens the next screen. onDestroy stops it.
        splashThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps once and takes the next count, so the loop runs 100 times
                // unless interrupted, in which case performTask returns 100 at once.
                while (progressStatus < 100) {
                    progressStatus = performTask();

                    // The posted runnable is empty, so nothing on screen changes per step.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                // Reached after a full count or after an interruption, which is why the posted
                // code checks the lifecycle before navigating.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A splash that was left or recreated meanwhile opens nothing
                        if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                            return;
                        }

                        // The login flag is read again here, so its value at the end of the count
                        // picks the target; finish() takes the splash off the back stack, so back
                        // does not return to it.
                        if (!pref.getBoolean(UserDetails.IS_USER_LOGIN, false)) {
                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }

                    }
                });
            }

            private int performTask() {

                try {
                    Thread.sleep(splash_time_out);
                } catch (InterruptedException e) {
                    // Interrupted by onDestroy: the count ends here
                    return 100;
                }

                // Pre-increment returns the new count: 1 on the first step and 100 on the last.
                return ++myProgress;
            }
        });
        splashThread.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // splashThread is always set by now, because both branches of onCreate call beginYourTask;
        // the interrupt wakes its sleep, which performTask turns into 100.
        splashThread.interrupt();
    }
}
