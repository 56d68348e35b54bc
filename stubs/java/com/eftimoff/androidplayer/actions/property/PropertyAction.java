// Stand-in for com.eftimoff.androidplayer (not served): one view's property animation, run with ViewPropertyAnimator.
package com.eftimoff.androidplayer.actions.property;

import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;

public class PropertyAction {
    private final View view;
    // scaleX, scaleY, translationX, translationY, alpha, rotation; NaN = not animated
    private final float[] to = {Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN};
    private long duration = 300, delay;
    private TimeInterpolator interpolator;

    private PropertyAction(View view) {
        this.view = view;
    }

    public static Builder newPropertyAction(View view) {
        return new Builder(view);
    }

    public void start(Runnable onEnd) {
        ViewPropertyAnimator a = view.animate().setDuration(duration).setStartDelay(delay);
        if (interpolator != null) a.setInterpolator(interpolator);
        if (!Float.isNaN(to[0])) a.scaleX(to[0]);
        if (!Float.isNaN(to[1])) a.scaleY(to[1]);
        if (!Float.isNaN(to[2])) a.translationX(to[2]);
        if (!Float.isNaN(to[3])) a.translationY(to[3]);
        if (!Float.isNaN(to[4])) a.alpha(to[4]);
        if (!Float.isNaN(to[5])) a.rotation(to[5]);
        a.withEndAction(onEnd);
    }

    public static class Builder {
        private final PropertyAction a;

        Builder(View view) {
            a = new PropertyAction(view);
        }

        private Builder set(int i, float v) {
            a.to[i] = v;
            return this;
        }

        public Builder scaleX(float v) { return set(0, v); }

        public Builder scaleY(float v) { return set(1, v); }

        public Builder translationX(float v) { return set(2, v); }

        public Builder translationY(float v) { return set(3, v); }

        public Builder alpha(float v) { return set(4, v); }

        public Builder rotation(float v) { return set(5, v); }

        public Builder duration(long ms) {
            a.duration = ms;
            return this;
        }

        public Builder delay(long ms) {
            a.delay = ms;
            return this;
        }

        public Builder interpolator(TimeInterpolator i) {
            a.interpolator = i;
            return this;
        }

        public PropertyAction build() {
            return a;
        }
    }
}
