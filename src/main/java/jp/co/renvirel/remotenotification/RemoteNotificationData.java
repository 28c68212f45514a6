/*
 * One received push message, holding its body text.
 */
package jp.co.renvirel.remotenotification;

public class RemoteNotificationData {
	public String msgBody;
	
	public RemoteNotificationData() {
		super();
		msgBody = "";
	}
}
