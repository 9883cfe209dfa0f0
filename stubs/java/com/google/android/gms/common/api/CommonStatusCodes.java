// Stands in for com.google.android.gms.common.api.CommonStatusCodes (Google Play services): the codes the app and
// the stand-ins use.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;
    /** Any other code is a failure; this one is what the stand-ins answer for one. */
    public static final int ERROR = 13;
}
