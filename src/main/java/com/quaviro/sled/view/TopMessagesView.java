/*
 * Shows a stack of pinned messages for one conversation, one row per unread message, and removes
 * rows as they are read. load rebuilds the rows from stored unread messages, and addTopMessage
 * animates a new one in. deleteTopMessage relabels a row as deleted, and readed removes a row with
 * animation. While a message's detail screen is open, isTakeOverReadAction makes this view ignore
 * outside read events, and that row's result callback decides whether to remove it.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TopMessagesView extends AbstractTopMessagesView {

    /**
     * True from a row tap until the detail screen returns its result.
     */
    protected boolean isTakeOverReadAction = false;

    public TopMessagesView(Context context) {
        super(context);
    }

    public TopMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopMessagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void load(String talkWithId){
        // Clears existing rows first, so calling load again does not duplicate them.
        removeAllViews();
        List<View> viewList = new ArrayList<View>();
        List<TopMessageModel> data = TopMessageModel.getUnreadedList(talkWithId);
        for(int i = 0, len = data.size(); i < len; i++) {
            TopMessageModel topMessageModel = data.get(i);
            View itemView = generateItemView(topMessageModel);
            viewList.add(itemView);
        }
        // The rows are handed over as one list rather than added one by one.
        addViews(viewList);
    }

    @Override
    public void addTopMessage(TopMessageModel topMessageModel){
        View itemView = generateItemView(topMessageModel);
        addViewWithAnimate(itemView);
    }

    @Override
    public void deleteTopMessage(String refId){
        // Only the first row with a matching ref id changes. The row stays; its model is saved as
        // deleted and rebound, so the title gets the deleted prefix.
        for(int i = 0, len = getChildCount(); i < len; i++) {
            View childView = getChildAt(i);
            TopMessageItemView itemView = (TopMessageItemView)childView;
            if(itemView.topMessageModel.getRefId().equals(refId)) {
                itemView.topMessageModel.setDeleted(true);
                itemView.topMessageModel.save();
                itemView.setModel(itemView.topMessageModel);
                break;
            }
        }
    }

    protected View generateItemView(TopMessageModel topMessageModel) {
        TopMessageItemView itemView = new TopMessageItemView(getContext());
        itemView.setModel(topMessageModel);
        return itemView;
    }

    @Override
    protected int getItemHeight() {
        // Measures a throwaway item with no parent and no size limit to get the natural row
        // height.
        View tmpView = layoutInflater.inflate(R.layout.chat_top_message_item, null);
        tmpView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return tmpView.getMeasuredHeight();
    }

    @Override
    public void readed(String refId) {
        // Skipped while a row's detail screen is open, because that row's result callback handles
        // the removal.
        if(isTakeOverReadAction)
            return;
        for(int i = 0, len = getChildCount(); i < len; i++) {
            View childView = getChildAt(i);
            TopMessageItemView itemView = (TopMessageItemView)childView;
            if(itemView.topMessageModel.getRefId().equals(refId)) {
                readed(itemView);
                break;
            }
        }
    }

    protected void readed(View itemView) {
        removeViewWithAnimate(itemView);
    }

    class TopMessageItemView extends FrameLayout {

        protected TextView titleView;
        protected View ignoreView;
        protected TopMessageModel topMessageModel;

        public TopMessageItemView(Context context) {
            super(context);
            View itemView = layoutInflater.inflate(R.layout.chat_top_message_item, this);
            titleView = (TextView)itemView.findViewById(R.id.title_view);
            ignoreView = itemView.findViewById(R.id.ignore_view);
        }

        protected void setModel(final TopMessageModel topMessageModel) {
            this.topMessageModel = topMessageModel;
            // A deleted message keeps its row, and its title is prefixed with 已删除 in parentheses.
            String text = "";
            if(topMessageModel.isDeleted())
                text += "(已删除) ";
            text += topMessageModel.getTitle();
            titleView.setText(text);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    isTakeOverReadAction = true;
                    // Assumes the hosting Context is a CMBaseActivity; the cast throws otherwise.
                    final CMBaseActivity activity = (CMBaseActivity)getContext();
                    Intent intent = ModuleApiManager.getContactApi().makeBulletinDetailActivityIntent(getContext(), topMessageModel.getRefId());
                    activity.startActivityForResult(intent, Objects.requireNonNull(activity).new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode,Intent data) {
                            isTakeOverReadAction = false;
                            // Reloads the stored model by ref id, since the detail screen may have
                            // marked it read. Only then is the row removed, after 500 ms.
                            TopMessageModel tmp = TopMessageModel.getByRefId(topMessageModel.getRefId());
                            if(tmp.isReaded())
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        readed(TopMessageItemView.this);
                                    }
                                }, 500);
                        }
                    });
                }
            });
            ignoreView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignoring a message marks the stored copy read and removes the row at once,
                    // with no delay.
                    TopMessageModel tmp = TopMessageModel.getByRefId(topMessageModel.getRefId());
                    tmp.setReaded(true);
                    tmp.save();
                    readed(TopMessageItemView.this);
                }
            });
        }
    }
}
