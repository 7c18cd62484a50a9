package com.quaviro.sled.view;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.module.ModuleApiManager;

/**
 * Shows a single summary row with a group's bulletin count and its unread count, rather than one
 * row per message.
 */
public class TopMessagesView2 extends AbstractTopMessagesView {

    protected LayoutInflater layoutInflater;

    public TopMessagesView2(Context context) {
        super(context);
    }

    public TopMessagesView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopMessagesView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initialize() {
        layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only refreshes a row that already exists; without one, load() must be called first.
        if(itemView != null)
            refresh();
    }

    protected String talkWithId;

    @Override
    public void load(String talkWithId) {
        // Kept so that refresh() and the row's click handler use the same conversation.
        this.talkWithId = talkWithId;
        Spanned text = getText(talkWithId);
        // A null text (no such group, or zero bulletins) adds no row. An existing row then keeps
        // its old text.
        if(!TextUtils.isEmpty(text)) {
            if(itemView == null){
                itemView = new TopMessageItemView2(getContext());
                addView(itemView);
            }
            itemView.textView.setText(text);
        }
    }

    @Override
    public void addTopMessage(TopMessageModel topMessageModel) {
        refresh();
    }

    @Override
    public void deleteTopMessage(String refId) {
        refresh();
    }

    /**
     * No-op: counts update through add, delete and onResume refreshes instead.
     */
    @Override
    public void readed(String refId) {
    }

    protected void refresh() {
        // Does nothing until load() has set a non-empty talkWithId.
        if(!TextUtils.isEmpty(talkWithId)) {
            Spanned text = getText(talkWithId);
            if (TextUtils.isEmpty(text)) {
                if (itemView != null)
                    removeViewWithAnimate(itemView);
            } else {
                if(itemView == null){
                    itemView = new TopMessageItemView2(getContext());
                    // The text is set before the animated add, so the row appears with its
                    // content.
                    itemView.textView.setText(text);
                    addViewWithAnimate(itemView);
                }else
                    itemView.textView.setText(text);
            }
        }
    }

    @Override
    protected int getItemHeight() {
        View tmpView = layoutInflater.inflate(R.layout.chat_top_messages_view2, null);
        tmpView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        return tmpView.getMeasuredHeight();
    }

    protected Spanned getText(String talkWithId) {
        Spanned spanned = null;
        DGroupModel groupModel = DGroupModel.getById(talkWithId);
        if(groupModel != null) {
            int count = groupModel.getBulletinCount();
            // Returns null when the group is unknown or has no bulletins; TextUtils.isEmpty treats
            // that as empty.
            if(count > 0){
                int unreadedCount = TopMessageModel.getUnreadedCountWithoutDeleted(talkWithId);
                // Example: 5 bulletins with 2 unread put 5 and 2 into the message, with the 2
                // rendered red by the font tag.
                spanned = Html.fromHtml(String.format("本群有%s条公告，<font color='red'>%s</font>条未读", count, unreadedCount));
            }
        }
        return spanned;
    }

    protected TopMessageItemView2 itemView;

    class TopMessageItemView2 extends FrameLayout {

        protected TextView textView;

        public TopMessageItemView2(Context context) {
            super(context);
            layoutInflater.inflate(R.layout.chat_top_messages_view2, this);
            textView = (TextView) findViewById(R.id.text_view);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks before load() has set talkWithId are ignored.
                    if(!TextUtils.isEmpty(talkWithId))
                        ModuleApiManager.getContactApi().startBulletinListActivity(getContext(), talkWithId);
                }
            });
        }
    }
}
