// Stand-in for com.alexbbb.uploadservice (not served): what to upload, where, and the notification texts (kept, not shown).
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UploadRequest {
    final Context context;
    final String uploadId, url;
    String method = "POST";
    final List<String[]> params = new ArrayList<>();
    // {path, parameterName, fileName, contentType}
    final List<String[]> files = new ArrayList<>();
    Object[] notificationConfig;

    public UploadRequest(Context context, String uploadId, String url) {
        this.context = context;
        this.uploadId = uploadId;
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void addParameter(String name, String value) {
        params.add(new String[]{name, value});
    }

    public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
        files.add(new String[]{path, parameterName, fileName, contentType});
    }

    public void setNotificationConfig(int icon, String title, String message, String completed, String error,
                                      boolean autoClear) {
        // The library shows an upload notification with this icon and these texts; this stub only
        // stores them in the request.
        notificationConfig = new Object[]{icon, title, message, completed, error, autoClear};
    }
}
