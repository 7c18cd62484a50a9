/*
 * Shows a rich-text card for a complex message. initialize inflates the card and sets one click
 * listener. setMessageEntity fills the contents field from the message's JSON, then draws the
 * first item's title, brief, more text and optional image. The click listener reads the same field
 * when clicked, so it always acts on the first item of the message bound last. Items after the
 * first are parsed but never shown or invoked.
 */
package com.quaviro.message.view.viewholder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.utils.ChatActionInvoker;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;
import com.nostra13.universalimageloader.extension.BGImageLoader;

import org.apache.commons.lang.ArrayUtils;

/**
 * 复杂多图文消息view holder
 */
public class ComplexRichTextMessageViewHolder extends MessageViewHolder {
    protected TextView titleView;
    protected ImageView imageView;
    protected TextView briefView;
    protected TextView moreView;
    protected ComplexMessageContent messageContent;

    /**
     * Parsed items of the bound message, written by GsonFill in setMessageEntity; null or empty
     * means there is nothing to show or invoke.
     */
    @Expose protected ContentItem[] contents;

    public ComplexRichTextMessageViewHolder(View itemView, ChatRecycleView.Adapter parentAdapter) {
        super(itemView, parentAdapter);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Inflated without a parent; addContentViewToLayout from the base class attaches it.
        View contentView = layoutInflater.inflate(R.layout.chat_msg_content_rich_text, null);
        titleView = (TextView)contentView.findViewById(R.id.title_view);
        imageView = (ImageView)contentView.findViewById(R.id.image_view);
        briefView = (TextView)contentView.findViewById(R.id.brief_view);
        moreView = (TextView)contentView.findViewById(R.id.more_view);
        addContentViewToLayout(contentView);
        // Set once per holder, but contents is read at click time, so after a rebind it uses the
        // new message's first item.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A card with no items ignores clicks.
                if(!ArrayUtils.isEmpty(contents)) {
                    ContentItem item = contents[0];
                    // The first item's action type and param are passed along with the bound
                    // message as returned by toAAModel.
                    ChatActionInvoker.invoke(context, msgEntity.toAAModel(), item.actionType, item.actionParam);
                }
            }
        });
    }

    @Override
    public void setMessageEntity(DMessageModel msgEntity) {
        super.setMessageEntity(msgEntity);
        // Only complex content may reach this holder; any other content type throws
        // ClassCastException here.
        messageContent = (ComplexMessageContent) msgEntity.getMessageContent();

        final JsonObject contentJson = messageContent.getContentJson();
        // Copies the JSON's exposed fields into this holder, so contents holds this message's
        // items before any view is updated.
        GsonFill.fill(
                GsonFactory.createGsonBuilderWithExpose(),
                contentJson.toString(),
                this);

        // Holders are recycled, so with no items every text is cleared and the image hidden;
        // nothing from the previous message stays visible.
        if (ArrayUtils.isEmpty(contents)) {
            titleView.setText(null);
            briefView.setText(null);
            moreView.setText(null);
            imageView.setVisibility(View.GONE);
            return;
        }
        ContentItem item = contents[0];
        // An item with no content object throws NullPointerException here.
        titleView.setText(item.content.title);
        briefView.setText(item.content.brief);
        moreView.setText(item.content.more);

        if (!TextUtils.isEmpty(item.img)) {
            imageView.setVisibility(View.VISIBLE);
            // The placeholder is set before the loader call so the previous message's picture
            // isn't left showing until the new image arrives.
            imageView.setImageResource(R.drawable.head_image_null);
            BGImageLoader.getInstance().displayImage(item.img, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

    }

    /**
     * JSON shape of one item: action_type and action_param go to ChatActionInvoker on click,
     * content supplies the three texts and img the image URI.
     */
    protected class ContentItem {
        @Expose protected @SerializedName("action_type") int actionType;
        @Expose protected @SerializedName("action_param") String actionParam;
        @Expose InnerContent content;
        @Expose String img;
    }
    protected class InnerContent {
        @Expose String title, brief, more;
    }
}
