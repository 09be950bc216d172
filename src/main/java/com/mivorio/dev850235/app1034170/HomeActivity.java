package com.mivorio.dev850235.app1034170;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start, "activity 000": lists the screens by title and opens the one tapped. The
 * screens name it as their parent, so Up returns here.
 */
public class HomeActivity extends ListActivity {
    /**
     * SCREENS and TITLES are matched by position: row n of the list shows TITLES[n] and opens
     * SCREENS[n], so both arrays must keep the same length and order.
     */
    private static final Class<?>[] SCREENS = {
            Audio594422.class, Audio594477.class, Audio594479.class, Audio594485.class};
    private static final int[] TITLES = {
            R.string.Audio594422_activity_title, R.string.Audio594477_activity_title,
            R.string.Audio594479_activity_title, R.string.Audio594485_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            // Titles are resolved at each create, so they follow the current locale.
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // position indexes SCREENS directly, as the adapter was built from TITLES in the same
        // order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
