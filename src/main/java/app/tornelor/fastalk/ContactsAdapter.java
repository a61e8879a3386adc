/*
 * Feeds a WearableListView with one row per ContactObject in the given list, showing the name, the
 * last-message time as text and a fixed user icon. Rows are inflated from contact_item and then
 * rebound by position, so each bind writes every view afresh.
 */
package app.tornelor.fastalk;

import android.content.Context;
import android.support.wearable.view.CircledImageView;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ContactsAdapter extends WearableListView.Adapter {

    /**
     * Day.month.year with a 24-hour hour:minute, in the device's default time zone.
     */
    SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private Context mContext;
    /**
     * Kept by reference, so the row count follows later changes to this same list object.
     */
    private ArrayList<ContactObject> mContacts;

    public ContactsAdapter (Context context, ArrayList<ContactObject> contacts) {
        mContext = context;
        mContacts = contacts;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new WearableListView.ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.contact_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder viewHolder, int i) {
        View itemView = viewHolder.itemView;

        // Looked up on every bind because the stock ViewHolder caches no child views.
        TextView txtView = (TextView) itemView.findViewById(R.id.txtViewContact);
        TextView txtViewDate = (TextView) itemView.findViewById(R.id.txtViewContactLastDate);
        ContactObject contact = mContacts.get(i);
        txtView.setText(contact.mContactName);
        if(contact.mLastMessageDate != null)
        {
            try
            {
                // ContactDate is parsed as epoch milliseconds in a string; a non-numeric value
                // clears the date text as a missing one does.
                Date dt = new Date(Long.valueOf(contact.mLastMessageDate));
                txtViewDate.setText(mDateFormat.format(dt));
            }
            catch (Exception e)
            {
                txtViewDate.setText("");
            }
        }
        else
            txtViewDate.setText("");

        CircledImageView imgView = (CircledImageView) itemView.findViewById(R.id.imgViewContact);
        imgView.setImageResource(R.drawable.ic_action_user);
    }

    @Override
    public int getItemCount() {
        return mContacts.size();
    }
}
