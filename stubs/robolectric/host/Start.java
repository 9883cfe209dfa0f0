package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.g5e.KDNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays the Android host's part under Robolectric. It launches KDNativeActivity with the
 * launcher intent (create, start, resume), then pauses it; the engine stand-in prints each call that
 * reaches the engine as it comes. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("host: launching " + launcher);
        ActivityController<KDNativeActivity> controller = Robolectric.buildActivity(KDNativeActivity.class, launcher);
        Activity activity = controller.create().start().resume().get();
        System.out.println("host: resumed " + activity.getComponentName().flattenToShortString());
        controller.pause();
        System.out.println("host: paused");
    }
}
