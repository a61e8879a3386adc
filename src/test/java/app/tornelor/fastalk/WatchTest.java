/*
 * Exercises the watch app's exchange with the paired phone over the Wearable MessageApi. On start
 * the watch asks for contacts, and an answer beginning with Contacts: fills the list. A tap then
 * sends SendMessage: with the chosen number and opens MainActivity. Answers from the phone are
 * delivered by calling ListenerService.onMessageReceived directly, and the watch's outgoing
 * messages are read back from MessageApi.mReceived.
 */
package app.tornelor.fastalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private SayOutMainActivity mWatch;

    @Before
    public void setUp() throws Exception {
        Host.start();
        mWatch = Robolectric.buildActivity(SayOutMainActivity.class).setup().get();
    }

    /**
     * True when any recorded message went to /message_path with exactly this text.
     */
    private static boolean sent(String message) {
        for (MessageEvent event : Wearable.MessageApi.mReceived) {
            if (event.getPath().equals("/message_path") && new String(event.getData()).equals(message)) {
                return true;
            }
        }
        return false;
    }

    /** The paired device's answer, handed to ListenerService as the device would. */
    private static ListenerService answer(String message) {
        // A new service is built for each answer, and the event uses the same path the watch sends
        // on.
        ListenerService service = Robolectric.buildService(ListenerService.class).create().get();
        service.onMessageReceived(new MessageEvent("/message_path", message.getBytes()));
        return service;
    }

    @Test
    public void listsThePhonesContactsAndPicksOne() throws Exception {
        // The progress row is shown until a contact list arrives.
        assertEquals(View.VISIBLE, mWatch.findViewById(R.id.linlaProgress).getVisibility());
        assertTrue(Host.until(() -> sent("GetContacts")));
        // The shared Google client is connected by the time the request has been sent.
        assertTrue(GlobalParameters.mGoogleClient.isConnected());

        // The answer is the Contacts: prefix followed by a JSON array, and the second entry has no
        // ContactDate.
        answer("Contacts:[{\"ContactName\":\"Dana\",\"ContactPhone\":\"972541234567\",\"ContactDate\":\"1700000000000\"},"
                + "{\"ContactName\":\"Avi\",\"ContactPhone\":\"442079460958\"}]");
        ListView rows = mWatch.findViewById(R.id.lstViewContacts);
        assertTrue(Host.until(() -> rows.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, mWatch.findViewById(R.id.linlaProgress).getVisibility());
        View dana = rows.getAdapter().getView(0, null, rows);
        assertEquals("Dana", ((TextView) dana.findViewById(R.id.txtViewContact)).getText().toString());
        // ContactDate is read as epoch milliseconds and shown in the dd.MM.yyyy HH:mm pattern in
        // the default time zone; an entry without a date shows an empty field.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(1700000000000L)),
                ((TextView) dana.findViewById(R.id.txtViewContactLastDate)).getText().toString());
        assertEquals(R.drawable.ic_action_user, shadowOf(((ImageView) dana.findViewById(R.id.imgViewContact)).getDrawable()).getCreatedFromResId());
        assertEquals("", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.txtViewContactLastDate)).getText().toString());

        shadowOf(rows).performItemClick(1);
        // Tapping row 1 sends that contact's phone number and opens MainActivity.
        assertTrue(Host.until(() -> sent("SendMessage:442079460958")));
        assertEquals(MainActivity.class.getName(), shadowOf(mWatch).getNextStartedActivity().getComponent().getClassName());

        // A Play answer makes the service start MainActivity with that text in its Data extra.
        Intent opened = shadowOf(answer("Play")).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Play", opened.getStringExtra("Data"));
    }

    @Test
    public void aMalformedListStillEndsTheProgress() throws Exception {
        // The second entry lacks ContactPhone; the list is still shown and the progress row
        // hidden, but only one entry reaches the adapter.
        answer("Contacts:[{\"ContactName\":\"Dana\",\"ContactPhone\":\"972541234567\"},{\"ContactName\":\"Avi\"}]");
        assertTrue(Host.until(() -> mWatch.findViewById(R.id.lstViewContacts).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, mWatch.findViewById(R.id.linlaProgress).getVisibility());
        assertEquals(1, ((ListView) mWatch.findViewById(R.id.lstViewContacts)).getAdapter().getCount());
    }
}
