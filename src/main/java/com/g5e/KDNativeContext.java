/*
 * Connects an Android Context to a native engine: start() exports application and activity
 * meta-data, intent extras, storage paths and device details through kdSetenvNative, then starts
 * the engine, and stop() shuts it down. The hosting activity forwards configuration changes, new
 * intents, activity results and permission results; these are fanned out to the public listener
 * sets or, for display changes, reported to native code. Native code calls back into the
 * package-private methods to query display attributes, post work to the shared main queue or to
 * the executor array, open URLs, show dialogs, hold wake locks and create windows, stores,
 * downloads and notifications. m_DisplayCutout is written by onConfigurationChanged and read by
 * kdQueryAttrib_SAFEAREA. Permission requests hand back a Future that is completed from the
 * forwarded permission callback.
 */
package com.g5e;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.icu.util.ULocale;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The wrapped Context may or may not be an Activity; promisePermissions, onConfigurationChanged
 * and the activity meta-data part of init only act when it is one.
 */
public class KDNativeContext {
    public interface OnNewIntentListener     { void onNewIntent    (Activity activity, Intent intent); }
    public interface OnResultListener        { void onActivityResult(int requestCode, int resultCode, Intent data); }

    private final Context m_Context;
    /**
     * Stays null until onConfigurationChanged runs on API 28 or later with insets available; while
     * it is null, kdQueryAttrib_SAFEAREA uses its 16:9 estimate instead.
     */
    private DisplayCutout m_DisplayCutout;

    /**
     * Being HashSets, a listener added twice is stored and called once, and call order across
     * listeners is not fixed. promisePermissions adds to and removes from the permission set
     * inside dispatchMainQueue runnables.
     */
    public final Set<OnNewIntentListener> onNewIntentListeners = new HashSet<>();
    public final Set<OnResultListener> onResultListeners = new HashSet<>();
    public final Set<ActivityCompat.OnRequestPermissionsResultCallback> onPermissionsResultListeners = new HashSet<>();

    public Runnable onMainLayoutAdded;
    public Runnable onMainLayoutRemoved;

    public KDNativeContext(Context context) {
        m_Context = context;
    }

    /**
     * init() must run before kdInitNative so the engine finds every variable already set; any
     * checked exception from init, such as a missing package or activity, is rethrown as an Error,
     * which is why start declares none.
     */
    public void start() {
        try  {
            init();  // Export environment to the native side
        } catch (Exception e) {
            throw new Error(e);
        }
        kdInitNative();  // Start the native engine
    }

    public void stop() {
        kdShutdownNative();  // Shut down the native engine
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Activity a = getActivity();
        if (a == null) return;

        // The previous cutout is captured before the field is overwritten so the two can be
        // compared below.
        DisplayCutout oldDisplayCutout = m_DisplayCutout;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = a.getWindow().getDecorView().getRootWindowInsets();
            // When insets are null the field keeps its previous cutout, so the comparison below
            // sees no cutout change.
            if (insets != null) m_DisplayCutout = insets.getDisplayCutout();
        }

        DisplayCutout newDisplayCutout = m_DisplayCutout;

        // Metrics are captured before the refresh so width and height can be compared with the
        // refreshed values.
        DisplayMetrics old = KDUtils.getDisplayMetrics(m_Context);
        KDUtils.updateDisplayMetrics(m_Context);
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);
        // Fires on any size change, or on a cutout change: either the new reference is null while
        // the old was not, or it does not equal the old one. Example: rotating from 1080x2340 to
        // 2340x1080 changes the width, and a cutout appearing at an unchanged size (old null, new
        // non-null) also fires.
        if (old.widthPixels != dm.widthPixels || old.heightPixels != dm.heightPixels || (
                (newDisplayCutout != oldDisplayCutout) && (newDisplayCutout == null || !newDisplayCutout.equals(oldDisplayCutout)))) {
            kdDisplayChanged();
        }
    }

    private native void kdDisplayChanged();

    /**
     * Each registered listener receives the same activity and intent.
     */
    public void onNewIntent(Activity activity, Intent intent) {
        for (OnNewIntentListener l: onNewIntentListeners) {
            l.onNewIntent(activity, intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (OnResultListener l: onResultListeners) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns null for non-Activity contexts such as an Application or Service.
     */
    public Activity getActivity() {
        if (m_Context instanceof Activity) return (Activity)m_Context;
        return null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityCompat.OnRequestPermissionsResultCallback l: onPermissionsResultListeners) {
            l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A Future completed by the permission callback whose request code matches its own; it cannot
     * be cancelled, since cancel and isCancelled both return false.
     */
    static class FuturePermission implements ActivityCompat.OnRequestPermissionsResultCallback, Future<Integer> {
        private volatile Integer mResult;
        /**
         * Each instance takes the next value of the shared counter, so the first gets 0xc0df and
         * the next 0xc0e0.
         */
        final int requestCode = ++lastRequestCode;
        private static int lastRequestCode = 0xc0de;

        public void onRequestPermissionsResult(int requestCodePerm, String[] permissions, int[] grantResults) {
            // Every pending request sits in the same listener set and receives every callback, so
            // results for other request codes are ignored.
            if (requestCodePerm != requestCode) return;

            synchronized (this) {
                // mResult is volatile, so isDone can read it without taking the lock; notifyAll
                // wakes every thread blocked in either get.
                mResult = KDUtils.isAllGranted(grantResults) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                notifyAll();
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return isCancelled();
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return mResult != null;
        }

        @Override
        public Integer get() throws InterruptedException {
            // isDone() is checked again after each wakeup, so a spurious wakeup does not return a
            // null result.
            // The check holds the lock, so a result delivered just before wait() is not missed.
            synchronized (this) {
                while (!isDone()) wait();
            }
            return mResult;
        }

        @Override
        public Integer get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
            synchronized (this) {
                while (!isDone()) {
                    wait(unit.toMillis(timeout));
                    if (timeout > 0 && !isDone()) throw new TimeoutException();
                }
            }
            return mResult;
        }
    }

    /**
     * Returns null without an Activity; otherwise it returns at once, and the future completes
     * when the activity forwards the matching onRequestPermissionsResult.
     */
    public Future<Integer> promisePermissions(final String[] permissions) {
        final Activity activity = getActivity();
        if (activity == null) return null;

        final FuturePermission permissionResult = new FuturePermission() {
            @Override
            public void onRequestPermissionsResult(int requestCodePerm, String[] permissions, int[] grantResults) {
                super.onRequestPermissionsResult(requestCodePerm, permissions, grantResults);
                // Only the matching request removes itself. The removal is posted rather than done
                // inline because onRequestPermissionsResult is iterating the same set at this
                // point, and removing during that loop would break the iteration.
                if (isDone()) {
                    final Object listener = this;
                    dispatchMainQueue.post(new Runnable() {
                        @Override public void run() { onPermissionsResultListeners.remove(listener); }
                    });
                }
            }
        };

        // Registration and the request happen together in one posted runnable, so the listener is
        // in the set before the system can answer.
        dispatchMainQueue.post(new Runnable() {
            @Override
            public void run() {
                onPermissionsResultListeners.add(permissionResult);
                ActivityCompat.requestPermissions(activity, permissions, permissionResult.requestCode);
            }
        });

        return permissionResult;
    }

    boolean checkPermission(String permission) {
        return (ContextCompat.checkSelfPermission(m_Context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Blocks the calling thread until the user answers and returns true only if every requested
     * permission was granted; it returns false without an Activity.
     */
    boolean requestPermission(String permission) throws InterruptedException, ExecutionException {
        Future<Integer> result = promisePermissions(new String[] { permission });
        if (result == null) return false;

        // This will not work on main thread! Be aware of deadlocks.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return false;
        }

        return result.get() == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An explicit script wins; otherwise ICU's likely-subtag data fills it in, for example zh-TW
     * gives Hant, zh-CN gives Hans and en gives Latn.
     */
    private static String getLikelyScript(Locale l) {
        String script = l.getScript();
        if (!script.isEmpty()) return script;
        return ULocale.addLikelySubtags(ULocale.forLocale(l)).getScript();
    }

    /**
     * a is a locale from the manifest list and b a device locale. Languages must match; if a has
     * no likely script, a blank country in a matches any country, otherwise the countries must be
     * equal. If a has a script, the likely scripts decide: zh-Hant matches zh-TW (Hant) but not
     * zh-CN (Hans).
     */
    private static boolean matchLocale(Locale a, Locale b) {
        if (a.equals(b)) return true;
        if (!a.getLanguage().equals(b.getLanguage())) return false;
        String scriptA = getLikelyScript(a);
        if (scriptA.isEmpty()) {
            final String countryA = a.getCountry();
            return countryA.isEmpty() || countryA.equals(b.getCountry());
        }
        String scriptB = getLikelyScript(b);
        return scriptA.equals(scriptB);
    }

    /**
     * Lists device locales in device order that match some manifest locale; a device locale
     * matching several manifest entries is added once per match. Example: device [fr-FR, en-US]
     * with a manifest list of en,de gives [en-US]. Any throwable, or no match, falls through to
     * the default locale.
     */
    String[] enumLanguages() {
        try {
            final String SEP = ",";
            LocaleList locales = LocaleList.getDefault();
            if (locales.size() == 1) {
                // With a single device locale, no manifest filtering happens; toLanguageTags gives
                // one tag, so the split yields a one-element array.
                return locales.toLanguageTags().split(SEP);
            }
            List<String> result = new LinkedList<>();
            // The manifest entries are rejoined with commas so forLanguageTags can parse them as
            // one list.
            LocaleList preferredLocales = LocaleList.forLanguageTags(TextUtils.join(SEP, enumManifestLanguages()));
            for (int i = 0; i != locales.size(); i++) {
                Locale l = locales.get(i);
                for (int j = 0; j != preferredLocales.size(); j++) {
                    if (matchLocale(preferredLocales.get(j), l)) {
                        result.add(l.toLanguageTag());
                    }
                }
            }
            if (!result.isEmpty()) {
                return result.toArray(new String[0]);
            }
        }
        catch (Throwable ignore) { }

        // Fall back to the default locale
        Locale defLoc = Locale.getDefault();

        // LocaleList needs API 24, so on older releases the block above throws and ends up here.
        // Pre-Lollipop tags are built by hand: zh_CN gives zh-Hans, zh_TW gives zh-Hant, es_US
        // gives es-419, fr_FR gives fr-FR, and a locale without a country gives just its language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            String countryCode = defLoc.getCountry();
            StringBuilder lang = new StringBuilder();
            lang.append(defLoc.getLanguage());
            if (countryCode != null && !countryCode.isEmpty()) {
                lang.append("-");
                if (defLoc.equals(Locale.SIMPLIFIED_CHINESE)) lang.append("Hans");
                else
                if (defLoc.equals(Locale.TRADITIONAL_CHINESE)) lang.append("Hant");
                else
                if (defLoc.getLanguage().equals("es") && countryCode.equals("US")) /* US Spanish maps to Latin American Spanish */ lang.append("419");
                else
                    lang.append(countryCode);
            }
            return new String[] { lang.toString() };
        }

        return new String[] { defLoc.toLanguageTag() };
    }

    String[] enumManifestLanguages() {
        // Reads the comma-separated KD_LOCALE_LIST meta-data value from the manifest.
        return KDUtils.getManifestValue(m_Context, "KD_LOCALE_LIST").split(",");
    }

    String getPrimaryLanguageOverride() {
        return KDNativeApplication.getLanguageOverride(m_Context);
    }

    void setPrimaryLanguageOverride(String language) {
        KDNativeApplication.setLanguageOverride(m_Context, language);
    }

    private native void kdInitNative();
    private native void kdShutdownNative();

    /**
     * Sources are exported in this order: application meta-data, activity meta-data, intent
     * extras, then the fixed KD_ keys. A key present in several sources is set again by each later
     * one. getApplicationInfo and getActivityInfo throw NameNotFoundException, which start turns
     * into an Error.
     */
    private void init() throws PackageManager.NameNotFoundException {
        // ApplicationInfo
        {
            ApplicationInfo app_info = m_Context.getPackageManager().getApplicationInfo(m_Context.getPackageName(),
                    PackageManager.GET_META_DATA);

            if (app_info.metaData != null) kdSetenvBundle(app_info.metaData);
        }

        // ActivityInfo
        Intent intent = null;
        if (m_Context instanceof Activity) intent = ((Activity)m_Context).getIntent();
        if (intent != null) {
            ActivityInfo activity_info = m_Context.getPackageManager().getActivityInfo(intent.getComponent(),
                    PackageManager.GET_META_DATA);

            if (activity_info.metaData != null) kdSetenvBundle(activity_info.metaData);

            Bundle extras = intent.getExtras();

            if (extras != null) {
                kdSetenvBundle(extras);

                // An unreadable expansion file path aborts startup with an Error rather than
                // letting the engine start without it.
                if (extras.containsKey("KD_OBB_PATH")) {
                    String obbPath = extras.get("KD_OBB_PATH").toString();
                    if (!(new File(obbPath).canRead())) throw new Error("can't read " + obbPath);
                }

                if (extras.containsKey("KD_OBB_PATCH_PATH")) {
                    String obbPath = extras.get("KD_OBB_PATCH_PATH").toString();
                    if (!(new File(obbPath).canRead())) throw new Error("can't read " + obbPath);
                }
            }
        }

        kdSetenvNative("KD_APK_PATH", m_Context.getApplicationInfo().sourceDir);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Split APK paths are numbered from zero: KD_APK_SPLIT_PATH0, KD_APK_SPLIT_PATH1 and
            // so on.
            String splitArr[] = m_Context.getApplicationInfo().splitSourceDirs;
            if (splitArr != null) {
                for (int i = 0; i != splitArr.length; i++) {
                    kdSetenvNative("KD_APK_SPLIT_PATH" + i, splitArr[i]);
                }
            }
        }
        kdSetenvNative("KD_APP_PATH", m_Context.getApplicationInfo().nativeLibraryDir);
        kdSetenvNative("KD_TMP_PATH", KDUtils.getTmpPath(m_Context));
        kdSetenvNative("KD_DATA_PATH", KDUtils.getDataPath(m_Context));
        kdSetenvNative("KD_LOCALDATA_PATH", KDUtils.getLocalDataPath(m_Context));
        kdSetenvNative("KD_CACHE_PATH", KDUtils.getCachePath(m_Context));
        kdSetenvNative("KD_APP_ID", m_Context.getPackageName());
        kdSetenvNative("KD_JAR_VERSION", " JAR v1 (Apr 10 2020 21:22:13)");
        kdSetenvNative("KD_UDID", KDUtils.getUdid(m_Context));
        // Uses the first, most preferred ABI on Lollipop and later, and the legacy single-ABI
        // field before that.
        final String mainCPU = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)?
            Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;

        // Produces a string such as "Android (maker; model; board; arm64-v8a) v10".
        kdSetenvNative("KD_ATTRIB_PLATFORM", "Android (" +
            Build.MANUFACTURER + "; " + Build.MODEL + "; " +
            Build.BOARD + "; " + mainCPU +
            ") v" + Build.VERSION.RELEASE);

        // The Bluetooth adapter name becomes COMPUTERNAME; any failure, such as a missing
        // Bluetooth permission, is printed and does not stop init.
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            if (btAdapter != null) {
                String btName = btAdapter.getName();
                if (btName != null) kdSetenvNative("COMPUTERNAME", btName);
            }
        }
        catch (Throwable e) {
            System.out.println(e);
        }
    }

    /**
     * Shared by every instance; native code posts to it through dispatchMainAsync and drains it
     * through dispatchMainPump.
     */
    public static final KDDispatchQueue dispatchMainQueue = new KDDispatchQueue();
    /**
     * Indexed by the index argument of dispatchGlobalAsync and dispatchGlobalAfter; only 0 to 4
     * are valid, and any other index throws ArrayIndexOutOfBoundsException.
     */
    static final ScheduledExecutorService[] dispatchExecutors = new ScheduledExecutorService[] {
            new DispatchExecutor(10, false),
            new DispatchExecutor(5, false),
            new DispatchExecutor(3, false),
            new DispatchExecutor(2, true),
            new DispatchExecutor(1, false),
    };

    /**
     * Runs the main queue on whichever thread native code calls this from.
     */
    static void dispatchMainPump() {
        dispatchMainQueue.run();
    }

    static void dispatchMainAsync(long callbackFunction, long callbackContext) {
        // The native function pointer and its context are wrapped in a pooled work item that the
        // queue later runs.
        dispatchMainQueue.post(KDDispatchQueue.NativeWorkItem.obtain(callbackFunction, callbackContext));
    }

    static void dispatchGlobalAsync(int index, long callbackFunction, long callbackContext) {
        dispatchExecutors[index].execute(KDDispatchQueue.NativeWorkItem.obtain(callbackFunction, callbackContext));
    }

    /**
     * The delay is in nanoseconds and is handed unchanged to the executor's schedule.
     */
    static void dispatchGlobalAfter(int index, long nanoseconds, long callbackFunction, long callbackContext) {
        dispatchExecutors[index].schedule(KDDispatchQueue.NativeWorkItem.obtain(
                callbackFunction, callbackContext), nanoseconds, TimeUnit.NANOSECONDS);
    }

    final static int KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK = 0;
    final static int KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE = 1;
    final static int KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS = 2;

    /**
     * Returns null for an unknown type, for the display link before Jelly Bean, and for network
     * status when ACCESS_NETWORK_STATE is not granted; callers must handle null.
     */
    KDNativeDispatchSource dispatchSourceCreate(int type) {
        switch (type) {
            case KD_DISPATCH_SOURCE_TYPE_DISPLAYLINK: {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return null;
                return new DisplayLinkSource(m_Context);
            }

            case KD_DISPATCH_SOURCE_TYPE_MEMORYPRESSURE: {
                return new MemoryPressureSource(m_Context);
            }

            case KD_DISPATCH_SOURCE_TYPE_NETWORKSTATUS: {
                if (!checkPermission(Manifest.permission.ACCESS_NETWORK_STATE)) return null;
                return new NetworkStatusSource(m_Context);
            }
        }
        return null;
    }

    AssetFileDescriptor openAssetFd(String assetName) throws FileNotFoundException {
        long[] offset_size = new long[2];
        // Native code fills offset_size with the asset's offset and length inside the returned
        // file, and returns -1 when the asset is not found.
        int file_fd = kdOpenAssetFd(assetName, offset_size);
        if (-1 == file_fd) throw new FileNotFoundException("Asset file: " + assetName);
        // adoptFd makes the descriptor owned by the returned object, so closing the
        // AssetFileDescriptor closes the native descriptor.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.adoptFd(file_fd),
                offset_size[0],
                offset_size[1]);
    }

    private native int kdOpenAssetFd(String s, long[] offset_size);

    /**
     * Acquires a partial wake lock and returns it as an opaque token; each token must be passed
     * back once to endOperation.
     */
    Object beginOperation(String tag) {
        PowerManager powerManager = (PowerManager) m_Context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();
        return wakeLock;
    }

    /**
     * Passing anything but a token from beginOperation throws ClassCastException.
     */
    void endOperation(Object token) {
        ((PowerManager.WakeLock)token).release();
    }

    int kdQueryAttrib_WIDTH() {
        return KDUtils.getDisplayMetrics(m_Context).widthPixels;
    }

    int kdQueryAttrib_HEIGHT() {
        return KDUtils.getDisplayMetrics(m_Context).heightPixels;
    }

    int kdQueryAttrib_DPI() {
        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);
        // The sum is cast before halving, so 400.5 and 401.5 give (int)802.0 / 2 = 401.
        return ((int)(dm.xdpi + dm.ydpi) / 2);
    }

    /**
     * Returns {left, top, width, height} in pixels, starting from the full display and then
     * shrinking it by the cutout's safe insets.
     */
    int[] kdQueryAttrib_SAFEAREA() {
        int[] safeArea = new int[4];

        DisplayMetrics dm = KDUtils.getDisplayMetrics(m_Context);
        safeArea[0] = 0;
        safeArea[1] = 0;
        safeArea[2] = dm.widthPixels;
        safeArea[3] = dm.heightPixels;

        // A null m_DisplayCutout throws NullPointerException here, and so does older Android, so
        // both land in the catch below.
        try {
            safeArea[0] += m_DisplayCutout.getSafeInsetLeft();
            safeArea[1] += m_DisplayCutout.getSafeInsetTop();
            safeArea[2] -= (m_DisplayCutout.getSafeInsetLeft() + m_DisplayCutout.getSafeInsetRight());
            safeArea[3] -= (m_DisplayCutout.getSafeInsetTop() + m_DisplayCutout.getSafeInsetBottom());
        }
        catch (Throwable ignore) { // older Android, no DisplayCutout instance? Try to fit 16/9 area

            // Example: 2340x1080 landscape gives 1080*16/9 = 1920, excess 420, 420/4 = 105, so
            // left becomes 105 and width becomes 2340-210 = 2130. A 1920x1080 display has no
            // excess and keeps its full area.
            int max = Math.max(dm.widthPixels, dm.heightPixels);
            int min = Math.min(dm.widthPixels, dm.heightPixels);
            int max_16 = Math.max(0, max - (min * 16 / 9));
            max_16 /= 4; // left/right or top/bottom padding

            if (dm.widthPixels > dm.heightPixels) {
                safeArea[0] += max_16;
                safeArea[2] -= max_16 + max_16;
            }
            else {
                safeArea[1] += max_16;
                safeArea[3] -= max_16 + max_16;
            }
        }

        return safeArea;
    }

    /**
     * http and https URLs mentioning either store host go through the redirect-following market
     * path; everything else opens directly. An exception from the market path's setup, which
     * happens before its background task starts, falls back to the generic path, so the callback
     * is still reported once.
     */
    void kdOpenURL(final long callback, String url, String uid) {
        try {
            if (url.startsWith("http")) {
                if (url.contains("play.google.com")) {
                    kdOpenURL_market(callback, url, "Play Store");
                    return;
                }
                if (url.contains("amazon.com")) {
                    kdOpenURL_market(callback, url, "Amazon Appstore");
                    return;
                }
            }
        }
        catch (Exception e) {
            // Fall back to the generic handler
        }
        kdOpenURL_generic(callback, url);
    }

    private native void kdOpenURL_done(long callback, int result);

    /**
     * Reports 0 to native code once the view activity is started, and 1 if creating or starting it
     * fails.
     */
    private void kdOpenURL_generic(long callback, String url) {
        try {
            m_Context.startActivity(KDUtils.createViewIntent(url));
            kdOpenURL_done(callback, 0);
        } catch (Throwable e) {
            e.printStackTrace();
            kdOpenURL_done(callback, 1);
        }
    }

    private void kdOpenURL_market(final long callback, final String url, final String market) throws IOException {
        if (url.startsWith("http://play.google.com/store/apps/details?")  ||
            url.startsWith("http://www.amazon.com/gp/mas/dl/android?")  ||
            url.startsWith("https://play.google.com/store/apps/details?")  ||
            url.startsWith("https://www.amazon.com/gp/mas/dl/android?")) {
            kdOpenURL_generic(callback, url);
            return;
        }

        // Follow redirects manually until a store URL is reached
        final HttpURLConnection http = (HttpURLConnection)(new URL(url).openConnection());
        http.setInstanceFollowRedirects(false);
        // The toast is skipped only on API 25.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
            dispatchMainQueue.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(m_Context, String.format(KDUtils.getLocalized("contacting_%s"), market), Toast.LENGTH_SHORT).show();
                }
            });
        }

        AsyncTask.execute(new Runnable() {
            @Override public void run() {
                // Starts as the requested URL so that, if the request fails, the link is still
                // opened as given.
                String finalUrl = http.getURL().toString();
                try {
                    boolean is301 = http.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM;
                    boolean is302 = http.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP;
                    if (is301 || is302) {
                        finalUrl = http.getHeaderField("Location");
                        kdOpenURL_market(callback, finalUrl, market);
                    } else {
                        kdOpenURL_generic(callback, finalUrl);
                    }
                }
                catch (Throwable e) {
                    kdOpenURL_generic(callback, finalUrl);
                }
                finally {
                    // The connection is released whichever branch ran, including after a recursive
                    // redirect call.
                    http.disconnect();
                }
            }
        });
    }

    /**
     * Each non-null value is exported as its toString form, so an integer meta-data value 3
     * becomes "3".
     */
    void kdSetenvBundle(Bundle b) {
        Set<String> keys = b.keySet();
        for (String key : keys) {
            Object v = b.get(key);
            if (v == null) continue;
            String value = v.toString();
            if (value == null) continue;
            kdSetenvNative(key, value);
        }
    }

    private native int kdSetenvNative(String name, String value);

    /**
     * Shows up to three buttons, mapped to positive, negative and neutral in array order. The
     * native callback receives the button's array index, or -1 when the dialog is dismissed
     * without a click.
     */
    void kdShowMessage(final String title, final String message, final String button[], final long nativeCallback) {
        // A one-element array lets both anonymous listeners share a flag they can change, which
        // keeps the callback to one report per dialog.
        final boolean[] hasResult = new boolean[1];

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasResult[0]) return;
                // Button constants are negative: positive -1 gives 0, negative -2 gives 1, neutral
                // -3 gives 2, matching the index in button[].
                kdShowMessageNative(nativeCallback, -(which+1));
                // Set before dismiss, because dismissing fires onDismiss, which must then skip its
                // -1 report.
                hasResult[0] = true;
                dialog.dismiss();
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(m_Context).create();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                if (hasResult[0]) return;
                kdShowMessageNative(nativeCallback, -1 /* destroyed */);
                hasResult[0] = true;
            }
        });

        if (button != null) {
            if (button.length > 0) dialog.setButton(DialogInterface.BUTTON_POSITIVE, button[0], clickListener);
            if (button.length > 1) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, button[1], clickListener);
            if (button.length > 2) dialog.setButton(DialogInterface.BUTTON_NEUTRAL, button[2], clickListener);
        }

        dialog.show();
    }

    private native void kdShowMessageNative(long nativeCallback, int result);

    boolean kdGetIdleTimerState() {
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // Returns true when the screen is allowed to sleep, that is when FLAG_KEEP_SCREEN_ON is
        // clear.
        return (params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
    }

    void kdSetIdleTimerState(boolean value) {
        // true lets the screen sleep; false keeps it on.
        if (value) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    boolean kdGetVibrateAvailability()
    {
        Vibrator v = (Vibrator)m_Context.getSystemService(Context.VIBRATOR_SERVICE);
        return v.hasVibrator();
    }

    /**
     * These factories pair a new Java object with the native pointer or delegate passed in; the
     * video window, store and download take this context rather than the raw Context.
     */
    KDNativeWindow kdCreateWindow(long nativePointer) {
        return new KDNativeWindow(m_Context, nativePointer);
    }

    KDNativeWebWindow kdCreateWebWindow(long nativePointer) {
        return new KDNativeWebWindow(m_Context, nativePointer);
    }

    KDNativeWebWindow kdCreateWebDialog(long nativePointer, int size, String closeButtonURL) {
        return new KDNativeWebWindow(m_Context, nativePointer, size, size, closeButtonURL);
    }

    KDNativeVideoWindow kdCreateVideoWindow(long nativePointer) {
        return new KDNativeVideoWindow(this, nativePointer);
    }

    KDNativeStore kdCreateStore(long nativeDelegate, String packageName) throws
            ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        return KDNativeStore.create(this, nativeDelegate, packageName);
    }

    KDNativeNotification kdCreateNotification(long nativeDelegate) {
        return new KDNativeNotification(m_Context, nativeDelegate);
    }

    Object[] kdQueryScheduledNotifications() {
        return KDNativeNotification.queryScheduledNotifications(m_Context);
    }

    KDNativeDownload kdCreateDownload(String url, String headers, boolean allowMetered) {
        return KDNativeDownload.create(this, url, headers, allowMetered);
    }

    KDNativeDownload kdQueryDownload(String id) {
        return KDNativeDownload.query(this, id);
    }

    private static final String KDOCK_CLASS_NAME = KDNativeContext.class.getName();
    /**
     * Package of this class, derived from its name: everything before the last dot, here com.g5e.
     */
    private static final String KDOCK_PKG = KDOCK_CLASS_NAME.substring(0, KDOCK_CLASS_NAME.lastIndexOf('.'));

    static Class<?> kdGetClass(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /**
     * subPackage is appended without a separator, so it must begin with a dot: ".amzn" and "Foo"
     * give com.g5e.amzn.Foo, and null gives com.g5e.Foo.
     */
    static Class<?> kdGetSubPackageClass(String subPackage, String className) throws ClassNotFoundException {
        String qualifiedName = KDOCK_PKG;
        if (subPackage != null) qualifiedName += subPackage;
        qualifiedName += "." + className;
        return kdGetClass(qualifiedName);
    }

    final static String[] KNOWN_STORE_SUFFIXES = new String[] { ".amzn", ".onestore", ".samsung" };

    /**
     * Without an explicit sub-package, the first known suffix found anywhere in the app's package
     * name picks one, so a package containing .samsung loads from com.g5e.samsung; with no match
     * the class comes from the base package.
     */
    Class<?> kdGetStoreClass(String className, String subPackage) throws ClassNotFoundException {
        if (subPackage == null) {
            String packageName = m_Context.getPackageName();
            for (String suffix : KNOWN_STORE_SUFFIXES) {
                if (packageName.contains(suffix)) {
                    subPackage = suffix;
                    break;
                }
            }
        }

        return kdGetSubPackageClass(subPackage, className);
    }
}
