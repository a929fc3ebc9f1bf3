/*
 * Rebuilds the unread list from LocalDatabase.getUnreadThreads on every resume. It closes the
 * cursor and the database before setting the adapter.
 */
package com.telvotec.nationale.activities;

import android.app.ListActivity;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import com.telvotec.nationale.core.LocalDatabase;

import java.util.ArrayList;

/**
 * The unread Kasts and chats, one line each: the channel's name, where there is one, and the title.
 */
public class UnreadActivity extends ListActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<String> unread = new ArrayList<>();
        LocalDatabase database = new LocalDatabase(this);
        Cursor unreadCur = database.getUnreadThreads();
        while (unreadCur.moveToNext()) {
            String channelName = unreadCur.getString(unreadCur.getColumnIndexOrThrow("ChannelName"));
            String title = unreadCur.getString(unreadCur.getColumnIndexOrThrow("Title"));
            // The query turns missing names into empty strings, so isEmpty is enough. A row with
            // no channel shows only its title; any other shows a line such as News: Storm warning.
            unread.add(channelName.isEmpty() ? title : channelName + ": " + title);
        }
        unreadCur.close();
        database.close();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, unread));
    }
}
