// Stand-in for the support library's RecyclerView: a vertical ListView that shows a RecyclerView.Adapter, reusing a row's view holder for rows of the same view type.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Rows are laid out vertically without any LayoutManager, unlike the library's RecyclerView, which
 * shows nothing until a LayoutManager is set.
 */
public class RecyclerView extends ListView {
    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter == null ? null : adapter.listAdapter);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final Map<View, VH> holders = new WeakHashMap<>();

        final BaseAdapter listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                int viewType = Adapter.this.getItemViewType(position);
                VH holder = convertView == null ? null : holders.get(convertView);
                if (holder == null || holder.itemViewType != viewType) {
                    holder = onCreateViewHolder(parent, viewType);
                    holder.itemViewType = viewType;
                    holders.put(holder.itemView, holder);
                }
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            listAdapter.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }
}
