/*
 * Sets the chosen locale on the given configuration itself, locked on that object so two callers
 * don't interleave, then updates the context's resources with it.
 */
package h3;

import android.content.Context;
import android.content.res.Configuration;

import s1.AppSettings;

/** Brings a configuration and the context's resources to the chosen language. */
public class LanguageResourceLoader {

	@SuppressWarnings("deprecation")
	public static void load(Context context, Configuration config) {
		synchronized (config) {
			config.setLocale(AppSettings.getLocale());
			context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		}
	}
}
