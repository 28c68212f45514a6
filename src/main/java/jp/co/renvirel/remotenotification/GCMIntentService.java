/*
 * Turns incoming push messages into status-bar notifications and passes registration,
 * unregistration, error and message events to one static listener. Each callback forwards to the
 * listener if one is set. onMessage then builds a title and body from string resources and message
 * extras and passes them to generateNotification. That method posts the notification under a
 * rolling id. The listener and id are static, so every instance of the service shares them.
 */
package jp.co.renvirel.remotenotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	private final static String NOTIFICATION_ICON_FILE_NAME = "notification_icon";
	private final static String KEY_NOTIFY_TITLE = "json_key_notify_title";
	private final static String KEY_NOTIFY_MSG = "json_key_notify_msg";
	private final static String KEY_APP_NAME = "app_name";
	private final static String KEY_LAUNCH_ACTIVITY = "launch_activity";
	
	/**
	 * Id for the next notification; it changes after each post so later notifications do not
	 * replace earlier ones.
	 */
	private static int s_m_notifyID = 0;
	/**
	 * Set and cleared through SetListener and RemoveListener; while it is null, events are dropped
	 * but onMessage still posts a notification.
	 */
	private static GCMIntentServiceListener s_m_listenner = null;

	@Override
	public void onRegistered(Context context, String registrationId) {
		if (s_m_listenner != null) {
			s_m_listenner.onRegistered(context, registrationId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (s_m_listenner != null) {
			s_m_listenner.onUnregistered(context, registrationId);
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		if (s_m_listenner != null) {
			s_m_listenner.onError(context, errorId);			
		}
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		if (s_m_listenner != null) {
			s_m_listenner.onMessage(context, intent);
		}
		Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		String tmpStr;
		
		String notifyTitle		= "";
		String notifyMsg		= "";
		int resStrID;
		
		// The title defaults to the app_name string and is replaced only if the message carries a
		// title extra.
		resStrID = res.getIdentifier(KEY_APP_NAME, "string", appContext.getPackageName());
		tmpStr = appContext.getString(resStrID);
		if (tmpStr != null) {
			notifyTitle = tmpStr;
		}
		
		// The extra's key is not fixed here: it is the value of the string resource named
		// json_key_notify_title.
		resStrID = res.getIdentifier(KEY_NOTIFY_TITLE, "string", appContext.getPackageName());
		String jsonKey = appContext.getString(resStrID);
		if (jsonKey != null) {
			tmpStr = intent.getStringExtra(jsonKey);
			if (tmpStr != null) {
				notifyTitle = tmpStr;
			}
		}

		resStrID = res.getIdentifier(KEY_NOTIFY_MSG, "string", appContext.getPackageName());
		jsonKey = appContext.getString(resStrID);
		if (jsonKey != null) {
			tmpStr = intent.getStringExtra(jsonKey);
			if (tmpStr != null) {
				notifyMsg = tmpStr;
			}			
		}

		generateNotification(context, notifyTitle, notifyMsg);

	}
	
	private static void generateNotification(Context context, String notifyTitle, String notifyMsg) {
		Context appContext = context.getApplicationContext();
		String pkgName = appContext.getPackageName();
		Resources res = appContext.getResources();
		int icon = res.getIdentifier(NOTIFICATION_ICON_FILE_NAME, "drawable", pkgName);
		long when = System.currentTimeMillis();
		// The body text doubles as the ticker text shown when the notification arrives.
		Notification notification = new Notification(icon, notifyMsg, when);

		Intent notificationIntent = new Intent();

		int resStrID = res.getIdentifier(KEY_LAUNCH_ACTIVITY, "string", pkgName);
		String launchActivityName = appContext.getString(resStrID);
		
		// The target class is the package name joined to the launch_activity string, e.g. package
		// a.b and value Main give a.b.Main.
		notificationIntent.setClassName(appContext, pkgName + "." + launchActivityName);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Request code 0 and an identical intent make all notifications share one PendingIntent,
		// which FLAG_UPDATE_CURRENT updates in place.
		PendingIntent intent = PendingIntent
				.getActivity(context, 0, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(appContext, notifyTitle, notifyMsg, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(s_m_notifyID, notification);
		
		s_m_notifyID++;
		// Ids run from 0 to Integer.MAX_VALUE - 1 and then restart at 0.
		if (s_m_notifyID >= Integer.MAX_VALUE) {
			s_m_notifyID = 0;
		}

	}
	
	public static void SetListener(GCMIntentServiceListener aListener) {
		s_m_listenner = aListener;
	}
	
	public static void RemoveListener() {
		s_m_listenner = null;
	}

}
