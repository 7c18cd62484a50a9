/*
 * Gives the content area of a two-sided message cell a bubble background, using the other-side
 * selector for received messages and the self-side selector for sent ones.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;

public class MessageOrientationBubbleViewHolder extends MessageOrientationViewHolder {

    public MessageOrientationBubbleViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        // super.initialize must run first because it inflates the cell and looks up contentLayout;
        // before that the field is still null.
        super.initialize();
        if(isReceiver)
            this.contentLayout.setBackgroundResource(R.drawable.chat_msg_cell_other_selector);
        else
            this.contentLayout.setBackgroundResource(R.drawable.chat_msg_cell_self_selector);
    }
}
