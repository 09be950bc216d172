// Stand-in for the Android support library's MenuItemCompat (android.support.v4.view): sets a
// menu item's action view through the framework MenuItem (null puts the item's icon back).
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
