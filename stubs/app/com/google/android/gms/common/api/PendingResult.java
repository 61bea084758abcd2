// Stand-in for Google Play services' PendingResult: the stand-in's calls are done when they return.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    public boolean isCanceled() {
        return false;
    }
}
