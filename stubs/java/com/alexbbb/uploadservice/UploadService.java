// Stand-in for com.alexbbb.uploadservice (not served): a multipart/form-data upload on a background thread, status sent as broadcasts.
package com.alexbbb.uploadservice;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class UploadService {
    static final String ACTION = "com.alexbbb.uploadservice.broadcast.status";

    public static void startUpload(final UploadRequest request) throws FileNotFoundException {
        for (String[] f : request.files) {
            if (!new File(f[0]).isFile()) throw new FileNotFoundException(f[0]);
        }
        // In this stub the upload runs on a plain thread after checking only that each file
        // exists, and the setNotificationConfig texts are never shown. The library instead passes
        // the request to its own Android service, which shows an upload notification built from
        // those texts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(request);
            }
        }).start();
    }

    private static void upload(UploadRequest r) {
        try {
            String boundary = "----upload" + System.nanoTime();
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            for (String[] p : r.params) {
                fields.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n"
                        + p[1] + "\r\n").getBytes("UTF-8"));
            }
            byte[][] heads = new byte[r.files.size()][];
            byte[] tail = ("--" + boundary + "--\r\n").getBytes("UTF-8");
            long total = fields.size() + tail.length;
            for (int i = 0; i < heads.length; i++) {
                String[] f = r.files.get(i);
                heads[i] = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[1] + "\"; filename=\""
                        + f[2] + "\"\r\nContent-Type: " + f[3] + "\r\n\r\n").getBytes("UTF-8");
                total += heads[i].length + new File(f[0]).length() + 2;
            }
            HttpURLConnection c = (HttpURLConnection) new URL(r.url).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod(r.method);
            c.setFixedLengthStreamingMode((int) total);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = c.getOutputStream();
            out.write(fields.toByteArray());
            long sent = fields.size();
            int percent = -1;
            byte[] buf = new byte[8192];
            for (int i = 0; i < heads.length; i++) {
                out.write(heads[i]);
                sent += heads[i].length;
                InputStream in = new FileInputStream(r.files.get(i)[0]);
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    sent += n;
                    if (sent * 100 / total != percent) {
                        percent = (int) (sent * 100 / total);
                        send(r, status(r, 0).putExtra("progress", percent));
                    }
                }
                in.close();
                out.write("\r\n".getBytes());
            }
            out.write(tail);
            out.close();
            send(r, status(r, 0).putExtra("progress", 100));
            int code = c.getResponseCode();
            Scanner s = new Scanner(code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A");
            String body = s.hasNext() ? s.next() : "";
            send(r, status(r, 2).putExtra("code", code).putExtra("body", body));
        } catch (Exception e) {
            send(r, status(r, 1).putExtra("error", e));
        }
    }

    // status: 0 progress, 1 error, 2 completed
    private static Intent status(UploadRequest r, int status) {
        return new Intent(ACTION).setPackage(r.context.getPackageName()).putExtra("id", r.uploadId)
                .putExtra("status", status);
    }

    private static void send(final UploadRequest r, final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                r.context.sendBroadcast(intent);
            }
        });
    }
}
