/*
 * A pull-to-refresh list container: a ListView body, a pull-down header and a pull-up footer are
 * supplied to PullToRefreshLayout through its create*View factory methods. initView registers this
 * class as the state listener, and OnRefreshing maps each RefreshingState to the header's or
 * footer's look. The header keeps the last refresh moment under the key "time" in a
 * SharedPreferences file named from a fixed prefix plus an optional label, and shows it as the
 * update time. canPullDown and canPullUp use the list's scroll position, and flags callers can
 * switch off, to decide whether a drag may start.
 */
package view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.PullRefreshView;
import com.quaviro.sled.view.PullToRefreshLayout;
import com.saas.link.R;

import java.util.Date;

public class CRMListPageListView extends PullToRefreshLayout implements PullToRefreshLayout.RefreshStateChangeListener {
    /**
     * The pull checks use this list without a null check, so it must be set by createContentView
     * or the setter before they run.
     */
    private ListView mContntListView;
    private MyPullDownView mPullDownView;
    private MyPullUpView mPullUpView;
    private final String TAG = "CRMListPageListView";
    private Context mContext;
    private SharedPreferences mSp;
    /**
     * Prefix of the SharedPreferences file name; setLabel appends to it so that each label keeps
     * its own stored refresh time.
     */
    private String spNameStart = "crm_list_page_refresh_";
    private boolean mCanPullUp = true;
    private boolean mCanPullDown = true;

    public CRMListPageListView(Context context) {
        super(context);
        init(context);
    }

    public CRMListPageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // Opens the prefix-only file until setLabel switches to a labelled one; the header's
        // complete() relies on mSp being non-null.
        mSp = mContext.getSharedPreferences(spNameStart, Context.MODE_PRIVATE);
        mSp.edit().clear();
    }

    public boolean isCanPullUp() {
        return mCanPullUp;
    }

    public void setCanPullUp(boolean canPullUp) {
        mCanPullUp = canPullUp;
    }

    public boolean isCanPullDown() {
        return mCanPullDown;
    }

    public void setCanPullDown(boolean canPullDown) {
        mCanPullDown = canPullDown;
    }

    public void setLabel(String label) {
        // Each call appends to the name, so two calls concatenate both labels. It then reopens the
        // file and checks whether a time is stored.
        spNameStart += label;
        mSp = mContext.getSharedPreferences(spNameStart, Context.MODE_PRIVATE);
        initRefreshTime();
    }

    @Override
    public View createPullDownView(Context context) {
        mPullDownView = new CRMListPageListView.MyPullDownView(context);
        // The header is 70 dp tall, converted to pixels for the layout params.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) UnitConverter.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 70));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mPullDownView.setLayoutParams(lp);
        return mPullDownView;
    }

    @Override
    public View createContentView(Context context) {
        mContntListView = new ListView(context);
        mContntListView.setDivider(new ColorDrawable(Color.parseColor("#EBEBEB")));
        // A divider height of 0 hides the divider drawable set just above; a cache color hint of 0
        // makes the scroll cache transparent.
        mContntListView.setDividerHeight(0);
        mContntListView.setCacheColorHint(0);
        return mContntListView;
    }

    @Override
    public View createPullUpView(Context context) {
        mPullUpView = new CRMListPageListView.MyPullUpView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) UnitConverter.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 70));
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mPullUpView.setLayoutParams(lp);
        return mPullUpView;
    }

    @Override
    public void initView(Context context) {
        // Registers the listener so OnRefreshing receives each state change of the layout.
        setRefreshStateChangeListener(this);
    }

    /**
     * 刷新完成
     */
    public void updateRefreshTime() {
        // Called by the owner when a refresh finishes; besides ending the header's loading state,
        // complete() stores the current time.
        if (null != mPullDownView) {
            mPullDownView.complete();
        }
    }

    /**
     * 初始化时判断一下时间是否正确
     */
    protected void initRefreshTime() {
        // With no positive stored time for this label, completing once writes the current time so
        // the header has a value to show.
        if (null != mPullDownView && null != mSp) {
            long time = mSp.getLong("time", 0);
            if (time <= 0) {
                mPullDownView.complete();
            }
        }
    }

    /**
     * 获取触发下拉的条件是否成立
     */
    @Override
    public boolean canPullDown() {
        if (!mCanPullDown) {
            return false;
        }
        if (null == getPullDownView()) {
            return false;
        } else if (mContntListView.getChildCount() <= 0) {
            return true;
        } else if (mContntListView.getFirstVisiblePosition() == 0 && mContntListView.getChildAt(0).getTop() >= 0) {
            return true;
        }
        return false;
    }

    /**
     * 获取触发上拉的条件是否成立
     */
    @Override
    public boolean canPullUp() {
        if (!mCanPullUp) {
            return false;
        }
        if (null == getPullUpView()) {
            LogPrint.debug(TAG, "canPullUp getPullUpView() == null canPullUp false");
            return false;
        } else if (mContntListView.getChildCount() <= 0) {
            LogPrint.debug(TAG, "canPullUp mContntListView.getChildCount() <= 0 canPullUp false");
            return false;
        } else if (mContntListView.getCount() == mContntListView.getLastVisiblePosition() + 1) {
            // getChildAt takes a child index, not an adapter position, so last visible minus first
            // visible gives the last child's index; e.g. positions 10..17 visible map to child 7.
            int visibleCount = mContntListView.getLastVisiblePosition() - mContntListView.getFirstVisiblePosition();
            View lastView = mContntListView.getChildAt(visibleCount);
            if (null == lastView) {
                return false;
            }
            if (lastView.getBottom() <= getMeasuredHeight()) {
                return true;
            }
        }
        LogPrint.debug(TAG, "canPullUp false");
        return false;
    }

    /**
     * 获取内容显示的listview
     */
    public ListView getContntListView() {
        return mContntListView;
    }

    /**
     * 设置内容显示的listview
     */
    public void setContntListView(ListView contntListView) {
        mContntListView = contntListView;
    }

    /**
     * A non-static inner class because it reads the outer mSp to show and store the refresh time.
     */
    private class MyPullDownView extends PullRefreshView {
        public MyPullDownView(Context context) {
            super(context);
        }

        @Override
        protected void refreshTimeBySystem() {
            // The time line is hidden when there is no preferences file or no stored time.
            if (null == mSp) {
                timeTextView.setVisibility(View.GONE);
            } else {
                long time = mSp.getLong("time", 0);
                if (time == 0) {
                    timeTextView.setVisibility(View.GONE);
                } else {
                    String timeStr = DateUtil.dateToString(new Date(time));
                    if (!TextUtils.isEmpty(timeStr)) {
                        timeTextView.setText("更新于:" + timeStr);
                    }
                }
            }
        }

        @Override
        public void complete() {
            super.complete();
            Date date = new Date();
            // Saves the current time synchronously with commit before showing it, so the next
            // header display and initRefreshTime see it.
            mSp.edit().putLong("time", date.getTime()).commit();
            String timeStr = DateUtil.dateToString(date);
            if (!TextUtils.isEmpty(timeStr)) {
                timeTextView.setVisibility(View.VISIBLE);
                timeTextView.setText("更新于:" + timeStr);
            }
        }
    }

    /**
     * Footer variant: the time line is always hidden, and the indicator image switches between two
     * icons for the idle and release states.
     */
    public static class MyPullUpView extends PullRefreshView {
        public MyPullUpView(Context context) {
            super(context);
            timeTextView.setVisibility(View.GONE);
            refreshIndicatorView.setImageResource(R.drawable.emoticons_142);
        }

        @Override
        protected void refreshTimeBySystem() {
            timeTextView.setVisibility(View.GONE);
        }

        @Override
        public void up() {
            timeTextView.setVisibility(View.GONE);
            // Idle footer look: pull-up prompt text, no progress bar, and the first arrow icon.
            downTextView.setText("上拉加载更多");
            bar.setVisibility(View.GONE);
            refreshIndicatorView.setVisibility(VISIBLE);
            refreshIndicatorView.setImageResource(R.drawable.emoticons_142);
        }

        @Override
        public void down() {
            timeTextView.setVisibility(View.GONE);
            // Release-to-load look: changed prompt text and the second arrow icon.
            downTextView.setText("释放后加载更多");
            bar.setVisibility(View.GONE);
            refreshIndicatorView.setVisibility(VISIBLE);
            refreshIndicatorView.setImageResource(R.drawable.emoticons_141);
        }

        @Override
        public void loading() {
            super.loading();
            bar.setVisibility(View.VISIBLE);
            refreshIndicatorView.setVisibility(View.GONE);
            timeTextView.setVisibility(View.GONE);
        }

        /**
         * Reuses the base loading state, then swaps in the caller's text and hides the progress
         * bar, indicator and time, leaving only a text footer.
         */
        public void loadingOver(String overStr) {
            super.loading();
            downTextView.setText(overStr);
            bar.setVisibility(View.GONE);
            refreshIndicatorView.setVisibility(View.GONE);
            timeTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void OnRefreshing(RefreshingState state) {
        // INIT resets both views, while the other states change only the view being dragged. The
        // header's down() is its idle look and up() its release-to-refresh look; the footer uses
        // up() for idle and down() for release-to-load. Any state not listed is ignored.
        switch (state) {
            case INIT:
                mPullDownView.down();
                mPullUpView.up();
                break;
            case RELEASE_TO_REFRESH:
                mPullDownView.up();
                break;
            case REFRESHING:
                mPullDownView.loading();
                break;
            case RELEASE_TO_LOAD:
                mPullUpView.down();
                break;
            case LOADING:
                mPullUpView.loading();
                break;
        }
    }
}
