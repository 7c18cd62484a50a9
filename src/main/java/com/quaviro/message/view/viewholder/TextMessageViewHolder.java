/*
 * Shows a text message in a bubble, with black text on received messages and white text on sent
 * ones. It is also the factory's fallback holder, so setMessageEntity accepts any content: it uses
 * the text of a TextMessageContent when present and the message's raw content string otherwise.
 */
package com.quaviro.message.view.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.TextMessageContent;

public class TextMessageViewHolder extends MessageOrientationBubbleViewHolder {
    protected TextView textView;

    public TextMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter, boolean isReceiver) {
        super(itemView, adapter, isReceiver);
    }

    @Override
    public void initialize() {
        super.initialize();
        // textView must be assigned before setContentView, because the side hook called from there
        // sets its colour and would hit a null field otherwise.
        textView = (TextView)layoutInflater.inflate(R.layout.chat_msg_content_text, null);
        setContentView(textView);
    }

    @Override
    protected void initOtherAfterSetContentView() {
        super.initOtherAfterSetContentView();
        textView.setTextColor(Color.BLACK);
    }

    @Override
    protected void initSelfAfterSetContentView() {
        super.initSelfAfterSetContentView();
        textView.setTextColor(Color.WHITE);
    }

    @Override
    public void setMessageEntity(DMessageModel msgEntity) {
        super.setMessageEntity(msgEntity);
        CharSequence text = "";
        // Non-text content, such as a message whose type the factory did not map, shows the raw
        // content string instead.
        if (msgEntity.getMessageContent() instanceof TextMessageContent) {
            final TextMessageContent messageContent = (TextMessageContent) msgEntity
                    .getMessageContent();
            text = messageContent.getText();
        } else {
            text = msgEntity.getContent();
        }

        textView.setText(text);
        textView.requestLayout();
    }
}
