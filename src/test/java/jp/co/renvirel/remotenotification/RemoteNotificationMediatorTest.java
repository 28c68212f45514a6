package jp.co.renvirel.remotenotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the game (through the mediator) and GCM (through broadcasts that reach
 * RacBroadcastReceiver and the GCMIntentService intents it starts).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationMediatorTest {
	private static final String PKG = "jp.co.renvirel.remotenotification";
	private static final String GSF = "com.google.android.gsf";
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Application app = RuntimeEnvironment.getApplication();
	private RemoteNotificationMediator mediator;

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = GSF;
		shadowOf(app.getPackageManager()).installPackage(gsf);
		mediator = new RemoteNotificationMediator();
		mediator.Init();
	}

	private void deliver(String action, String... extras) {
		Intent intent = new Intent(action).addCategory(PKG);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	private List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void initClearsMessagesAndReplacesTheListener() {
		deliver(RECEIVE, "message", "a");
		RemoteNotificationMediator second = new RemoteNotificationMediator();
		second.Init();
		deliver(RECEIVE, "message", "b");
		assertEquals(1, mediator.GetRemoteNotificationCount());
		assertEquals("b", second.GetRemoteNotification(0).msgBody);
		mediator.Init();
		assertEquals(0, mediator.GetRemoteNotificationCount());
	}

	@Test
	public void registerAsksGcmAndTheReplySetsTheToken() {
		mediator.RegisterForAndroid("1234");
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals(GSF, request.getPackage());
		assertEquals("1234", request.getStringExtra("sender"));
		deliver(REGISTRATION, "registration_id", "token-1");
		assertEquals("token-1", mediator.GetDeviceToken());
	}

	@Test
	public void registerWithAStoredIdReturnsItAtOnce() {
		deliver(REGISTRATION, "registration_id", "stored");
		RemoteNotificationMediator fresh = new RemoteNotificationMediator();
		fresh.Init();
		fresh.RegisterForAndroid("1234");
		assertEquals("stored", fresh.GetDeviceToken());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test(expected = UnsupportedOperationException.class)
	public void registerWithoutGoogleServicesThrows() {
		shadowOf(app.getPackageManager()).removePackage(GSF);
		mediator.RegisterForAndroid("1234");
	}

	@Test
	public void registrationErrorStaysAfterALaterSuccess() {
		deliver(REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
		deliver(REGISTRATION, "registration_id", "token-2");
		assertEquals("SERVICE_NOT_AVAILABLE", mediator.GetRegistrationError());
		assertEquals("token-2", mediator.GetDeviceToken());
	}

	@Test
	public void unregisterReplyEmptiesTheToken() {
		deliver(REGISTRATION, "registration_id", "token-3");
		mediator.Unregister();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		deliver(REGISTRATION, "unregistered", PKG);
		assertEquals("", mediator.GetDeviceToken());
	}

	@Test
	public void messagesAreStoredReadAndCleared() {
		deliver(RECEIVE, "message", "hello");
		deliver(RECEIVE);
		assertEquals(2, mediator.GetRemoteNotificationCount());
		assertEquals("hello", mediator.GetRemoteNotifications()[0].msgBody);
		assertEquals("", mediator.GetRemoteNotification(1).msgBody);
		mediator.ClearRemoteNotifications();
		assertEquals(0, mediator.GetRemoteNotifications().length);
	}

	@Test
	public void eachMessagePostsItsOwnNotification() {
		deliver(RECEIVE, "title", "Sale", "message", "Half price");
		deliver(RECEIVE);
		List<Notification> posted = posted();
		assertEquals(2, posted.size());
		Notification first = posted.get(0);
		assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", PKG), first.icon);
		assertEquals("Sale", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Half price", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Notification.FLAG_AUTO_CANCEL, first.flags & Notification.FLAG_AUTO_CANCEL);
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(PKG + ".MainActivity", tap.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, tap.getFlags());
		assertEquals("RemoteNotification", posted.get(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void listenerSeesEveryEventAndMessagesPostWithoutOne() {
		final List<String> events = new ArrayList<String>();
		GCMIntentService.SetListener(new GCMIntentServiceListener() {
			public void onRegistered(Context context, String registrationId) { events.add("registered " + registrationId); }
			public void onUnregistered(Context context, String registrationId) { events.add("unregistered"); }
			public void onError(Context context, String errorId) { events.add("error " + errorId); }
			public void onMessage(Context context, Intent intent) { events.add("message " + intent.getStringExtra("message")); }
		});
		deliver(REGISTRATION, "registration_id", "t");
		deliver(REGISTRATION, "error", "E");
		deliver(RECEIVE, "message", "m");
		deliver(REGISTRATION, "unregistered", PKG);
		GCMIntentService.RemoveListener();
		deliver(RECEIVE, "message", "n");
		assertArrayEquals(new String[] {"registered t", "error E", "message m", "unregistered"}, events.toArray());
		assertEquals(2, posted().size());
		assertEquals(0, mediator.GetRemoteNotificationCount());
	}
}
