/*
 * Builds a search-result row showing a message's talk-with name, keyword and send date. The
 * Context constructor inflates the search row layout and passes it to the View constructor. That
 * constructor then calls initialize, which supplies layout params if the root has none and looks
 * up the row's views. setModel stores the model and fills the name, keyword and date views.
 */
package com.quaviro.message.view.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DMessageModel;
import com.quaviro.sled.util.DateUtil;

/**
 * 消息搜索
 */
public class DMessageViewHolder extends RecyclerView.ViewHolder {
    protected Context context;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView contentView;
    protected TextView dateView;

    protected DMessageModel messageModel;

    public DMessageViewHolder(Context context) {
        // Inflated with no parent, so the root has no layout params; initialize supplies them.
        this(LayoutInflater.from(context).inflate(R.layout.message_search_view_holder, null));
    }

    public DMessageViewHolder(View itemView) {
        super(itemView);
        this.context = itemView.getContext();
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        initialize();
    }

    protected void initialize() {
        if(itemView.getLayoutParams() == null) {
            // Gives a parentless root full width and content height so the row fills its list
            // width; params already set are kept.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        photoView = (ImageView) itemView.findViewById(R.id.photoView);
        nameView = (TextView) itemView.findViewById(R.id.nameView);
        contentView = (TextView) itemView.findViewById(R.id.contentView);
        dateView = (TextView) itemView.findViewById(R.id.dateView);
    }

    public void setModel(DMessageModel messageModel) {
        // The model is stored even if filling the views below fails.
        this.messageModel = messageModel;
        // Any exception is printed and swallowed. Views set before the failure keep their new
        // text, and later ones keep the old text, except dateView, which is cleared first. For
        // example, a null send time leaves dateView empty.
        try {
            dateView.setText("");
            nameView.setText(messageModel.getTalkWithName());
            contentView.setText(messageModel.getKeyword());
            dateView.setText(DateUtil.getDateContent(messageModel.getSendTime().getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
