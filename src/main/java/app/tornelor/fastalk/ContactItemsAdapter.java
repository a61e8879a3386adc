package app.tornelor.fastalk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows the contacts list's rows, headers and contacts, each drawn by the Item itself; a header
 * row is not enabled, so the list delivers no tap on it.
 */
public class ContactItemsAdapter extends ArrayAdapter<Item> {
    private LayoutInflater mInflater;

    public enum RowType {
        LIST_ITEM, HEADER_ITEM
    }

    public ContactItemsAdapter(Context context, List<Item> items) {
        // Resource 0 is never inflated, because getView below has each Item draw itself.
        super(context, 0, items);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value an Item's getViewType returns; the RowType ordinals give 0 and 1.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the list that some rows are disabled, so it asks isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !(getItem(position) instanceof Header);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItem(position).getView(mInflater, convertView);
    }
}
