/*
 * Logs in with account settings taken from system properties, falling back to defaults, and then
 * pumps the Robolectric main looper until the time runs out. Each pass, approximately every 200
 * ms, runs the work queued on the looper. It then prints log lines tagged Nationale that are new
 * since the last pass, and notifications not yet printed. Printing uses a count of log lines
 * already shown and a set of notifications already shown, so nothing is printed twice.
 */
package com.telvotec.nationale;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.telvotec.nationale.core.basecore.NationaleApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): Robolectric hosts the Application named in the manifest. The account
 * and server come from the command line (-Dapp.user, -Dapp.password, -Dapp.domain, -Dapp.port,
 * -Dapp.api); it connects, applies what the server sends and prints each message it applies and
 * each notification it posts, for -Dapp.seconds seconds. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

    @Test
    public void run() throws Exception {
        NationaleApplication app = NationaleApplication.instance;
        // commit writes synchronously, so reloadAccount below reads the new values. The API URL
        // defaults to the one already configured.
        NationaleApplication.prefs.edit()
                .putString("username", System.getProperty("app.user", "app1"))
                .putString("password", System.getProperty("app.password", "app1pass"))
                .putString("xmppdomain", System.getProperty("app.domain", "localhost"))
                .putInt("xmppport", Integer.parseInt(System.getProperty("app.port", "15222")))
                .putString("apiurl", System.getProperty("app.api", app.accountSettings.apiUrl))
                .putString("deviceid", System.getProperty("app.user", "app1"))
                .putString("displayname", System.getProperty("app.user", "app1"))
                .commit();
        app.accountSettings.reloadAccount();
        // Messaging starts only after the account has been reloaded, so it connects with these
        // settings.
        app.startMessaging();
        System.out.println("app started as " + app.accountSettings.username + "@" + app.accountSettings.xmppDomain);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<Notification> shown = new HashSet<>();
        int printedLogs = 0;
        // The property is in seconds and defaults to 60; for example, 60 becomes an end 60,000 ms
        // from now.
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("app.seconds", "60"));
        while (System.currentTimeMillis() < end) {
            // Runs whatever has been posted to the main looper since the last pass; without this,
            // queued messages and broadcasts would not be applied.
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Nationale");
            // Starting at the count already printed shows each line once, which relies on the
            // tag's log list only growing.
            for (ShadowLog.LogItem log : logs.subList(printedLogs, logs.size())) {
                System.out.println(log.msg);
            }
            printedLogs = logs.size();
            for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
                // add returns false for an object already in the set, so each notification is
                // printed once even though all of them are listed on every pass.
                if (shown.add(notification)) {
                    System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            // The pause gives the messaging threads time to receive data between looper passes.
            Thread.sleep(200);
        }
    }
}
