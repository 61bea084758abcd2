// Stand-in for the Facebook SDK's AccessTokenTracker: told by AccessToken when the current token changes.
package com.facebook;

public abstract class AccessTokenTracker {
    public AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        AccessToken.trackers.remove(this);
    }
}
