/*
 * Runs one POST on a new thread. The constructor fixes the body, the target URL and the callback.
 * execute opens the connection, writes the UTF-8 JSON body and reads a 200 response fully into a
 * string. Whatever happens on the worker ends as one Runnable posted to the main looper, which
 * calls either onSuccess or onFailure.
 */
package base.common.app.network.request;

import android.content.Context;
import android.os.Handler;

import com.telvotec.nationale.core.basecore.NationaleApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON body to the API (the given url, else the account's API URL setting) off the main
 * thread, and hands the answer to the callback on the main thread.
 */
public class ApiRequestTask {
    public interface Callback {
        void onSuccess(String response);
        void onFailure(String error);
    }

    private final Context context;
    private final String jsonBody;
    private final String url;
    private final Callback callback;

    public ApiRequestTask(Context context, boolean showProgress, String jsonBody, String url, Callback callback) {
        this.context = context;
        this.jsonBody = jsonBody;
        // A null url falls back to the account's apiUrl, read at construction time, so
        // NationaleApplication.instance must already hold its account settings by then.
        this.url = url != null ? url : NationaleApplication.instance.accountSettings.apiUrl;
        this.callback = callback;
    }

    public void execute() {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                String error = null;
                try {
                    HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
                    request.setRequestMethod("POST");
                    request.setConnectTimeout(15000);
                    request.setReadTimeout(30000);
                    request.setDoOutput(true);
                    request.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = request.getOutputStream();
                    out.write(jsonBody.getBytes("UTF-8"));
                    out.close();
                    if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = request.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        // Reads until read returns a count that is not positive. The bytes are
                        // decoded as UTF-8 only after the whole body is in memory, so a multi-byte
                        // character split across two buffers stays intact.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                        response = body.toString("UTF-8");
                    } else {
                        error = "HTTP " + request.getResponseCode();
                    }
                    request.disconnect();
                } catch (Exception err) {
                    // Any failure, timeouts included (15 s to connect, 30 s to read), reaches
                    // onFailure with the exception's message. If the exception has no message, the
                    // text is null.
                    error = String.valueOf(err.getMessage());
                }
                final String result = response;
                final String failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A 200 with an empty body gives an empty string that is not null, so it
                        // still reaches onSuccess. A 404 reaches onFailure as HTTP 404.
                        if (result != null) {
                            callback.onSuccess(result);
                        } else {
                            callback.onFailure(failure);
                        }
                    }
                });
            }
        }).start();
    }
}
