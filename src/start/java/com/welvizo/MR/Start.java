/*
 * The main method starts the stub server and then has JUnit run this class, so that Robolectric's
 * runner builds the app sandbox for launch. The launch method follows each screen's started intent
 * until a screen starts none. It then prints the application, that screen and the visible texts of
 * its view tree. Failures are printed, and the exit code reports the outcome.
 */
package com.welvizo.MR;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mrendering.unikron.stub.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start: runs the manifest's launcher in Robolectric, the app's host on these machines,
 * against the stub server of stubs/, follows the screens it opens and prints the one it lands on.
 * Not a test; JUnit only hands it to Robolectric's runner.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        // The server starts before the app runs, so the app's first requests find it, and it is
        // stopped once the run is over.
        StubServer stub = StubServer.start(StubServer.PORT, new File("stubs/data"));
        Result result = new JUnitCore().run(Start.class);
        stub.stop();
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 when the run passed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // The package manager gives the intent of the manifest's launcher activity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        Activity screen = null;
        // Each pass builds the activity that the previous screen asked for. The loop ends on the
        // first screen that starts nothing, so screen is the one the app lands on.
        while (intent != null) {
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume, as the system would when
            // showing it.
            screen = Robolectric.buildActivity(activityClass, intent).setup().get();
            // Idling runs work the screen posted to the main thread, which may be where it starts
            // the next activity.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // getNextStartedActivity also removes the intent, so each one is followed only once.
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Screen: " + screen.getClass().getName());
        System.out.println("Title: " + screen.getTitle());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view is skipped together with its whole subtree, since its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Button and EditText are both TextViews, so they are tested for first to pick the
            // label.
            String kind = view instanceof Button ? "Button" : view instanceof EditText ? "Field" : "Text";
            // An empty EditText prints its hint instead, so an empty field hinted "Email" prints
            // "Field: Email". Other views print their text even when it is empty, and the check
            // below then drops them.
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + kind + ": " + shown);
            }
        }
        // Children are visited depth-first in child order, matching the on-screen order of the
        // layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
