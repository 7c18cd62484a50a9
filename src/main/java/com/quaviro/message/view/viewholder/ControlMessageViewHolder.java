/*
 * Shows a control message as one line of text taken from the message's keyword; a row whose
 * keyword is null or empty is hidden.
 */
package com.quaviro.message.view.viewholder;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;

/**
 * 控制消息
 */
public class ControlMessageViewHolder extends MessageViewHolder {
    protected TextView textView;

    public ControlMessageViewHolder(View itemView, ChatRecycleView.Adapter parentAdapter) {
        super(itemView, parentAdapter);
    }

    @Override
    public void initialize() {
        super.initialize();

        // Inflated without a parent; addContentViewToLayout attaches it to the row.
        View view = LayoutInflater.from(context).inflate(R.layout.chat_msg_content_control, null);
        textView = (TextView)view.findViewById(R.id.text_view);
        addContentViewToLayout(view);
    }

    @Override
    public void setMessageEntity(DMessageModel msgEntity) {
        super.setMessageEntity(msgEntity);
        // Visibility is set in both branches because holders are recycled, so a row hidden for one
        // message must be shown again for the next. Hiding leaves the old text in place, unseen.
        if(TextUtils.isEmpty(msgEntity.getKeyword())) {
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);
            textView.setText(msgEntity.getKeyword());
        }
    }
}
