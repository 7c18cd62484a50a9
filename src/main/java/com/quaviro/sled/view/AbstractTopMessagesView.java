/*
 * Base vertical list that shows pinned top messages of a conversation, with the loading and
 * message changes left to subclasses. Rows are added in bulk, or one at a time at the top with a
 * slide-down animation, and are removed through ViewUtil.deleteRow. After each change,
 * changeHeightMode either lets the list wrap its content or fixes its height to a set number of
 * rows. Row height comes from the subclass and is fetched once, then cached.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.util.Method;

import java.util.List;

abstract public class AbstractTopMessagesView extends LinearLayout {

    protected LayoutInflater layoutInflater;

    public AbstractTopMessagesView(Context context) {
        super(context);
        initialize();
    }

    public AbstractTopMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AbstractTopMessagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize() {
        // Runs from every constructor, before a subclass's own field initializers have run.
        layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOrientation(VERTICAL);
    }

    abstract public void load(String talkWithId);

    public void onResume() {

    }

    public void onPause() {

    }

    abstract public void readed(String talkWithId);

    abstract public void deleteTopMessage(String topMsgId);

    abstract public void addTopMessage(TopMessageModel topMessage);

    protected void addViews(List<View> viewList) {
        for (View view : viewList)
            addView(view);
        // Height is recomputed once after the whole batch is added.
        changeHeightMode();
    }

    protected void addViewWithAnimate(final View itemView) {
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The new row starts with a negative top margin equal to one row height, so it sits hidden
        // above the list before the animation starts.
        llp.topMargin = -getItemHeightWithCache();
        addView(itemView, 0, llp);
        changeHeightMode();
        final int start = -getItemHeightWithCache();
        final int end = 0;
        Animation an = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // The margin moves linearly from -height to 0; with a 60 px row at
                // interpolatedTime 0.5 it is -60 + 60 * 0.5 = -30.
                int newValue = (int) (start + (end - start) * interpolatedTime);
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) itemView.getLayoutParams();
                llp.topMargin = newValue;
                itemView.setLayoutParams(llp);
            }
        };
        // The animation runs on this container, but each frame changes the new child's layout
        // params.
        an.setDuration(500);
        startAnimation(an);
    }

    protected void removeViewWithAnimate(final View itemView) {
        ViewUtil.deleteRow(itemView, new Method.Action() {
            @Override
            public void invoke() {
                // Height is recomputed only after the delete animation has finished and the row is
                // gone.
                removeView(itemView);
                changeHeightMode();
            }
        });
    }

    /**
     * -1 means the height has not been fetched yet.
     */
    private int mItemHeight = -1;

    protected int getMaxItemCount() {
        return 2;
    }

    protected int getItemHeightWithCache() {
        if (mItemHeight == -1)
            mItemHeight = getItemHeight();
        return mItemHeight;
    }

    abstract protected int getItemHeight();

    protected void changeHeightMode() {
        ViewGroup.LayoutParams vlp = getLayoutParams();

        // With more than two rows, the height is fixed at the cached row height times
        // getMaxItemCount; for example, 60 px rows and the default of 2 give 120 px, and extra
        // rows fall outside it. Otherwise the list wraps its content.
        if (getChildCount() > 2) {
            int height = getItemHeightWithCache() * getMaxItemCount();
            vlp.height = height;
            setLayoutParams(vlp);
        } else {
            vlp.height = LayoutParams.WRAP_CONTENT;
            setLayoutParams(vlp);
        }
    }
}
