/*
 * Handles messages from the connected device on "/message_path" and splits them into two kinds. A
 * payload containing "Contacts" is parsed as a JSON array after its first nine characters. It is
 * rebuilt into a fresh shared contact list in GlobalParameters and announced to the shared handler
 * with code 1. Any other payload goes to MainActivity as the "Data" extra of a new-task intent.
 * Messages on other paths go to the base service.
 */
package app.tornelor.fastalk;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        Log.v("ListenerService", "ListenerService");
        if (messageEvent.getPath().equals("/message_path")) {

            String message = new String(messageEvent.getData());
            Log.v("ListenerService", message);
            if(message.contains("Contacts"))
            {
                // Drops nine characters, e.g. "Contacts:[...]" leaves "[...]".
                message = message.substring(9);
                Log.v("ListenerService", message);
                // The list is replaced before parsing, so a parse failure leaves an empty or
                // partial new list.
                GlobalParameters.mContacts = new ArrayList<ContactObject>();

                if(message != null && !message.equals(""))
                {
                    try {
                        JSONArray array = new JSONArray(message);
                        if(array != null && array.length() > 0)
                        {
                            for(int i=0;i<array.length();i++)
                            {
                                JSONObject obj = array.getJSONObject(i);
                                if(obj != null)
                                {
                                    ContactObject contact = new ContactObject();
                                    // getString throws when ContactName or ContactPhone is
                                    // missing, which ends the loop through the outer catch and
                                    // keeps the contacts added so far.
                                    contact.mContactName = obj.getString("ContactName");
                                    contact.mContactPhoneNumber = obj.getString("ContactPhone");
                                    // Date and photo are optional: a missing key stores null
                                    // instead of dropping the contact.
                                    try
                                    {
                                        contact.mLastMessageDate = obj.getString("ContactDate");
                                    }
                                    catch (Exception e)
                                    {
                                        contact.mLastMessageDate = null;
                                    }
                                    try
                                    {
                                        contact.mContactPhoto = obj.getString("ContactPhoto");
                                    }
                                    catch (Exception e)
                                    {
                                        contact.mContactPhoto = null;
                                    }
                                    GlobalParameters.mContacts.add(contact);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Sent even after a parse failure, so the receiver of code 1 still runs.
                if(GlobalParameters.mHandler != null) {
                    Message msg = GlobalParameters.mHandler.obtainMessage(1);
                    GlobalParameters.mHandler.sendMessage(msg);
                }
            }
            else
            {
                Intent notificationIntent = new Intent(this, MainActivity.class);
                // A service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("Data", message);
                startActivity(notificationIntent);
            }


        } else {
            super.onMessageReceived(messageEvent);
        }
    }
}
