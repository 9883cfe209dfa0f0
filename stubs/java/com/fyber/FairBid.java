// Stands in for com.fyber.FairBid (FairBid SDK), by the shrunk name the app calls: configureForAppId(..).a() is
// the configuration (a() turns on an option that the stand-in keeps and does not act on); start records the app id.
package com.fyber;

import android.app.Activity;

public class FairBid {
    private static volatile String startedAppId;

    private final String appId;
    private boolean option;

    private FairBid(String appId) {
        this.appId = appId;
    }

    public static FairBid configureForAppId(String appId) {
        return new FairBid(appId);
    }

    public FairBid a() {
        option = true;
        return this;
    }

    public void start(Activity activity) {
        startedAppId = appId;
    }

    /** The app id that start recorded, or null before start. */
    public static String getStartedAppId() {
        return startedAppId;
    }
}
