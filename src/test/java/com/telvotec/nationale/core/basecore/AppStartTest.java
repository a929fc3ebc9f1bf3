/*
 * Checks the startup path: with a username and password saved in preferences, calling onCreate on
 * the application must connect and log in to the XMPP server as app1 on localhost. Login is
 * awaited by polling the static connection every 100 ms for up to 20 seconds, and tearDown
 * disconnects and clears that static so the next test starts with none.
 */
package com.telvotec.nationale.core.basecore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        if (XmppMessageHandler.connection != null) {
            XmppMessageHandler.connection.disconnect();
            XmppMessageHandler.connection = null;
        }
    }

    @Test
    public void theAppStartsAndWithASavedAccountConnectsAndLogsIn() throws Exception {
        NationaleApplication app = NationaleApplication.instance;
        assertEquals(app, BaseApp.context);
        assertNull(XmppMessageHandler.connection);
        NationaleApplication.prefs.edit().putString("username", "app1").putString("password", "app1pass").commit();
        app.onCreate();
        long deadline = System.currentTimeMillis() + 20000;
        // Keeps waiting while there is no connection or it is not yet authenticated, then the
        // assertion below decides.
        while ((XmppMessageHandler.connection == null || !XmppMessageHandler.connection.isAuthenticated()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(XmppMessageHandler.connection.isAuthenticated());
        assertEquals("app1@localhost", XmppMessageHandler.connection.getUser().asEntityBareJidString());
    }
}
