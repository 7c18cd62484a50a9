/*
 * Shows the text of a complex message in a bubble whose text colour depends on the base-class hook
 * that runs after the content view is set: black in initOtherAfterSetContentView and white in
 * initSelfAfterSetContentView. setMessageEntity takes the string at contents[0].content in the
 * message JSON and renders it after expression parsing.
 */
package com.quaviro.message.view.viewholder;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.util.ExpressionsFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 文本消息view holder
 */
public class ComplexTextMessageViewHolder extends MessageOrientationBubbleViewHolder {
    protected TextView textView;

    protected ComplexMessageContent messageContent;

    public ComplexTextMessageViewHolder(View itemView, ChatRecycleView.Adapter parentAdapter, boolean inversion) {
        super(itemView, parentAdapter, inversion);
    }

    @Override
    public void initialize() {
        super.initialize();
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
        messageContent = (ComplexMessageContent) msgEntity.getMessageContent();
        // Needs a contents array whose first element is an object with a string content field. An
        // empty array throws IndexOutOfBoundsException, and a missing array or field throws
        // NullPointerException.
        JsonArray contents = messageContent.getContentJson().getAsJsonArray("contents");
        JsonObject content = contents.get(0).getAsJsonObject();
        String text = content.get("content").getAsString();

        // The text is trimmed before parsing, so leading and trailing whitespace never shows in
        // the bubble.
        textView.setText(ExpressionsFactory.getInstance().parseExpressionsOfContent(2, text.trim()));
        // Asks for a new layout so the bubble resizes to the new text.
        textView.requestLayout();
    }
}
