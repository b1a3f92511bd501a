/*
 * Sets up ACRA crash reporting when the process starts, before the rest of application startup
 * runs.
 */
package com.jalbevia.rangefinder;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey="YOUR_ACRA_FORM_KEY")
public class RangefinderApplication extends Application {

	@Override
	public void onCreate() {
		ACRA.init(this);
		super.onCreate();
	}
	
}
