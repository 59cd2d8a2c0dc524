// Stand-in for the social photos API's request (com.facebook), which can't be had here: a real
// HTTP GET of the path and parameters against the address in the system property
// "facebook.graphUrl", off the main thread, with the answer handed back on the main thread.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is ignored, and the stub always sends a GET; the SDK's GraphRequest uses the
     * method it is given.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    /**
     * Returns nothing here, unlike the SDK, whose executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final GraphResponse response = execute();
            mainThread.post(() -> callback.onCompleted(response));
        }).start();
    }

    private GraphResponse execute() {
        Uri.Builder uri = Uri.parse(System.getProperty("facebook.graphUrl", "https://graph.facebook.com")
                + graphPath).buildUpon();
        for (String key : parameters.keySet()) {
            uri.appendQueryParameter(key, parameters.getString(key));
        }
        if (accessToken != null) {
            uri.appendQueryParameter("access_token", accessToken.getToken());
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            try {
                if (connection.getResponseCode() != 200) {
                    return new GraphResponse(null, new FacebookException("HTTP " + connection.getResponseCode()));
                }
                byte[] body = connection.getInputStream().readAllBytes();
                return new GraphResponse(new JSONObject(new String(body, "UTF-8")), null);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookException(e.toString()));
        }
    }
}
