// Stand-in for Google Play services' Status: the result of a call; the stand-in's calls succeed.
package com.google.android.gms.common.api;

public final class Status {
}
