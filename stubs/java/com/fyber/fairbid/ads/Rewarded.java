// Stands in for com.fyber.fairbid.ads.Rewarded (FairBid SDK): plays no real ad. Answers later on the main looper:
// request gives onRequestStart, then onAvailable once FairBid has started (onUnavailable before); a placement is
// available until shown; show gives onShow, onCompletion(id, true) and onHide, or onShowFailure when not available.
// closeNextEarly() is a test's own call: the next ad shown is closed by the user before it ends.
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

import java.util.HashSet;
import java.util.Set;

public class Rewarded {
    private static final Set<String> available = new HashSet<>();
    private static volatile RewardedListener listener;
    private static volatile boolean closeNextEarly;

    public static void setRewardedListener(RewardedListener rewardedListener) {
        listener = rewardedListener;
    }

    public static void request(final String placementId) {
        final boolean started = FairBid.getStartedAppId() != null;
        if (started) {
            synchronized (available) {
                available.add(placementId);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                RewardedListener l = listener;
                if (l == null) return;
                l.onRequestStart(placementId);
                if (started)
                    l.onAvailable(placementId);
                else
                    l.onUnavailable(placementId);
            }
        });
    }

    public static boolean isAvailable(String placementId) {
        synchronized (available) {
            return available.contains(placementId);
        }
    }

    public static void show(final String placementId, Activity activity) {
        final boolean shown;
        synchronized (available) {
            shown = available.remove(placementId);
        }
        final boolean completed = !(shown && closeNextEarly);
        if (shown) closeNextEarly = false;
        post(new Runnable() {
            @Override
            public void run() {
                RewardedListener l = listener;
                if (l == null) return;
                if (!shown) {
                    l.onShowFailure(placementId, new ImpressionData());
                    return;
                }
                l.onShow(placementId, new ImpressionData());
                l.onCompletion(placementId, completed);
                l.onHide(placementId);
            }
        });
    }

    public static void closeNextEarly() {
        closeNextEarly = true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
