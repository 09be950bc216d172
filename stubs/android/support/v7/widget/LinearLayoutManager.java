// Stand-in for the Android support library's LinearLayoutManager (android.support.v7.widget): the
// vertical layout of a RecyclerView, whose rows the framework ListView inside it lays out.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {
    // Set by RecyclerView.setLayoutManager.
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    /** The adapter position of the first row shown whole, or NO_POSITION when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        ListView list = recyclerView.list;
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    // The row is put at the top on the next layout.
    public void scrollToPosition(int position) {
        // The support class scrolls only as far as makes the row visible.
        recyclerView.list.setSelection(position);
    }
}
