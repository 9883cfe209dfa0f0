/*
 * Connects FairBid rewarded-video ads to native code. SetActivity must run before Init, because
 * Init starts the SDK with the stored activity, then calls native InitFyber, then registers one
 * listener that forwards show, hide, availability and reward events to the native methods.
 * RequestVideo asks for an ad and clears the two shared flags, and ShowVideo displays the ad only
 * if the SDK reports it available. The flags rewarded and closedEarly coordinate onCompletion,
 * onHide and OnGotReward so that the listener itself reports a reward at most once per request.
 */
package com.g5e;

import android.app.Activity;
import android.util.Log;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;

public class FyberWrapper {

    public static void SetActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void Init() {
        Log.w("[Fyber]", "Fyber init");

        com.fyber.FairBid.configureForAppId("112909").a().start(currentActivity);

        InitFyber();

        Rewarded.setRewardedListener(new RewardedListener() {
            @Override
            public void onRequestStart(String placementId) {

            }

            @Override
            public void onShow(String placementId, ImpressionData impressionData) {
                Log.w("[Fyber]", "Fyber onShow");
                OnShown();
            }

            @Override
            public void onClick(String placementId) {
                Log.w("[Fyber]", "Fyber onClick");
            }

            @Override
            public void onHide(String placementId) {
                Log.w("[Fyber]", "Fyber onHide");
                OnHide();
                // A hide grants the reward only if onCompletion neither rewarded nor flagged an
                // early close. For example, if completion never arrives, both flags are still
                // false, so OnComplete fires here. After an early close, closedEarly is true and
                // nothing is granted.
                if (!rewarded && !closedEarly)
                    OnGotReward(placementId);
            }

            @Override
            public void onShowFailure(String placementId, ImpressionData impressionData) {
                Log.w("[Fyber]", "Fyber onShowFailure");
            }

            @Override
            public void onAvailable(String placementId) {
                Log.w("[Fyber]", "Fyber onAvailable");
                OnAvailable(placementId);
            }

            @Override
            public void onUnavailable(String placementId) {
                Log.w("[Fyber]", "Fyber onUnavailable at placement " + placementId);
                OnUnavailable(placementId);
            }

            @Override
            public void onCompletion(String placementId, boolean completed) {
                // Once a reward has been reported, a later completion for the same request is
                // ignored.
                if (rewarded) {
                    return;
                }

                Log.w("[Fyber]", "Fyber onCompletion");
                if (completed) {
                    OnGotReward(placementId);
                } else {
                    // Marks the early close so the following onHide does not grant the reward.
                    closedEarly = true;
                    OnHide();
                }
            }
        });
    }

    public static void ShowVideo(String placementId) {
        Log.w("[Fyber]", "Showing video on placement " + placementId);

        if (Rewarded.isAvailable(placementId)) {
            Rewarded.show(placementId, currentActivity);
        } else {
            Log.w("[Fyber]", "Requested video is not available!");
        }
    }

    public static void RequestVideo(String placementId) {
        Log.w("[Fyber]", "Requested video on placement " + placementId);

        Rewarded.request(placementId);

        // Clearing the flags after each request makes every new ad start without a reward or early
        // close recorded.
        rewarded = false;
        closedEarly = false;
    }

    /**
     * Setting rewarded makes later onCompletion and onHide calls skip their reward paths. Clearing
     * closedEarly keeps the two flags consistent.
     */
    public static void OnGotReward(String placementId) {
        rewarded = true;
        closedEarly = false;
        OnComplete(placementId);
    }

    public static native void InitFyber();

    public static native void OnShown();

    public static native void OnHide();

    public static native void OnAvailable(String placementId);

    public static native void OnUnavailable(String placementId);

    public static native void OnComplete(String placementId);

    private static Activity currentActivity;
    private static boolean rewarded;
    private static boolean closedEarly;
}
