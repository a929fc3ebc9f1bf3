package com.telvotec.nationale.views;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Holds one node's content view; the type is the renderer's view type.
 */
public class NodeWrapper extends LinearLayout {
    public final int type;

    public NodeWrapper(Context context, int type) {
        super(context);
        this.type = type;
        setOrientation(VERTICAL);
    }

    public void setContent(android.view.View content) {
        removeAllViews();
        addView(content);
    }
}
