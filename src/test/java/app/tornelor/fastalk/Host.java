package app.tornelor.fastalk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.wearable.Wearable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/** What the tests share: the stand-ins started, and the main looper run until a condition holds. */
final class Host {
    private Host() {
    }

    /** Starts the backend stand-in with nothing kept, and lets every sound play for 100 ms. */
    static void start() throws Exception {
        Backend.start();
        // These maps are static, so they are emptied for every test.
        Backend.registered.clear();
        Backend.sms.clear();
        Backend.blobs.clear();
        // as in a new process, no screen has set the shared state yet
        GlobalParameters.mIsRecording = false;
        GlobalParameters.mIsContactsFinishedLoading = false;
        GlobalParameters.mItems = null;
        GlobalParameters.mItemsAdapter = null;
        GlobalParameters.mMessagesAdapter = null;
        GlobalParameters.mMessagesHandler = null;
        // Drops the cached request queue so that none carries over from an earlier test.
        ReflectionHelpers.setStaticField(DataTransfer.class, "sRequestQueue", null);
        Wearable.MessageApi.mReceived.clear();
        // GCM, which delivers the pushes, holds the permission that the app's receiver asks of it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
        // Every data source reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** The settings a registration leaves, for phone in country 972, known to the backend and GCM. */
    static void registeredAs(String phone) throws Exception {
        // The stored id is the one GCM gave, so the app, the backend and GCM agree on it.
        String id = GoogleCloudMessaging.getInstance(RuntimeEnvironment.getApplication()).register("sender");
        Backend.registered.put(phone, id);
        // commit writes at once, so the screens started next read these values.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("IsRegistrated", true).putBoolean("IsFirstTime", true).putString("CountryCode", "972")
                .putString("PhoneNumber", phone).putString("RegistrationID", id).commit();
    }

    /** Gives the host's contacts provider these people, as name, number, name, number... */
    static void addressBook(String... people) {
        AddressBook.sPeople = people;
        // Registers the provider under the contacts authority, so the app's address-book queries
        // reach it.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
    }

    public static class AddressBook extends ContentProvider {
        static String[] sPeople;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor people = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                // The row id is the name's index in sPeople, so the number sits at id + 1: Avi has
                // id 2 and number sPeople[3].
                for (int i = 0; i < sPeople.length; i += 2) {
                    people.addRow(new Object[] {i, sPeople[i], null, "1"});
                }
                return people;
            }
            MatrixCursor phone = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            // args[0] is taken as a contact id from the query above; any other uri or selection
            // gets the same answer.
            phone.addRow(new Object[] {sPeople[Integer.parseInt(args[0]) + 1]});
            return phone;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Runs the main looper, its clock moving with real time, until done holds; false after 20 s. */
    static boolean until(Callable<Boolean> done) throws Exception {
        // The deadline uses wall-clock time, so a condition that never holds ends the loop after
        // 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        do {
            // Moves the looper's clock 20 ms ahead and runs what is due, so delayed posts fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return true;
            }
            // Gives background threads time to post their results before the next check.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }
}
