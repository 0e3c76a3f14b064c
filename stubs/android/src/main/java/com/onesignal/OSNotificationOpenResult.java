// Stand-in for OneSignal 3.x (com.onesignal.OSNotificationOpenResult): a push the user opened.
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
}
