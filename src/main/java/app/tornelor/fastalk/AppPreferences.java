package app.tornelor.fastalk;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; the keys are those the app reads from the default shared preferences.
 */
public class AppPreferences extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the entries from the preferences resource straight onto this activity, with no
        // fragment.
        addPreferencesFromResource(R.xml.preferences);
    }
}
