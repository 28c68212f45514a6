// Small working replacement of the GCM client library's GCMRegistrar (no registry serves it).
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String REG_ID = "regId";

	/**
	 * The GCM library also rejects Android versions that are too old; this stub checks only for
	 * the services package.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		ActivityInfo[] receivers;
		try {
			pm.getPermissionInfo(permission, 0);
			receivers = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		for (int i = 0; receivers != null && i < receivers.length; i++) {
			if ("com.google.android.c2dm.permission.SEND".equals(receivers[i].permission)) {
				return;
			}
		}
		throw new IllegalStateException("No receiver guarded by com.google.android.c2dm.permission.SEND");
	}

	/**
	 * The library drops a stored id once the app version changes; this stub always returns it.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(REG_ID, 0).getString(REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(REG_ID, 0).edit().putString(REG_ID, regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		context.startService(request(context, "REGISTER").putExtra("sender", String.join(",", senderIds)));
	}

	public static void unregister(Context context) {
		context.startService(request(context, "UNREGISTER"));
	}

	private static Intent request(Context context, String action) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).setPackage(GSF_PACKAGE);
		return intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	}
}
