/*
 * Runs a full register, message and unregister round on a Robolectric device and prints what the
 * mediator and notification manager report, without asserting anything. startDevice must run
 * first, and the other test class reuses all three helpers and the constants. deliver imitates
 * GCM: it broadcasts a reply, lets the receiver start a service, and runs that service's intent by
 * hand.
 */
package jp.co.renvirel.remotenotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example that plays the Unity game and GCM. Run: mvn -q test -Dtest=GcmGameExample */
@RunWith(RobolectricTestRunner.class)
public class GcmGameExample {
	/**
	 * PKG serves as the broadcast category, the package name and the value of the "unregistered"
	 * extra.
	 */
	static final String PKG = "jp.co.renvirel.remotenotification";
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	static Application startDevice() {
		Application app = RuntimeEnvironment.getApplication();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// Without this package GCMRegistrar.checkDevice throws UnsupportedOperationException;
		// registerWithoutGoogleServicesThrows removes it to reach that case.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		return app;
	}

	static void deliver(Application app, String action, String... extras) {
		Intent intent = new Intent(action).addCategory(PKG);
		// Extras are read as key, value pairs, so ("title", "Event", "message", "...") gives two
		// extras, no extras sends a bare intent, and an odd count throws on the last key.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast; the receiver only queues a started
		// service, which is taken from the queue next.
		shadowOf(Looper.getMainLooper()).idle();
		// handleIntent runs GCMIntentService's onHandleIntent synchronously, so the token, stored
		// messages and notifications are in place when deliver returns.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
	}

	static List<Notification> posted(Application app) {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	@Test
	public void run() {
		Application app = startDevice();
		RemoteNotificationMediator mediator = new RemoteNotificationMediator();
		mediator.Init();
		mediator.RegisterForAndroid("123456789");
		// The REGISTER request queued by RegisterForAndroid; its "sender" extra makes the fake
		// token "token-for-123456789".
		Intent request = shadowOf(app).getNextStartedService();
		deliver(app, REGISTRATION, "registration_id", "token-for-" + request.getStringExtra("sender"));
		deliver(app, RECEIVE, "title", "Event", "message", "The spring event has started");
		deliver(app, RECEIVE, "title", "Gift", "message", "You received 100 coins");
		System.out.println("GetDeviceToken: " + mediator.GetDeviceToken());
		System.out.println("GetRemoteNotificationCount: " + mediator.GetRemoteNotificationCount());
		for (RemoteNotificationData data : mediator.GetRemoteNotifications()) {
			System.out.println("message: " + data.msgBody);
		}
		for (Notification notification : posted(app)) {
			System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		mediator.Unregister();
		// Unregister only queues an UNREGISTER request; the token empties when the "unregistered"
		// reply is delivered next.
		System.out.println("GCM got " + shadowOf(app).getNextStartedService().getAction());
		deliver(app, REGISTRATION, "unregistered", PKG);
		System.out.println("GetDeviceToken after Unregister: \"" + mediator.GetDeviceToken() + "\"");
	}
}
