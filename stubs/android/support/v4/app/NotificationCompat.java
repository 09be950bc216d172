// Stand-in for the Android support library's NotificationCompat (android.support.v4.app): its
// Builder is the framework's Notification.Builder; the setters chained into a kept Builder
// return this type.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

    public static class Builder extends Notification.Builder {
        /**
         * This calls the framework constructor that takes a channel id, which exists only from API
         * 26. The library's Builder also works on earlier levels.
         */
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        @Override
        public Builder setContentTitle(CharSequence title) {
            super.setContentTitle(title);
            return this;
        }

        @Override
        public Builder setCategory(String category) {
            super.setCategory(category);
            return this;
        }

        @Override
        public Builder setSmallIcon(int icon) {
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public Builder setTicker(CharSequence tickerText) {
            super.setTicker(tickerText);
            return this;
        }

        @Override
        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            super.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        @Override
        public Builder setOngoing(boolean ongoing) {
            super.setOngoing(ongoing);
            return this;
        }

        @Override
        public Builder setShowWhen(boolean show) {
            super.setShowWhen(show);
            return this;
        }
    }
}
