package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import view.RefreshingState;

/**
 * Content that can be pulled down to refresh and pulled up to load more. Subclasses make the
 * three parts (createPullDownView, createContentView, createPullUpView) and say when a pull may
 * start (canPullDown/canPullUp, or a RefreshStateChangeListener). Pulling the header fully into
 * view and letting go refreshes (onRefresh); the same with the footer loads (onLoad); the owner
 * calls refreshComplete when the data is in. Each state goes to the RefreshStateChangeListener
 * (OnRefreshing) if there is one; else headers and footers that are PullRefreshViews are told it
 * (loading, complete, and for a header down: keep pulling, up: release; a footer is told the
 * reverse, up: keep pulling, down: release, as the footer views read them).
 */
public abstract class PullToRefreshLayout extends RelativeLayout {

	public interface OnRefreshingListener {
		void onRefresh(PullToRefreshLayout view);

		void onLoad(PullToRefreshLayout view);
	}

	public interface RefreshStateChangeListener {
		boolean canPullDown();

		boolean canPullUp();

		/** Told each new state; it then shows the header and footer itself. */
		void OnRefreshing(RefreshingState state);
	}

	public static final int STATE_INIT = 0;
	public static final int STATE_RELEASE_TO_REFRESH = 1;
	public static final int STATE_REFRESHING = 2;
	public static final int STATE_RELEASE_TO_LOAD = 3;
	public static final int STATE_LOADING = 4;

	/** Finger travel per pixel of pull (the pull resists). */
	protected static final float RESISTANCE = 2f;

	protected View pullDownView;
	protected View contentView;
	protected View pullUpView;
	protected OnRefreshingListener refreshingListener;
	protected RefreshStateChangeListener refreshStateChangeListener;
	protected int state = STATE_INIT;
	/** Current offset of the content: positive pulled down, negative pulled up. */
	protected float pullY;
	protected float lastY;
	protected float downY;
	protected boolean pulling;
	protected int touchSlop;

	public PullToRefreshLayout(Context context) {
		super(context);
		setUp(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context);
	}

	protected void setUp(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDownView = createPullDownView(context);
		contentView = createContentView(context);
		pullUpView = createPullUpView(context);
		if (pullDownView != null)
			addView(pullDownView);
		if (contentView != null)
			addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (pullUpView != null)
			addView(pullUpView);
		initView(context);
	}

	public abstract View createPullDownView(Context context);

	public abstract View createContentView(Context context);

	public abstract View createPullUpView(Context context);

	/** Runs once the three parts are in place. */
	public void initView(Context context) {
	}

	public boolean canPullDown() {
		return false;
	}

	public boolean canPullUp() {
		return false;
	}

	public View getPullDownView() {
		return pullDownView;
	}

	public View getContentView() {
		return contentView;
	}

	public View getPullUpView() {
		return pullUpView;
	}

	public int getState() {
		return state;
	}

	public void setRefreshingListener(OnRefreshingListener listener) {
		refreshingListener = listener;
	}

	public void setRefreshStateChangeListener(RefreshStateChangeListener listener) {
		refreshStateChangeListener = listener;
	}

	protected boolean mayPullDown() {
		return refreshStateChangeListener != null ? refreshStateChangeListener.canPullDown() : canPullDown();
	}

	protected boolean mayPullUp() {
		return refreshStateChangeListener != null ? refreshStateChangeListener.canPullUp() : canPullUp();
	}

	protected int headerHeight() {
		return pullDownView == null ? 0 : pullDownView.getMeasuredHeight();
	}

	protected int footerHeight() {
		return pullUpView == null ? 0 : pullUpView.getMeasuredHeight();
	}

	/** Shows the header as refreshing and asks the listener for fresh data. */
	public void autoRefreshing() {
		if (state == STATE_REFRESHING || state == STATE_LOADING || pullDownView == null)
			return;
		pullY = headerHeight();
		changeState(STATE_REFRESHING);
		requestLayout();
		if (refreshingListener != null)
			refreshingListener.onRefresh(this);
	}

	/** Ends a refresh or a load: the header or footer goes back out of view. */
	public void refreshComplete() {
		if (pullDownView instanceof PullRefreshView && state == STATE_REFRESHING)
			((PullRefreshView) pullDownView).complete();
		if (pullUpView instanceof PullRefreshView && state == STATE_LOADING)
			((PullRefreshView) pullUpView).complete();
		pullY = 0;
		changeState(STATE_INIT);
		requestLayout();
	}

	protected void changeState(int newState) {
		state = newState;
		if (refreshStateChangeListener != null) {
			refreshStateChangeListener.OnRefreshing(RefreshingState.values()[newState]);
			return;
		}
		switch (newState) {
		case STATE_INIT:
			if (pullDownView instanceof PullRefreshView)
				((PullRefreshView) pullDownView).down();
			if (pullUpView instanceof PullRefreshView)
				((PullRefreshView) pullUpView).up();
			break;
		case STATE_RELEASE_TO_REFRESH:
			if (pullDownView instanceof PullRefreshView)
				((PullRefreshView) pullDownView).up();
			break;
		case STATE_REFRESHING:
			if (pullDownView instanceof PullRefreshView)
				((PullRefreshView) pullDownView).loading();
			break;
		case STATE_RELEASE_TO_LOAD:
			if (pullUpView instanceof PullRefreshView)
				((PullRefreshView) pullUpView).down();
			break;
		case STATE_LOADING:
			if (pullUpView instanceof PullRefreshView)
				((PullRefreshView) pullUpView).loading();
			break;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - downY;
			if (state != STATE_REFRESHING && state != STATE_LOADING && Math.abs(dy) > touchSlop
					&& ((dy > 0 && mayPullDown()) || (dy < 0 && mayPullUp()))) {
				pulling = true;
				lastY = ev.getY();
			}
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			// content that doesn't take the touch leaves the move here: the pull starts here then
			if (!pulling && !onInterceptTouchEvent(ev))
				return true;
			pullY += (ev.getY() - lastY) / RESISTANCE;
			lastY = ev.getY();
			onPull();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pulling)
				release();
			pulling = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** Follows a pull to the offset pullY: moves the parts and updates the prompt. */
	protected void onPull() {
		if (pullY > 0 && pullDownView != null)
			changeState(pullY >= headerHeight() ? STATE_RELEASE_TO_REFRESH : STATE_INIT);
		else if (pullY < 0 && pullUpView != null)
			changeState(-pullY >= footerHeight() ? STATE_RELEASE_TO_LOAD : STATE_INIT);
		else
			changeState(STATE_INIT);
		requestLayout();
	}

	/** The finger lifted: refresh, load, or spring back. */
	protected void release() {
		if (state == STATE_RELEASE_TO_REFRESH) {
			pullY = headerHeight();
			changeState(STATE_REFRESHING);
			requestLayout();
			if (refreshingListener != null)
				refreshingListener.onRefresh(this);
		} else if (state == STATE_RELEASE_TO_LOAD) {
			pullY = -footerHeight();
			changeState(STATE_LOADING);
			requestLayout();
			if (refreshingListener != null)
				refreshingListener.onLoad(this);
		} else {
			pullY = 0;
			changeState(STATE_INIT);
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, height = b - t, offset = (int) pullY;
		if (pullDownView != null)
			pullDownView.layout(0, offset - pullDownView.getMeasuredHeight(), width, offset);
		if (contentView != null)
			contentView.layout(0, offset, width, offset + height);
		if (pullUpView != null)
			pullUpView.layout(0, offset + height, width, offset + height + pullUpView.getMeasuredHeight());
	}
}
