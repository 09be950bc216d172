// Stand-in for the Android support library's AlertDialog (android.support.v7.app): its Builder
// is the framework's android.app.AlertDialog.Builder, so create() gives a framework AlertDialog.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
