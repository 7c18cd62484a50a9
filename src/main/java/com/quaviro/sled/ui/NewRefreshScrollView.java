/*
 * Wraps a message list in a pull-down refresh container. A vertical layout holds a loading header
 * above a NewPullScrollView, and the whole layout scrolls to negative offsets to reveal the header
 * while the user drags down from the list's top. dispatchTouchEvent catches those drags and
 * pullEvent moves the layout and sets mState. On release, ScrollLinearlayout.setState uses
 * SmoothScrollRunnable to animate either back to zero or to the header height, after which the
 * refresh listener gets a callback that ends the refresh. A tip view in the bottom-right corner
 * and the near-bottom checks keep the list pinned to its newest cells.
 */
package com.quaviro.sled.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.KeyboardListenFrameLayout;

public class NewRefreshScrollView extends RelativeLayout {
    protected ScrollLinearlayout scrollLinearlayout;
    public NewPullScrollView scrollView;
    /**
     * Drag and refresh phase shared by the touch handling, the scroll animations and the
     * callbacks; once released, RESET and PULL_TO_REFRESH both end up as RESET.
     */
    private State mState = State.RESET;
    private OnRefreshListener refreshListener;
    /**
     * When false, the header is hidden and a release only springs back, without asking the
     * listener for data.
     */
    private boolean hasMoreData = true;
    /**
     * Y of the previous touch event, updated on every move so diff compares consecutive events.
     */
    private int mLastMotionY = 0;
    /**
     * Y from which the current pull distance is measured; it follows the finger whenever the pull
     * distance is zero.
     */
    private int mTouchDownY = 0;
    private boolean isBeingDragged = false;
    private SmoothScrollRunnable mSmoothScrollRunnable;
    /**
     * Divides finger travel, so the content moves half as far as the finger.
     */
    private static final int FRICTION = 2;
    protected LayoutInflater layoutInflater;
    private LoadingLayout header;
    /**
     * Also run from the inner scroll view's touch listener, so it fires on every touch event
     * there, not only on clicks.
     */
    private View.OnClickListener clickListener;
    protected View newMsgTipView;
    protected KeyboardListenFrameLayout parent;

    public NewRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header and the scroll view share this layout, so scrolling it moves both together.
        scrollLinearlayout =  new ScrollLinearlayout(getContext());
        scrollLinearlayout.setOrientation(LinearLayout.VERTICAL);
        header = new LoadingLayout(context);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrollLinearlayout.addView(header, 0, llp);
        scrollView = new NewPullScrollView(context, this);
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Index -1 appends the scroll view after the header.
        scrollLinearlayout.addView(scrollView, -1, llp1);
        scrollView.setOnScrollToTopListener(new NewPullScrollView.OnScrollToTopListener() {

            @Override
            public void onScrollToTop() {
                if(header.getVisibility() == View.VISIBLE && hasMoreData){
                }
            }
        });

        // Returning false leaves the event to the scroll view's own handling, so scrolling still
        // works after the listener and the keyboard call run.
        scrollView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(clickListener != null)
                    clickListener.onClick(scrollView);
                InputMethodManager.hideSoftInputFromWindow();
                return false;
            }
        });
        scrollView.setOnScrollChangedListener(new NewPullScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Once the list is back where needScrollToBottom holds, the new-message tip is no
                // longer shown.
                if(newMsgTipView.getVisibility() == View.VISIBLE && needScrollToBottom()) {
                    newMsgTipView.setVisibility(View.INVISIBLE);
                }
            }
        });
        addView(scrollLinearlayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Inflated without a parent; the RelativeLayout params below place it 8 dp from the
        // bottom-right corner, over the list.
        newMsgTipView = layoutInflater.inflate(R.layout.chat_new_msg_tip_view, null);
        newMsgTipView.setVisibility(View.INVISIBLE);
        int marginR = UnitConverter.dip2px(context, 8);
        int marginB = UnitConverter.dip2px(context, 8);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        rlp.setMargins(0, 0, marginR, marginB);
        addView(newMsgTipView, rlp);

        newMsgTipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                newMsgTipView.setVisibility(View.INVISIBLE);
                scrollToBottom();
            }
        });
    }

    /**
     * Keeps a copy of the listener so touches inside the scroll view also reach it.
     */
    public void setOnClickListener(android.view.View.OnClickListener l)
    {
        super.setOnClickListener(l);
        this.clickListener = l;
    }
    /**
     * Passed to refreshData only after the header has settled; the listener decides when
     * loadFinish runs, and it always returns 0.
     */
    LoadFinishCallback loadFinishCallback = new LoadFinishCallback(){
        public int loadFinish(final int size){
                // Scrolls the header away at once and ends the refresh, so the next pull can
                // start one; size is not used.
                scrollLinearlayout.scrollTo(0, 0);
                mState = State.RESET;
            return 0;
        }
    };

    /**
     * INVISIBLE keeps the header's space, so the negative top padding set in onSizeChanged still
     * matches.
     */
    public void setMoreData(boolean moreData) {
        hasMoreData = moreData;
        if (moreData)
            header.setVisibility(VISIBLE);
        else
            header.setVisibility(View.INVISIBLE);
        LogPrint.debug("has more data " + hasMoreData);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Negative top padding shifts the layout up by the header height, so the header sits above
        // the visible area until the layout is scrolled to a negative y.
        int pTop = -header.getMeasuredHeight();
        setPadding(getPaddingLeft(), pTop, getPaddingRight(), getPaddingBottom());

        // Pixels between the visible bottom of the list and the end of its content: content 2000,
        // scrollY 1500 and height 300 leave 200, under 300, so the view follows the bottom after
        // the resize.
        boolean onBottom = scrollView.itemContainer.getHeight() - (scrollView.getScrollY() + scrollView.getHeight()) < 300;
        if (onBottom)
            scrollToBottom();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int posY = (int) event.getY();
        boolean bRet = false;
        // Ending a drag settles the header from the state pullEvent left; this event is not passed
        // to children and false is returned.
        if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && isBeingDragged) {
            isBeingDragged = false;
            setState(mState);
        } else {
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // A pull can only begin while the list is scrolled to its top, so the start
                    // point is recorded only then.
                    if (isReadyForPull()) {
                        mLastMotionY = posY;
                        mTouchDownY = posY;
                        isBeingDragged = false;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    int diff = posY - mLastMotionY;
                    // A pull starts only when no refresh is running, the inner scroll view is at its
                    // top and the finger has moved more than 1 px down since the last event.
                    if (isReadyForPull() && !isRefreshing() && !isBeingDragged && diff > 1) {
                        // Children drop any pending long press, since they get no more move events
                        // once the drag owns the gesture.
                        cancelChildLongPress(scrollView);
                        isBeingDragged = true;
                        mLastMotionY = posY;
                        mTouchDownY = posY;
                    }

                    // While dragging, every move is consumed here and never reaches the scroll
                    // view.
                    if (isBeingDragged) {
                        mLastMotionY = posY;
                        pullEvent();
                        return true;
                    }
                    // Tracked even when not pulling, so a pull that becomes possible mid-gesture
                    // measures diff from the last event.
                    mLastMotionY = posY;
                    break;
                }
            }
            bRet = super.dispatchTouchEvent(event);
        }
        return bRet;
    }

    /**
     * Settles the layout according to mState as pullEvent last set it.
     */
    public void setState(State state) {
        scrollLinearlayout.setState(mState);
    }

    /**
     * Recurses depth first so every descendant, then the view itself, drops a pending long press.
     */
    private void cancelChildLongPress(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                cancelChildLongPress(((ViewGroup) view).getChildAt(i));
            }
        }
        view.cancelLongPress();
    }

    private void pullEvent() {
        int DISTANCE;
        int lastMotionY = mLastMotionY;
        int touchDownY = mTouchDownY;
        // Only downward travel counts, halved by FRICTION with truncation toward zero: down at 100
        // and now at 160 gives min(-60, 0) / 2 = -30, showing 30 px of header, while a 1 px pull
        // gives -1 / 2 = 0.
        DISTANCE = Math.round(Math.min(touchDownY - lastMotionY, 0)) / FRICTION;
        // At zero the start point follows the finger, so moving above the start and then down
        // again measures from the new point.
        if (DISTANCE == 0)
            mTouchDownY = mLastMotionY;
        scrollLinearlayout.scrollTo(0, DISTANCE);

        // Any visible pull, however short, marks the release as a refresh; the header height is
        // not checked here.
        if (DISTANCE < 0) {
            mState = State.RELEASE_TO_REFRESH;
        } else
            mState = State.PULL_TO_REFRESH;
    }

    private boolean isRefreshing() {
        return mState == State.REFRESHING;
    }

    private boolean isReadyForPull() {
        return scrollView.getScrollY() == 0;
    }

    class ScrollLinearlayout extends LinearLayout {

        public ScrollLinearlayout(Context context) {
            super(context);
        }

        public void smoothScrollTo(int y) {
            smoothScrollTo(y, null);
        }

        public void smoothScrollTo(int y, OnSmoothScrollFinishedListener listener) {
            smoothScrollTo(y, 0, listener);
        }

        public void smoothScrollTo(int y, int duration, OnSmoothScrollFinishedListener listener) {
            int oldScrollY = getScrollY();
            // Nothing is posted when already at y, and the listener is then not called either.
            if (oldScrollY != y) {
                mSmoothScrollRunnable = new SmoothScrollRunnable(oldScrollY, y, duration, listener);
                post(mSmoothScrollRunnable);
            }
        }

        /**
         * Decides where the layout settles when a drag ends and updates mState; REFRESHING matches
         * no case and does nothing.
         */
        public void setState(State state) {
            switch (state) {
                case RESET:
                case PULL_TO_REFRESH: {
                    smoothScrollTo(0);
                    mState = State.RESET;
                    break;
                }
                case RELEASE_TO_REFRESH: {
                    if(!hasMoreData){ //如果没有数据加载 强制全部回弹
                        mState = State.RESET;
                        smoothScrollTo(0, 500, scrollFinishedListener);
                        break;
                    }
                    // Stops with exactly the header visible; mState becomes REFRESHING before the
                    // animation, so no new drag can start meanwhile.
                    int height = header.getHeight();
                    mState = State.REFRESHING;
                    smoothScrollTo(-height, 500, scrollFinishedListener);
                    break;
                }
            }
        }
    }

    /**
     * Moves scrollLinearlayout toward mScrollToY in fixed steps, reposting itself every 2 ms until
     * it reaches or passes the target.
     */
    final class SmoothScrollRunnable implements Runnable {
        private float mCurrentY = 0;
        private final int PERIOD = 8;
        private final int mScrollToY;
        private final int mScrollFromY;
        private final int mScrollDuration;
        private OnSmoothScrollFinishedListener scrollFinishedListener;
        private float deltaY;

        public SmoothScrollRunnable(int fromY, int toY, int duration, OnSmoothScrollFinishedListener listener) {
            mScrollFromY = fromY;
            mCurrentY = fromY;
            mScrollToY = toY;
            // A duration of 0, as the shorter smoothScrollTo overloads pass, becomes 400.
            mScrollDuration = duration == 0? 400:duration;
            scrollFinishedListener = listener;

            float distance = (mScrollToY - mScrollFromY);
            // Duration divided by PERIOD gives the step count used for the base step.
            float timeEverage = mScrollDuration / (float) PERIOD;
            float scrollStep = (distance / timeEverage);
            if (scrollStep == 0)
                scrollStep = 4;
            deltaY = scrollStep;
            // 10 px is added in the direction of travel: from -30 to 0 over 400 ms the base step
            // is 30 / 50 = 0.6, deltaY is 10.6, and the third run passes 0 and snaps there.
            deltaY = deltaY >= 0 ? deltaY + 10 : deltaY - 10;
        }

        public void run() {

            mCurrentY += deltaY;
            // Overshoot counts as done, which is why the finished branch scrolls to the exact
            // target.
            boolean finished = (deltaY > 0 && mCurrentY >= mScrollToY)
                    || (deltaY < 0 && mCurrentY <= mScrollToY);
            if (finished) {
                scrollLinearlayout.scrollTo(0, mScrollToY);
                if (scrollFinishedListener != null)
                    scrollFinishedListener.OnSmoothScrollFinished();
            } else {
                scrollLinearlayout.scrollTo(0, (int) mCurrentY);
                scrollLinearlayout.postDelayed(this, 2L);
            }
        }
    }

    /**
     * Set only on the two release animations in ScrollLinearlayout.setState.
     */
    private OnSmoothScrollFinishedListener scrollFinishedListener = new OnSmoothScrollFinishedListener() {

        @Override
        public void OnSmoothScrollFinished() {
            // Refresh is requested only after the header has settled. loadFinishCallback later
            // scrolls the header away and ends the refresh.
            if (refreshListener != null && hasMoreData){
                refreshListener.refreshData(loadFinishCallback);
            } else
                mState = State.RESET;
        }
    };

    public interface OnSmoothScrollFinishedListener {
        public void OnSmoothScrollFinished();
    }

    /**
     * Starts a load; until the given callback's loadFinish runs, mState stays REFRESHING and no
     * new pull can begin.
     */
    public interface OnRefreshListener {
        public int refreshData(LoadFinishCallback callback);
    }

    public interface LoadFinishCallback{
        public int loadFinish(int size);
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /**
     * 回滚到顶部
     */
    public void scrollToTop(){
        scrollView.scrollTo(0, 0);
    }

    /**
     * 回滚到底部
     */
    public void scrollToBottom(){
        scrollToBottom(0);
    }

    /**
     * Posting on the scroll view runs the scroll after the current call returns, so cells added
     * just before can be laid out first; delay is in ms.
     */
    public void scrollToBottom(long delay){
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, delay);
    }

    /**
     * 获取head高度
     */
    public int getHeaderHeight(){
        return header.getMeasuredHeight();
    }

    public void clearAllCell(){
        scrollView.clearAllCell();
    }

    /**
     * Unlike addCell(View), inserting at an index does not follow the bottom.
     */
    public void addCell(View child, int i){
        scrollView.addCell(child, i);
    }

    public void addCell(View child){
        scrollView.addCell(child);
        // Measured before the new cell is laid out, so it tests whether the list was near the
        // bottom, with the same 300 px threshold as onSizeChanged.
        boolean onBottom = scrollView.itemContainer.getHeight() - (scrollView.getScrollY() + scrollView.getHeight()) < 300;
        if (onBottom)
            scrollToBottom();
    }

    public void removeCellAt(int i){
        scrollView.removeCellAt(i);
    }

    public boolean needScrollToBottom(){
        // Passes the parent's raw height minus its current height to the scroll view's check.
        return scrollView.checkNeedScrollToBottom(getKeyboardParentView().getRawHeight() - getKeyboardParentView().getHeight());
    }

    public boolean needShowNewMsgTip(){
        return scrollView.needShowNewMsgTip(getKeyboardParentView().getRawHeight() - getKeyboardParentView().getHeight());
    }

    /**
     * The direct parent must be a KeyboardListenFrameLayout; any other parent makes this cast
     * throw ClassCastException.
     */
    public KeyboardListenFrameLayout getKeyboardParentView(){
        if(parent == null){
            parent = (KeyboardListenFrameLayout)getParent();
        }
        return parent;
    }

    public void showNewMsgTip(){
        newMsgTipView.setVisibility(View.VISIBLE);
    }

    public void loadCellStart(){
        scrollView.loadCellStart();
    }

    public void loadCellEnd(){
        scrollView.loadCellEnd();
    }
}
