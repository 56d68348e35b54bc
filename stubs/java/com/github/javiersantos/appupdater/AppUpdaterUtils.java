// Stand-in for com.github.javiersantos.appupdater (not served): fetches the JSON manifest, compares its version code with the installed one, reports on the main thread.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class AppUpdaterUtils {
    private final Context context;
    private String url;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    // Only UpdateFrom.JSON exists here.
    public AppUpdaterUtils setUpdateFrom(UpdateFrom from) {
        return this;
    }

    public AppUpdaterUtils setUpdateJSON(String url) {
        this.url = url;
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Handler main = new Handler(Looper.getMainLooper());
                // Any failure before the body is read, including a bad status or a timeout, is
                // reported as NETWORK_NOT_AVAILABLE. The library gives that error when it finds no
                // network connection before fetching.
                AppUpdaterError stage = AppUpdaterError.NETWORK_NOT_AVAILABLE;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(15000);
                    String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                    stage = AppUpdaterError.JSON_ERROR;
                    JSONObject json = new JSONObject(body);
                    final Update update = new Update(json.getString("latestVersion"), json.getInt("latestVersionCode"),
                            json.optString("releaseNotes"), new URL(json.getString("url")));
                    final boolean newer = update.getLatestVersionCode() > context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(update, newer);
                        }
                    });
                } catch (Exception e) {
                    final AppUpdaterError error = stage;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(error);
                        }
                    });
                }
            }
        }).start();
    }

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }
}
