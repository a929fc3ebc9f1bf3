/*
 * Tests the script and cabinet downloaders under Robolectric. Each test serves a fresh temporary
 * folder over HTTP on loopback and pushes lkkast messages through the app's message handler. The
 * downloads then run on worker threads, so the tests poll the local database or the broadcast
 * intents until each one settles. setUp must run before url(), because the port exists only once
 * the server is up, and tearDown frees that port again.
 */
package com.telvotec.nationale.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvotec.nationale.core.LocalDatabase;
import com.telvotec.nationale.core.MessageHandlerProvider;
import com.telvotec.nationale.core.basecore.NationaleApplication;
import com.telvotec.nationale.core.basecore.XmppMessageHandler;

import backend.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * JS_SCRIPT_UPDATE and BULK_CABINET_DIR_SYNC fetch their files from the back end's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadersTest {
    /**
     * A new folder for each test, served under /files/, so files written by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    private ApiServer server;
    private NationaleApplication app;
    private XmppMessageHandler handler;
    private LocalDatabase db;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back through getPort().
        server = new ApiServer(0, served.getRoot());
        server.start();
        app = NationaleApplication.instance;
        handler = MessageHandlerProvider.getMessageHandler(app);
        db = handler.database;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String url(String name) {
        return "http://localhost:" + server.getPort() + "/files/" + name;
    }

    /**
     * The body is wrapped in an lkkast root before parsing. The value that saveRawXml returns for
     * the unwrapped body goes to processMessage together with the parsed bundle.
     */
    private void apply(String body) {
        Bundle msg = handler.parseXml("<lkkast>" + body + "</lkkast>");
        handler.processMessage(msg, db.saveRawXml(body));
    }

    /**
     * Polls every 50 ms for up to 10 s. The condition is checked before the deadline, so a
     * condition that turns true in the last poll still passes.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void scriptIsDownloadedOncePerVersion() throws Exception {
        File source = new File(served.getRoot(), "app.js");
        Files.write(source.toPath(), "var v = 1;".getBytes(StandardCharsets.UTF_8));
        final String scriptUrl = url("app.js");
        String update = "<msgtype>JS_SCRIPT_UPDATE</msgtype><url>" + scriptUrl + "</url><version>";
        apply(update + "1</version>");
        // shouldDownloadScript turning false for this URL and version is the sign that the
        // background download was recorded.
        waitFor(() -> !db.shouldDownloadScript(scriptUrl, "1", 0));
        // The script is stored under files/scripts, named after the last segment of the URL.
        File script = new File(new File(app.getFilesDir(), "scripts"), "app.js");
        assertEquals("var v = 1;", new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));

        Files.write(source.toPath(), "var v = 2;".getBytes(StandardCharsets.UTF_8));
        // The source now differs, but the version is unchanged, so no new download should happen.
        // The fixed 300 ms sleep only gives a stray download time to show up.
        apply(update + "1</version>");
        Thread.sleep(300);
        assertEquals("var v = 1;", new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
        // A new version number makes the changed file be fetched again.
        apply(update + "2</version>");
        waitFor(() -> !db.shouldDownloadScript(scriptUrl, "2", 0));
        assertEquals("var v = 2;", new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));

        // The server answers 404 here. Joining the worker waits for the failure, and afterwards
        // the version is still marked as needing a download.
        new JsScriptDownloader(app, url("missing.js"), "1").worker.join(10000);
        assertTrue(db.shouldDownloadScript(url("missing.js"), "1", 0));
    }

    @Test
    public void cabinetZipIsUnpackedForAnAvailableSync() throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served.getRoot(), "cab.zip")));
        zip.putNextEntry(new ZipEntry("docs/readme.txt"));
        zip.write("hello".getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        // Where a channel 9 cabinet is expected to be unpacked: the app's private "Cabinet" dir,
        // then the channel id.
        File channelDir = new File(app.getDir("Cabinet", Context.MODE_PRIVATE), "9");

        // This sync arrives before any SYNC_AVAILABLE for channel 9 and request 4, so nothing is
        // unpacked.
        apply("<msgtype>BULK_CABINET_DIR_SYNC</msgtype><channelid>9</channelid><requestid>4</requestid><zipurl>" + url("cab.zip") + "</zipurl>");
        Thread.sleep(300);
        assertFalse(channelDir.exists());

        apply("<msgtype>SYNC_AVAILABLE</msgtype><channelid>9</channelid><requestid>4</requestid>");
        // Checked right after apply with no waiting, so SYNC_AVAILABLE sets state 2 on the calling
        // thread.
        assertEquals(2, db.getCabinetSyncState(9, 4));
        // A failed zip download leaves the state at 2.
        new CabinetZipDownloader(app, 9, 4, url("missing.zip")).worker.join(10000);
        assertEquals(2, db.getCabinetSyncState(9, 4));

        // The same sync message now leads to a download. Its end is detected by a broadcast with
        // the cabinet action and serverchannelid 9.
        apply("<msgtype>BULK_CABINET_DIR_SYNC</msgtype><channelid>9</channelid><requestid>4</requestid><zipurl>" + url("cab.zip") + "</zipurl>");
        waitFor(() -> {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("CHANNEL.DATA.CABINET.SYNC".equals(intent.getAction()) && intent.getLongExtra("serverchannelid", 0) == 9) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(3, db.getCabinetSyncState(9, 4));
        // The entry path docs/readme.txt inside the zip is kept under the channel directory.
        assertEquals("hello", new String(Files.readAllBytes(new File(channelDir, "docs/readme.txt").toPath()), StandardCharsets.UTF_8));
    }
}
