// Stand-in for the Facebook SDK's GraphRequest: asks the Graph part of the local server replacement over HTTP.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    /**
     * Requests go to a server on localhost port 8765, not to Facebook's Graph API host, and the
     * path has no API version.
     */
    private static final String GRAPH_URL = "http://localhost:8765/graph/";

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Runs the request on its own thread and hands the response to the callback on the main thread.
     */
    public void executeAsync() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = execute();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    private GraphResponse execute() {
        try {
            StringBuilder url = new StringBuilder(GRAPH_URL).append(graphPath);
            char separator = '?';
            for (String key : parameters.keySet()) {
                url.append(separator).append(encode(key)).append('=').append(encode(String.valueOf(parameters.get(key))));
                separator = '&';
            }
            if (accessToken != null) url.append(separator).append("access_token=").append(encode(accessToken.getToken()));

            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            try {
                int status = connection.getResponseCode();
                if (status < 400) return new GraphResponse(read(connection.getInputStream()), null);
                String body = read(connection.getErrorStream());
                return new GraphResponse(body, new FacebookRequestError(status, body));
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            return new GraphResponse(null, new FacebookRequestError(-1, ex.toString()));
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }
}
