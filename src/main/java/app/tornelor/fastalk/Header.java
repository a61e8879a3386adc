/*
 * A non-clickable section title row in the contacts list. It implements Item, so the list adapter
 * can ask it for its view type and its view, and it reuses a recycled view through a holder tag.
 */
package app.tornelor.fastalk;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class Header implements Item {
    final String mHeader;

    public Header(String name) {
        this.mHeader = name;
    }

    @Override
    public int getViewType() {
        // The ordinal of the header row type is the view type the adapter uses to tell header rows
        // from contact rows.
        return ContactItemsAdapter.RowType.HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        View view;
        // Inflates only when no recycled view is given, and caches the TextView in the tag so
        // later rebinds skip findViewById.
        if (convertView == null) {
            view = inflater.inflate(R.layout.contact_header_item, null);
            ContactHeaderViewHolder holder = new ContactHeaderViewHolder();
            holder.mTextViewHeader = (TextView) view
                    .findViewById(R.id.txtViewHeader);
            view.setTag(holder);
        } else {
            view = convertView;
        }

        // Relies on a given convertView having been built by this method, so its tag is a header
        // holder.
        ContactHeaderViewHolder holder = (ContactHeaderViewHolder) view
                .getTag();
        holder.mTextViewHeader.setText(mHeader);

        return view;
    }

    static class ContactHeaderViewHolder {
        TextView mTextViewHeader;
    }

}
