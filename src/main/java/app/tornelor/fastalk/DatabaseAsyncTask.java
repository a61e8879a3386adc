/*
 * Runs one MessagesDataSource operation, chosen by DB_Action, on an AsyncTask background thread,
 * with its inputs taken from the execute arguments. Each run opens the data source, performs the
 * single action and closes it. Only AddMessage produces a result: the stored message.
 * onPostExecute, on the UI thread, turns that message into a notification with a Play action and,
 * for contacts set to instant play, starts MyMediaPlayerService at once.
 */
package app.tornelor.fastalk;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class DatabaseAsyncTask extends AsyncTask<Object, Object, Object>
{
    Handler mHandler;
    Activity mActivity;
    /**
     * Set at construction and fixed for the task; both doInBackground and onPostExecute branch on
     * it.
     */
    DB_Action mAction;
    /**
     * Kept for onPostExecute; the execute arguments, not this field, feed doInBackground.
     */
    Object mObject;

    public enum DB_Action
    {
        AddContact,
        AddMessage,
        GetAllContacts,
        GetAllMessages,
        GetContact,
        UpdateInstantPlay,
        UpdateBlocked,
        DeleteMessage,
        DeleteAllMessages,
        UpdateIsMessageNew,
        MarkAllMessagesRead
    }

    public DatabaseAsyncTask(Handler handler, Activity activity, DB_Action action, Object object)
    {
        mHandler = handler;
        mActivity = activity;
        mAction = action;
        mObject = object;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        MessageObject addedMessage = null;
        MessagesDataSource datasource = new MessagesDataSource(GlobalParameters.mContext);
        datasource.open();
        if (mAction == DB_Action.AddContact)
        {
            ContactObject contact = (ContactObject) params[0];
            datasource.addContact(contact);
        } else if (mAction == DB_Action.AddMessage)
        {
            MessageObject message = (MessageObject) params[0];
            if (message != null)
            {
                datasource.addMessage(message);
                addedMessage = message;
            }
        } else if (mAction == DB_Action.GetAllContacts)
        {
            datasource.getAllContacts(null);
        } else if (mAction == DB_Action.GetAllMessages)
        {
            datasource.getAllMessages();
        } else if (mAction == DB_Action.GetContact)
        {
            String phone = (String) params[0];
            datasource.getContact(phone);
        } else if (mAction == DB_Action.UpdateInstantPlay)
        {
            ContactObject contact = (ContactObject) params[0];
            datasource.updateContactInstantPlay(contact);
        } else if (mAction == DB_Action.UpdateBlocked)
        {
            ContactObject contact = (ContactObject) params[0];
            datasource.updateContactBlocked(contact);
        } else if (mAction == DB_Action.DeleteMessage)
        {
            MessageObject message = (MessageObject) params[0];
            if (message != null)
            {
                datasource.deleteMessage(message);
            }
        } else if (mAction == DB_Action.DeleteAllMessages)
        {
            datasource.deleteAllMessages();
        } else if (mAction == DB_Action.UpdateIsMessageNew)
        {
            int id = (Integer) params[0];
            boolean isNew = (Boolean) params[1];
            // An id of -1 skips the update.
            if (id != -1)
            {
                datasource.updateMessageNew(id, isNew);
            }
        } else if (mAction == DB_Action.MarkAllMessagesRead)
        {
            datasource.markAllMessagesRead();
        }

        datasource.close();
        // Non-null only after AddMessage has stored a non-null message, and onPostExecute shows a
        // notification only in that case.
        return addedMessage;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        if (mAction == DB_Action.AddMessage)
        {
            if (result != null)
            {
                try
                {
                    // For AddMessage, mObject must be the sending ContactObject. A wrong type is
                    // only logged by the catch and no notification is shown.
                    ContactObject contact = (ContactObject) mObject;
                    MessageObject msg = (MessageObject) result;
                    String mess = "Message From: " + contact.mContactName + "\n";
                    mess = mess + "Phone Number: " + contact.mContactPhoneNumber + "\n";
                    SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    Date dt = new Date();
                    mess = mess + "Time: " + mDateFormat.format(dt);

                    NotificationManager mNotificationManager = (NotificationManager)
                            GlobalParameters.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    PendingIntent contentIntent = PendingIntent.getActivity(GlobalParameters.mContext, 0,
                            new Intent(GlobalParameters.mContext, MainActivity.class), 0);

                    Intent intent = new Intent(GlobalParameters.mContextWrapper.getApplicationContext(), MyMediaPlayerService.class);
                    intent.putExtra(MyMediaPlayerService.START_PLAY, true);
                    intent.putExtra(MyMediaPlayerService.FILENAME, msg.mMessageLocation);
                    intent.putExtra(MyMediaPlayerService.INITIAL_SOUND, false);
                    // PendingIntents match on action, not extras, and with flags 0 an earlier
                    // matching one would be handed back with its old FILENAME. A unique action,
                    // taken from the current time in milliseconds, gives each Play button its own
                    // file.
                    intent.setAction("actionstring" + System.currentTimeMillis());

                    PendingIntent playMessageIntent = PendingIntent.getService(GlobalParameters.mContext, 1, intent, 0);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(GlobalParameters.mContext).setSmallIcon(R.drawable.ic_launcher).setContentTitle("GCM Notification").setStyle(new NotificationCompat.BigTextStyle().bigText(mess)).setContentText(mess).setAutoCancel(true).addAction(R.drawable.ic_action_playback_play, "Play", playMessageIntent);

                    mBuilder.setContentIntent(contentIntent);
                    // A random id in 0..99999 lets notifications stack instead of replacing one
                    // another; two equal draws replace the earlier notification.
                    Random r = new Random();
                    int id = r.nextInt(100000);
                    mNotificationManager.notify(id, mBuilder.build());

                    // Contacts set to instant play also start the player at once, with
                    // INITIAL_SOUND true, where the Play button's intent has it false.
                    if (contact.mIsConstantPlay)
                    {
                        Intent intentInstantPlay = new Intent(GlobalParameters.mContextWrapper.getApplicationContext(), MyMediaPlayerService.class);
                        intentInstantPlay.putExtra(MyMediaPlayerService.START_PLAY, true);
                        intentInstantPlay.putExtra(MyMediaPlayerService.FILENAME, msg.mMessageLocation);
                        intentInstantPlay.putExtra(MyMediaPlayerService.INITIAL_SOUND, true);
                        GlobalParameters.mContextWrapper.startService(intentInstantPlay);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } else if (mAction == DB_Action.DeleteMessage)
        {

        }
    }
}
