// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context; initializing finishes at once.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        applicationContext = context.getApplicationContext();
        if (callback != null) callback.onInitialized();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
