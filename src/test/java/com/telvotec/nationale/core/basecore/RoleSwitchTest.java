/*
 * Checks that an APP_ROLES message with exactly one role selects it through the HTTP API and keeps
 * it in the user profile only once the API has answered. setUp starts an ApiServer on port 0,
 * builds the apiurl preference from the port it reports and reloads the account so the handler
 * sends its request there; tearDown stops it. Because the answer arrives later on the main looper,
 * each check runs that looper for two seconds before reading appRoleId from the stored profile.
 */
package com.telvotec.nationale.core.basecore;

import android.database.Cursor;
import android.os.Looper;

import com.telvotec.nationale.core.MessageHandlerProvider;

import app.model.UserProfile;
import backend.ApiServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RoleSwitchTest {
    private NationaleApplication app;
    private XmppMessageHandler handler;
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        app = NationaleApplication.instance;
        api = new ApiServer(0, new File("."));
        api.start();
        NationaleApplication.prefs.edit().putString("deviceid", "dev1").putString("apiurl", "http://localhost:" + api.getPort() + "/api").commit();
        app.accountSettings.reloadAccount();
        handler = MessageHandlerProvider.getMessageHandler(app);
    }

    @After
    public void tearDown() {
        api.stop();
    }

    private void applyRoles(String mapping) {
        // approlecat is always an empty list; only the role-to-form mapping varies.
        handler.processMessage(handler.parseXml("<lkkast><msgtype>APP_ROLES</msgtype><approle_form_mapping>" + mapping
                + "</approle_form_mapping><approlecat>[]</approlecat></lkkast>"), 0);
    }

    /** Runs the main looper for two seconds, time for the API's answer to come back to it. */
    private long selectedRoleAfterwards() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Loads the profile afresh from the database, so the value checked is the stored one.
        UserProfile profile = new UserProfile();
        Cursor profileCur = handler.database.getUserProfile();
        profile.loadFromCursor(profileCur);
        profileCur.close();
        return profile.appRoleId;
    }

    @Test
    public void theOnlyRoleIsSentToTheApiAndKeptOnceConfirmed() throws Exception {
        applyRoles("[{\"roleid\":12,\"formid\":3}]");
        assertEquals(12, selectedRoleAfterwards());
        // The server records the chosen role under device id dev1 from setUp.
        assertEquals(Long.valueOf(12), api.selectedRoles.get("dev1"));
    }

    @Test
    public void nothingIsKeptWithTwoRolesWithAProfileFormOrWithTheApiDown() throws Exception {
        // Two roles give no single choice, so nothing is sent and role 0 stays.
        applyRoles("[{\"roleid\":12,\"formid\":3},{\"roleid\":13,\"formid\":4}]");
        assertEquals(0, selectedRoleAfterwards());
        assertTrue(api.selectedRoles.isEmpty());

        // A set profile form id blocks the switch even with one role.
        app.accountSettings.profileForm.id = 3;
        applyRoles("[{\"roleid\":12,\"formid\":3}]");
        assertEquals(0, selectedRoleAfterwards());
        assertTrue(api.selectedRoles.isEmpty());

        // Reset to 0 so the last case fails only because the API is stopped; tearDown then stops
        // it a second time.
        app.accountSettings.profileForm.id = 0;
        api.stop();
        applyRoles("[{\"roleid\":12,\"formid\":3}]");
        assertEquals(0, selectedRoleAfterwards());
    }
}
