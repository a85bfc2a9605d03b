/*
 * Boots the app under Robolectric and prints the text on screen. It finds the launcher activity
 * from the package manager's launch intent, builds it through setup and prints its visible texts.
 * Only when the device property is set does it go on through the administrator login and the
 * connect dialog, then print MainActivity after letting it run. run() advances looper time and
 * real time together, so socket threads get wall-clock time while their handler messages are
 * handled on the main looper.
 */
package com.lordetec.switches;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: starts the app under Robolectric, its host here, as the README says. It opens the
 * manifest's launcher activity as Android does and prints what it shows. With -Ddevice=HOST it
 * logs in as administrator, types HOST in the connect dialog, taps ok and prints the app's log
 * while the app talks to the switcher for a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the class only as a string, so the class is loaded and checked
        // to be an Activity before Robolectric can build it.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
        print("Launcher " + launcher.getSimpleName() + " shows:", login.getWindow().getDecorView());

        String host = System.getProperty("device");
        if (host == null) {
            return;
        }
        login.findViewById(R.id.administrator).performClick();
        // Under Robolectric the login click only records an intent. MainActivity has to be built
        // from that intent here, going through create, start and resume in setup().
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        run(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("Connect dialog shows:", dialog.getWindow().getDecorView());
        ((EditText) dialog.findViewById(R.id.address)).setText(host);
        // The negative button is the one that saves the typed address to preferences before its
        // listener runs.
        dialog.findViewById(R.id.negativeButton).performClick();
        run(5000);
        print("MainActivity shows:", main.getWindow().getDecorView());
    }

    private static void run(long millis) throws InterruptedException {
        // Example: run(500) makes 25 steps of 20 ms. Each step advances the looper clock by 20 ms
        // and sleeps 20 ms of real time.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void print(String title, View root) {
        System.out.println(title);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // When a view is hidden, its whole subtree is skipped, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Buttons and EditTexts are TextViews too, so they are printed as well. The hint is
            // added in parentheses when it is set.
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
