/*
 * Saves a script from a URL into a scripts folder on a worker thread that the constructor starts,
 * and stores its type, URL, version and path once the download succeeds. The static download and
 * copy helpers are shared with CabinetZipDownloader. download streams the body into a sibling
 * .part file and renames it over the target only after a 200 response has been fully read. A
 * failed transfer therefore leaves the previous file and the stored record as they were.
 */
package com.telvotec.nationale.utils;

import android.content.Context;

import com.telvotec.nationale.core.LocalDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the JS script of JS_SCRIPT_UPDATE into the app's files (scripts/) in the background
 * and records its url and version, so that the same version is not downloaded again.
 */
public class JsScriptDownloader implements Runnable {
    /**
     * The type key passed to saveScript for every script this class stores.
     */
    public static final int SCRIPT_TYPE = 0;
    private final Context context;
    private final String url;
    private final String version;
    final Thread worker;

    public JsScriptDownloader(Context context, String url, String version) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.version = version;
        worker = new Thread(this, "JsScriptDownloader");
        worker.start();
    }

    @Override
    public void run() {
        // The name stays empty when the URL cannot be parsed or its path ends in '/'. For example,
        // a path of /js/app.js gives app.js, while /js/ gives "" and falls back to script.js.
        String name = "";
        try {
            String path = new URL(url).getPath();
            name = path.substring(path.lastIndexOf('/') + 1);
        } catch (Exception err) {}
        // The scripts folder need not exist yet, because download creates the parent folder after
        // a 200 response.
        File script = new File(new File(context.getFilesDir(), "scripts"), name.isEmpty() ? "script.js" : name);
        // Only a successful download is recorded, so a failure does not change the stored URL or
        // version.
        if (download(url, script)) {
            LocalDatabase database = new LocalDatabase(context);
            database.saveScript(SCRIPT_TYPE, url, version, script.getPath());
            database.close();
        }
    }

    /**
     * Writes what the URL answers with 200 to target; false, leaving target as it was, on any other answer.
     */
    static boolean download(String address, File target) {
        HttpURLConnection connection = null;
        // The body is written next to the target first, so a partly read response is never visible
        // under the target's name.
        File part = new File(target.getPath() + ".part");
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Timeouts of 15 s to connect and 30 s between reads throw, and the catch turns that
            // into false.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any other status, such as 404 or 204, returns before any folder or file is touched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // FileOutputStream does not create folders, so the target's parent is created here.
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            // The result of the rename becomes the return value. If the rename fails, the caller
            // gets false and the finally removes the .part file.
            return part.renameTo(target);
        } catch (Exception err) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the .part file no longer exists and the delete does
            // nothing. On any failure it removes the partial download.
            part.delete();
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1. Neither stream is closed here, because the
     * callers own both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
