/*
 * Stores an optional language tag under "KD_LOCALE" in the default shared preferences and applies
 * it as the app locale. applyLanguageOverride builds a Locale from the tag, sets it as the JVM
 * default, and returns a context configured for it. It is used by the application's and the
 * activity's attachBaseContext and on configuration changes. With no stored tag, the given context
 * is returned unchanged.
 */
package com.g5e;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class KDNativeApplication extends Application {

	public static String getLanguageOverride(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("KD_LOCALE", null);
	}
	
	public static void setLanguageOverride(Context context, String languageCode) {
		// commit writes synchronously. The new tag takes effect only the next time
		// applyLanguageOverride runs.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("KD_LOCALE", languageCode).commit();
	}

	static public Context applyLanguageOverride(Context context)
	{
		String lang = getLanguageOverride(context);
		if (lang != null)
		{
			Locale locale;

			// Before API 21 there is no forLanguageTag. Tags are mapped by hand, for example
			// "pt-BR" becomes language "pt" with region "BR".
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// The script tags and "es-419" have no simple language-region split, so they map
				// to fixed locales, with "es-419" becoming es_US.
				if(lang.equals("zh-Hans"))
					locale = Locale.SIMPLIFIED_CHINESE;
				else if(lang.equals("zh-Hant"))
					locale = Locale.TRADITIONAL_CHINESE;
				else if(lang.equals("es-419"))
					locale = new Locale("es", "US");
				else {
					String[] parts = lang.split("-");
					// A tag without a dash gets an empty region, for example "fr" gives ("fr",
					// ""). Only the first two dash-separated parts are used.
					locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
				}
			} else {
				locale = Locale.forLanguageTag(lang);
			}

			// Override the context's locale
			Locale.setDefault(locale);
			Resources resources = context.getResources();
			Configuration configuration = new Configuration(resources.getConfiguration());
			// API 17 and up returns a new configured context. Older versions update the shared
			// Resources in place and return the original context.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				configuration.setLocale(locale);
				context = context.createConfigurationContext(configuration);
			} else {
				configuration.locale = locale;
				resources.updateConfiguration(configuration, resources.getDisplayMetrics());
			}
		}

		return context;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(applyLanguageOverride(base));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The framework configuration is applied first, then the override is applied again on top
		// of it.
		super.onConfigurationChanged(newConfig);

		// Re-apply the language override
		applyLanguageOverride(this);
	}
}
