// Stand-in for OneSignal 3.x (com.onesignal.OSNotificationPayload): the content of a push.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public String title;
    public String body;
    public JSONObject additionalData;
}
