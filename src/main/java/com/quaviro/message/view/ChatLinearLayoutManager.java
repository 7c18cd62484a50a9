package com.quaviro.message.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager of the chat list; ChatRecycleView builds it vertical and reversed, so the newest
 * message sits at the bottom.
 */
public class ChatLinearLayoutManager extends LinearLayoutManager {

    public ChatLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
