/*
 * Checks the mediator against the stub GCM library, sending each GCM reply through
 * GcmGameExample.deliver so the receiver, GCMIntentService and shared preferences all run. setUp
 * gives each test a fresh device with the services package installed and an initialised mediator.
 * The stored registration id lives in shared preferences, so a mediator created later still sees
 * it, and only the latest Init or SetListener receives events.
 */
package jp.co.renvirel.remotenotification;

import static jp.co.renvirel.remotenotification.GcmGameExample.PKG;
import static jp.co.renvirel.remotenotification.GcmGameExample.RECEIVE;
import static jp.co.renvirel.remotenotification.GcmGameExample.REGISTRATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationMediatorTest {
	private final RemoteNotificationMediator mediator = new RemoteNotificationMediator();
	private Application app;

	@Before
	public void setUp() {
		app = GcmGameExample.startDevice();
		mediator.Init();
	}

	private void deliver(String action, String... extras) {
		GcmGameExample.deliver(app, action, extras);
	}

	@Test
	public void initClearsMessagesAndReplacesTheListener() {
		deliver(RECEIVE, "message", "a");
		RemoteNotificationMediator second = new RemoteNotificationMediator();
		second.Init();
		deliver(RECEIVE, "message", "b");
		// After second.Init, message "b" reaches only second, while mediator keeps just "a", so
		// both counts are 1.
		assertEquals(1, second.GetRemoteNotificationCount());
		assertEquals(1, mediator.GetRemoteNotificationCount());
		// A repeated Init also empties the stored messages.
		mediator.Init();
		assertEquals(0, mediator.GetRemoteNotificationCount());
	}

	@Test
	public void registerAsksGcmAndTheReplySetsTheToken() {
		mediator.RegisterForAndroid("1234");
		Intent request = shadowOf(app).getNextStartedService();
		// Matches the request GCMRegistrar.register builds: sent to the services package, with
		// senders joined by commas, so a single sender stays "1234".
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("1234", request.getStringExtra("sender"));
		deliver(REGISTRATION, "registration_id", "token-1");
		assertEquals("token-1", mediator.GetDeviceToken());
	}

	@Test
	public void registerWithAStoredIdReturnsItAtOnce() {
		// This reply is stored by GCMRegistrar.setRegistrationId before fresh exists, so fresh
		// finds the id at once and starts no REGISTER service.
		deliver(REGISTRATION, "registration_id", "stored");
		RemoteNotificationMediator fresh = new RemoteNotificationMediator();
		fresh.Init();
		fresh.RegisterForAndroid("1234");
		assertEquals("stored", fresh.GetDeviceToken());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test(expected = UnsupportedOperationException.class)
	public void registerWithoutGoogleServicesThrows() {
		// With the package gone, checkDevice throws before any request is sent.
		shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
		mediator.RegisterForAndroid("1234");
	}

	@Test
	public void registrationErrorStaysAfterALaterSuccess() {
		// The first error is expected to survive a later reply that carries a registration id.
		deliver(REGISTRATION, "error", "SERVICE_NOT_AVAILABLE");
		deliver(REGISTRATION, "registration_id", "token-2");
		assertEquals("SERVICE_NOT_AVAILABLE", mediator.GetRegistrationError());
	}

	@Test
	public void unregisterReplyEmptiesTheToken() {
		deliver(REGISTRATION, "registration_id", "token-3");
		mediator.Unregister();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
		// The stub library overwrites the stored id with "" on this reply, and the mediator is
		// expected to report that empty string.
		deliver(REGISTRATION, "unregistered", PKG);
		assertEquals("", mediator.GetDeviceToken());
	}

	@Test
	public void messagesAreStoredReadAndCleared() {
		deliver(RECEIVE, "message", "hello");
		// A RECEIVE with no extras is still stored; its body reads as "" at index 1, not null.
		deliver(RECEIVE);
		assertEquals("hello", mediator.GetRemoteNotifications()[0].msgBody);
		assertEquals("", mediator.GetRemoteNotification(1).msgBody);
		mediator.ClearRemoteNotifications();
		assertEquals(0, mediator.GetRemoteNotificationCount());
	}

	@Test
	public void eachMessagePostsItsOwnNotification() {
		deliver(RECEIVE, "title", "Sale", "message", "Half price");
		deliver(RECEIVE);
		List<Notification> posted = GcmGameExample.posted(app);
		Notification first = posted.get(0);
		// The icon is looked up by the resource name notification_icon; getIdentifier gives 0 when
		// no such drawable exists.
		assertEquals(app.getResources().getIdentifier("notification_icon", "drawable", PKG), first.icon);
		assertEquals("Sale", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Half price", first.extras.getString(Notification.EXTRA_TEXT));
		// Masked so that other flags on the notification do not affect the check.
		assertEquals(Notification.FLAG_AUTO_CANCEL, first.flags & Notification.FLAG_AUTO_CANCEL);
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(PKG + ".MainActivity", tap.getComponent().getClassName());
		// Exact equality: the tap intent must carry FLAG_ACTIVITY_NEW_TASK and no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, tap.getFlags());
		// The message without extras gets the fallback title "RemoteNotification".
		assertEquals("RemoteNotification", posted.get(1).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void listenerSeesEveryEventAndMessagesPostWithoutOne() {
		List<String> events = new ArrayList<String>();
		// Replaces the listener that setUp's Init installed, so these events no longer reach the
		// mediator.
		GCMIntentService.SetListener(new GCMIntentServiceListener() {
			public void onRegistered(Context context, String id) { events.add("registered " + id); }
			public void onUnregistered(Context context, String id) { events.add("unregistered"); }
			public void onError(Context context, String id) { events.add("error " + id); }
			public void onMessage(Context context, Intent intent) { events.add(intent.getStringExtra("message")); }
		});
		deliver(REGISTRATION, "registration_id", "t");
		deliver(REGISTRATION, "error", "E");
		deliver(RECEIVE, "message", "m");
		deliver(REGISTRATION, "unregistered", PKG);
		GCMIntentService.RemoveListener();
		deliver(RECEIVE, "message", "n");
		// Events arrive in delivery order, and nothing arrives after RemoveListener.
		assertEquals("[registered t, error E, m, unregistered]", events.toString());
		// Both messages, "m" and "n", post a notification whether or not a listener is set; the
		// registration, error and unregister replies post none.
		assertEquals(2, GcmGameExample.posted(app).size());
	}
}
