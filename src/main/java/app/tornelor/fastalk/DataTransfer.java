/*
 * Client-side network layer for the messaging backend: each static method builds one HTTP request,
 * sends it and reports the outcome through an Android Handler, a Toast, the MessagesDataSource
 * database or the shared lists in GlobalParameters. Five methods use one lazily built Volley
 * queue, and the audio upload and the SMS call use AsyncHttpClient form posts. Sending a message
 * is a two-step chain: RequestUploadURL fetches an upload URL, then SendAudioMessage posts the
 * file there with a hash from GetKey, which needs the phone number and registration id saved in
 * default SharedPreferences. Fetching a message likewise chains into DeleteAudioMessage. Handler
 * codes are 1 for success, 2 for failure and 3 for a send status update, and most send failures go
 * through ErrorMessage.
 */
package app.tornelor.fastalk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataTransfer {
    /**
     * Created on first use by GetRequestQueue and kept for the life of the process; every Volley
     * request in this class is added to it.
     */
    private static RequestQueue sRequestQueue;

    /** One queue for every request, so its dispatcher threads are started once. */
    private static synchronized RequestQueue GetRequestQueue(Context context) {
        if (sRequestQueue == null) {
            // The application context is used because the static queue outlives any activity
            // passed in as context. The synchronized method keeps two first callers from building
            // two queues.
            sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sRequestQueue;
    }

    /**
     * On success the handler gets what 1 with the phone and id in its Bundle; a failed request or
     * any other reply sends what 2.
     */
    public static void RegisterUser(final String phone, final String id, final Handler handler, Context context) {
        Log.v("Phone:", phone);
        String url = "https://fastalk-backend.example/register";
        RequestQueue queue = GetRequestQueue(context);

        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String pResponse) {
                Log.v("Response:", pResponse);
                if (pResponse != null && !pResponse.equals("")) {
                    // Either text is matched anywhere in the body, so a phone the server already
                    // knows is handled the same as a new one.
                    if (pResponse.contains("Thank You For Registration") || pResponse.contains("Already Registered")) {
                        Message message = handler.obtainMessage(1);
                        Bundle bundle = new Bundle();
                        bundle.putString("PhoneNumber", phone);
                        bundle.putString("RegistrationID", id);
                        message.setData(bundle);
                        handler.sendMessage(message);
                        return;
                    }
                }
                Message message = handler.obtainMessage(2);
                handler.sendMessage(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError pError) {
                VolleyLog.e("Error: ", pError.getMessage());
                Message message = handler.obtainMessage(2);
                handler.sendMessage(message);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it encodes the POST, so these go out as form fields
                // of the body.
                params.put("RegistrationID", id);
                params.put("RegistrationPhoneNumber", phone);
                return params;
            }
        };
        // The first timeout is 20000 ms and there is one retry. With DEFAULT_BACKOFF_MULT of 1 the
        // retry's timeout grows to 20000 + 20000 × 1 = 40000 ms, and a retried POST may be sent
        // twice.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(req);
    }

    /**
     * Posts the contacts string as one form field. On success it stores each returned contact,
     * rebuilds GlobalParameters.mItems from the database and sends what 1, and any failure sends
     * what 2.
     */
    public static void GetRegisteredContacts(final Context context, final String contacts, final Handler handler) {
        Log.v("Response:", contacts);
        String url = "https://fastalk-backend.example/getcontacts";
        RequestQueue queue = GetRequestQueue(context);

        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String pResponse) {
                Log.v("Response:", pResponse);
                if (pResponse != null && !pResponse.equals("")) {
                    // A body containing the text Error anywhere counts as a failure before any
                    // JSON parsing is tried.
                    if (pResponse.contains("Error")) {
                        Message message = handler.obtainMessage(2);
                        handler.sendMessage(message);
                    } else {

                        try {
                            // A body that is not a JSON array throws JSONException and ends in the
                            // catch below with what 2.
                            JSONArray array = new JSONArray(pResponse);
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.getJSONObject(i);

                                    ContactObject contact = new ContactObject();
                                    // ContactName and ContactPhone are required. A missing one
                                    // throws JSONException, which abandons the rest of the array,
                                    // while contacts written in earlier passes stay in the
                                    // database.
                                    contact.mContactName = object.getString("ContactName");
                                    contact.mContactPhoneNumber = object.getString("ContactPhone");
                                    // ContactPhoto is optional: getString throws when the key is
                                    // absent, and this inner catch turns that into a null photo
                                    // instead of failing the whole load.
                                    try {
                                        contact.mContactPhoto = object.getString("ContactPhoto");
                                    } catch (Exception ex) {
                                        contact.mContactPhoto = null;
                                    }
                                    Log.v("Data", "Registered Contact:" + contact.mContactName + " " + contact.mContactPhoneNumber);
                                    // A data source is opened and closed for each contact, so
                                    // every contact is written before the next one is parsed.
                                    MessagesDataSource datasource = new MessagesDataSource(context);
                                    datasource.open();
                                    datasource.addContact(contact);
                                    datasource.close();
                                }
                                // The shared list is cleared and nulled only once every contact
                                // parsed, so a failed load leaves it as it was.
                                if (GlobalParameters.mItems != null) {
                                    GlobalParameters.mItems.clear();
                                    GlobalParameters.mItems = null;
                                }
                                // The list is read back from the database rather than built from
                                // the parsed array, so it also holds contacts stored earlier. An
                                // empty array still reaches this point and sends what 1.
                                MessagesDataSource datasource = new MessagesDataSource(context);
                                datasource.open();
                                GlobalParameters.mItems = datasource.getContacts();
                                datasource.close();
                                // The flag is set before the success message is sent, so the
                                // handler already sees it true.
                                GlobalParameters.mIsContactsFinishedLoading = true;
                                Message message = handler.obtainMessage(1);
                                handler.sendMessage(message);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Message message = handler.obtainMessage(2);
                            handler.sendMessage(message);
                        }
                    }
                } else {
                    Message message = handler.obtainMessage(2);
                    handler.sendMessage(message);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError pError) {
                VolleyLog.e("Error: ", pError.getMessage());
                Message message = handler.obtainMessage(2);
                handler.sendMessage(message);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Contacts", contacts);
                return params;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(req);
    }

    /**
     * Downloads one message by its blob key through AudioMessageRequest, which is also handed the
     * contact, message type and time stamp. Errors are only logged and no handler is told.
     */
    public static void GetAudioMessage(final String messageID, final ContactObject contact, final String messageType, final String timeStamp) {
        String url = "https://fastalk-backend.example/getmessage";
        RequestQueue queue = GetRequestQueue(GlobalParameters.mContext);

        AudioMessageRequest req = new AudioMessageRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String pResponse) {
                Log.v("Response:", "" + pResponse.length());
                // Only a non-empty body triggers the delete, which sends the same blob-key to the
                // deletemessage endpoint.
                if (pResponse != null && !pResponse.equals("")) {
                    DeleteAudioMessage(messageID);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError pError) {
                VolleyLog.e("Error: ", pError.getMessage());
            }
        }, contact, messageType, timeStamp) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("blob-key", messageID);
                return params;
            }
        };
        // Same retry policy as the other Volley requests: 20000 ms, then one retry at 40000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(req);
    }

    /**
     * Removal request for a blob key; its reply and any error are only logged, so callers get no
     * result.
     */
    public static void DeleteAudioMessage(final String messageID) {
        String url = "https://fastalk-backend.example/deletemessage";
        RequestQueue queue = GetRequestQueue(GlobalParameters.mContext);

        StringRequest req = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String pResponse) {
                Log.v("Response:", "" + pResponse.length());
                if (pResponse != null && !pResponse.equals("")) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError pError) {
                VolleyLog.e("Error: ", pError.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("blob-key", messageID);
                return params;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(req);
    }

    /**
     * Second step of sending: posts the audio file and its metadata to url, the upload address
     * that RequestUploadURL received. source selects the handler that gets the what 3 status
     * update, and type is passed through as the Type field.
     */
    public static void SendAudioMessage(final String url, final String file, final ContactObject contact, final int source, final int type) {
        // The same ticks string goes into the hash and into the Ticks field, so both describe one
        // moment in milliseconds.
        String ticks = Long.toString((new Date()).getTime());
        // GetKey returns null when the context, the saved phone number or the registration id is
        // missing.
        String hash = GetKey(contact.mContactPhoneNumber, ticks);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(20000);
        File myFile = new File(file);
        RequestParams params = new RequestParams();
        try {
            // put with a File throws FileNotFoundException when the file does not exist, which
            // leaves through the error path before any request is made.
            params.put("AudioMessage", myFile);
            params.put("RegistrationPhoneNumber", contact.mContactPhoneNumber);
            params.put("RegistrationName", contact.mContactName);
            params.put("UserPhoneNumber", GlobalParameters.mUserPhoneNumber);
            params.put("Type", type);
            params.put("Hash", hash);
            params.put("Ticks", ticks);
        } catch (FileNotFoundException e) {
            ErrorMessage("There was an error sending message, please try again", contact, source);
            return;
        }
        // The list changes below are posted with runOnUiThread because mItems backs the adapter
        // that the UI draws from.
        client.post(GlobalParameters.mContext, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] str) {
                String message = new String(str);
                Log.v("Message", message);
                try {
                    // The reply must be a JSON object with a Success boolean; a non-JSON body or a
                    // missing key throws JSONException and ends in the generic error.
                    JSONObject jobj = new JSONObject(message);
                    if (jobj != null) {
                        boolean IsSuccess = jobj.getBoolean("Success");
                        if (IsSuccess) {
                            // The local send time in milliseconds becomes the contact's last
                            // message date, and it is saved to the database before the UI is
                            // touched.
                            long timestamp = (new Date()).getTime();
                            contact.mLastMessageDate = String.valueOf(timestamp);
                            MessagesDataSource datasource = new MessagesDataSource(GlobalParameters.mContext);
                            datasource.open();
                            datasource.updateContactLastDate(contact);
                            datasource.close();
                            if (GlobalParameters.mItemsAdapter != null) {
                                GlobalParameters.mMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Item tmpItem = null;
                                        // Finds the first contact item with this phone number and
                                        // copies the new date into it. If that item is already in
                                        // the recent section it is removed from its place, and the
                                        // break right after keeps the for-each from going on over
                                        // a list it just changed.
                                        for (Item item : GlobalParameters.mItems) {
                                            if (item instanceof ContactItem && ((ContactItem) item).mContact != null && ((ContactItem) item).mContact.mContactPhoneNumber.equals(contact.mContactPhoneNumber)) {
                                                ((ContactItem) item).mContact.mLastMessageDate = contact.mLastMessageDate;
                                                tmpItem = item;
                                                if (((ContactItem) item).mIsRecent) {
                                                    GlobalParameters.mItems.remove(item);
                                                }
                                                break;
                                            }
                                        }
                                        // The recent header is added once at index 0 and
                                        // mIsContainsRecent remembers that, so the contact can
                                        // always go in at index 1 just below it.
                                        if (!GlobalParameters.mIsContainsRecent) {
                                            GlobalParameters.mItems.add(0, new Header(GlobalParameters.mContext.getString(R.string.title_section1)));
                                            GlobalParameters.mIsContainsRecent = true;
                                        }
                                        // A contact that was not recent keeps its place in the
                                        // full list, and the same object is also inserted at index
                                        // 1; a recent one is moved up to index 1. Example:
                                        // [Header, A(recent), B(recent)], after sending to B,
                                        // becomes [Header, B, A].
                                        if (tmpItem != null) {
                                            ((ContactItem) tmpItem).mIsRecent = true;
                                            GlobalParameters.mItems.add(1, tmpItem);
                                            GlobalParameters.mItemsAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                            // The handler returned for source may be null, and then the status
                            // update is skipped.
                            Handler handler = GlobalParameters.GetProperHandler(source);
                            if (handler != null) {
                                Message msg = handler.obtainMessage(3);

                                // what 3 carries the send time in obj, formatted as dd.MM.yyyy
                                // HH:mm in the default locale and time zone.
                                SimpleDateFormat mDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                Date dt = new Date(timestamp);
                                msg.obj = mDateFormat.format(dt);
                                handler.sendMessage(msg);
                            }
                        } else {
                            try {
                                // With Success false the reply is read in order: IsHashMatch false
                                // gives the authentication message, and otherwise NotRegistered
                                // decides between removing the contact and the generic error. A
                                // missing key throws and lands in the generic error.
                                boolean IsHashMatch = jobj.getBoolean("IsHashMatch");
                                if (!IsHashMatch) {
                                    ErrorMessage("Authentication failed", contact, source);
                                } else {
                                    boolean NotRegistered = jobj.getBoolean("NotRegistered");
                                    if (NotRegistered) {
                                        // delete this contact
                                        MessagesDataSource datasource = new MessagesDataSource(GlobalParameters.mContext);
                                        datasource.open();
                                        datasource.deleteContact(contact);
                                        datasource.close();
                                        GlobalParameters.mMainActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The iterator's remove lets every item with this
                                                // phone go, both its recent entry and its full-list
                                                // entry, without breaking the loop.
                                                Iterator<Item> iterator = GlobalParameters.mItems.iterator();
                                                while (iterator.hasNext()) {
                                                    Item item = iterator.next();
                                                    if (item instanceof ContactItem && ((ContactItem) item).mContact != null && ((ContactItem) item).mContact.mContactPhoneNumber.equals(contact.mContactPhoneNumber)) {
                                                        iterator.remove();
                                                    }
                                                }
                                                Toast toast = Toast.makeText(GlobalParameters.mContext, contact.mContactName + " is not registered and will be removed", Toast.LENGTH_SHORT);
                                                toast.show();
                                                GlobalParameters.mItemsAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    } else {
                                        ErrorMessage("There was an error sending message, please try again", contact, source);
                                    }
                                }
                            } catch (Exception ex) {
                                ErrorMessage("There was an error sending message, please try again", contact, source);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ErrorMessage("There was an error sending message, please try again", contact, source);
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] str, Throwable throwable) {
                // The body can be null when no response arrived. It is only logged, and the user
                // gets the generic error in either case.
                if (str != null) {
                    String message = new String(str);
                    Log.e("Error Sending Message", message);
                }
                ErrorMessage("There was an error sending message, please try again", contact, source);
            }
        });
    }

    /**
     * First step of sending a message: a GET whose whole body is taken as the upload URL and
     * handed to SendAudioMessage with the other arguments unchanged. A network error goes to
     * ErrorMessage, and an empty body stops here with no message to the user.
     */
    public static void RequestUploadURL(final ContactObject contact, final String file, final int source, final int type) {
        String url = "https://fastalk-backend.example/getuploadurl";
        RequestQueue queue = GetRequestQueue(GlobalParameters.mContext);

        StringRequest req = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String pResponse) {
                Log.v("Response:", pResponse);
                if (pResponse != null && !pResponse.equals("")) {
                    SendAudioMessage(pResponse, file, contact, source, type);//sends the message with upload url
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError pError) {
                ErrorMessage("There was an error sending message, please try again", contact, source);
                VolleyLog.e("Error: ", pError.getMessage());
                Log.e("Error Request Upload URL:", pError.getMessage());
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(req);
    }

    /**
     * Posts phone and code as form fields. Both callbacks are empty, so the result is reported to
     * no one.
     */
    public static void SendSMS(final String phone, final String code) {
        String url = "https://fastalk-backend.example/sendsms";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("Phone", phone);
        params.put("Code", code);
        client.post(GlobalParameters.mContext, url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] str) {

            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] str, Throwable throwable) {

            }
        });
    }

    /**
     * Hashes the UTF-8 bytes of the input with the named MessageDigest algorithm and returns
     * lowercase hex, two digits per byte. An unknown algorithm name returns the fixed placeholder
     * text instead of throwing.
     */
    public static String GetHash(String string4Hash, String algorithmName) {
        String hash = "NO_HASH_BECAUSE_HASH_ALGORITHM_FAILED";
        try {
            MessageDigest md = MessageDigest.getInstance(algorithmName);
            md.reset();
            md.update(string4Hash.getBytes(Charset.forName("UTF8")));
            byte[] resultByte = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < resultByte.length; i++)
                sb.append(Integer.toHexString((resultByte[i] & 0xFF) | 0x100).substring(1, 3));
            hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return hash;
    }

    public static String GetMD5Hash(String string4Hash) {
        return GetHash(string4Hash, "MD5");
    }

    /**
     * Builds the per-message key from the PhoneNumber and RegistrationID saved in default
     * SharedPreferences. It returns null if the context, either saved value or either argument is
     * null.
     */
    public static String GetKey(String receiver, String ticks) {
        String sHash = null;
        if (GlobalParameters.mContext != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(GlobalParameters.mContext.getApplicationContext());
            String id = settings.getString("RegistrationID", null);
            String sender = settings.getString("PhoneNumber", null);

            if (id != null && sender != null && ticks != null && receiver != null) {
                // The fields are joined with no separator: sender 111, receiver 222, ticks 1000
                // and id abc give 1112221000abc. That text goes through MD5, its hex through
                // SHA-256 and that hex through MD5 again, so the result is 32 hex characters.
                String keyInput = sender + receiver + ticks + id;
                sHash = GetMD5Hash(GetHash(GetMD5Hash(keyInput), "SHA-256"));
            }
        }
        Log.v("DataTransfer", "Hash: " + sHash);
        return sHash;
    }

    /**
     * Shared failure path for sending. It puts the sending_error string in place of the contact's
     * last date, sends what 3 with no obj to the handler for source, and shows errorMessage as a
     * toast.
     */
    public static void ErrorMessage(final String errorMessage, ContactObject contact, int source) {
        contact.mLastMessageDate = GlobalParameters.mContext.getString(R.string.sending_error);
        Handler handler = GlobalParameters.GetProperHandler(source);
        Message msg = handler.obtainMessage(3);
        handler.sendMessage(msg);
        // runOnUiThread lets callers on any thread show the toast.
        GlobalParameters.mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(GlobalParameters.mContext, errorMessage, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
