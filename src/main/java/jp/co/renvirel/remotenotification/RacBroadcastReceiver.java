/*
 * Broadcast receiver that routes push events to GCMIntentService, whose full class name it returns
 * to the GCM library.
 */
package jp.co.renvirel.remotenotification;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class RacBroadcastReceiver extends GCMBroadcastReceiver {

	private static final String INTENT_SERVICE_CLASS_NAME = "GCMIntentService";

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "jp.co.renvirel.remotenotification.GCMIntentService";
	}
}
