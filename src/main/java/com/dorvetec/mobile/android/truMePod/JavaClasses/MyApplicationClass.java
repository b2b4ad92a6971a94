/*
 * Application subclass whose startup only runs the framework's default onCreate.
 */
package com.dorvetec.mobile.android.truMePod.JavaClasses;

import android.app.Application;

public class MyApplicationClass extends Application{

	@Override
	public void onCreate() {
		super.onCreate();

	}
}
