/*
 * Exercises the incoming-message path from start to finish under Robolectric. A recording uploaded
 * through DataTransfer produces a started GcmIntentService intent, which the test replays into the
 * service. It then checks the stored message, its fetched audio file, the notification and the
 * playback service it starts. A second test feeds hand-built pushes to show which senders are not
 * stored (a blocked contact, a null message, an unknown number while BlockUnknown is on) and which
 * one is. setUp starts Host, registers this phone and fills the address book before any service
 * runs.
 */
package app.tornelor.fastalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    /**
     * Robolectric's application for the current test; it owns the files directory, the default
     * preferences and the notification manager that the assertions read.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.registeredAs("972500000001");
        // Address-book entries come in name-then-number pairs; the second number is in local form
        // with a dash and a space, while the blocked-contact test addresses the same digits in
        // international form.
        Host.addressBook("Me", "0500000001", "Dana", "054-123 4567");
    }

    /** Runs GcmIntentService on what GCM delivered, as the host would. */
    private GcmIntentService receive(Intent push) {
        // buildIntentService only creates the service, so onHandleIntent is called directly and
        // the push is handled synchronously on the test thread rather than through a queued start.
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, push).create().get();
        service.onHandleIntent(push);
        return service;
    }

    /**
     * The Message extra is the key of the Backend blob to fetch (each test puts a blob under that
     * key first), and the fixed timestamp string is what the stored file name must end with.
     */
    private static Intent push(String phone, String message) {
        return new Intent().putExtra("ContactPhone", phone).putExtra("Message", message)
                .putExtra("MessageType", "0").putExtra("MessageTimeStamp", "1700000000000");
    }

    @Test
    public void aMessageToThisPhoneIsFetchedStoredNotifiedAndPlayed() throws Exception {
        // A known payload is written as the recording, and the global context and own number are
        // set, so that the upload addressed to this same phone comes back as a push to it.
        byte[] voice = "a voice message".getBytes();
        File recording = new File(mApp.getFilesDir(), "myrecording.mp4");
        Files.write(recording.toPath(), voice);
        GlobalParameters.mContext = mApp;
        GlobalParameters.mUserPhoneNumber = "972500000001";
        ContactObject me = new ContactObject();
        me.mContactName = "Me";
        me.mContactPhoneNumber = "972500000001";
        DataTransfer.RequestUploadURL(me, recording.getPath(), 0, 0);

        // The upload results in a started-service intent, which the test waits for and checks is
        // aimed at GcmIntentService before replaying it.
        assertTrue(Host.until(() -> shadowOf(mApp).peekNextStartedService() != null));
        Intent delivered = shadowOf(mApp).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), delivered.getComponent().getClassName());
        receive(delivered);
        // The condition needs exactly one stored message and an empty Backend blob map, i.e. the
        // download has taken the uploaded blob.
        assertTrue(Host.until(() -> MessagesTest.stored().size() == 1 && Backend.blobs.isEmpty()));
        MessageObject message = MessagesTest.stored().get(0);
        assertTrue(message.mIsMessageNew);
        assertEquals("Me", message.mMessageOwner.mContactName);
        // The fetched file must hold the uploaded bytes, and its path must end with the push's
        // timestamp extra plus .mp4.
        assertArrayEquals(voice, Files.readAllBytes(new File(message.mMessageLocation).toPath()));
        assertTrue(message.mMessageLocation.endsWith(delivered.getStringExtra("MessageTimeStamp") + ".mp4"));

        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("New Sayout Message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Me", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Play", notification.actions[0].title);
        assertEquals("Reply", notification.actions[1].title);
        // After the notification, the next started service is the player, handed the stored file's
        // path under its FILENAME extra.
        Intent play = shadowOf(mApp).getNextStartedService();
        assertEquals(MyMediaPlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals(message.mMessageLocation, play.getStringExtra(MyMediaPlayerService.FILENAME));
    }

    @Test
    public void blockedUnknownAndEmptyPushes() throws Exception {
        // One blob under "kept" is shared by all four pushes below; the emptiness check later
        // shows that only the accepted push fetched it.
        Backend.blobs.put("kept", "audio".getBytes());
        MessagesDataSource datasource = new MessagesDataSource(mApp);
        datasource.open();
        ContactObject dana = new ContactObject();
        dana.mContactName = "Dana";
        dana.mContactPhoneNumber = "972541234567";
        datasource.addContact(dana);
        dana.mIsBlocked = true;
        // The contact is stored and then flagged as blocked, so its push below must not produce a
        // stored message.
        datasource.updateContactBlocked(dana);
        datasource.close();
        GlobalParameters.mContext = mApp;
        receive(push("972541234567", "kept"));
        // A push whose Message extra is null.
        receive(push("972599999999", null));
        // commit writes synchronously, so the next receive already reads BlockUnknown as true.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("BlockUnknown", true).commit();
        receive(push("972588888888", "kept"));
        datasource.open();
        // A sender refused by BlockUnknown must not be added as a contact.
        assertNull(datasource.getContact("972588888888"));
        datasource.close();

        // With BlockUnknown off, the unknown sender is accepted and becomes the only stored
        // message.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("BlockUnknown", false).commit();
        receive(push("972577777777", "kept"));
        assertTrue(Host.until(() -> MessagesTest.stored().size() == 1 && Backend.blobs.isEmpty()));
        // A sender not in the address book has no name, so its number is used as the owner name
        // and as the notification text.
        assertEquals("972577777777", MessagesTest.stored().get(0).mMessageOwner.mContactName);
        Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("972577777777", notification.extras.getString(Notification.EXTRA_TEXT));
        // Unlike the first test, no player service is started for this message.
        assertNull(shadowOf(mApp).getNextStartedService());

        // the next sender's notification replies to that sender
        Backend.blobs.put("next", "audio".getBytes());
        receive(push("972566666666", "next"));
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's text has to change to the newer sender before its actions are
        // checked.
        assertTrue(Host.until(() -> "972566666666".equals(shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT))));
        Notification next = shadowOf(notifications).getAllNotifications().get(0);
        // actions[1] is the Reply action; its pending intent must carry the newer sender's phone,
        // not the one from the previous notification.
        assertEquals("972566666666", shadowOf(next.actions[1].actionIntent).getSavedIntent().getStringExtra("ContactPhone"));
    }
}
