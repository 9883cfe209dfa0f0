/*
 * Robolectric tests of KDNativeActivity, checked through the calls it makes into the engine.
 * launch starts the activity from the package's launch intent with the given extras. env collects
 * the kdSetenvNative key and value pairs, and names lists every call in order, showing a setenv by
 * its key. The tests cover the order of exported variables before init, refusal of an unreadable
 * OBB, lifecycle and listener forwarding, display-change reporting and language choice. tearDown
 * restores the en-US locale list that the languages test changes.
 */
package com.g5e;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.LocaleList;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import engine.Engine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KDNativeActivityTest {
    static ActivityController<KDNativeActivity> launch(Intent extras) {
        Context app = RuntimeEnvironment.getApplication();
        // The package's own launch intent starts the activity as the launcher would, with the
        // extras added.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        return Robolectric.buildActivity(KDNativeActivity.class, i).setup();
    }

    static Map<String, String> env() {
        Map<String, String> m = new HashMap<>();
        // A later setenv of the same key overwrites an earlier one in the map.
        for (Engine.Call c : Engine.calls("kdSetenvNative")) m.put((String) c.arg(0), (String) c.arg(1));
        return m;
    }

    static List<String> names() {
        List<String> l = new ArrayList<>();
        // Setenv calls appear under their key so that their position can be compared with other
        // calls.
        for (Engine.Call c : Engine.calls()) l.add(c.name.equals("kdSetenvNative") ? (String) c.arg(0) : c.name);
        return l;
    }

    @Before
    public void setUp() {
        Engine.clear();
    }

    @After
    public void tearDown() {
        LocaleList.setDefault(LocaleList.forLanguageTags("en-US"));
    }

    @Test
    public void launchExportsEnvironmentInOrder() throws Exception {
        File obb = File.createTempFile("main", ".obb");
        // The OBB path must name a readable file, so a real temp file is passed.
        KDNativeActivity a = launch(new Intent().putExtra("X_EXTRA", 5).putExtra("KD_OBB_PATH", obb.getPath())).get();
        Map<String, String> env = env();
        assertFalse(a.isFinishing());
        // The locale list holds the same four manifest languages that enumManifestLanguages
        // returns.
        assertEquals("en,de,fr,zh-Hans", env.get("KD_LOCALE_LIST"));
        assertEquals("main", env.get("android.app.lib_name"));
        // Intent extras are exported as strings: the int 5 becomes "5".
        assertEquals("5", env.get("X_EXTRA"));
        assertEquals(obb.getPath(), env.get("KD_OBB_PATH"));
        assertEquals(a.getFilesDir().getPath(), env.get("KD_DATA_PATH"));
        assertEquals(a.getNoBackupFilesDir().getPath(), env.get("KD_LOCALDATA_PATH"));
        assertEquals(a.getCacheDir().getPath(), env.get("KD_CACHE_PATH"));
        assertTrue(new File(env.get("KD_TMP_PATH")).isDirectory());
        for (String k : "KD_APK_PATH KD_APP_PATH KD_JAR_VERSION KD_ATTRIB_PLATFORM".split(" ")) assertTrue(k, env.containsKey(k));
        List<String> n = names();
        // Each name must be present and come before the next: locale list, library name, extras,
        // KD_APK_PATH, the UDID, then kdInitNative and onCreateNative.
        int[] at = {n.indexOf("KD_LOCALE_LIST"), n.indexOf("android.app.lib_name"), n.indexOf("X_EXTRA"),
                n.indexOf("KD_APK_PATH"), n.indexOf("KD_UDID"), n.indexOf("kdInitNative"), n.indexOf("onCreateNative")};
        for (int i = 1; i < at.length; i++) assertTrue(n.toString(), at[i - 1] >= 0 && at[i - 1] < at[i]);
        String udid = env.get("KD_UDID");
        Engine.clear();
        // A second launch must export the same UDID, read back from shared preferences.
        launch(new Intent());
        assertEquals(udid, env().get("KD_UDID"));
    }

    @Test
    public void unreadableObbFinishesBeforeEngineStarts() {
        for (String key : new String[] {"KD_OBB_PATH", "KD_OBB_PATCH_PATH"}) {
            Engine.clear();
            // With either OBB key, an unreadable path finishes the activity, and neither
            // kdInitNative nor onCreateNative is called.
            assertTrue(launch(new Intent().putExtra(key, "/nonexistent/main.obb")).get().isFinishing());
            assertEquals(-1, names().indexOf("kdInitNative"));
            assertEquals(-1, names().indexOf("onCreateNative"));
        }
    }

    /**
     * Runs with the television device qualifier.
     */
    @Test
    @Config(qualifiers = "television")
    public void lifecycleReachesEngineAndListeners() {
        ActivityController<KDNativeActivity> c = launch(new Intent());
        KDNativeActivity a = c.get();
        KDNativeContext ctx = ReflectionHelpers.getField(a, "m_NativeContext");
        Engine.clear();
        // Only onPauseNative then onResumeNative reach the engine, and the pair also leaves backup
        // data marked as changed.
        c.pause().resume();
        assertEquals("[onPauseNative, onResumeNative]", names().toString());
        assertTrue(shadowOf(new BackupManager(a)).isDataChanged());
        // Back must not finish the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertTrue(a.onSearchRequested());
        // With the manufacturer set to Amazon, onSearchRequested returns false instead of true.
        ShadowBuild.setManufacturer("Amazon");
        assertFalse(a.onSearchRequested());

        List<String> got = new ArrayList<>();
        // Two listeners of each kind show that all registered ones are called, and sorting removes
        // any dependence on call order.
        for (int i = 0; i < 2; i++) {
            final int n = i;
            ctx.onNewIntentListeners.add((act, in) -> got.add("intent" + n + in.getAction()));
            ctx.onResultListeners.add((rq, rs, d) -> got.add("result" + n + rq));
            ctx.onPermissionsResultListeners.add((rq, p, g) -> got.add("perm" + n + rq));
        }
        c.newIntent(new Intent("N"));
        a.onActivityResult(3, 0, null);
        a.onRequestPermissionsResult(4, new String[0], new int[0]);
        got.sort(null);
        assertEquals("[intent0N, intent1N, perm04, perm14, result03, result13]", got.toString());
    }

    @Test
    public void displayChangeReportedOnlyOnRealChange() {
        KDNativeActivity a = launch(new Intent()).get();
        ShadowDisplay d = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The first change records the current metrics; after that, only a real difference is
        // reported.
        a.onConfigurationChanged(a.getResources().getConfiguration());
        Engine.clear();
        // The same configuration and empty insets must produce no report.
        a.onConfigurationChanged(a.getResources().getConfiguration());
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals("[]", names().toString());
        // A new width via a configuration change and a new height via insets each give one
        // kdDisplayChanged.
        d.setRealWidth(1234);
        a.onConfigurationChanged(a.getResources().getConfiguration());
        d.setRealHeight(4321);
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals("[kdDisplayChanged, kdDisplayChanged]", names().toString());
        // A stored cutout with a 50 px top inset differs from the next insets, which carry none,
        // so a third report follows.
        ReflectionHelpers.setField(ReflectionHelpers.getField(a, "m_NativeContext"), "m_DisplayCutout",
                new DisplayCutout(Insets.of(0, 50, 0, 0), null, null, null, null));
        a.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        assertEquals(3, names().size());
        // The cutout is stored again and width and height swap to 4321 by 1234, giving a fourth
        // report from the configuration change.
        ReflectionHelpers.setField(ReflectionHelpers.getField(a, "m_NativeContext"), "m_DisplayCutout",
                new DisplayCutout(Insets.of(0, 50, 0, 0), null, null, null, null));
        d.setRealWidth(4321);
        d.setRealHeight(1234);
        a.onConfigurationChanged(a.getResources().getConfiguration());
        assertEquals(4, names().size());
    }

    @Test
    public void languages() {
        KDNativeContext ctx = ReflectionHelpers.getField(launch(new Intent()).get(), "m_NativeContext");
        // The override outlasts the activity: the next launch's first locale is German.
        ctx.setPrimaryLanguageOverride("de");
        assertEquals("de", ctx.getPrimaryLanguageOverride());
        assertEquals(Locale.GERMAN, launch(new Intent()).get().getResources().getConfiguration().getLocales().get(0));
        assertArrayEquals(new String[] {"en", "de", "fr", "zh-Hans"}, ctx.enumManifestLanguages());
        // Against manifest languages en, de, fr and zh-Hans, the list zh-TW, zh-CN, ja, fr-CA
        // keeps only zh-CN and fr-CA.
        LocaleList.setDefault(LocaleList.forLanguageTags("zh-TW,zh-CN,ja,fr-CA"));
        assertEquals("[zh-CN, fr-CA]", Arrays.toString(ctx.enumLanguages()));
        LocaleList.setDefault(LocaleList.forLanguageTags("ja,ko"));
        // Neither ja nor ko is in the manifest, and the result is the first system language, ja.
        assertEquals("[ja]", Arrays.toString(ctx.enumLanguages()));
        int sdk = Build.VERSION.SDK_INT;
        // With SDK_INT forced to 20, pt-BR gives locale pt with region BR, while es-419 gives es
        // with region US.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 20);
        try {
            ctx.setPrimaryLanguageOverride("pt-BR");
            assertEquals(new Locale("pt", "BR"), launch(new Intent()).get().getResources().getConfiguration().getLocales().get(0));
            ctx.setPrimaryLanguageOverride("es-419");
            assertEquals(new Locale("es", "US"), launch(new Intent()).get().getResources().getConfiguration().getLocales().get(0));
        } finally {
            // SDK_INT is restored so that later tests see the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
