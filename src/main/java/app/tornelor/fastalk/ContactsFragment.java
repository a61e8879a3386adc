/*
 * Shows the contact list and loads it either from the local database or, on first run and on
 * refresh, by reading phone contacts, normalizing their numbers and passing them to
 * DataTransfer.GetRegisteredContacts. Loading runs on plain threads, and results reach the UI
 * through GlobalParameters.mRecentContactsHandler, which each onCreateView replaces with a handler
 * bound to this fragment's views. On that handler, what=1 builds a new adapter from
 * GlobalParameters.mItems, what=2 only reveals the list and what=3 refreshes the existing adapter.
 * A tap opens SendMessageDialog when online and not already recording, and a long press opens a
 * popup that toggles instant play and blocking, saved through DatabaseAsyncTask.
 */
package app.tornelor.fastalk;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.selraro.android.lib.newpopupmenu.PopupMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Default preferences, read by the first-run check and by the refresh thread for the country
     * code; assigned in onCreateView before any refresh can start.
     */
    SharedPreferences mSettings;
    private ListView mListViewContacts;
    private LinearLayout mProgressBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the settings and refresh items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        mListViewContacts=(ListView)rootView.findViewById(R.id.lstViewContacts);
        mListViewContacts.setOnItemClickListener(this);
        mListViewContacts.setOnItemLongClickListener(this);
        // The list stays hidden behind the progress layout until the handler receives what=1 or
        // what=2.
        mListViewContacts.setVisibility(View.GONE);
        mProgressBarLayout = (LinearLayout) rootView.findViewById(R.id.linlaProgress);
        mProgressBarLayout.setVisibility(View.VISIBLE);
        // Created on the UI thread, so handleMessage runs there and may touch views; worker
        // threads update the screen only by posting to this shared handler.
        GlobalParameters.mRecentContactsHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what==1)
                {
                    Log.v("Recent Contacts", "Message 1 Out");
                    // Builds a new adapter over whatever GlobalParameters.mItems holds at this
                    // moment, so the shared list must be filled before what=1 is sent.
                    GlobalParameters.mItemsAdapter = new ContactItemsAdapter(GlobalParameters.mContext, GlobalParameters.mItems);
                    mListViewContacts.setAdapter(GlobalParameters.mItemsAdapter);
                    mListViewContacts.setVisibility(View.VISIBLE);
                    mProgressBarLayout.setVisibility(View.GONE);
                }
                else if (msg.what==2)
                {
                    Log.v("Recent Contacts", "Message 2 Out");
                    // Reveals the list without replacing the adapter.
                    mListViewContacts.setVisibility(View.VISIBLE);
                    mProgressBarLayout.setVisibility(View.GONE);
                }
                else if (msg.what==3)
                {
                    // Refreshes rows in place; ignored if no adapter has been built yet.
                    if (GlobalParameters.mItemsAdapter!=null)
                        GlobalParameters.mItemsAdapter.notifyDataSetChanged();
                }
            }
        };

        mSettings = PreferenceManager.getDefaultSharedPreferences(GlobalParameters.mContext);
        // IsFirstTime defaults to false, so the full contacts refresh runs only when true was
        // stored; the flag is cleared first so later creations load from the database instead.
        boolean isFirstTime = mSettings.getBoolean("IsFirstTime", false);
        if (isFirstTime) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putBoolean("IsFirstTime", false);
            editor.apply();
            RefreshContacts();
        }
        else {
            // Loads saved contacts off the main thread, marks loading as finished and then posts
            // what=1 so the adapter is built on the UI thread.
            Thread thread = new Thread() {

                @Override
                public void run() {
                    MessagesDataSource datasource = new MessagesDataSource(GlobalParameters.mContext);
                    datasource.open();
                    GlobalParameters.mItems = datasource.getContacts();

                    datasource.close();
                    GlobalParameters.mIsContactsFinishedLoading=true;
                    // The handler is read from the shared field when the thread runs, so if a
                    // newer fragment has replaced it, that fragment receives the message.
                    Message mess = GlobalParameters.mRecentContactsHandler.obtainMessage(1);
                    GlobalParameters.mRecentContactsHandler.sendMessage(mess);
                }
            };
            thread.start();
        }
        return rootView;
    }

    public static ContactsFragment newInstance(){
        // Takes no arguments; all state comes from GlobalParameters and preferences.
        ContactsFragment f = new ContactsFragment();
        return f;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch(id){
            case R.id.action_settings:
                Intent preferences = new Intent(GlobalParameters.mContext, AppPreferences.class);
                startActivity(preferences);
                break;

            case R.id.action_refresh:
                RefreshContacts();
                break;
        }


        // Returns true for every item, including IDs not handled here, so the event is always
        // consumed.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The connectivity check comes first, so offline taps only show a toast.
        if (!GlobalParameters.IsInternetConnection())
        {
            Toast toast = Toast.makeText(GlobalParameters.mContext, "No internet connection ", Toast.LENGTH_SHORT);
            toast.show();
        }
        else if (!GlobalParameters.mIsRecording) {
            // This flag is set as the dialog opens, which blocks a second tap from starting
            // another recording; header rows are not enabled, so only a contact's tap comes here.
            Item item= GlobalParameters.mItemsAdapter.getItem(position);
            // Rows that are not ContactItem instances are ignored.
            if (item instanceof ContactItem) {
                ContactItem contactItem = (ContactItem) item;
                if (contactItem != null && contactItem.mContact != null) {
                    ContactObject contact = contactItem.mContact;
                    final DialogFragment sendMessageDialog = SendMessageDialog.newInstance(contact, 0);
                    if (sendMessageDialog!=null) {
                        // The flag is set only once a dialog was created, so a failed creation
                        // leaves recording available.
                        GlobalParameters.mIsRecording=true;
                        sendMessageDialog.show(GlobalParameters.mMainActivity.getFragmentManager(), "Send Message");
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        setUserVisibleHint(false);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
        // Uses the shared adapter, which only the what=1 message builds.
        Item item= GlobalParameters.mItemsAdapter.getItem(position);
        if (item instanceof ContactItem){
            ContactItem contactItem=(ContactItem)item;
            if (contactItem!=null && contactItem.mContact!=null)
            {
                final ContactObject contact=contactItem.mContact;
                PopupMenu popup = new PopupMenu(GlobalParameters.mContext, false);
                // Item IDs 0 and 1 match the add calls below: 0 toggles instant play and 1 toggles
                // blocking; each flips the flag on the shared contact, saves it in the background
                // and swaps the check icon.
                popup.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(com.selraro.android.lib.newpopupmenu.MenuItem item) {
                        switch (item.getItemId()) {
                            case 0:
                                contact.mIsConstantPlay=!contact.mIsConstantPlay;
                                // The contact is the adapter's own object, so the new flag is
                                // visible at once while the database write runs asynchronously.
                                DatabaseAsyncTask db=new DatabaseAsyncTask(null, null, DatabaseAsyncTask.DB_Action.UpdateInstantPlay, null);
                                db.execute(contact);
                                if (contact.mIsConstantPlay)
                                    item.setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_action_checked));
                                else
                                    item.setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_action_unchecked));
                                break;
                            case 1:
                                contact.mIsBlocked=!contact.mIsBlocked;
                                DatabaseAsyncTask db1=new DatabaseAsyncTask(null, null, DatabaseAsyncTask.DB_Action.UpdateBlocked, null);
                                db1.execute(contact);
                                if (contact.mIsBlocked)
                                    item.setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_action_checked));
                                else
                                    item.setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_action_unchecked));
                                break;
                        }
                    }
                });
                // The initial icons mirror the contact's current flags.
                if (contact.mIsConstantPlay)
                    popup.add(0, R.string.instant_play).setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_action_checked));
                else
                    popup.add(0, R.string.instant_play).setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_action_unchecked));
                if (contact.mIsBlocked)
                    popup.add(1, R.string.block_contact).setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_action_checked));
                else
                    popup.add(1, R.string.block_contact).setIcon(GlobalParameters.mContext.getResources().getDrawable(R.drawable.ic_action_unchecked));
                popup.show(view);
            }
        }
        // Returning true consumes the long press so no ordinary click follows.
        return true;
    }

    private void RefreshContacts(){
        // The list stays hidden until a message reaches the handler.
        mProgressBarLayout.setVisibility(View.VISIBLE);
        mListViewContacts.setVisibility(View.GONE);
        Thread thread = new Thread() {

            @Override
            public void run() {
                JSONArray array = new JSONArray();
                // With no saved country code the contacts provider is not read, and an empty JSON
                // array is sent.
                String countryCode=mSettings.getString("CountryCode", "");
                if (!countryCode.equals("")){
                    ContentResolver cr = GlobalParameters.mContext.getContentResolver();
                    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                    if (cur.moveToFirst()) {
                        do {
                            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            String photo=cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                            JSONObject obj;
                            // Only contacts flagged as having a phone number are queried, and only
                            // their first phone row is used.
                            if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                if (pCur.moveToNext()) {
                                    // Everything except digits and '+' is stripped, then a leading
                                    // 00 becomes '+' or a leading 0 is dropped; for example, with
                                    // country code "972", "054-123 4567" becomes "541234567" and
                                    // then "972541234567".
                                    String contactNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^0-9+]", "");
                                    if (contactNumber.startsWith("00")){
                                        contactNumber = "+" + contactNumber.substring(2);
                                    }
                                    if (contactNumber.startsWith("0")){
                                        contactNumber = contactNumber.substring(1);
                                    }
                                    // A number still containing '+' is treated as international:
                                    // every '+' is removed and no country code is added, so
                                    // "+4412345678" becomes "4412345678"; a number already
                                    // starting with the country code digits is left as it is.
                                    if (contactNumber.contains("+") || contactNumber.startsWith("+")){
                                        contactNumber=contactNumber.replace("+","");
                                    }
                                    else if (!contactNumber.startsWith(countryCode)) {
                                        contactNumber = countryCode + contactNumber;
                                    }
                                    // Numbers of nine or fewer characters after normalization are
                                    // dropped; for example, "12345" with code "1" becomes
                                    // "112345", six characters, and is skipped.
                                    if (contactNumber.length()>9){
                                        Log.v("Contact", "Name "+name+"\nPhone "+contactNumber);
                                        if (photo!=null)
                                            Log.v("Contact", "Photo "+photo+"\n");
                                        obj = new JSONObject();
                                        try {
                                            obj.put("ContactName", name);
                                            obj.put("ContactPhone", contactNumber);
                                            // JSONObject.put with a null value removes the key, so
                                            // contacts without a thumbnail are sent without
                                            // ContactPhoto.
                                            obj.put("ContactPhoto", photo);
                                            array.put(obj);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Each phone cursor is closed per contact, and the contacts cursor
                                // after the loop.
                                pCur.close();
                            }

                        } while (cur.moveToNext());

                    }
                    cur.close();
                }
                // Called even when the array is empty, and it receives the shared contacts
                // handler.
                DataTransfer.GetRegisteredContacts(GlobalParameters.mContext,array.toString(), GlobalParameters.mRecentContactsHandler);
            }
        };
        thread.start();
    }
}
