/*
 * Pull-to-refresh container that stacks a PullRefreshView header above a ListView and moves both
 * together by pixel offsets. dispatchTouchEvent() feeds every event to a GestureDetector, whose
 * onScroll() calls move() while the list is at its top. On release the header either springs to 0
 * and triggers a refresh, or collapses to -MAX_LENGHT; FlingRunnable animates this by calling
 * move() with isAuto true. The state field passes through SCROLL_TO_REFRESH, STATE_REFRESH,
 * SCROLL_TO_CLOSE and -1, and the owner calls onRefreshComplete() to close the header after a
 * refresh.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Scroller;

import com.quaviro.sled.util.UnitConverter;

public class RefreshListView extends FrameLayout implements GestureDetector.OnGestureListener{
	/**
	 * These values share the state field with STATE_REFRESH; the fling runnable sets it to -1 once
	 * a close animation finishes.
	 */
	public final static int SCROLL_TO_CLOSE = 2;
	public final static int SCROLL_TO_REFRESH = 3;
	
	public static final int STATE_REFRESH = 1;
	
	/**
	 * Fraction of each finger movement applied to the header: a 20 px drag moves it 18 px.
	 */
	public static final double SCALE = 0.9;
	
	/**
	 * Header height in pixels, 75 dp converted in init(); the field is static, so every instance
	 * writes the same shared value.
	 */
	public static int MAX_LENGHT = 0;
	
	private static final int CLOSEDELAY = 300;
	private static final int REFRESHDELAY = 300;
	
	/**
	 * Current top of the header. onLayout() places both children from this value, so it is kept in
	 * step with every offset, and a relayout keeps the current drag position.
	 */
	protected int pading;
	protected float lastY;
	
	protected PullRefreshView pullRefreshView;
	protected ListView listView;
	/**
	 * Target top for the running animation: 0 when opening for a refresh, -MAX_LENGHT when
	 * closing. move() clamps animated steps to it.
	 */
	protected int destPading;
	protected FlingRunnable flinger;
	protected int state;
	protected OnRefreshListioner refreshListioner;
	protected OnMoveListioner moveListioner;
	protected int lastTop;
	protected OnRefreshListioner2 refreshListioner2;
	protected boolean disableRefresh;
	/**
	 * Set when a child asks not to be intercepted; dispatchTouchEvent() then passes the rest of
	 * the gesture straight to the children until the next ACTION_DOWN.
	 */
	protected boolean disallowIntercept;
	protected GestureDetector detector;
	/**
	 * Set true on every ACTION_DOWN, passed to OnRefreshListioner2, and cleared only when that
	 * listener is set.
	 */
	protected boolean isManual;
	
	public RefreshListView(Context c) 
	{
		super(c);
		initialize();
	}

	public RefreshListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize();
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * The detector must exist before init() turns off its long press. The header is added here in
	 * the constructor, before any inflated children, so it becomes child 0.
	 */
	protected void initialize() 
	{
		detector = new GestureDetector(getContext(), this);
		flinger = new FlingRunnable();
		init();
		addRefreshBar();
	}

	protected void init()
	{
		MAX_LENGHT = (int) UnitConverter.applyDimension(getContext(),TypedValue.COMPLEX_UNIT_DIP, 75);
		setDrawingCacheEnabled(false);
		setBackgroundDrawable(null);
		setClipChildren(false);
		detector.setIsLongpressEnabled(false);
		// Starting at -MAX_LENGHT lays the header out just above the top edge.
		pading = -MAX_LENGHT;
		lastTop = -MAX_LENGHT;
	}

	protected void addRefreshBar() 
	{
		pullRefreshView = new PullRefreshView(getContext());
		addView(pullRefreshView);
	}
	
	public void addListView(ListView listView, LayoutParams params){
		this.listView = listView;
		addView(this.listView, params);
	}

	protected int getPaddingTopDip()
	{
		return 0;
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		// Index 1, because the header added in the constructor already holds index 0.
		listView = (ListView) getChildAt(1);
	}
	
	/**
	 * Adds a blank header row of getPaddingTopDip() dp to the list; with the default of 0, nothing
	 * is added.
	 */
	protected void addmarginView()
	{
		int paddingTop = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, getPaddingTopDip());
		if(paddingTop > 0){
			View headerView = new View(getContext());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, paddingTop);
			headerView.setLayoutParams(params);
			listView.addHeaderView(headerView);
		}
	}
	
	@Override
	protected void onLayout(boolean change, int l, int t, int r, int b) 
	{
		// Both children are placed from pading rather than from their layout params. With
		// MAX_LENGHT at 150 px and pading at -150, the header spans -150 to 0 and the list starts
		// at 0. At pading 0 the list is pushed down 150 px and keeps its full height.
		int top = pading;
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		pullRefreshView.layout(0, top, width, top + MAX_LENGHT);
		listView.layout(0, top + MAX_LENGHT, width, top + height + MAX_LENGHT);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		boolean result = true;
		float y = ev.getY();
		int action = ev.getAction();
		// A new gesture clears any earlier request from a child to stop interception.
		if(action == MotionEvent.ACTION_DOWN){
			disallowIntercept = false;
		}
		if(disallowIntercept){
			result =  super.dispatchTouchEvent(ev);
		}
		else{
			// handle is true only when onScroll() moved the header for this event.
			boolean handle = detector.onTouchEvent(ev);
			switch(action){
				case MotionEvent.ACTION_DOWN:
					result = true;
					isManual = true;
					// The down is also passed on, so the list can start its own press and scroll
					// tracking.
					super.dispatchTouchEvent(ev);
					break;
				
				case MotionEvent.ACTION_MOVE:
					// Positive when the finger moves up, negative when it moves down.
					float distance = lastY - y;
					lastY = y;
					// When the header is fully hidden and untouched, the list scrolls normally;
					// exceptions from the child dispatch are printed and swallowed.
					if(!handle && pullRefreshView.getTop() == -MAX_LENGHT)
					{
						try {
							result = super.dispatchTouchEvent(ev);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else if(handle && listView.getTop() > 0 && distance < 0){
						// While the header is pulled open and the finger moves down, the event is
						// turned into a cancel for the children, so the list stops its own press
						// or scroll.
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(ev);
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					result = true;
					release();
					super.dispatchTouchEvent(ev);
					break;
				case MotionEvent.ACTION_UP:
					// Whether the finger lifted inside the list's vertical bounds.
					boolean top = listView.getTop() <= ev.getY() && ev.getY() <= listView.getBottom();
					// A tap on a resting list, or any lift during a refresh, goes to the children;
					// every other lift snaps the header through release().
					if(!handle && pullRefreshView.getTop() == -MAX_LENGHT && top || state == STATE_REFRESH){
						result = true;
						super.dispatchTouchEvent(ev);	
					}
					else{
						result = true;
						release();
					}
					break;
			}
		}
		return result;
	}
	
	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) 
	{
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
		this.disallowIntercept = disallowIntercept;
	}
	
	/**
	 * Returns false when the header is already hidden and the move goes up, or when an upward drag
	 * had to be clamped back to -MAX_LENGHT. onScroll() passes that false to the detector, which
	 * lets dispatchTouchEvent() hand the gesture to the list.
	 */
	protected boolean move(float distance, boolean isAuto) 
	{
		boolean result = false;
		if(distance > 0 && pullRefreshView.getTop() == -MAX_LENGHT){
			pading = -MAX_LENGHT;
		}
		else if(isAuto){
			// Animated steps stop at destPading: with top 20 and a step of 30 toward 0, the step
			// becomes 20.
			if(distance > 0 && (pullRefreshView.getTop() - distance) < destPading)
				distance = pullRefreshView.getTop() - destPading;
			pullRefreshView.offsetTopAndBottom((int)-distance);
			listView.offsetTopAndBottom((int)-distance);
			pading = pullRefreshView.getTop();
			
			// The refresh fires from the frame in which the opening animation lands exactly on 0.
			if(destPading == 0 && pullRefreshView.getTop() == 0 && state == SCROLL_TO_REFRESH){
				onRefresh();
			}else if(destPading == -MAX_LENGHT){
				//收起刷新条
			}
			
			invalidate();
			updateView();
			result = true;
		}
		else{
			if(!disableRefresh){
				// During a refresh the header can be pushed up freely but pulled down only until
				// its top reaches 0.
				if(state == STATE_REFRESH)
				{
					if(state == STATE_REFRESH && distance > 0){
						pullRefreshView.offsetTopAndBottom((int)-distance);
						listView.offsetTopAndBottom((int)-distance);
						pading = pullRefreshView.getTop();
					}
					else if(state == STATE_REFRESH && distance < 0){
						if(pullRefreshView.getTop() <= 0){
							//先将刷新条收上
							if(pullRefreshView.getTop() - distance > 0){
								// For example, top -10 with distance -18 would overshoot to 8, so
								// distance becomes -10 and the header stops at 0.
								distance = pullRefreshView.getTop();	
							}
							
							pullRefreshView.offsetTopAndBottom((int)-distance);
							listView.offsetTopAndBottom((int)-distance);
							pading = pullRefreshView.getTop();								
						}
					}
				}
				else{
					pullRefreshView.offsetTopAndBottom((int)-distance);
					listView.offsetTopAndBottom((int)-distance);
					pading = pullRefreshView.getTop();
				}				
		}
		
		// With MAX_LENGHT at 150 and top at -158 after an upward drag, distance becomes 8 and both
		// views move back to -150.
		if(distance >0 && pullRefreshView.getTop() <= -MAX_LENGHT){ //执行超过下限异常回弹动画
			pading = -MAX_LENGHT;
			distance = -MAX_LENGHT - pullRefreshView.getTop();
			pullRefreshView.offsetTopAndBottom((int)distance);
			listView.offsetTopAndBottom((int)distance);
			pading = pullRefreshView.getTop();
			updateView();
			invalidate();
		}
		else{
			updateView();
			invalidate();
			// Only moves that were applied reach the move listener, which gets the possibly
			// clamped distance.
			if(moveListioner != null)
				moveListioner.onMoved(distance, isAuto);
			result = true;
		}
		}
		return result;
	}
	
	/**
	 * The header must be pulled past its resting point, with its top above 0, to start a refresh;
	 * anything less collapses it.
	 */
	protected boolean release() 
	{
		disallowIntercept = false;
		if(pullRefreshView.getTop() > 0)
		{
			scrollToUpdate(false);
		}
		else
		{
			scrollToClose();
		}
		
		invalidate();
		return false;
	}

	protected void scrollToClose() 
	{
		destPading = -MAX_LENGHT;
		// Travels MAX_LENGHT upward; from any start between -MAX_LENGHT and 0, the clamp in move()
		// stops the header at -MAX_LENGHT.
		flinger.startUsingDistance(MAX_LENGHT, REFRESHDELAY);		
	}

	protected void scrollToUpdate(final boolean load)
	{
		// Setting SCROLL_TO_REFRESH is what lets move() call onRefresh() once the header reaches
		// 0.
		state = SCROLL_TO_REFRESH;
		destPading = 0;
		// The travel is the current top, so the bar lands at 0 whether it is hidden above or pulled down.
		flinger.startUsingDistance(pullRefreshView.getTop(), REFRESHDELAY);
	}
	
	/**
	 * Picks the hint from the header position unless a refresh is running; at exactly 0 the hint
	 * is left as it was.
	 */
	protected void updateView() 
	{
		if(state != STATE_REFRESH)
		{
			if(pullRefreshView.getTop() < 0){
				pullRefreshView.down();
			}
			else if(pullRefreshView.getTop() > 0){
				pullRefreshView.up();
			}
		}
		lastTop = pullRefreshView.getTop();
	}
	
	
	/**
	 * Notifies both listeners; the owner is expected to call onRefreshComplete() afterwards to
	 * close the header.
	 */
	protected void onRefresh() 
	{
		state = STATE_REFRESH;
		pullRefreshView.loading();
		if(refreshListioner != null)
			refreshListioner.onRefresh();
		if(refreshListioner2 != null)
		{
			refreshListioner2.onRefresh(isManual);
			isManual = false;
		}
	}

	public void onRefreshComplete() 
	{
		// SCROLL_TO_CLOSE lets updateView() switch hints again while the header collapses, and the
		// runnable clears it to -1 at the end.
		state = SCROLL_TO_CLOSE;
		pullRefreshView.complete();
		scrollToClose();
	}
	
	public ListView getListView()
	{
		return listView;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// distanceY is the previous position minus the current one, so a downward pull is
		// negative; it is then scaled by SCALE.
		float distance = (float) (distanceY * SCALE);
		boolean result = false;
		
		// The header may open only when the list is empty or its first row sits exactly at the
		// top.
		boolean canMove = false;
		if(listView.getCount() == 0)
			canMove = true;
		else{
			View firstView = listView.getChildAt(0);
			if(listView.getFirstVisiblePosition() == 0 && firstView != null && firstView.getTop() == 0){
				canMove = true;
			}
		}
		
		// Moves when pulling down at the top, or whenever the header (child 0) is already partly
		// shown, so it can also be pushed back up.
		if((distance < 0 && canMove) || getChildAt(0).getTop() > -MAX_LENGHT)
			result = move(distance, false);
		
		return result;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * Drives animated moves: a Scroller runs from 0 to the requested distance, and each frame
	 * calls move() with only the change since the previous frame.
	 */
	class FlingRunnable implements Runnable{
		Scroller scroller;
		int lastFlingY;
		
		public FlingRunnable() 
		{
			scroller = new Scroller(getContext());
		}
		
		private void startCommon() 
		{
			// Drops a pending frame, so a new animation replaces the running one instead of both
			// stepping the views.
			removeCallbacks(this);
		}
		
		@Override
		public void run() 
		{
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			
			int delta = y - lastFlingY;
			if(more)
			{
				move(delta, true);
				lastFlingY = y;
				postOnAnimation(this);
			}				
			else
			{
				removeCallbacks(this);
				// Only the close animation resets state when it ends; an opening animation leaves
				// state for onRefresh() to change.
				if(state == SCROLL_TO_CLOSE)
					state = -1;
			}
		}
		
		public void startUsingDistance(int distance, int duration)
		{
			// A zero travel becomes one pixel, so the scroller is never started with no distance.
			if(distance == 0)
				distance -= 1;
			
			startCommon();
			lastFlingY = 0;
			scroller.startScroll(0, 0, 0, distance, duration);
			postOnAnimation(this);
		}
	}
	
	/**
	 * Starts a refresh from code: the header shows loading at once, and 100 ms later
	 * scrollToUpdate() opens it, after which move() calls onRefresh() if the animation lands on 0.
	 */
	public void setRefreshState(){
		postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollToUpdate(true);
			}
		}, 100);
		state = STATE_REFRESH;
		pullRefreshView.loading();
	}
	
	public void setDisableRefresh(boolean disableRefresh){
		this.disableRefresh = disableRefresh;
	}
	
	public void setOnRefreshListioner(OnRefreshListioner l){
		this.refreshListioner = l;
	}
	
	public void setOnRefreshListioner2(OnRefreshListioner2 l){
		this.refreshListioner2 = l;
	}
	
	public void setOnMoveListioner(OnMoveListioner l){
		moveListioner = l;
	}
	
	public interface OnRefreshListioner{
		public void onRefresh();
	}
	
	public interface OnRefreshListioner2{
		public void onRefresh(boolean isManual);
	}
	
	public interface OnMoveListioner{
		public void onMoved(float distance, boolean isAuto);
	}
}
