// Stand-in for the Facebook SDK's LoginManager: signs in the Facebook account the device holds, with no login dialog.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;
    private static volatile String deviceAccessToken;

    private FacebookCallback<LoginResult> callback;

    /**
     * The Facebook account signed in on the device, as its access token; null when there is none.
     */
    public static void setDeviceAccessToken(String accessToken) {
        deviceAccessToken = accessToken;
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * Answers on the main thread: onSuccess with the device's account, or onCancel, as a user closing
     * the dialog, when the device holds none.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> registered = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String token = deviceAccessToken;
                if (registered == null) return;
                if (token == null) {
                    registered.onCancel();
                    return;
                }
                AccessToken accessToken = new AccessToken(token);
                AccessToken.setCurrentAccessToken(accessToken);
                registered.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
