// Stand-in for the OneSignal 3.x SDK (com.onesignal.OneSignal): there is no push service. init() keeps
// the handlers, and deliverReceived / deliverOpened hand a payload to them as a push arriving or being
// opened would (for tests and local runs).
package com.onesignal;

import android.content.Context;

public class OneSignal {

    private static NotificationReceivedHandler notificationReceivedHandler;
    private static NotificationOpenedHandler notificationOpenedHandler;
    private static OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /**
     * The stand-in posts no system notifications, so there are none to clear.
     */
    public static void clearOneSignalNotifications() {
    }

    /**
     * How pushes are shown while the app is in front, as set at init.
     */
    public static OSInFocusDisplayOption getInFocusDisplayOption() {
        return inFocusDisplayOption;
    }

    /**
     * A push arrives: the received handler, if any, gets it.
     */
    public static void deliverReceived(OSNotificationPayload payload) {
        if (notificationReceivedHandler != null) {
            notificationReceivedHandler.notificationReceived(notificationOf(payload));
        }
    }

    /**
     * The user opens a push: the opened handler, if any, gets it.
     */
    public static void deliverOpened(OSNotificationPayload payload) {
        if (notificationOpenedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notificationOf(payload);
            notificationOpenedHandler.notificationOpened(result);
        }
    }

    private static OSNotification notificationOf(OSNotificationPayload payload) {
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        return notification;
    }

    public static class Builder {
        private NotificationReceivedHandler receivedHandler;
        private NotificationOpenedHandler openedHandler;
        private OSInFocusDisplayOption displayOption = OSInFocusDisplayOption.InAppAlert;

        Builder() {
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public void init() {
            notificationReceivedHandler = receivedHandler;
            notificationOpenedHandler = openedHandler;
            inFocusDisplayOption = displayOption;
        }
    }
}
