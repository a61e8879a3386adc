/*
 * Launches a screen under Robolectric and prints its visible view tree to standard output, with
 * one test per app. The phone test starts RegisterActivity from a launcher intent. The watch test
 * starts SayOutMainActivity, gives it time to send its opening messages, and prints those messages
 * as well. print walks the decor view depth first, indenting two spaces per level.
 */
package app.tornelor.fastalk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts a screen as the launcher would, with the stand-ins up, and prints what it
 * shows (README: the start commands).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

    @Test
    public void phone() throws Exception {
        Host.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        print(Robolectric.buildActivity(RegisterActivity.class, launcher).setup().get());
    }

    @Test
    public void watch() throws Exception {
        Host.start();
        Activity watch = Robolectric.buildActivity(SayOutMainActivity.class).setup().get();
        // The result is not asserted, so printing goes ahead even if nothing was recorded in time.
        Host.until(() -> !Wearable.MessageApi.mReceived.isEmpty());
        print(watch);
        for (MessageEvent message : Wearable.MessageApi.mReceived) {
            System.out.println("sent to the paired device on " + message.getPath() + ": " + new String(message.getData()));
        }
    }

    private static void print(Activity activity) {
        // Uses the action bar title when the activity has an action bar, otherwise the activity
        // title.
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + (activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()));
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only IDs whose top byte is 0x7f, the app's own resource package, are looked up by name;
        // other IDs print with an empty name.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ", " + list.getCount() + " items"
                    + (list.getSelectedItem() != null ? ", selected " + list.getSelectedItem() : ""));
        } else if (!name.isEmpty() || view instanceof ProgressBar) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
