/*
 * Fills the process-wide GlobalParameters, then puts both the contacts and the messages fragments
 * into one container and lets the action-bar tabs choose which one is visible. The tab picked at
 * start, and again whenever a new intent arrives, follows the StartMode extra. Switching tabs
 * hides one fragment and shows the other, so neither is re-created.
 */
package app.tornelor.fastalk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The app's main screen. It holds both parts from its start, since the messages part waits for the
 * contacts to load, and shows one of them by the action bar's tabs: the contacts, or the messages
 * when started with StartMode 2 (from a notification).
 */
public class MainActivity extends Activity implements ActionBar.TabListener {
    ContactsFragment mContactsFragment;
    MessagesFragment mMessagesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalParameters.mMainActivity = this;
        GlobalParameters.mContext = this;
        GlobalParameters.mContextWrapper = this;
        GlobalParameters.mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        // Null until a phone number has been saved in the settings.
        GlobalParameters.mUserPhoneNumber = GlobalParameters.mSettings.getString("PhoneNumber", null);

        FrameLayout container = new FrameLayout(this);
        // The fragments are added by container id, so the code-built FrameLayout needs one, and
        // generateViewId gives an unused one.
        container.setId(View.generateViewId());
        setContentView(container);
        mContactsFragment = ContactsFragment.newInstance();
        mMessagesFragment = MessagesFragment.newInstance();
        getFragmentManager().beginTransaction()
                .add(container.getId(), mContactsFragment)
                .add(container.getId(), mMessagesFragment)
                .commit();
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_contacts).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_messages).setTabListener(this));
        showPart(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this newer intent rather than the one that first
        // started the activity.
        setIntent(intent);
        showPart(intent);
    }

    private void showPart(Intent intent) {
        // StartMode 2 selects tab position 1, the messages. Any other value, or no extra at all
        // (default 0), selects position 0, the contacts.
        getActionBar().setSelectedNavigationItem(intent.getIntExtra("StartMode", 0) == 2 ? 1 : 0);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        boolean showMessages = tab.getPosition() == 1;
        // Both fragments were added at start, so a switch is only a hide and a show inside the
        // transaction the action bar supplies and commits.
        ft.hide(showMessages ? mContactsFragment : mMessagesFragment)
                .show(showMessages ? mMessagesFragment : mContactsFragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
