/*
 * Robolectric tests of the contacts list on the main screen. Each test starts from Host's reset
 * state, registered as 972500000001, with an address book of six people whose numbers are written
 * in several forms; only Dana and Avi are known to the backend at first. start builds a
 * MainActivity and waits for the filled list, and rows flattens GlobalParameters.mItems into
 * header titles and contact names so that whole lists can be compared.
 */
package app.tornelor.fastalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.selraro.android.lib.newpopupmenu.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.registeredAs("972500000001");
        // Names and numbers alternate, and the numbers use a local 0, a +, brackets, spaces, a 00
        // prefix and a bare four digits, so the tests can check how each one is turned into its
        // stored form.
        Host.addressBook("Dana", "054-123 4567", "Avi", "+44 20 7946 0958", "Noa", "(03) 555-1234", "Gil", "972 52 765 4321", "Short", "1234",
                "Lea", "0033 1 23 45 67 89");
        // Backend keys are the cleaned numbers. For example, 054-123 4567 trades its leading 0 for
        // country code 972 and becomes 972541234567, and +44 20 7946 0958 becomes 442079460958.
        Backend.registered.put("972541234567", "id-dana");
        Backend.registered.put("442079460958", "id-avi");
    }

    /** Starts the main screen and waits for its contacts list. */
    static MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions are needed: the list must be shown and must have its adapter, which
        // together mark a finished load.
        assertTrue(Host.until(() -> contacts(main).getVisibility() == View.VISIBLE && contacts(main).getAdapter() != null));
        return main;
    }

    static ListView contacts(MainActivity main) {
        return main.mContactsFragment.getView().findViewById(R.id.lstViewContacts);
    }

    static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (Item item : GlobalParameters.mItems) {
            rows.add(item instanceof Header ? ((Header) item).mHeader : ((ContactItem) item).mContact.mContactName);
        }
        return rows;
    }

    @Test
    public void loadsTheRegisteredContactsOnceAndRefreshesOnRequest() throws Exception {
        MainActivity main = start();
        assertEquals(View.GONE, main.mContactsFragment.getView().findViewById(R.id.linlaProgress).getVisibility());
        // Only contacts registered with the backend appear, sorted by name under a single header.
        // That header row at position 0 is disabled.
        assertEquals(Arrays.asList("Contacts", "Avi", "Dana"), rows());
        assertFalse(contacts(main).getAdapter().isEnabled(0));

        Backend.registered.put("97235551234", "id-noa");
        // Noa is registered now, but a plain second start does not add her; only the menu refresh
        // reloads from the address book.
        start();
        assertEquals(Arrays.asList("Contacts", "Avi", "Dana"), rows());
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertTrue(Host.until(() -> rows().contains("Noa")));
        // a contact with no name fails the next load, which keeps the list
        MainActivity again = start();
        // This replaces the whole address book, so if the failing load had replaced the list, Avi
        // and Noa would be gone from the rows checked below.
        Host.addressBook("Dana", "054-123 4567", null, "03 555 1234");
        shadowOf(again).clickMenuItem(R.id.action_refresh);
        assertTrue(Host.until(() -> again.mContactsFragment.getView().findViewById(R.id.linlaProgress).getVisibility() == View.GONE));
        assertEquals(Arrays.asList("Contacts", "Avi", "Dana", "Noa"), rows());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(AppPreferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cleansTheNumbersAndPutsTheNewestRecentContactFirst() throws Exception {
        Backend.registered.put("97235551234", "id-noa");
        Backend.registered.put("972527654321", "id-gil");
        // Short's 1234 gives 9721234, yet it is missing from the stored contacts and from the
        // rows, so the test expects that number to be left out.
        Backend.registered.put("9721234", "id-short");
        Backend.registered.put("33123456789", "id-lea");
        start();
        MessagesDataSource datasource = new MessagesDataSource(GlobalParameters.mContext);
        datasource.open();
        // Each entry is the cleaned form of one address-book number. For example, 0033 1 23 45 67
        // 89 loses its 00 and its spaces and becomes 33123456789.
        for (String phone : new String[] {"972541234567", "442079460958", "97235551234", "972527654321", "33123456789"}) {
            assertTrue(phone, datasource.getContact(phone) != null);
        }
        ContactObject dana = datasource.getContact("972541234567");
        // Epoch milliseconds. Gil's 1710000000000 is later than Dana's 1700000000000, so Gil must
        // lead the recent section.
        dana.mLastMessageDate = "1700000000000";
        datasource.updateContactLastDate(dana);
        ContactObject gil = datasource.getContact("972527654321");
        gil.mLastMessageDate = "1710000000000";
        datasource.updateContactLastDate(gil);
        datasource.close();
        // The list on screen was built before any date was set, so it has no Recent header yet.
        assertEquals(Arrays.asList("Contacts", "Avi", "Dana", "Gil", "Lea", "Noa"), rows());

        start();
        // A new start puts a recent section above the full list, newest first, so Gil and Dana
        // each appear twice.
        assertEquals(Arrays.asList("Recent", "Gil", "Dana", "Contacts", "Avi", "Dana", "Gil", "Lea", "Noa"), rows());
    }

    @Test
    public void instantPlayAndBlockToggleAndStay() throws Exception {
        MainActivity main = start();
        ListView list = contacts(main);
        // Row 2 is Dana, after the header and Avi; a long press on it opens that contact's popup
        // menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.items);
        MenuItem instantPlay = (MenuItem) menu.getAdapter().getItem(0);
        MenuItem block = (MenuItem) menu.getAdapter().getItem(1);
        // A freshly loaded contact starts with instant play checked and block unchecked.
        assertEquals(R.drawable.ic_action_checked, shadowOf(instantPlay.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_action_unchecked, shadowOf(block.getIcon()).getCreatedFromResId());

        // One tap on each entry flips it. The icons must swap, and the change must also reach the
        // stored contact, which is polled below.
        shadowOf(menu).performItemClick(0);
        shadowOf(menu).performItemClick(1);
        assertEquals(R.drawable.ic_action_unchecked, shadowOf(instantPlay.getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_action_checked, shadowOf(block.getIcon()).getCreatedFromResId());
        MessagesDataSource datasource = new MessagesDataSource(main);
        // The source is opened and closed on every poll so that each check reads the database
        // afresh.
        assertTrue(Host.until(() -> {
            datasource.open();
            ContactObject dana = datasource.getContact("972541234567");
            datasource.close();
            return !dana.mIsConstantPlay && dana.mIsBlocked;
        }));
    }
}
