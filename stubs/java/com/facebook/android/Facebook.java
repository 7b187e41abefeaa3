/*
 * Stand-in for the Facebook SDK's Facebook class (a sign-in service that can't be had here).
 * authorize signs in the user that the settings facebook.user.id and facebook.user.name name;
 * request answers "me" with that user and keeps posts to "me/feed".
 */
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static final long SESSION_LENGTH = 60L * 60 * 1000;
    private static final List<Bundle> posts = new ArrayList<Bundle>();

    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long accessExpires) {
        this.accessExpires = accessExpires;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        String userId = System.getProperty("facebook.user.id");
        if (userId == null) {
            listener.onCancel();
            return;
        }
        accessToken = "token-" + userId;
        accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    public String request(String graphPath, Bundle parameters, String httpMethod) throws MalformedURLException, IOException {
        if (!isSessionValid()) {
            return "{\"error\":{\"message\":\"An active access token must be used.\"}}";
        }
        String userId = accessToken.substring("token-".length());
        if (graphPath.equals("me")) {
            return "{\"id\":" + quote(userId) + ",\"name\":" + quote(System.getProperty("facebook.user.name", "")) + "}";
        }
        if (graphPath.equals("me/feed") && "POST".equals(httpMethod)) {
            synchronized (posts) {
                posts.add(new Bundle(parameters));
                return "{\"id\":" + quote(userId + "_" + posts.size()) + "}";
            }
        }
        throw new MalformedURLException("Unknown graph path: " + graphPath);
    }

    /** The posts made so far, for the tests. */
    public static List<Bundle> getPosts() {
        synchronized (posts) {
            return new ArrayList<Bundle>(posts);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
