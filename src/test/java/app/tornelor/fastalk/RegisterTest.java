/*
 * Drives RegisterActivity through its two forms, phone entry and code verification, with Backend
 * standing in as the SMS and registration server. The main test picks a country code and submits a
 * local number. It then reads the six-digit code Backend received for the composed number,
 * verifies it, and checks the saved preferences and the hand-off to MainActivity. The second test
 * covers the form's own checks, reopening with a pending code in preferences, a failed GCM step
 * without a network, going back to the phone form, and a stored code of the wrong length.
 */
package app.tornelor.fastalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Message text of the most recent alert dialog shown in the test, used for both confirmation
     * and error prompts.
     */
    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(RegisterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registersANumberWithTheCodeSentBySms() throws Exception {
        Host.start();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinnerCountryCode)).setSelection(1);
        Host.until(() -> true);
        ((TextView) activity.findViewById(R.id.editTxtPhone)).setText("0541234567");
        activity.findViewById(R.id.btnUserRegister).performClick();
        String phone = "1541234567";
        assertTrue(Host.until(() -> Backend.sms.containsKey(phone)));
        // The code Backend received by SMS for the composed number must be exactly six digits.
        assertTrue(Backend.sms.get(phone).matches("\\d{6}"));
        assertEquals(activity.getString(R.string.sent_sms_message), dialogMessage());
        // Confirming the sent-SMS dialog leads to the verify form becoming visible.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> activity.findViewById(R.id.rltvLayoutVerify).getVisibility() == View.VISIBLE));

        ((TextView) activity.findViewById(R.id.editTxtVerifyCode)).setText(Backend.sms.get(phone));
        activity.findViewById(R.id.btnUserVerify).performClick();
        // The progress row is shown right after the click, before the registration result arrives.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lnrProgressVerify).getVisibility());
        assertTrue(Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && dialogMessage().equals(activity.getString(R.string.finish_registration_message))));
        // Confirming the finish-registration dialog starts MainActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> true);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Registration stores the ID Backend issued for the number, the number itself, and both
        // the registered and first-time flags.
        assertEquals(Backend.registered.get(phone), settings.getString("RegistrationID", null));
        assertEquals(phone, settings.getString("PhoneNumber", null));
        assertTrue(settings.getBoolean("IsRegistrated", false));
        assertTrue(settings.getBoolean("IsFirstTime", false));
        // A fresh RegisterActivity that finds IsRegistrated set forwards straight to MainActivity.
        RegisterActivity next = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMistakesTheFormChecks() throws Exception {
        // Host is not started here, so only the form's local checks are reached: an empty number
        // and a six-digit number each produce their own error.
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        Host.until(() -> true);
        activity.findViewById(R.id.btnUserRegister).performClick();
        assertEquals(activity.getString(R.string.error_phone_empty), text(activity, R.id.txtViewErrorMessage));
        ((TextView) activity.findViewById(R.id.editTxtPhone)).setText("054123");
        activity.findViewById(R.id.btnUserRegister).performClick();
        assertEquals(activity.getString(R.string.error_phone_small), text(activity, R.id.txtViewErrorMessage));

        // reopened while a code is on its way: the verify form
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // IsVerify together with a saved VerifyCode makes a new activity open on the verify form,
        // and the typed code is compared with that saved value.
        settings.edit().putBoolean("IsVerify", true).putString("VerifyCode", "123456").commit();
        RegisterActivity verify = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals(View.VISIBLE, verify.findViewById(R.id.rltvLayoutVerify).getVisibility());
        ((TextView) verify.findViewById(R.id.editTxtVerifyCode)).setText("654321");
        verify.findViewById(R.id.btnUserVerify).performClick();
        // A wrong code shows the mismatch error and clears the code field.
        assertEquals(verify.getString(R.string.error_verification_code_not_match), text(verify, R.id.txtViewErrorMessageVerify));
        assertEquals("", text(verify, R.id.editTxtVerifyCode));
        // the right code with no network: GCM fails, and the verify form comes back
        shadowOf((ConnectivityManager) verify.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((TextView) verify.findViewById(R.id.editTxtVerifyCode)).setText("123456");
        verify.findViewById(R.id.btnUserVerify).performClick();
        // After the failed attempt, the verify form is visible again and the progress row is
        // INVISIBLE rather than GONE.
        assertTrue(Host.until(() -> verify.findViewById(R.id.rltvLayoutVerify).getVisibility() == View.VISIBLE));
        assertEquals(View.INVISIBLE, verify.findViewById(R.id.lnrProgressVerify).getVisibility());

        TextView reEnter = verify.findViewById(R.id.txtViewReEnterPhone);
        ((Spanned) reEnter.getText()).getSpans(0, reEnter.length(), ClickableSpan.class)[0].onClick(reEnter);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.rltvLayoutRegister).getVisibility());
        // Returning to the phone form clears IsVerify.
        assertFalse(settings.getBoolean("IsVerify", true));

        // With a three-digit saved code and an empty field, pressing verify asks for the phone
        // number again and also clears IsVerify.
        settings.edit().putBoolean("IsVerify", true).putString("VerifyCode", "123").commit();
        RegisterActivity broken = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        broken.findViewById(R.id.btnUserVerify).performClick();
        assertEquals(broken.getString(R.string.enter_phone_number_again), dialogMessage());
        assertFalse(settings.getBoolean("IsVerify", true));
    }
}
