/*
 * Saves a downloaded audio message to app storage, records it in the messages database and
 * announces it with a notification, all during a Volley string request's response parsing. When
 * the body is non-empty, parseNetworkResponse writes the bytes to a file named after the message
 * timestamp and inserts a MessageObject through MessagesDataSource. It then reloads the shared
 * message list in GlobalParameters, signals that list's handler and builds a notification listing
 * each unread message, with Play and Reply actions for both phone and watch. If instant play
 * applies, it also starts MyMediaPlayerService on the new file. Finally the body is decoded as
 * text and returned as the request's result.
 */
package app.tornelor.fastalk;

import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Carries the sender, message type and server timestamp with the request so the response step can
 * name, file and announce the audio; parseNetworkResponse runs on a Volley worker thread, not the
 * UI thread.
 */
public class AudioMessageRequest extends StringRequest {
    private ContactObject mContact;
    /**
     * The value "1" selects a .wav file; any other value gives .mp4.
     */
    private String mMessageType;
    /**
     * Expected to be epoch milliseconds as text; if it does not parse, the current time is used
     * instead.
     */
    private String mTimeStamp;

    public AudioMessageRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener,
                               ContactObject contact, String messageType, String time){
        super(method, url, listener, errorListener);
        mContact=contact;
        mMessageType=messageType;
        mTimeStamp=time;
    }

    /**
     * Does all of the storage and notification work before handing a string result back to Volley,
     * so the listener only receives a response after the message is already saved.
     */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        //File creation code
        if (response.data!=null && response.data.length>0)
        {
            // GlobalParameters.mContext must already be set when a response arrives; the wrapper
            // is used only to reach the app's private files directory.
            ContextWrapper cw = new ContextWrapper(GlobalParameters.mContext);
            File dir = cw.getFilesDir();
            String file_name="";
            long lngTimeStamp;
            // For example, mTimeStamp "12345" with type "1" gives "<filesDir>/12345.wav", and
            // "abc" falls back to the current time in milliseconds.
            try {
                lngTimeStamp =Long.parseLong(mTimeStamp);
            }
            catch (Exception ex){
                lngTimeStamp =new Date().getTime();
            }

            if (mMessageType.equals("1"))
                file_name=dir.getAbsolutePath() + "/" + lngTimeStamp +".wav";
            else
                file_name=dir.getAbsolutePath() + "/" + lngTimeStamp +".mp4";

            // Two messages with the same timestamp and type map to the same path, so a later write
            // replaces the earlier file.
            final File file = new File(file_name);
            Log.v("AudioMessageRequest", "File Path:" + file_name);
            try {
                // The stream is closed in finally even if write throws; that IOException still
                // reaches the outer catch, which skips the database and notification steps.
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    outputStream.write(response.data);
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
                // The message date is the same number used in the file name, so the stored row and
                // the file stay matched.
                final MessageObject mMessage = new MessageObject();
                mMessage.mMessageOwner = mContact;
                mMessage.mMessageLocation = file_name;
                mMessage.mMessageDate = String.valueOf(lngTimeStamp);
                mMessage.mIsMessageNew = true;
                // Pauses this worker thread for one second before the database work; an interrupt
                // lands in the InterruptedException catch and skips everything after it.
                Thread.sleep(1000);
                MessagesDataSource datasource = new MessagesDataSource(GlobalParameters.mContext);
                datasource.open();
                // The ID returned by the insert is later put into the player intents, so playback
                // can refer to this row.
                mMessage.mMessageID = datasource.addMessage(mMessage);
                // The unread list is read after the insert, so it includes the new message; it
                // drives both the notification text and the title count.
                ArrayList<MessageObject> messages = datasource.getUnreadMessages();
                // The shared list is reloaded and a what=1 message posted only when the messages
                // screen has registered both its adapter and its handler.
                if (GlobalParameters.mMessagesAdapter != null && GlobalParameters.mMessagesHandler != null) {
                    GlobalParameters.mMessages = datasource.getAllMessages();
                    Message mess = GlobalParameters.mMessagesHandler.obtainMessage(1);
                    GlobalParameters.mMessagesHandler.sendMessage(mess);
                }
                // After closing, the notification code uses only the in-memory list and message.
                datasource.close();

                // Any failure while building or posting the notification or starting playback is
                // printed and ignored; the saved file and row remain.
                try {
                    String mess = "";
                    // Builds one line per unread message, "name time", joined by newlines; the
                    // time is HH:mm when the message is from today and dd.MM.yyyy HH:mm otherwise.
                    if (mMessage != null && messages.size() > 0) {
                        SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        SimpleDateFormat mDateFormatToday = new SimpleDateFormat("HH:mm");
                        boolean isFirst = true;
                        for (MessageObject messageInList : messages) {
                            if (isFirst)
                                isFirst = false;
                            else
                                mess += "\n";
                            // An owner whose stored name equals this sender's phone number is
                            // shown by phone number.
                            if (messageInList.mMessageOwner.mContactName.equals(mContact.mContactPhoneNumber))
                                mess += messageInList.mMessageOwner.mContactPhoneNumber;
                            else
                                mess += messageInList.mMessageOwner.mContactName;
                            // mMessageDate holds milliseconds as text, so it is parsed back into a
                            // Date here.
                            Date dt = new Date(Long.valueOf(messageInList.mMessageDate));
                            if (Utils.isToday(dt))
                                mess += " " + mDateFormatToday.format(dt);
                            else
                                mess += " " + mDateFormat.format(dt);
                        }
                    }


                    NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(GlobalParameters.mContext);

                    // Tapping the notification body opens MainActivity with StartMode 2.
                    Intent sayoutIntent = new Intent(GlobalParameters.mContext, MainActivity.class);
                    sayoutIntent.putExtra("StartMode", 2);
                    PendingIntent contentIntent = PendingIntent.getActivity(GlobalParameters.mContext, 0, sayoutIntent, 0);
                    Intent intentPlay = new Intent(GlobalParameters.mContextWrapper.getApplicationContext(), MyMediaPlayerService.class);
                    Intent intentReply = new Intent(GlobalParameters.mContextWrapper.getApplicationContext(), WearCommunicationService.class);

                    intentPlay.putExtra(MyMediaPlayerService.START_PLAY, true);
                    intentPlay.putExtra(MyMediaPlayerService.FILENAME, mMessage.mMessageLocation);
                    intentPlay.putExtra(MyMediaPlayerService.INITIAL_SOUND, false);
                    intentPlay.putExtra(MyMediaPlayerService.MESSAGE_ID, mMessage.mMessageID);
                    // PendingIntent matching ignores extras but compares the action, so a unique
                    // action makes getService with request code 1 return a new PendingIntent
                    // carrying this file's extras instead of reusing an earlier one.
                    intentPlay.setAction("actionstring" + System.currentTimeMillis());

                    PendingIntent playMessageIntent = PendingIntent.getService(GlobalParameters.mContext, 1, intentPlay, 0);
                    // The watch reply intent carries no extras; the sender is kept in shared state
                    // just below.
                    PendingIntent replyMessageIntent = PendingIntent.getService(GlobalParameters.mContext, 1, intentReply, 0);

                    // Stores the sender in shared state because the watch Reply intent itself
                    // names no contact.
                    GlobalParameters.mContactForWear = mMessage.mMessageOwner;

                    NotificationCompat.Action actionPlay = new NotificationCompat.Action.Builder(R.drawable.ic_action_playback_play, "Play", playMessageIntent).build();
                    NotificationCompat.Action actionReply = new NotificationCompat.Action.Builder(R.drawable.ic_action_reply, "Reply", replyMessageIntent).build();
                    // The watch gets its own Play and Reply actions: its Reply goes to
                    // WearCommunicationService, while the phone's Reply opens SendMessageActivity.
                    NotificationCompat.WearableExtender wearableExtender =
                            new NotificationCompat.WearableExtender()
                                    .setHintHideIcon(true).addAction(actionPlay).addAction(actionReply);

                    Intent intentMobileReply = new Intent(GlobalParameters.mContext, SendMessageActivity.class);
                    intentMobileReply.putExtra("ContactPhone", mMessage.mMessageOwner.mContactPhoneNumber);
                    // The extras are updated, so Reply carries this sender and not an earlier one.
                    PendingIntent replyMessageMobileIntent = PendingIntent.getActivity(GlobalParameters.mContext, 2, intentMobileReply, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Zero or one unread messages give the singular title; more give a count
                    // prefix, so three unread messages produce a title starting with "3".
                    String notificationTitleStr = "";
                    if (messages != null && messages.size() <= 1) {
                        notificationTitleStr = "New Sayout Message";
                    } else if (messages != null && messages.size() > 1) {
                        notificationTitleStr = messages.size() + " New Sayout Messages";
                    }

                    // The expanded text shows the per-message list and the collapsed text the
                    // sender's name; auto-cancel removes the notification on tap, and the vibrate
                    // pattern waits 50 ms and then vibrates for 1000 ms.
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(GlobalParameters.mContext)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentTitle(notificationTitleStr)
                                    .setStyle(new NotificationCompat.BigTextStyle().bigText(mess))
                                    .setContentText(mContact.mContactName)
                                    .setAutoCancel(true)
                                    .addAction(R.drawable.ic_action_playback_play, "Play", playMessageIntent)
                                    .addAction(R.drawable.ic_action_reply, "Reply", replyMessageMobileIntent)
                                    .extend(wearableExtender)
                            .setVibrate(new long[]{50, 1000});
                    mBuilder.setContentIntent(contentIntent);

                    // Both branches post under the fixed ID 1000001, so each new message replaces
                    // the previous notification instead of adding another.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mNotificationManager.notify(1000001, mBuilder.build());
                    } else {
                        mNotificationManager.notify(1000001, mBuilder.build());
                    }

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalParameters.mContext.getApplicationContext());
                    // Instant playback happens only when the global MuteAll preference is off and
                    // the sender has instant play on; unlike the Play button, it sets
                    // INITIAL_SOUND to true.
                    if (!settings.getBoolean("MuteAll", false) && mContact.mIsConstantPlay) {
                        Intent intentInstantPlay = new Intent(GlobalParameters.mContextWrapper.getApplicationContext(), MyMediaPlayerService.class);
                        intentInstantPlay.putExtra(MyMediaPlayerService.START_PLAY, true);
                        intentInstantPlay.putExtra(MyMediaPlayerService.FILENAME, mMessage.mMessageLocation);
                        intentInstantPlay.putExtra(MyMediaPlayerService.INITIAL_SOUND, true);
                        intentInstantPlay.putExtra(MyMediaPlayerService.MESSAGE_ID, mMessage.mMessageID);
                        GlobalParameters.mContextWrapper.startService(intentInstantPlay);
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }

            }
            catch (FileNotFoundException e)
            {
                // A file write failure or an interrupted sleep is printed and skips the database
                // and notification; the body is still decoded and returned below.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.v("Test", "" + response.data.length);
        String parsed = null;
        try {
           // The charset comes from the Content-Type header, falling back to Volley's default when
           // absent, so the audio bytes also reach the listener as a string.
           parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.v("Test", "" + parsed.length());
        } catch (UnsupportedEncodingException e) {
            // On an unsupported charset, parsed stays null and a null result is delivered as a
            // success.
            e.printStackTrace();
        }
        // Passes the request's own cache entry rather than one built from the response headers.
        return Response.success(parsed, getCacheEntry());
    }

}
