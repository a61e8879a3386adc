/*
 * Stand-in for the wearable support library's WearableListView, which no registry here serves: a
 * ListView whose rows come from an Adapter of ViewHolders, and whose taps reach a ClickListener.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class WearableListView extends ListView {

    public interface ClickListener {
        void onClick(ViewHolder viewHolder);

        void onTopEmptyRegionClick();
    }

    public static class ViewHolder {
        public final View itemView;
        int mPosition;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            itemView.setTag(this);
        }

        public int getPosition() {
            return mPosition;
        }
    }

    public static abstract class Adapter {
        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(ViewHolder holder, int position);

        public abstract int getItemCount();
    }

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final Adapter adapter) {
        setAdapter(new BaseAdapter() {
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

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = convertView == null ? adapter.onCreateViewHolder(parent, 0) : (ViewHolder) convertView.getTag();
                holder.mPosition = position;
                adapter.onBindViewHolder(holder, position);
                return holder.itemView;
            }
        });
    }

    public void setClickListener(final ClickListener listener) {
        // onTopEmptyRegionClick is never called here, while the wearable library's list calls it
        // for taps in the empty region above its items.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onClick((ViewHolder) view.getTag());
            }
        });
    }
}
