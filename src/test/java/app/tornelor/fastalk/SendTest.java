/*
 * Covers sending a voice message from MainActivity's contact list. Tapping a contact opens the
 * recording dialog, and a second tap on the same contact closes it and uploads the recording file
 * to Backend. The contact then appears under a Recent section with a fresh last-message date.
 * Other tests check that backing out or cancelling uploads nothing, and how
 * DataTransfer.RequestUploadURL handles an authentication failure, an unregistered recipient and,
 * through the tap path, a missing network. setUp registers both address-book numbers with Backend
 * and writes fixed bytes as the recording before any test sends.
 */
package app.tornelor.fastalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.NetworkDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Fixed bytes used as the recording, so the uploaded blob can be compared byte for byte.
     */
    private final byte[] mVoice = "voice from the microphone".getBytes();
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.registeredAs("972500000001");
        Host.addressBook("Dana", "054-123 4567", "Avi", "+44 20 7946 0958");
        // Backend knows each address-book entry by its digits with the country code: the first
        // comes from the local form, the second from the plus-prefixed form with spaces removed.
        Backend.registered.put("972541234567", "id-dana");
        Backend.registered.put("442079460958", "id-avi");
        mMain = ContactsTest.start();
        Files.write(new File(mMain.getFilesDir(), "myrecording.mp4").toPath(), mVoice);
    }

    /**
     * Clicks the named row and returns its contact; the index found in ContactsTest.rows() is also
     * used as the index into GlobalParameters.mItems, and the cast requires that item to be a
     * ContactItem.
     */
    private ContactObject tap(String name) throws Exception {
        ListView list = ContactsTest.contacts(mMain);
        int position = ContactsTest.rows().indexOf(name);
        shadowOf(list).performItemClick(position);
        Host.until(() -> true);
        return ((ContactItem) GlobalParameters.mItems.get(position)).mContact;
    }

    /**
     * Counts live Volley NetworkDispatcher threads; every started RequestQueue adds its own
     * dispatchers, so an unchanged count means no new queue was started.
     */
    private static long dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void recordsForTheTappedContactAndSendsIt() throws Exception {
        ContactObject dana = tap("Dana");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The bar's maximum is 3000, which is the default MessageLength of 3 expressed in
        // milliseconds.
        assertEquals(3000, ((ProgressBar) dialog.findViewById(R.id.progressBarRecord)).getMax());
        ImageView mic = dialog.findViewById(R.id.imgViewMic);
        // Waits until the mic icon has switched to its mic-on drawable.
        assertTrue(Host.until(() -> shadowOf(mic.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_mic_on));
        // A second tap on the same contact does not open a new dialog; it closes the open one.
        tap("Dana");
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertTrue(Host.until(() -> !dialog.isShowing()));
        // Exactly one blob reaches Backend, holding the recording bytes, and the list gains a
        // Recent section with the contact above the full Contacts section.
        assertTrue(Host.until(() -> Backend.blobs.size() == 1));
        assertArrayEquals(mVoice, Backend.blobs.values().iterator().next());
        assertTrue(Host.until(() -> ContactsTest.rows().equals(Arrays.asList("Recent", "Dana", "Contacts", "Avi", "Dana"))));
        // The last-message date is a millisecond timestamp string from within the last minute, and
        // the same value is saved to the database.
        assertTrue(System.currentTimeMillis() - Long.parseLong(dana.mLastMessageDate) < 60000);
        MessagesDataSource datasource = new MessagesDataSource(mMain);
        datasource.open();
        assertEquals(dana.mLastMessageDate, datasource.getContact("972541234567").mLastMessageDate);
        datasource.close();
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        // back before the beep has ended
        tap("Avi");
        Dialog early = ShadowDialog.getLatestDialog();
        // Back closes the dialog at once, and the mic icon still reaches mic-on afterwards; the
        // final emptiness check covers this dialog too.
        early.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(early.isShowing());
        ImageView earlyMic = early.findViewById(R.id.imgViewMic);
        assertTrue(Host.until(() -> shadowOf(earlyMic.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_mic_on));

        tap("Avi");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The next tap builds a new dialog rather than reshowing the dismissed one.
        assertNotSame(early, dialog);
        ImageView mic = dialog.findViewById(R.id.imgViewMic);
        assertTrue(Host.until(() -> shadowOf(mic.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_mic_on));
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Host.until(() -> !dialog.isShowing());
        assertFalse(GlobalParameters.mIsRecording);
        // The main looper is advanced five seconds, beyond the three-second default length, and
        // other threads get half a second, so a late upload would show up in Backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        Host.until(() -> true);
        assertTrue(Backend.blobs.isEmpty());
    }

    @Test
    public void theErrorAnswers() throws Exception {
        String file = new File(mMain.getFilesDir(), "myrecording.mp4").getPath();
        ContactObject dana = ((ContactItem) GlobalParameters.mItems.get(ContactsTest.rows().indexOf("Dana"))).mContact;
        // Backend now holds a different ID for this phone, so the request fails authentication.
        Backend.registered.put("972500000001", "another id");
        DataTransfer.RequestUploadURL(dana, file, 0, 0);
        assertTrue(Host.until(() -> "Authentication failed".equals(ShadowToast.getTextOfLatestToast())));
        // On that failure the contact's date field holds the sending_error string instead of a
        // timestamp.
        assertEquals(mMain.getString(R.string.sending_error), dana.mLastMessageDate);
        // Dispatcher-thread count after the first request's queue has started.
        long dispatchers = dispatchers();

        // Restores the ID saved at registration, then unregisters the recipient.
        Backend.registered.put("972500000001", PreferenceManager.getDefaultSharedPreferences(mMain).getString("RegistrationID", null));
        Backend.registered.remove("972541234567");
        DataTransfer.RequestUploadURL(dana, file, 0, 0);
        assertTrue(Host.until(() -> "Dana is not registered and will be removed".equals(ShadowToast.getTextOfLatestToast())));
        // both requests went through one queue: no more dispatcher threads than the first started
        assertEquals(dispatchers, dispatchers());
        // The unregistered contact is dropped from both the list and the database, leaving only
        // the other contact.
        assertEquals(Arrays.asList("Contacts", "Avi"), ContactsTest.rows());
        MessagesDataSource datasource = new MessagesDataSource(mMain);
        datasource.open();
        assertNull(datasource.getContact("972541234567"));
        datasource.close();

        // With no active network, a tap shows only a toast (whose text ends in a space) and opens
        // no new dialog.
        shadowOf((ConnectivityManager) mMain.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Dialog before = ShadowDialog.getLatestDialog();
        tap("Avi");
        assertEquals("No internet connection ", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
