/*
 * Walks through the app's screens as a launcher would: it begins with the package's launch intent
 * and follows each started activity until none is left. After each screen it waits for SOAP calls,
 * then prints new toasts, an open alert, and the visible texts, lists and menu items. On the login
 * screen it types the id and password given as system properties. The toasts field carries over
 * between screens the number of toasts already printed.
 */
package com.melretra.haccpth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wsmobile.WsMobileService;

/**
 * Starts the app as Android would, with Robolectric as its host and the web service stand-in on a free local port,
 * and prints what each screen shows. Not part of the normal test run:
 * mvn -q test -Dtest=StartApp -Did=admin -Dpw=1234   (with no id it stops at the login screen)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Number of toasts already printed; settle compares the running count against it, so each new
     * batch is reported once.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        WsMobileService service = WsMobileService.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("haccpth", 0).edit().putString("strURL", service.url()).commit();
        // Empty by default, and then the walk stops at the first login screen without typing
        // anything.
        String id = System.getProperty("id", "");
        String pw = System.getProperty("pw", "");

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // The next activity class comes from the started intent, so the walk follows whatever
            // path the app takes.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("=== " + type.getSimpleName());
            settle();
            show(activity.getWindow().getDecorView());
            if (activity instanceof MainActivity) {
                // A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so the item
                // titles can be printed.
                Menu menu = new PopupMenu(activity, activity.findViewById(R.id.container)).getMenu();
                activity.onCreateOptionsMenu(menu);
                for (int i = 0; i < menu.size(); i++) System.out.println("  menu: " + menu.getItem(i).getTitle());
            }
            if (activity instanceof LoginActivity) {
                if (id.isEmpty()) break;
                System.out.println("  -- typing id " + id + " and a password, tapping login");
                ((TextView) activity.findViewById(R.id.email)).setText(id);
                ((TextView) activity.findViewById(R.id.password)).setText(pw);
                activity.findViewById(R.id.email_sign_in_button).performClick();
                // Cleared after one attempt, so any later login screen ends the walk instead of
                // being typed into again.
                id = "";
                settle();
                show(activity.getWindow().getDecorView());
            }
            // Two seconds on the looper clock let timed screen switches fire before the next
            // started activity is read; a null intent ends the loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = shadowOf(activity).getNextStartedActivity();
        }
        service.stop();
    }

    /** Runs the main looper until every SOAP call has answered, then prints new toasts and dialogs. */
    private void settle() {
        HaccpThTest.awaitCalls();
        // If several toasts appeared since the last call, only the latest text is printed, and the
        // count jumps past all of them, for example from 1 to 3.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be a TransDialog or already dismissed, so only an AlertDialog that
        // is still showing is printed.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf((AlertDialog) dialog).getMessage());
        }
    }

    private static void show(View view) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // ListView is tested before ViewGroup, which it extends, so its rows come from the adapter
        // and not from its child views.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            System.out.println("  list of " + count + " rows:");
            for (int i = 0; i < count; i++) {
                StringBuilder row = new StringBuilder();
                collect(list.getAdapter().getView(i, null, list), row);
                System.out.println("    |" + row);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Applying the transformation prints what the field shows, such as masked characters
            // in a password field, instead of the raw text.
            CharSequence seen = text.getTransformationMethod() == null ? text.getText()
                    : new StringBuilder(text.getTransformationMethod().getTransformation(text.getText(), text));
            // An empty field prints its hint in parentheses instead.
            String shown = seen.length() > 0 ? "\"" + seen + "\"" : "(" + text.getHint() + ")";
            String checked = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println("  " + view.getClass().getSimpleName() + checked + " " + shown);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) show(group.getChildAt(i));
        }
    }

    private static void collect(View view, StringBuilder row) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Red text gets a marker, because colour is what sets out-of-range values apart in the
            // lists.
            row.append(' ').append(text.getText()).append(text.getCurrentTextColor() == Color.RED ? " (red)" : "").append(" |");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), row);
        }
    }
}
