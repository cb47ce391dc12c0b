package com.weldedor.nanovisor.analytics.metrics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The host application: package and version.
 */
public class Application extends Metric {
	private static final long serialVersionUID = 1L;

	private String packageName;
	private String versionName;
	private Integer versionCode;

	public Application() {
		super("application");
	}

	public static Application getApplicationMetrics(Context context) {
		Application application = new Application();
		application.packageName = context.getPackageName();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			application.versionName = info.versionName;
			application.versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// package name only
		}
		return application;
	}
}
