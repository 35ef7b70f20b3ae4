/*
 * Application subclass that only runs the default startup, with no added setup.
 */
package com.solrodex.sgp.common;

import android.app.Application;

public class SgpApplication extends Application {

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
}
