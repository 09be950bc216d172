// Stand-in for the Android support library's RecyclerView (android.support.v7.widget): a list
// that shows one row view an item through its Adapter and ViewHolders. The rows are laid out,
// scrolled and recycled by a framework ListView that fills this view; an internal ListAdapter
// asks the Adapter for holders and binds them. Usable from layout XML.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    // The rows live here; LinearLayoutManager reads and scrolls it.
    final ListView list;
    private Adapter adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        // RecyclerView rows carry no dividers of their own.
        list.setDivider(null);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        list.setAdapter(new Rows(adapter));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    // A hint for RecyclerView's own layout; the ListView measures its rows itself.
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        // The position this holder was last bound to.
        public final int getAdapterPosition() {
            // The support class returns NO_POSITION after notifyDataSetChanged until the next
            // layout; this stub keeps the old position.
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        // The ListViews showing this adapter observe it here.
        final DataSetObservable observable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        // The list lays out again and re-binds every visible row.
        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }
    }

    /** The ListView's adapter: each row is a holder's itemView, created and bound by the Adapter. */
    private static final class Rows extends BaseAdapter {
        private final Adapter adapter;
        private final Map<View, ViewHolder> holders = new WeakHashMap<>();

        Rows(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                // Always view type 0; the support class passes getItemViewType(position).
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.observable.unregisterObserver(observer);
        }
    }
}
