package app.tornelor.fastalk;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A contact row in the contacts list; mIsRecent marks the copy shown in the recent section.
 */
public class ContactItem implements Item {
    public ContactObject mContact;
    public boolean mIsRecent;

    public ContactItem(ContactObject contact) {
        // A plain row in the full list, not the copy shown in the recent section.
        this(contact, false);
    }

    public ContactItem(ContactObject contact, boolean isRecent) {
        mContact = contact;
        mIsRecent = isRecent;
    }

    @Override
    public int getViewType() {
        // All contact rows share one view type, so the list recycles them into one another.
        return ContactItemsAdapter.RowType.LIST_ITEM.ordinal();
    }

    /**
     * The date line shows a last-message time as dd.MM.yyyy HH:mm, and any other text (sending,
     * sending_error) as it is.
     */
    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // The list hands back only a row of the same view type, so a recycled view is always a
        // contact row.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.contact_item, null);
        ((TextView) view.findViewById(R.id.txtViewContact)).setText(mContact.mContactName);
        String date = mContact.mLastMessageDate;
        try {
            // The text is read as epoch milliseconds; any non-numeric text throws
            // NumberFormatException and is shown unchanged.
            date = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(Long.valueOf(date)));
        } catch (NumberFormatException e) {
        }
        ((TextView) view.findViewById(R.id.txtViewContactLastDate)).setText(date);
        ImageView imgView = (ImageView) view.findViewById(R.id.imgViewContact);
        // The avatar is set in both branches, since a recycled row may still hold another
        // contact's picture.
        if (mContact.mContactPhoto != null) {
            Picasso.with(GlobalParameters.mContext).load(mContact.mContactPhoto).into(imgView);
        } else {
            imgView.setImageResource(R.drawable.default_avatar);
        }
        return view;
    }
}
