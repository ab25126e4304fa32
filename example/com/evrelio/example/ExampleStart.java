/*
 * A Robolectric test that drives the example game end to end against a local PlatformServer. It
 * starts the server with the same app key the game is launched with, registers one user, and
 * points the SDK at the server through the evrelio.base.url system property. It then launches
 * ExampleActivity, presses Login, builds the EvrelioFrameActivity that the press started, types
 * the credentials and submits, and finally presses Push area. press and waitFor both idle the main
 * looper so posted callbacks run, and the finally block stops the server and clears the property
 * however the test ends.
 */
package com.evrelio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrelio.android.sdk.R;
import com.evrelio.android.sdk.activity.EvrelioFrameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import platform.server.PlatformServer;

/**
 * Starts the platform server stand-in and the example game under Robolectric (the Android host here), presses the
 * game's buttons, and prints what the game receives. Run: mvn -B -q test -Dtest=ExampleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void run() {
        PlatformServer server = new PlatformServer("example-app-key");
        server.start();
        // These credentials must match the text typed into the login fields further down.
        server.addUser("player01", "secret01", 100);
        // Set before any activity is built; the finally block clears it so later tests do not
        // inherit it.
        System.setProperty("evrelio.base.url", server.baseUrl());
        System.out.println("platform server stand-in at " + server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Uses the same key string the server was constructed with.
            Intent start = new Intent(app, ExampleActivity.class).putExtra("APP_KEY", "example-app-key");
            Activity game = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();
            // Child 0 of the game's root layout is the log TextView, since ExampleActivity adds it
            // first.
            TextView log = (TextView) root(game).getChildAt(0);
            // Presses wait until init has reported some code; the code value itself is not
            // checked.
            waitFor(() -> log.getText().toString().contains("init ->"));

            press(game, "Login");
            // Robolectric records the started intent instead of showing a screen, so the SDK
            // activity is built by hand from it; getNextStartedActivity returns null if nothing
            // was started, and the next line would then throw.
            Intent next = shadowOf(app).getNextStartedActivity();
            System.out.println("SDK opened: " + next.getComponent().getShortClassName());
            EvrelioFrameActivity login = Robolectric.buildActivity(EvrelioFrameActivity.class, next).setup().get();
            ((EditText) login.findViewById(R.id.evrelio_edt_user)).setText("player01");
            ((EditText) login.findViewById(R.id.evrelio_edt_passwd)).setText("secret01");
            login.findViewById(R.id.evrelio_txv_go_login).performClick();
            // waitFor gives up silently after 10 seconds, so if "login -> 6" never appears the
            // test simply carries on.
            waitFor(() -> log.getText().toString().contains("login -> 6"));

            press(game, "Push area");
            waitFor(() -> log.getText().toString().contains("pushGameArea"));
        } finally {
            server.stop();
            System.clearProperty("evrelio.base.url");
        }
    }

    /**
     * Clicks every Button whose text equals the given text exactly, all matches and not only the
     * first, then idles the main looper once so work posted by the click runs.
     */
    private static void press(Activity game, String text) {
        ViewGroup root = root(game);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button
                    && text.contentEquals(((TextView) root.getChildAt(i)).getText())) {
                System.out.println("game presses: " + text);
                root.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewGroup root(Activity game) {
        // android.R.id.content holds what setContentView installed; its first child is
        // ExampleActivity's LinearLayout.
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Polls every 20 ms for at most 10000 ms, idling the main looper each round so callbacks
     * posted from other threads get delivered; on timeout or interruption it returns without
     * signalling failure.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
