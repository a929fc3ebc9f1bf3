/*
 * Downloads a zip on a worker thread that the constructor starts, unpacks it into a private
 * per-channel folder, then records the request as synced and broadcasts the channel id. The
 * download and the byte copying both go through the static helpers of JsScriptDownloader. A null
 * URL, a failed download or an extraction error makes run return early, so nothing is written to
 * the database and nothing is broadcast. The temporary zip in the cache is deleted whether or not
 * extraction succeeds.
 */
package com.telvotec.nationale.utils;

import android.content.Context;
import android.content.Intent;

import com.telvotec.nationale.core.LocalDatabase;
import com.telvotec.nationale.core.basecore.NationaleApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the zip of BULK_CABINET_DIR_SYNC in the background and unpacks it under the channel's
 * cabinet folder (app_Cabinet/channelId); then the request counts as synced (state 3) and the
 * channel's screens are told.
 */
public class CabinetZipDownloader implements Runnable {
    /**
     * Written as the request's sync state only after the whole zip has been extracted.
     */
    public static final int STATE_SYNCED = 3;
    private final Context context;
    private final long channelId;
    private final long requestId;
    private final String zipUrl;
    /**
     * Package-private and already started by the constructor, so code in this package can join it
     * to wait for the work to finish.
     */
    final Thread worker;

    public CabinetZipDownloader(Context context, long channelId, long requestId, String zipUrl) {
        // Keeping the application context means the background thread holds no reference to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.requestId = requestId;
        this.zipUrl = zipUrl;
        // Starting the thread as the constructor's last step means run sees every field assigned,
        // since all of them are set above.
        worker = new Thread(this, "CabinetZipDownloader");
        worker.start();
    }

    @Override
    public void run() {
        // Both ids go into the cache name, so channel 7 with request 3 downloads to
        // cabinet-7-3.zip and cannot collide with another pair's file.
        File zip = new File(context.getCacheDir(), "cabinet-" + channelId + "-" + requestId + ".zip");
        // download writes to a .part file and renames it only on a full 200 response, so the zip
        // exists here only after a complete transfer.
        if (zipUrl == null || !JsScriptDownloader.download(zipUrl, zip)) {
            return;
        }
        try {
            // FileOutputStream overwrites entries that are already in the channel folder, and
            // files that are not in this zip are left in place.
            unzip(zip, new File(context.getDir("Cabinet", Context.MODE_PRIVATE), String.valueOf(channelId)));
        } catch (Exception err) {
            // The finally below still deletes the zip before this return takes effect.
            return;
        } finally {
            zip.delete();
        }
        // The worker thread opens and closes its own database handle.
        LocalDatabase database = new LocalDatabase(context);
        database.setCabinetSyncState(channelId, requestId, STATE_SYNCED);
        database.close();
        Intent notifyIntent = new Intent();
        notifyIntent.setAction("CHANNEL.DATA.CABINET.SYNC");
        // Receivers read this extra to decide whether the broadcast concerns the channel they are
        // showing.
        notifyIntent.putExtra("serverchannelid", channelId);
        NationaleApplication.instance.sendBroadcast(notifyIntent);
    }

    /**
     * Reads the entries in sequence, creating folders for directory entries and parent folders
     * before each file entry. Each entry's output is closed in its own finally, and the zip stream
     * is closed even if an entry fails. The IOException then reaches run, which skips the sync
     * update.
     */
    private static void unzip(File zip, File folder) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are created even when the zip lists a file without a separate
                // directory entry, because FileOutputStream does not create folders.
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    // ZipInputStream reports -1 at the end of the current entry, so copy writes
                    // only this entry's bytes to target.
                    JsScriptDownloader.copy(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
