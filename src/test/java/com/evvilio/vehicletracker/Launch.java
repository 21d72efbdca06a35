/*
 * Builds an activity from this package under Robolectric and prints what its screen shows. After
 * startup, it runs the main looper for about a second so asynchronous work can post its results.
 * If a dialog is showing, it prints the dialog's title and the visible text of its views.
 * Otherwise it prints each top-level preference's title and summary.
 */
package com.evvilio.vehicletracker;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, as Android's launcher does, and prints what
 * shows: {@code mvn -q test -Dtest=Launch} (add {@code -Dactivity=MainActivity1} for the other
 * screen).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        // asSubclass throws ClassCastException if the named class is not an Activity;
        // Class.forName throws if it does not exist.
        Class<? extends Activity> type = Class.forName("com.evvilio.vehicletracker." + name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Twenty rounds of idling plus a 50 ms sleep give background threads about one second to
        // post work to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            print(dialog.getWindow().getDecorView());
        } else {
            // This cast assumes the activity is a PreferenceActivity; any other activity with no
            // dialog showing would throw here.
            PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference preference = screen.getPreference(i);
                System.out.println(preference.getTitle() + ": " + preference.getSummary());
            }
        }
    }

    private static void print(View view) {
        // An invisible view hides its whole subtree, so recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before TextView because it is a TextView subclass; for fields the
        // hint is printed, not the typed text.
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
