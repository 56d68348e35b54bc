// Stand-in for com.alexbbb.uploadservice (not served): receives the upload status broadcasts while registered.
package com.alexbbb.uploadservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

// Wraps its BroadcastReceiver instead of extending it: callers' subclasses call their activity's setResult(int, Intent).
public abstract class AbstractUploadServiceReceiver {
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("id");
            switch (intent.getIntExtra("status", 0)) {
                case 0:
                    onProgress(id, intent.getIntExtra("progress", 0));
                    break;
                case 1:
                    onError(id, (Exception) intent.getSerializableExtra("error"));
                    break;
                default:
                    onCompleted(id, intent.getIntExtra("code", 0), intent.getStringExtra("body"));
            }
        }
    };

    public void register(Context context) {
        context.registerReceiver(receiver, new IntentFilter(UploadService.ACTION));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }

    public abstract void onProgress(String uploadId, int progress);

    public abstract void onError(String uploadId, Exception exception);

    public abstract void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage);
}
