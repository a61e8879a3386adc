/*
 * Stand-in for the newpopupmenu library's PopupMenu, which no registry here serves: a PopupWindow
 * under the anchor listing each item's icon and title from the library's own layouts (R here is
 * the library's). Choosing an item tells the listener, then closes the menu or, when it is to stay
 * open, redraws the items so a changed icon shows.
 */
package com.selraro.android.lib.newpopupmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class PopupMenu {

    public interface OnItemSelectedListener {
        void onItemSelected(MenuItem item);
    }

    private final Context mContext;
    private final boolean mDismissOnSelect;
    private final ArrayList<MenuItem> mItems = new ArrayList<MenuItem>();
    private OnItemSelectedListener mListener;

    public PopupMenu(Context context, boolean dismissOnSelect) {
        mContext = context;
        mDismissOnSelect = dismissOnSelect;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    public MenuItem add(int itemId, int titleRes) {
        MenuItem item = new MenuItem(itemId, mContext.getString(titleRes));
        mItems.add(item);
        return item;
    }

    public void show(View anchor) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View content = inflater.inflate(R.layout.popup_menu, null);
        final PopupWindow window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        final ArrayAdapter<MenuItem> adapter = new ArrayAdapter<MenuItem>(mContext, R.layout.menu_list_item, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : inflater.inflate(R.layout.menu_list_item, parent, false);
                ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(getItem(position).getIcon());
                ((TextView) row.findViewById(R.id.title)).setText(getItem(position).getTitle());
                return row;
            }
        };
        ListView list = (ListView) content.findViewById(R.id.items);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onItemSelected(mItems.get(position));
                }
                if (mDismissOnSelect) {
                    window.dismiss();
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        window.showAsDropDown(anchor);
    }
}
