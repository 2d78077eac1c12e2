/*
 * Sends one JSON POST off the UI thread with AsyncTask. execute() calls the callback's preExecute
 * first, doInBackground then writes the body and reads the reply, and onPostExecute hands that
 * string, or null, back. All inputs are fixed at construction and an AsyncTask runs only once, so
 * every post needs a new instance.
 */
package com.brirovo.kiddopia.httpconnection;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a JSON body to a url in the background and hands the server's answer to the callback on
 * the UI thread: the response body, or null when the post failed or the server refused it.
 */
public class HttpConnectionPost extends AsyncTask<Void, Void, String> {

    private final JSONObject body;
    private final HttpCallBack callBack;
    private final String url;

    public HttpConnectionPost(JSONObject body, HttpCallBack callBack, String url) {
        this.body = body;
        this.callBack = callBack;
        this.url = url;
    }

    @Override
    protected void onPreExecute() {
        callBack.preExecute();
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Closing the stream ends the body before the response code is asked for; the bytes
            // are UTF-8 to match the charset named in Content-Type.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status of 400 or more gives null without reading the error body, the same as an
            // IOException, so a callback cannot tell the two apart.
            if (connection.getResponseCode() >= 400) {
                return null;
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            Log.e("HttpConnectionPost", "POST failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callBack.postExecute(result);
    }

    /**
     * Collects the whole stream in 4 KB reads and decodes it once as UTF-8, so a multi-byte
     * character split between two reads still comes out whole; the stream is closed afterwards.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
