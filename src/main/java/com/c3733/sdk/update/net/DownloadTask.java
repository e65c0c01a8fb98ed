/*
 * Copies an HTTP GET response to a file on its own thread, then reports the outcome exactly once.
 * success turns true only after the whole body is written and both streams are closed; any
 * exception leaves it false.
 */
package com.c3733.sdk.update.net;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 把 url 下载到文件 savePath，并告诉回调是否成功
 */
public class DownloadTask extends Thread {

    public interface Callback {
        void onFinished(boolean success);
    }

    private final String url;
    private final String savePath;
    private final Callback callback;

    public DownloadTask(String url, String savePath, Callback callback) {
        this.url = url;
        this.savePath = savePath;
        this.callback = callback;
    }

    @Override
    public void run() {
        boolean success = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(savePath);
            // len is what read returned, so a short last chunk writes only those bytes.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            in.close();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs on this download thread, so callbacks such as DownloadCallback run off the main
        // looper.
        callback.onFinished(success);
    }
}
