package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fyber.fairbid.internal.io.StreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.UUID;

/**
 * Static helpers of the com.g5e classes.
 */
public final class KDUtils {
	private KDUtils() {}

	private static DisplayMetrics s_DisplayMetrics;

	/**
	 * The meta-data value of that name: the activity's entry first when the context is an
	 * activity, then the application's. Null when absent.
	 */
	public static String getManifestValue(Context context, String name) {
		try {
			PackageManager pm = context.getPackageManager();
			if (context instanceof Activity) {
				Bundle md = pm.getActivityInfo(((Activity) context).getComponentName(), PackageManager.GET_META_DATA).metaData;
				if (md != null && md.get(name) != null) return md.get(name).toString();
			}
			Bundle md = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (md != null && md.get(name) != null) return md.get(name).toString();
		} catch (PackageManager.NameNotFoundException ignore) {
		}
		return null;
	}

	/** The real metrics of the default display, measured on first use and kept. */
	public static synchronized DisplayMetrics getDisplayMetrics(Context context) {
		if (s_DisplayMetrics == null) updateDisplayMetrics(context);
		return s_DisplayMetrics;
	}

	/** Measures again into a new object, so a kept old one can be compared with it. */
	public static synchronized void updateDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getRealMetrics(dm);
		s_DisplayMetrics = dm;
	}

	/** True when there is at least one result and every one is granted. */
	public static boolean isAllGranted(int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) return false;
		for (int r : grantResults) {
			if (r != PackageManager.PERMISSION_GRANTED) return false;
		}
		return true;
	}

	public static String getDataPath(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public static String getLocalDataPath(Context context) {
		return context.getNoBackupFilesDir().getAbsolutePath();
	}

	public static String getCachePath(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}

	public static String getTmpPath(Context context) {
		File tmp = new File(context.getCacheDir(), "tmp");
		if (!tmp.isDirectory()) tmp.mkdirs();
		return tmp.getAbsolutePath();
	}

	/** This installation's id, made on first use and kept in the shared preferences. */
	public static synchronized String getUdid(Context context) {
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String udid = prefs.getString("KD_UDID", null);
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			prefs.edit().putString("KD_UDID", udid).commit();
		}
		return udid;
	}

	/** The context may be no activity, hence a new task. */
	public static Intent createViewIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/** The text of a key in the default locale, from com/g5e/strings*.properties; else the key. */
	public static String getLocalized(String key) {
		try {
			return ResourceBundle.getBundle("com.g5e.strings").getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** The text of the asset file of that name, null when there is none. */
	public static String getConfigString(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				return StreamUtils.readString(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** A screen of size large or more. */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static byte[] marshall(Parcelable parcelable) {
		Parcel parcel = Parcel.obtain();
		try {
			parcelable.writeToParcel(parcel, 0);
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}

	public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			parcel.setDataPosition(0);
			return creator.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}
}
