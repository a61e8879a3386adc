/*
 * Checks the preference screen reached from MainActivity's settings menu, and the home-screen
 * widget's configuration flow. The first test reads each preference's default and title. It then
 * shows that a changed MessageLength is read, in milliseconds, by a newly made SendMessageDialog.
 * The widget tests place a widget through Robolectric's AppWidgetManager shadow, save a text
 * through the configure activity, redraw and delete the widget, and check that a configure screen
 * opened without a widget ID cancels.
 */
package app.tornelor.fastalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndWidgetTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theSettingsShowTheirDefaultsAndTheCodeReadsAChange() throws Exception {
        Host.start();
        Host.registeredAs("972500000001");
        Host.addressBook();
        // MainActivity is started with a StartMode extra of 2; the intent its settings menu starts
        // is then replayed into AppPreferences.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(mApp, MainActivity.class).putExtra("StartMode", 2)).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(main).getNextStartedActivity();
        AppPreferences preferences = Robolectric.buildActivity(AppPreferences.class, settings).setup().get();
        // Defaults are a message length of 3 and 50 messages, with all three checkboxes off.
        assertEquals("3", ((EditTextPreference) preferences.findPreference("MessageLength")).getText());
        assertEquals("50", ((EditTextPreference) preferences.findPreference("MaxMessages")).getText());
        for (String key : new String[] {"MuteAll", "BlockUnknown", "NotificationTone"}) {
            assertFalse(key, ((CheckBoxPreference) preferences.findPreference(key)).isChecked());
        }
        for (String key : new String[] {"MessageLength", "MaxMessages", "MuteAll", "BlockUnknown", "NotificationTone", "NotificationRingtone"}) {
            // Every listed key, the ringtone one included, must have a non-empty title.
            assertTrue(key, preferences.findPreference(key).getTitle().length() > 0);
        }

        ((EditTextPreference) preferences.findPreference("MessageLength")).setText("5");
        // The 5 just saved becomes 5000 in a dialog constructed after the change.
        assertEquals(5000, new SendMessageDialog().mMessageLength);
    }

    @Test
    public void theWidgetShowsTheTextItsConfigurationSaved() {
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // createWidget returns the new widget's ID, which the configure activity needs in its
        // extras.
        int id = widgets.createWidget(ContactAppWidgetProvider.class, R.layout.contact_appwidget_info);
        Activity configure = Robolectric.buildActivity(ContactAppWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        TextView field = configure.findViewById(R.id.appwidget_text);
        // The field starts out with the appwidget_text default.
        assertEquals(mApp.getString(R.string.appwidget_text), field.getText().toString());
        field.setText("Call Dana");
        // Add saves the text and updates the placed widget's view; it returns RESULT_OK with the
        // same ID and finishes the activity.
        configure.findViewById(R.id.add_button).performClick();
        assertEquals("Call Dana", ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(configure.isFinishing());

        // A later onUpdate redraws the widget from the saved text.
        new ContactAppWidgetProvider().onUpdate(mApp, manager, new int[] {id});
        assertEquals("Call Dana", ((TextView) widgets.getViewFor(id).findViewById(R.id.appwidget_text)).getText().toString());
        // After onDeleted the saved title is removed, so loadTitlePref falls back to the default
        // string.
        new ContactAppWidgetProvider().onDeleted(mApp, new int[] {id});
        assertEquals(mApp.getString(R.string.appwidget_text), ContactAppWidgetConfigureActivity.loadTitlePref(mApp, id));
    }

    @Test
    public void theConfigurationStartedWithoutAnIdCancelsThePlacement() {
        // Without EXTRA_APPWIDGET_ID the activity finishes straight away with RESULT_CANCELED.
        Activity configure = Robolectric.buildActivity(ContactAppWidgetConfigureActivity.class).setup().get();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
    }
}
