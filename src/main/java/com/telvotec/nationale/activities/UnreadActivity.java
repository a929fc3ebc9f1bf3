package com.telvotec.nationale.activities;

import android.app.ListActivity;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import com.telvotec.nationale.core.LocalDatabase;

import java.util.ArrayList;

/**
 * The unread Kasts and chats, one line each.
 */
public class UnreadActivity extends ListActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ArrayList<String> unread = new ArrayList<>();
        Cursor unreadCur = new LocalDatabase(this).getUnreadThreads();
        while (unreadCur.moveToNext()) {
            unread.add(unreadCur.getString(unreadCur.getColumnIndexOrThrow("ChannelName")) + ": " + unreadCur.getString(unreadCur.getColumnIndexOrThrow("Title")));
        }
        unreadCur.close();
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, unread));
    }
}
