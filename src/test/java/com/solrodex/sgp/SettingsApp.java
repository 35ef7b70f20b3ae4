package com.solrodex.sgp;

import android.content.res.Resources;

import com.solrodex.sgp.common.SgpApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app with settings a test changes (@Config(application = SettingsApp.class)): SgpConfig reads its string
 * resources by name through the application's Resources, which answer from {@link #settings} first.
 */
public class SettingsApp extends SgpApplication {

	/**
	 * Static, so entries stay for every test in the process unless removed.
	 */
	public static final Map<String, String> settings = new HashMap<String, String>();

	private Resources resources = null;

	@Override
	public Resources getResources() {
		// Built once; lookups still read the map on each call, so later changes to settings are
		// seen.
		if (resources == null) {
			Resources base = super.getResources();
			resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String getString(int id) {
					// Keys are resource entry names; a missing key falls back to the real
					// resource.
					String value = settings.get(getResourceEntryName(id));
					return value != null ? value : super.getString(id);
				}
			};
		}
		return resources;
	}
}
