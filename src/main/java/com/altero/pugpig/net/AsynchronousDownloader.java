/*
 * Turns a URLRequest into an OkHttp call, runs the call on OkHttp's threads and posts the outcome
 * to the main looper, so the completion handler always runs on the main thread. The constructor
 * does all the work, and the object keeps no state of its own. A download can fail in two places:
 * while the request is built and while the body is read. Both failures reach the handler as a null
 * response with the exception.
 */
package com.altero.pugpig.net;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a URLRequest as soon as it is built and hands the outcome to the completion handler on the
 * main thread. A request body is sent as an HTML form unless the request says otherwise.
 */
public class AsynchronousDownloader {
    /**
     * One client is shared by every download, so all calls use its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    public AsynchronousDownloader(URLRequest request, AsynchronousDownloadCompletionHandler completionHandler) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Request httpRequest;
        // The builder throws for a bad URL, or for a method that does not fit the body, such as
        // GET with a body or POST without one. That exception goes to the handler instead of
        // escaping the constructor.
        try {
            byte[] body = request.getHTTPBody();
            httpRequest = new Request.Builder()
                    .url(request.getURL())
                    .method(request.getHTTPMethod(), body != null ? RequestBody.create(body, FORM) : null)
                    .build();
        } catch (Exception e) {
            mainHandler.post(() -> completionHandler.run(null, null, e));
            return;
        }

        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // The try-with-resources closes the response once its body has been read into
                // memory.
                try (Response r = response) {
                    byte[] data = r.body() != null ? r.body().bytes() : null;
                    URLResponse urlResponse = new URLResponse(r.code());
                    mainHandler.post(() -> completionHandler.run(urlResponse, data, null));
                } catch (IOException e) {
                    // A failed body read is reported like a failed call, so the handler still runs
                    // exactly once.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> completionHandler.run(null, null, e));
            }
        });
    }
}
