/*
 * Sets the static instance, context and prefs, loads the account settings and tracks whether any
 * activity is resumed. It starts an inbox HandlerThread whose MessageHandler delegates to deliver,
 * then connects if logged in. deliver saves each incoming XML to the queue and applies queued rows
 * past lastQueueId in the order the cursor returns them. The other methods broadcast intents,
 * block the device, connect off the calling thread, refresh the UI and post a payment
 * notification.
 */
package com.telvotec.nationale.core.basecore;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvotec.nationale.R;
import com.telvotec.nationale.core.AccountSettings;
import com.telvotec.nationale.core.MessageHandlerProvider;

import app.dispatch.MessageHandler;

public class NationaleApplication extends BaseApp implements MessageHandler.Delegate {
    public static NationaleApplication instance;
    public static SharedPreferences prefs;
    public static String currentChatId = "";
    public static long currentKastId = 0;
    public AccountSettings accountSettings;
    /**
     * refreshUi resets this to 0.
     */
    public int refreshNeeded = 0;
    public boolean isForeground = false;
    /**
     * The number of activities between onResume and onPause; isForeground is true while it is
     * above zero.
     */
    private int resumedActivities = 0;
    /**
     * The id of the last queue row deliver took. It is held only in memory, so it starts at 0 in
     * each process.
     */
    private long lastQueueId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // These statics are set before AccountSettings is built and messaging starts, so static
        // readers such as SettingsStore find them.
        instance = this;
        context = this;
        prefs = getSharedPreferences("nationale", Context.MODE_PRIVATE);
        accountSettings = new AccountSettings(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Example: A resumed, then B resumed gives 2; A paused gives 1, still in front; B
            // paused gives 0, not in front.
            public void onActivityResumed(Activity activity) { isForeground = ++resumedActivities > 0; }
            public void onActivityPaused(Activity activity) { isForeground = --resumedActivities > 0; }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        // The inbox gets its own looper thread, so deliver runs serially off the main thread. The
        // thread is started first because getLooper waits for a started thread's looper.
        HandlerThread inboxThread = new HandlerThread("inbox");
        inboxThread.start();
        MessageHandlerProvider.inbox = new MessageHandler(inboxThread.getLooper());
        // The delegate is set before startMessaging, so posts made once connected reach deliver.
        MessageHandlerProvider.inbox.delegate = this;
        startMessaging();
    }

    /**
     * The inbox: keeps the XML in the queue, then applies every queued document not yet taken, in
     * order. Runs on the inbox thread only.
     */
    @Override
    public void deliver(String xml) {
        XmppMessageHandler handler = MessageHandlerProvider.getMessageHandler(this);
        // A null xml, which StanzaHandler posts after queuing pubsub items, only drains the queue
        // and saves nothing.
        if (xml != null) {
            handler.database.saveRawXml(xml);
        }
        Cursor queueCur = handler.database.getQueuedMessages(lastQueueId);
        while (queueCur.moveToNext()) {
            // lastQueueId advances before parsing, so a row that fails is marked and not taken
            // again in this process.
            lastQueueId = queueCur.getLong(queueCur.getColumnIndex("_id"));
            Bundle msgData = null;
            try {
                msgData = handler.decryptAndParse(queueCur.getString(queueCur.getColumnIndex("Xml")), lastQueueId);
            } catch (Exception err) {}
            if (msgData == null) {
                handler.database.markError(lastQueueId);
                Log.i("Nationale", "skipped message " + lastQueueId);
            } else {
                handler.processMessage(msgData, lastQueueId);
                Log.i("Nationale", "applied " + msgData.getString("msgtype") + " " + lastQueueId);
            }
        }
        queueCur.close();
    }

    /**
     * A broadcast for an open screen only is dropped while no screen is in front.
     */
    public void broadcastIntent(Intent intent, boolean screenOnly) {
        // Example: with screenOnly true and no activity resumed, the intent is dropped; with
        // screenOnly false, it is always sent.
        if (!screenOnly || isForeground) {
            sendBroadcast(intent);
        }
    }

    public void blockDevice() {
        // Both the in-memory field and the stored preference are set to 0, so a later reload keeps
        // the block; the connection is closed if one exists.
        accountSettings.acceptMessages = 0;
        prefs.edit().putInt("acceptmessages", 0).commit();
        if (XmppMessageHandler.connection != null) {
            XmppMessageHandler.connection.disconnect();
        }
    }

    public void connectXmpp() {
        // Connecting runs on a new thread, so the caller is not held while connectAndFlush works.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MessageHandlerProvider.getMessageHandler(NationaleApplication.this).connectAndFlush();
            }
        }).start();
    }

    public void startMessaging() {
        if (accountSettings.isLoggedIn()) {
            connectXmpp();
        }
    }

    public void refreshUi() {
        refreshNeeded = 0;
        sendBroadcast(new Intent("LKAPP.UI.REFRESH"));
    }

    public void showPaymentResult(String orderId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(accountSettings.displayName);
        builder.setContentText("Payment received for order " + orderId);
        builder.setAutoCancel(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 3 makes a newer payment result replace the earlier notification instead of
        // stacking.
        notificationManager.notify(3, builder.build());
    }
}
