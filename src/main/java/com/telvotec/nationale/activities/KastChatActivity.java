/*
 * Shows one chat thread from the local database, chosen by the pthreadid extra, as lines of the
 * form sender: content. showMessages reloads the list and also refreshes chatId, the thread's
 * server key. onResume publishes that key as NationaleApplication.currentChatId, and the receiver
 * compares it with the ctid of each NEWMSG or MSG_STAT broadcast.
 */
package com.telvotec.nationale.activities;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.telvotec.nationale.core.LocalDatabase;
import com.telvotec.nationale.core.basecore.NationaleApplication;

import java.util.ArrayList;

/**
 * One chat thread: its title and subtitle, and its messages. While it is in front, its thread is
 * the app's current chat, and a new message or status for it shows the messages again.
 */
public class KastChatActivity extends ListActivity {
    /**
     * Starts empty and is set by showMessages. getThreadKey returns an empty string for an unknown
     * thread id.
     */
    private String chatId = "";
    private long threadId;
    private final BroadcastReceiver threadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (chatId.equals(intent.getStringExtra("ctid"))) {
                showMessages();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(getIntent().getStringExtra("titlesub"));
        }
        threadId = getIntent().getLongExtra("pthreadid", 0);
        showMessages();
    }

    private void showMessages() {
        LocalDatabase database = new LocalDatabase(this);
        chatId = database.getThreadKey(threadId);
        ArrayList<String> messages = new ArrayList<>();
        Cursor messageCur = database.getThreadMessages(threadId);
        while (messageCur.moveToNext()) {
            messages.add(messageCur.getString(messageCur.getColumnIndex("MsgFromName")) + ": " + messageCur.getString(messageCur.getColumnIndex("MessageContent")));
        }
        messageCur.close();
        database.close();
        // A new adapter replaces the old one each time, so every broadcast for this thread reloads
        // the whole list.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, messages));
    }

    @Override
    protected void onResume() {
        super.onResume();
        NationaleApplication.currentChatId = chatId;
        IntentFilter filter = new IntentFilter("KAST.CHAT.NEWMSG");
        filter.addAction("KAST.CHAT.MSG_STAT");
        registerReceiver(threadReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregistering and clearing currentChatId here mirrors onResume, so the app sees no
        // current chat while this screen is not in front.
        unregisterReceiver(threadReceiver);
        NationaleApplication.currentChatId = "";
        super.onPause();
    }
}
