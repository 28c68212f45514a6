/*
 * Bridge called from Unity that registers the device for push messages and queues received
 * messages for polling. Init must run first: it takes the current Unity activity that
 * RegisterForAndroid and Unregister use, empties the queue, and installs this object as the
 * service's listener. The registration callbacks then update the token and error that the getters
 * return. The queue methods and onMessage synchronize on this object.
 */
package jp.co.renvirel.remotenotification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class RemoteNotificationMediator implements GCMIntentServiceListener {

	// LogCat TAG
	private static final String TAG = "RemoteNotificationMediator";

	private Activity m_activity = null;
	private String m_registrationId = "";
	private String m_registerError = "";
	private ArrayList<RemoteNotificationData> m_rnList = new ArrayList<RemoteNotificationData>();

	public void Init() {
		m_activity = UnityPlayer.currentActivity;

		ClearRemoteNotifications();
		GCMIntentService.SetListener(this);
	}

	public void RegisterForAndroid(String senderID) {
		Context context = m_activity.getApplicationContext();

		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(context);

		// An empty id means not yet registered; registration then completes asynchronously and the
		// id arrives through onRegistered.
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (regId.equals("")) {
			GCMRegistrar.register(context, senderID);
		} else {
			m_registrationId = regId;
			Log.v(TAG, "Already registered = " + regId);
		}
	}

	public void Unregister() {
		GCMRegistrar.unregister(m_activity.getApplicationContext());
	}

	public String GetRegistrationError() {
		return m_registerError;
	}

	public String GetDeviceToken() {
		return m_registrationId;
	}

	public synchronized int GetRemoteNotificationCount() {
		return m_rnList.size();
	}
	
	public synchronized RemoteNotificationData[] GetRemoteNotifications() {
		// Returns a new array, so later messages or clears do not change what the caller holds.
		return m_rnList.toArray(new RemoteNotificationData[m_rnList.size()]);
	}
	
	public synchronized RemoteNotificationData GetRemoteNotification(int index) {
		// index must be from 0 to GetRemoteNotificationCount() - 1, or ArrayList throws
		// IndexOutOfBoundsException.
		return m_rnList.get(index);
	}
	
	public synchronized void ClearRemoteNotifications() {
		m_rnList.clear();
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		m_registrationId = registrationId;
	}

	@Override
	public void onUnregistered(Context context, String registrationId) {
		m_registrationId = "";
	}

	@Override
	public void onError(Context context, String errorId) {
		m_registerError = errorId;
	}

	@Override
	public synchronized void onMessage(Context context, Intent intent) {
		
		RemoteNotificationData addData = new RemoteNotificationData();
		// A message without a "message" extra is still queued, with an empty body.
		addData.msgBody = intent.getStringExtra("message");
		if (addData.msgBody == null) {
			addData.msgBody = "";
		}
		
		m_rnList.add(addData);
	}

}
