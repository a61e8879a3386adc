package app.tornelor.fastalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The app's main screen. It holds both parts from its start, since the messages part waits for the
 * contacts to load, and shows the contacts, or the messages when started with StartMode 2 (from a
 * notification).
 */
public class MainActivity extends Activity {
    ContactsFragment mContactsFragment;
    MessagesFragment mMessagesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalParameters.mMainActivity = this;
        GlobalParameters.mContext = this;
        GlobalParameters.mContextWrapper = this;
        GlobalParameters.mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        GlobalParameters.mUserPhoneNumber = GlobalParameters.mSettings.getString("PhoneNumber", null);

        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        mContactsFragment = ContactsFragment.newInstance();
        mMessagesFragment = MessagesFragment.newInstance();
        getFragmentManager().beginTransaction()
                .add(container.getId(), mContactsFragment)
                .add(container.getId(), mMessagesFragment)
                .commit();
        showPart(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPart(intent);
    }

    private void showPart(Intent intent) {
        boolean showMessages = intent.getIntExtra("StartMode", 0) == 2;
        getFragmentManager().beginTransaction()
                .hide(showMessages ? mContactsFragment : mMessagesFragment)
                .show(showMessages ? mMessagesFragment : mContactsFragment)
                .commit();
    }
}
