/*
 * Checks how incoming kast and chat messages become Android notifications and where those
 * notifications lead. setUp stores display name Me and user id 42, reloads the account and applies
 * kast 70 titled Storm on channel 7 named News, so every test starts with notification id 1
 * posted; chats use id 2. Tests read notifications through the Robolectric shadow of
 * NotificationManager, follow their content intents into UnreadActivity or KastChatActivity, and
 * vary foreground state, quiet mode, channel muting and the sound pause to select which path the
 * code takes.
 */
package com.telvotec.nationale.core.basecore;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ListAdapter;

import com.telvotec.nationale.R;
import com.telvotec.nationale.activities.KastChatActivity;
import com.telvotec.nationale.activities.UnreadActivity;
import com.telvotec.nationale.core.MessageHandlerProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Base chat for thread t1 on kast 70 from Bo; each test appends its own cmuid and text, and
     * replacing t1 moves the message to another thread.
     */
    private static final String CHAT = "<msgtype>KAST_CHAT</msgtype><ctt>1</ctt><ctid>t1</ctid><channelid>7</channelid><kastid>70</kastid>"
            + "<cmct>0</cmct><cmfn>Bo</cmfn><cmfu>55</cmfu>";
    private NationaleApplication app;
    private XmppMessageHandler handler;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = NationaleApplication.instance;
        NationaleApplication.prefs.edit().putString("displayname", "Me").putLong("userid", 42).commit();
        app.accountSettings.reloadAccount();
        handler = MessageHandlerProvider.getMessageHandler(app);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        apply("<msgtype>KAST</msgtype><channelid>7</channelid><channelname>News</channelname><kastid>70</kastid><title>Storm</title>");
    }

    private void apply(String body) {
        handler.processMessage(handler.parseXml("<lkkast>" + body + "</lkkast>"), 0);
    }

    @Test
    public void aNewKastIsNotifiedWithTheUnreadSummaryAndOpensTheUnreadList() {
        // The title is the display name, and the big text joins the upper-cased channel name and
        // the kast title, News and Storm giving "NEWS:- Storm".
        Notification notification = shadowOf(notificationManager).getNotification(1);
        assertEquals("Me", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("NEWS:- Storm"));

        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnreadActivity.class.getName(), intent.getComponent().getClassName());
        // This ctt 5 chat from Cy arrives after the notification was posted, yet the list opened
        // from its intent shows it below the kast, so the list is built when the activity opens.
        apply("<msgtype>KAST_CHAT</msgtype><ctt>5</ctt><cmdid>d9</cmdid><cmuid>p1</cmuid><cmc>hi</cmc><cmfn>Cy</cmfn><cmfu>56</cmfu>");
        UnreadActivity unread = Robolectric.buildActivity(UnreadActivity.class, intent).setup().get();
        assertEquals("News: Storm", unread.getListAdapter().getItem(0));
        assertEquals("Cy", unread.getListAdapter().getItem(1));
    }

    @Test
    public void aChatMessageIsNotifiedAndOpensItsThreadWhichThenVibratesInstead() {
        // With no thread open the chat posts id 2 with text sender:body, and its intent carries
        // the sender as title, the kast title as subtitle and the kast id.
        apply(CHAT + "<cmuid>u1</cmuid><cmc>hello</cmc>");
        Notification notification = shadowOf(notificationManager).getNotification(2);
        assertEquals("Bo:hello", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(KastChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Bo", intent.getStringExtra("title"));
        assertEquals("Storm", intent.getStringExtra("titlesub"));
        assertEquals(70, intent.getLongExtra("kastid", 0));

        ActivityController<KastChatActivity> controller = Robolectric.buildActivity(KastChatActivity.class, intent).setup();
        KastChatActivity chat = controller.get();
        assertEquals("Bo", chat.getTitle().toString());
        assertEquals("Storm", chat.getActionBar().getSubtitle().toString());
        ListAdapter messages = chat.getListAdapter();
        assertEquals("Bo: hello", messages.getItem(0));
        // Opening the thread records t1 as currentChatId; pausing the activity later clears it to
        // an empty string.
        assertEquals("t1", NationaleApplication.currentChatId);

        // cancelAll clears earlier notifications so the null check sees only what the next message
        // posts: a message to the open thread vibrates for 40 ms instead of notifying.
        notificationManager.cancelAll();
        apply(CHAT + "<cmuid>u2</cmuid><cmc>again</cmc>");
        assertNull(shadowOf(notificationManager).getNotification(2));
        assertEquals(40, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Idling the main looper runs queued work before the adapter is read again.
        shadowOf(Looper.getMainLooper()).idle();
        messages = chat.getListAdapter();
        assertEquals(2, messages.getCount());
        assertEquals("Bo: again", messages.getItem(1));
        // A message to thread t2 must not refresh the open t1 thread, so the adapter stays the
        // very same object.
        apply(CHAT.replace("t1", "t2") + "<cmuid>u3</cmuid><cmc>elsewhere</cmc>");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(messages, chat.getListAdapter());
        controller.pause();
        assertEquals("", NationaleApplication.currentChatId);
    }

    @Test
    public void inTheBackgroundKastAndChatAreNotifiedAndOpenTheUnreadList() {
        // Marks the app's process as cached, so it no longer counts as foreground; then kast and
        // chat notifications both open UnreadActivity rather than the chat.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        notificationManager.cancelAll();
        apply("<msgtype>KAST</msgtype><channelid>7</channelid><kastid>72</kastid><title>Later</title>");
        apply(CHAT + "<cmuid>u6</cmuid><cmc>later</cmc>");
        // Ids 1 and 2 are the kast and the chat notification.
        for (int id = 1; id <= 2; id++) {
            Intent intent = shadowOf(shadowOf(notificationManager).getNotification(id).contentIntent).getSavedIntent();
            assertEquals(UnreadActivity.class.getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void aPrivateChatRequestIsNotifiedWithItsSound() throws Exception {
        // Waits out the pause started by setUp's kast so this notification may play a sound.
        waitOutSoundPause();
        // cmrtp 1 is a private chat request: it plays the private_chat raw resource, and the
        // number in titlesub keeps its first four and last two characters with X in between.
        apply("<msgtype>ONE_TO_ONE_CHAT_REQ_STATUS</msgtype><ctid>d9</ctid><cmrtp>1</cmrtp><cmfn>Cy</cmfn><cmfp>+911234567890</cmfp><cmuid>r1</cmuid>");
        Notification notification = shadowOf(notificationManager).getNotification(2);
        assertEquals("Cy:Request for private chat", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.private_chat), notification.sound);
        assertEquals("+911XXXXXXX90", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("titlesub"));
    }

    @Test
    public void quietModeAndAMutedChannelPostWithoutSound() throws Exception {
        waitOutSoundPause();
        // Quiet mode is read by reloadAccount, so the preference alone would not take effect.
        NationaleApplication.prefs.edit().putBoolean("quietmode", true).commit();
        app.accountSettings.reloadAccount();
        apply("<msgtype>KAST</msgtype><channelid>7</channelid><kastid>71</kastid><title>Calm</title>");
        assertNull(shadowOf(notificationManager).getNotification(1).sound);

        NationaleApplication.prefs.edit().putBoolean("quietmode", false).commit();
        app.accountSettings.reloadAccount();
        waitOutSoundPause();
        // Mutes channel 7 directly in the Channel table; each sound check follows a pause wait, so
        // only quiet mode or muting can explain a missing sound.
        handler.database.getWritableDatabase().execSQL("UPDATE Channel SET MuteState=1 WHERE _id=7");
        apply(CHAT + "<cmuid>u3</cmuid><cmc>shh</cmc>");
        assertNull(shadowOf(notificationManager).getNotification(2).sound);
        waitOutSoundPause();
        handler.database.getWritableDatabase().execSQL("UPDATE Channel SET MuteState=0 WHERE _id=7");
        // Unmuting restores the sound, showing the silence before came from MuteState.
        apply(CHAT + "<cmuid>u4</cmuid><cmc>loud</cmc>");
        assertNotNull(shadowOf(notificationManager).getNotification(2).sound);
    }

    /** Notifications within 3 s of the last one post without sound. */
    private void waitOutSoundPause() throws InterruptedException {
        // 100 ms beyond the 3 s window gives a margin.
        Thread.sleep(3100);
    }
}
