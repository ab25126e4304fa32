package com.evrelio.android.sdk;

import android.app.Application;
import android.content.Context;

import com.tandy.android.fw2.utils.app.TandyApplication;

public class EvrelioApplication {

	private static Context mInstance;

	/**
	 * This must be called before any Evrelio method, because they all reach the application through
	 * getInstance.
	 */
	public static void initContext(Application app) {
		mInstance = app;
		TandyApplication.init(app);
	}

	public static Context getInstance() {
		return mInstance;
	}
}
