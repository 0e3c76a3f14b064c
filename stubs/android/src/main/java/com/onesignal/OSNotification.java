// Stand-in for OneSignal 3.x (com.onesignal.OSNotification): a push as handed to the handlers.
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
}
