package com.evrelio.android.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.evrelio.android.sdk.activity.EvrelioFrameActivity;
import com.evrelio.android.sdk.floatmenu.FloatMenuManager;
import com.evrelio.android.sdk.listener.OnProcessListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import platform.server.PlatformServer;

/**
 * Starts the platform server stand-in on loopback, points the SDK's requests at it and gives the SDK a game
 * activity, as a game's start would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * The server and the SDK are given the same key.
     */
    protected static final String APP_KEY = "test-app-key";

    protected PlatformServer server;
    protected Application app;
    protected Activity game;

    @Before
    public void startServer() {
        server = new PlatformServer(APP_KEY);
        server.start();
        System.setProperty("evrelio.base.url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Granted up front so pages don't stop for a prompt. Tests that check the prompt take
        // READ_PHONE_STATE away again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EvrelioApplication.initContext(app);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Evrelio.getInstance().setActivity(game);
        Evrelio.getInstance().setPID("1001");
        Evrelio.getInstance().setAppKey(APP_KEY);
    }

    @After
    public void stopServer() {
        // The SDK and the float menu are singletons and would carry state into the next test.
        Evrelio.getInstance().finish();
        FloatMenuManager.getInstance().destroy();
        server.stop();
        System.clearProperty("evrelio.base.url");
    }

    /** Runs the main looper until the condition holds (Volley answers arrive on it); fails after 10 s. */
    protected static void waitFor(BooleanSupplier done) {
        // Deadline of 10 s from now.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the server and network threads time to answer between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the SDK screen that the last call opened. */
    protected EvrelioFrameActivity nextFrame() {
        // Takes the intent off the queue, so each screen is returned once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen opened", intent);
        return Robolectric.buildActivity(EvrelioFrameActivity.class, intent).setup().get();
    }

    /** Takes READ_PHONE_STATE away, as from a user who has not granted it yet. */
    protected void denyPhoneState() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /** The page on top has asked for READ_PHONE_STATE, with no dialog left over the prompt; the user grants it. */
    protected void grantPhoneState(EvrelioFrameActivity page) {
        // The permission request shows up as an activity started for a result.
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        assertNotNull("no permission prompt", asked);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse("a dialog stays over the prompt", null != dialog && dialog.isShowing());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Hands the grant to the top fragment with the prompt's own request code, which resumes
        // the waiting step.
        page.getTopFragment().onRequestPermissionsResult(asked.requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** A game listener that records each code it receives. */
    protected static class Codes implements OnProcessListener {
        /**
         * Codes in the order they arrived. last keeps only the newest bundle.
         */
        public final List<Integer> codes = new ArrayList<>();
        public Bundle last;

        @Override
        public void finishProcess(int code, Bundle bundle) {
            codes.add(code);
            last = bundle;
        }
    }
}
