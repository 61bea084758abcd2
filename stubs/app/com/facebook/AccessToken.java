// Stand-in for the Facebook SDK's AccessToken: the current token is kept in the app's SharedPreferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AccessToken {
    static final CopyOnWriteArrayList<AccessTokenTracker> trackers = new CopyOnWriteArrayList<AccessTokenTracker>();

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        String token = prefs().getString("token", null);
        return token == null ? null : new AccessToken(token);
    }

    /**
     * Trackers hear of the change only when the token differs from the current one.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken = getCurrentAccessToken();
        String token = accessToken == null ? null : accessToken.token;
        if (oldAccessToken == null ? token == null : oldAccessToken.token.equals(token)) return;

        prefs().edit().putString("token", token).commit();
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, accessToken);
        }
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences("com.facebook.AccessTokenManager", Context.MODE_PRIVATE);
    }
}
