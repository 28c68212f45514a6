/*
 * Callbacks that GCMIntentService forwards for registration results, errors and received push
 * messages.
 */
package jp.co.renvirel.remotenotification;

import android.content.Context;
import android.content.Intent;

public interface GCMIntentServiceListener {
    void onRegistered(Context context, String registrationId);
    void onUnregistered(Context context, String registrationId);
    void onError(Context context, String errorId);
    void onMessage(Context context, Intent intent);
}
