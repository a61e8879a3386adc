/*
 * Binds each MessageObject to a row in the messages list, inflating a row only when no recycled
 * one is given and caching its subviews in a holder. A row shows the sender's name or "Unknown",
 * the time alone for today's messages and the full date otherwise, a new badge, and the sender's
 * photo or a default avatar. Tapping the reply area checks connectivity, then opens
 * SendMessageDialog through the main activity's fragment manager. The data is the list passed to
 * the constructor, which ArrayAdapter serves through getItem.
 */
package app.tornelor.fastalk;

import android.app.DialogFragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessagesAdapter extends ArrayAdapter<MessageObject> {
    Context mContext;
    int mLayoutResourceId;
    ArrayList<MessageObject> mMessages = null;
    /**
     * Used for messages dated today, e.g. "14:05"; mDateFormat below adds the day, month and year
     * for older ones.
     */
    SimpleDateFormat mDateFormatToday = new SimpleDateFormat("HH:mm");
    SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static interface OnDeleteListener {
        public void onDeleteClicked(int position);
    }

    /**
     * Holds the fragment passed to the constructor, so that fragment type must implement
     * OnDeleteListener.
     */
    OnDeleteListener listener;

    public MessagesAdapter(Context context, int layoutResourceId,
                           ArrayList<MessageObject> messages, MessagesFragment messagesFragment) {

        super(context, layoutResourceId, messages);
        this.mContext = context;
        this.mMessages = messages;
        this.mLayoutResourceId = layoutResourceId;
        this.listener = messagesFragment;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ContactViewHolder holder = null;

        if (row == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(mContext);
            // Passing the parent with false applies its layout params without attaching the row,
            // which the list does itself.
            row = layoutInflater.inflate(mLayoutResourceId, parent, false);

            holder = new ContactViewHolder();
            holder.mTextViewName = (TextView) row
                    .findViewById(R.id.txtViewContactName);
            holder.mTextViewDate = (TextView) row
                    .findViewById(R.id.txtViewMessageDate);
            holder.mTextViewNew = (TextView) row
                    .findViewById(R.id.txtViewMessageNew);
            holder.mRltvLayoutReply = (RelativeLayout) row
                    .findViewById(R.id.rltvLayoutMessageReply);
            holder.mViewDivider = row.findViewById(R.id.viewDivider);
            holder.mContactPhoto = (RoundedImageView) row
                    .findViewById(R.id.imgViewMessageIcon);
            row.setTag(holder);
        }

        final MessageObject message = getItem(position);
        if (message != null) {
            holder = (ContactViewHolder) row.getTag();
            // Without an owner there is no one to reply to, so the reply area and divider are
            // hidden. INVISIBLE keeps their space so rows stay the same height.
            if (message.mMessageOwner !=null) {
                holder.mTextViewName.setText(message.mMessageOwner.mContactName);
                holder.mRltvLayoutReply.setVisibility(View.VISIBLE);
                holder.mViewDivider.setVisibility(View.VISIBLE);

            } else {
                holder.mTextViewName.setText("Unknown");
                holder.mRltvLayoutReply.setVisibility(View.INVISIBLE);
                holder.mViewDivider.setVisibility(View.INVISIBLE);
            }

            if (message.mMessageDate != null) {
                // mMessageDate must hold epoch milliseconds as a decimal string; any other text
                // makes Long.valueOf throw.
                Date dt = new Date(Long.valueOf(message.mMessageDate));

                boolean isToday = Utils.isToday(dt);
                if (isToday) {
                    holder.mTextViewDate.setText(mDateFormatToday.format(dt));
                } else {
                    holder.mTextViewDate.setText(mDateFormat.format(dt));
                }


            } else {
                holder.mTextViewDate.setText("");
            }

            if( message.mMessageOwner != null) {
                // The listener captures this row's message, so a tap replies to the message that
                // was bound last.
                holder.mRltvLayoutReply.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Connectivity is checked at tap time, so the dialog is never opened while
                        // offline; a toast is shown instead.
                        if (!GlobalParameters.IsInternetConnection()) {
                            Toast.makeText(GlobalParameters.mContext,
                                    "No internet connection ", Toast.LENGTH_SHORT).show();
                        } else {
                            DialogFragment sendMessageDialog = SendMessageDialog
                                    .newInstance(message.mMessageOwner, 2);
                            if (sendMessageDialog != null) {
                                // Needs GlobalParameters.mMainActivity to be set, since the dialog
                                // is shown on its fragment manager.
                                sendMessageDialog.show(
                                        GlobalParameters.mMainActivity.getFragmentManager(),
                                        "Send Message");
                            }
                        }
                    }
                });
            }

            if (message.mIsMessageNew) {
                holder.mTextViewNew.setVisibility(View.VISIBLE);
            } else {
                // GONE, unlike INVISIBLE, frees the badge's space for read messages.
                holder.mTextViewNew.setVisibility(View.GONE);
            }


            if (message.mMessageOwner !=null) {
                // Picasso loads the photo URI asynchronously. Each branch sets some image, so a
                // recycled row does not keep the previous sender's avatar when there is no photo.
                if (message.mMessageOwner.mContactPhoto != null && holder.mContactPhoto != null) {
                    Picasso.with(GlobalParameters.mContext).load(message.mMessageOwner.mContactPhoto).into(holder.mContactPhoto);
                } else {
                    holder.mContactPhoto.setImageResource(R.drawable.default_avatar);

                }
            }
            else
            {
                holder.mContactPhoto.setImageResource(R.drawable.default_avatar);
            }

        }


        return row;
    }

    /**
     * Caches the row's subviews in the row tag so rebinding a recycled row skips view lookups.
     */
    static class ContactViewHolder {
        TextView mTextViewName;
        TextView mTextViewDate;
        RoundedImageView mContactPhoto;
        RelativeLayout mRltvLayoutReply;
        TextView mTextViewNew;
        View mViewDivider;

    }

}
