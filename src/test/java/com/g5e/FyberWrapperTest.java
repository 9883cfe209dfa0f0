/*
 * Tests FyberWrapper's rewarded-video flow through the callbacks it sends to the engine. setUp
 * binds a launched activity, initializes, requests placement p and idles, so each test starts with
 * InitFyber and OnAvailable recorded. The tests then show the video and compare the recorded
 * callbacks.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Rewarded;

import engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FyberWrapperTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        FyberWrapper.SetActivity(Robolectric.buildActivity(KDNativeActivity.class).setup().get());
        // Idling before Engine.clear drops calls made during activity startup.
        idle();
        Engine.clear();
        FyberWrapper.Init();
        FyberWrapper.RequestVideo("p");
        idle();
    }

    @Test
    public void requestThenShowRewardsOnce() {
        FyberWrapper.ShowVideo("p");
        idle();
        // A second ShowVideo adds no callbacks, so a video is shown, rewarded and hidden only
        // once.
        FyberWrapper.ShowVideo("p");
        idle();
        // Init must start FairBid with this app id.
        assertEquals("112909", FairBid.getStartedAppId());
        assertEquals("[InitFyber[], OnAvailable[p], OnShown[], OnComplete[p], OnHide[]]", Engine.calls().toString());
    }

    @Test
    public void earlyCloseHidesWithoutReward() {
        // An early close must give OnHide but no OnComplete, so no reward.
        Rewarded.closeNextEarly();
        FyberWrapper.ShowVideo("p");
        idle();
        assertFalse(Engine.calls("OnHide").isEmpty());
        assertTrue(Engine.calls("OnComplete").isEmpty());
    }
}
