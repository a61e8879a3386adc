/*
 * Robolectric tests of the messages tab, the notification player, the reply recording screen and
 * the message limit. setUp registers the user and sets IsFirstTime to false. It stores Dana as a
 * contact and two voice messages: an old, already read one from her and a new one from a number
 * with no contact. The helpers read back every stored message, open the main screen on the
 * messages tab, and read a row's text. Host.until is used wherever a checked effect only shows up
 * after the main looper has run.
 */
package app.tornelor.fastalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Two days back rather than one, so the date is never today, even just after midnight, and its
     * row must show the full date.
     */
    private final long mYesterday = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
    private final long mNow = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.registeredAs("972500000001");
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("IsFirstTime", false).commit();
        GlobalParameters.mContext = mApp;
        // Dana is in the contacts table, so her message row shows her name; 972599999999 is not,
        // and its row shows Unknown.
        ContactObject dana = new ContactObject();
        dana.mContactName = "Dana";
        dana.mContactPhoneNumber = "972541234567";
        MessagesDataSource datasource = new MessagesDataSource(mApp);
        datasource.open();
        datasource.addContact(dana);
        store(datasource, "972541234567", mYesterday, false);
        store(datasource, "972599999999", mNow, true);
        datasource.close();
    }

    /**
     * Writes a real file at mMessageLocation so that playback and deletion have something to act
     * on. It returns what addMessage gives back, which keepsOnlyMaxMessages compares with
     * mMessageID.
     */
    private int store(MessagesDataSource datasource, String phone, long date, boolean isNew) throws Exception {
        MessageObject message = new MessageObject();
        message.mMessageOwner = new ContactObject();
        message.mMessageOwner.mContactPhoneNumber = phone;
        message.mMessageOwner.mContactName = phone;
        message.mMessageDate = String.valueOf(date);
        // The file is named after the date in milliseconds, so each stored message here gets its
        // own file.
        message.mMessageLocation = new File(mApp.getFilesDir(), date + ".mp4").getPath();
        message.mIsMessageNew = isNew;
        Files.write(new File(message.mMessageLocation).toPath(), "voice".getBytes());
        return datasource.addMessage(message);
    }

    static ArrayList<MessageObject> stored() {
        MessagesDataSource datasource = new MessagesDataSource(RuntimeEnvironment.getApplication());
        datasource.open();
        // The tests take index 0 as the newest, the unknown sender's message dated mNow, and index
        // 1 as Dana's.
        ArrayList<MessageObject> messages = datasource.getAllMessages();
        datasource.close();
        return messages;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ListView openMessages() throws Exception {
        // StartMode 2 is what makes MainActivity select the messages tab at start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class).putExtra("StartMode", 2)).setup().get();
        ListView list = main.mMessagesFragment.getView().findViewById(R.id.lstViewMessages);
        assertTrue(Host.until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null));
        assertTrue(main.mContactsFragment.isHidden());
        return list;
    }

    @Test
    public void listsPlaysAndRepliesToTheMessages() throws Exception {
        ListView list = openMessages();
        // Row 0 is the newer message from the unknown sender; row 1 is Dana's.
        View unknown = list.getAdapter().getView(0, null, list);
        View dana = list.getAdapter().getView(1, null, list);
        assertEquals("Unknown", text(unknown, R.id.txtViewContactName));
        // A message from today shows only HH:mm, while Dana's older one shows dd.MM.yyyy HH:mm.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(mNow)), text(unknown, R.id.txtViewMessageDate));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.txtViewMessageNew).getVisibility());
        assertEquals("Dana", text(dana, R.id.txtViewContactName));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(mYesterday)), text(dana, R.id.txtViewMessageDate));
        assertEquals(View.GONE, dana.findViewById(R.id.txtViewMessageNew).getVisibility());

        // a quick second tap plays nothing more
        AtomicInteger players = new AtomicInteger();
        // The provider is asked each time a player's data source is set, so the count tracks how
        // many plays begin.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            players.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        // Besides starting a play, the first tap must also mark the message read in the database.
        assertTrue(Host.until(() -> !stored().get(0).mIsMessageNew && players.get() > 0));
        // Leaves time for any extra play the second tap might start, before checking that the
        // count is still 1.
        Thread.sleep(200);
        assertEquals(1, players.get());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.txtViewMessageNew).getVisibility());

        // The reply area on Dana's row opens the recording dialog, which is shown with its
        // progress bar.
        dana.findViewById(R.id.rltvLayoutMessageReply).performClick();
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.progressBarRecord).getVisibility());
    }

    @Test
    public void theNotificationsPlayAndReplyActions() throws Exception {
        // With the tone switched on, the service must play this ringtone URI first and the message
        // after it.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("NotificationTone", true)
                .putString("NotificationRingtone", "content://settings/system/notification_sound").commit();
        ArrayList<MessageObject> messages = stored();
        Intent play = new Intent(mApp, MyMediaPlayerService.class).putExtra(MyMediaPlayerService.START_PLAY, true)
                .putExtra(MyMediaPlayerService.FILENAME, messages.get(0).mMessageLocation).putExtra(MyMediaPlayerService.INITIAL_SOUND, true);
        MyMediaPlayerService player = Robolectric.buildService(MyMediaPlayerService.class, play).create().startCommand(0, 1).get();
        // The service keeps a single mediaPlayer field. Every sound lasts 100 ms (set in
        // Host.start), so after 150 ms of looper time that field holds a new player, started on
        // the message.
        MediaPlayer tone = ReflectionHelpers.getField(player, "mediaPlayer");
        assertEquals(DataSource.toDataSource("content://settings/system/notification_sound"), shadowOf(tone).getDataSource());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        MediaPlayer message = ReflectionHelpers.getField(player, "mediaPlayer");
        assertNotSame(tone, message);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(message).getState());

        // With no initial sound and a MESSAGE_ID given, the play must also mark that message read.
        play.putExtra(MyMediaPlayerService.INITIAL_SOUND, false).putExtra(MyMediaPlayerService.MESSAGE_ID, messages.get(0).mMessageID);
        Robolectric.buildService(MyMediaPlayerService.class, play).create().startCommand(0, 1);
        assertTrue(Host.until(() -> !stored().get(0).mIsMessageNew));

        // Index 1 is Dana's message, so the reply goes to her. She becomes known to the backend
        // only now, just before the send.
        GlobalParameters.mContactForWear = messages.get(1).mMessageOwner;
        GlobalParameters.mUserPhoneNumber = "972500000001";
        Backend.registered.put("972541234567", "id-dana");
        // A recording file already in place, written before the screen starts, with a few bytes
        // for its content.
        Files.write(new File(mApp.getFilesDir(), "myrecording.mp4").toPath(), "reply".getBytes());
        SendMessageActivity sent = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        // One upload reaching the backend, together with the screen finishing, shows that a
        // recording made without interruption is sent and closes the screen.
        assertTrue(Host.until(() -> Backend.blobs.size() == 1 && sent.isFinishing()));
        SendMessageActivity reply = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        ImageView mic = reply.findViewById(R.id.imgViewMic);
        // The mic icon switching to mic_on marks the recording as under way; back then finishes
        // this screen.
        assertTrue(Host.until(() -> shadowOf(mic.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_mic_on));
        reply.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reply.isFinishing());
        // back before the beep has ended
        SendMessageActivity early = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        early.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ImageView earlyMic = early.findViewById(R.id.imgViewMic);
        // The mic still turns on after the early back, yet five seconds of looper time later the
        // backend holds only the first upload, so this recording is never sent.
        assertTrue(Host.until(() -> shadowOf(earlyMic.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_mic_on));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(500);
        // One more looper pass, with its result ignored, runs anything that became due during the
        // sleep before the count is checked.
        Host.until(() -> true);
        assertEquals(1, Backend.blobs.size());

        // The service behind the watch's Reply action must start the recording screen.
        Robolectric.buildService(WearCommunicationService.class).create().startCommand(0, 1);
        assertEquals(SendMessageActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTabsSwitchBetweenContactsAndMessages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.mMessagesFragment.getView().findViewById(R.id.lstViewMessages);
        assertTrue(main.mMessagesFragment.isHidden());
        main.getActionBar().getTabAt(1).select();
        // Choosing the messages tab must load both stored messages into its list.
        assertTrue(Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        assertTrue(main.mContactsFragment.isHidden() && !main.mMessagesFragment.isHidden());
        main.getActionBar().getTabAt(0).select();
        assertTrue(Host.until(() -> main.mMessagesFragment.isHidden() && !main.mContactsFragment.isHidden()));
    }

    @Test
    public void deleteAndMarkRead() throws Exception {
        ListView list = openMessages();
        // A long press on row 0, the new unknown message; menu entry 1 marks it read.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ListView menu = shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.items);
        shadowOf(menu).performItemClick(1);
        assertTrue(Host.until(() -> !stored().get(0).mIsMessageNew));

        // Row 1 is Dana's old message. Entry 0 deletes it from the database and from the list,
        // leaving only the message dated mNow.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        menu = shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.items);
        shadowOf(menu).performItemClick(0);
        assertTrue(Host.until(() -> stored().size() == 1 && list.getAdapter().getCount() == 1));
        assertEquals(String.valueOf(mNow), stored().get(0).mMessageDate);
    }

    @Test
    public void keepsOnlyMaxMessages() throws Exception {
        // With a limit of 2, storing a third message must drop the oldest one, Dana's from two
        // days back, and put the new one first.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("MaxMessages", "2").commit();
        MessagesDataSource datasource = new MessagesDataSource(mApp);
        datasource.open();
        // mNow + 1000 makes this message newer than both stored ones.
        int newest = store(datasource, "972541234567", mNow + 1000, true);
        datasource.close();
        ArrayList<MessageObject> messages = stored();
        assertEquals(2, messages.size());
        assertEquals(newest, messages.get(0).mMessageID);
        assertEquals(String.valueOf(mNow), messages.get(1).mMessageDate);
    }
}
