/*
 * Checks the first screen. On a fresh install, RegisterActivity shows the phone form with one
 * spinner entry per CountryCodes item and hides the verify form. Once IsRegistrated is stored, a
 * new instance forwards to MainActivity and finishes itself.
 */
package app.tornelor.fastalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newInstallShowsTheRegistrationFormAndARegisteredOneOpensMain() {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Spinner countries = activity.findViewById(R.id.spinnerCountryCode);
        assertEquals(activity.getResources().getStringArray(R.array.CountryCodes).length, countries.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rltvLayoutRegister).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rltvLayoutVerify).getVisibility());

        // commit writes synchronously, so the next activity's onCreate already sees the flag.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("IsRegistrated", true).commit();
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
