/*
 * Sends one POST whose body is content encoded by PayloadCodec with the two flags, and decodes the
 * response with the same flags. The work runs on a pool thread; onPostExecute hands the string, or
 * null on any failure, to the callback on the main thread, which CheckCallback relies on.
 */
package com.c3733.sdk.update.net;

import android.os.AsyncTask;
import android.util.Log;

import com.c3733.sdk.update.parse.PayloadCodec;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST 编码后的 content，把解码后的应答交给回调（主线程）；请求失败时为 null
 */
public class HttpPostTask extends AsyncTask<Void, Void, String> {

    public interface Callback {
        void onResult(String response);
    }

    private final String url;
    private final String content;
    private final boolean isBase64;
    private final boolean isGzip;
    private final Callback callback;

    public HttpPostTask(String url, String content, boolean isBase64, boolean isGzip, Callback callback) {
        this.url = url;
        this.content = content;
        this.isBase64 = isBase64;
        this.isGzip = isGzip;
        this.callback = callback;
    }

    // 与仍未应答的请求并行执行，超时后才能询问下一个服务器
    public void execute() {
        // The default execute queues tasks serially, so a hung request would hold back the next
        // host's.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(PayloadCodec.encode(content, isBase64, isGzip));
            out.close();
            return PayloadCodec.decode(conn.getInputStream(), isBase64, isGzip);
        } catch (Exception e) {
            Log.w("sdk-update", "request to " + url + " failed: " + e);
            // null is the failure signal; CheckCallback answers it by asking the next host.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onResult(result);
    }
}
