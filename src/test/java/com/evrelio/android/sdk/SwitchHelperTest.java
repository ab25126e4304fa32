/*
 * Checks under Robolectric that SwitchHelper.switchToLogin launches EvrelioFrameActivity and that
 * the launched screen holds the user and password fields.
 */
package com.evrelio.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.evrelio.android.sdk.activity.EvrelioFrameActivity;
import com.evrelio.android.sdk.helper.SwitchHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchHelperTest {

    @Test
    public void switchToLoginShowsTheLoginPage() {
        Application app = RuntimeEnvironment.getApplication();
        EvrelioApplication.initContext(app);

        SwitchHelper.switchToLogin(app);

        // Robolectric records started intents instead of launching them; if nothing was started
        // this is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EvrelioFrameActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so its layout exists before
        // the field lookups.
        EvrelioFrameActivity activity = Robolectric.buildActivity(EvrelioFrameActivity.class, intent).setup().get();
        EditText user = activity.findViewById(R.id.evrelio_edt_user);
        EditText passwd = activity.findViewById(R.id.evrelio_edt_passwd);
        // findViewById gives null for an id absent from the shown layout, so these fail if the
        // login page is not displayed.
        assertNotNull(user);
        assertNotNull(passwd);
    }
}
