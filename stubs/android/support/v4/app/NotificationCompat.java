/*
 * Stand-in for the support library's NotificationCompat, which no registry here serves: only the
 * members this app calls, each handed on to the platform's Notification classes.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Action {
        final Notification.Action mAction;

        Action(Notification.Action action) {
            mAction = action;
        }

        public static class Builder {
            private final Notification.Action.Builder mBuilder;

            public Builder(int icon, CharSequence title, PendingIntent intent) {
                mBuilder = new Notification.Action.Builder(icon, title, intent);
            }

            public Action build() {
                return new Action(mBuilder.build());
            }
        }
    }

    public static class WearableExtender {
        final Notification.WearableExtender mExtender = new Notification.WearableExtender();

        public WearableExtender setHintHideIcon(boolean hintHideIcon) {
            mExtender.setHintHideIcon(hintHideIcon);
            return this;
        }

        public WearableExtender addAction(Action action) {
            mExtender.addAction(action.mAction);
            return this;
        }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle mStyle = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            mStyle.bigText(text);
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder mBuilder;

        public Builder(Context context) {
            mBuilder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        /**
         * Accepts only BigTextStyle here; the support library's setStyle takes any
         * NotificationCompat.Style.
         */
        public Builder setStyle(BigTextStyle style) {
            mBuilder.setStyle(style.mStyle);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
            return this;
        }

        public Builder extend(WearableExtender extender) {
            mBuilder.extend(extender.mExtender);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            mBuilder.setVibrate(pattern);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
