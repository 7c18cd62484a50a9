/*
 * Shows a horizontal trail of labelled items. Each add puts a new checked item at child index 0,
 * and onLayout places that item rightmost, so the first item added sits at x = 0. Children are
 * measured one by one but laid out side by side past the view's own width, so a horizontal drag
 * scrolls the strip. Past either end the drag moves at a third of the rate, and on release a
 * Scroller springs the strip back. Checking an older item removes every item added after it,
 * scrolls the newest remaining item into view and reports its tag through the back listener, while
 * each change of currentTag is pushed to the tag listener.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.CompatibleUtil;
import com.quaviro.sled.util.UnitConverter;

import java.util.ArrayList;

//树形按钮指示器控件
public class CommonTreeIndicator extends ViewGroup {
	protected final static int TOUCH_STATE_REST = 0;
    protected final static int TOUCH_STATE_SCROLLING = 1;
    
    /**
     * Quintic ease-out curve used for every Scroller animation here: t becomes t - 1, then t^5 +
     * 1. So 0 maps to 0, 0.5 maps to 0.96875 and 1 maps to 1, which puts most of the motion at the
     * start.
     */
    protected final static Interpolator interpolator = new Interpolator() { 
        public float getInterpolation(float t) {  
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }
    };

    protected Scroller scroller;
    protected GestureDetector gestureDetector;
    protected int touchSlop;
    /**
     * Stays REST until a horizontal move passes touchSlop, then stays SCROLLING until the finger
     * lifts or the gesture is cancelled.
     */
    protected int touchState = TOUCH_STATE_REST;
    /**
     * Last touch position. ACTION_DOWN sets it in onInterceptTouchEvent, and onTouchEvent updates
     * it on each scrolling move, so each scroll step is the distance since the previous event.
     */
    float lastMotionX,lastMotionY;
    protected String currentTag;
    protected OnBackListener onBackListener;
    protected OnTagChangedListener onTagChangedListener;
    /**
     * Overlap in pixels between neighbouring items (16 dp), also used as the label's left margin
     * so the text clears the overlapped area.
     */
    protected int allowWidth;
    /**
     * Full display width, used by add to judge whether the newest item still has room; it is the
     * screen's width, not this view's width.
     */
    protected int screenWidth;
    
    public CommonTreeIndicator(Context context) {
        super(context);
        allowWidth = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 16);
        initialize();
    }

    public CommonTreeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        allowWidth = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 16);
        initialize();
    }

    public CommonTreeIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        allowWidth = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 16);
        initialize();
    }
    
    
    protected void initialize() {
        scroller = new Scroller(getContext(),interpolator);
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());

        // Five times the platform slop, so a drag must travel well past the usual threshold before
        // it scrolls the strip instead of reaching the items; for example, a scaled slop of 8 px
        // gives 40 px.
        touchSlop = configuration.getScaledTouchSlop() * 5;
        screenWidth = UnitConverter.getDisplayMetrics(getContext()).widthPixels;
        
    }
    
    

    /**
     * Sizes to the widest visible child plus padding, not to the sum of the widths, so the
     * laid-out strip can extend past this view and must be scrolled to be seen; resolveSize then
     * fits the result to the parent's spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int childCount = getChildCount();
        int width = 0;
        int height = 0;
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            final View child = getChildAt(childIndex);
            if (child.getVisibility() == GONE) {
                continue;
            }

            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }

        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        height = Math.max(height, getSuggestedMinimumHeight());
        width = Math.max(width, getSuggestedMinimumWidth());
        
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
    
    /**
     * Positions ignore padding and start at x = 0 with the last child. With allowWidth 16 and
     * widths 100, 140 and 140 from last child to first, the children span 0 to 100, 84 to 224 and
     * 208 to 348. Child 0's right edge (348) therefore marks the content's right end, which the
     * touch code and add read.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int childWidth, childHeight;
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        int popX = 0;
        
        int count = getChildCount();
        
        // children are laid out from the last one, each overlapping the previous by allowWidth
        for(int i = count - 1 ; i >= 0 ; i--){
        	View child = getChildAt(i);
        	childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            child.layout(popX, 0, popX + childWidth, childHeight);
        	popX += childWidth - allowWidth;
        }
    }
    
    /**
     * Lets children receive taps until a horizontal drag passes touchSlop; from then on the
     * gesture goes to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	boolean flag = false;
		final float x = ev.getX();
		final float y = ev.getY();
		
		switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            // abortAnimation above leaves the scroller finished, so a new touch always starts in
            // REST and stops any spring-back where it is.
            touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
            lastMotionX = x;
            lastMotionY = y;
            break;
            
        case MotionEvent.ACTION_MOVE:
        	if(touchState == TOUCH_STATE_REST){
        		// Only horizontal distance counts. lastMotionX still holds the down position here,
        		// so the first scroll step in onTouchEvent covers the whole drag so far.
        		int xDiff = (int) Math.abs(x - lastMotionX);
	            if (xDiff > touchSlop) {
	            	touchState = TOUCH_STATE_SCROLLING;
	            	flag = true;
	            }
        	}
        	break;
        }
		
		return flag;
    }

    /**
     * Always returns true, so this view keeps receiving the rest of any gesture that reaches it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
		switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	break;
        case MotionEvent.ACTION_MOVE:
        	// When no child took the down event, the slop check runs here instead, and the move
        	// that crosses it only switches the state without scrolling.
        	if(touchState == TOUCH_STATE_REST){
        		int xDiff = (int) Math.abs(x - lastMotionX);
	            if (xDiff > touchSlop) {
	                touchState = TOUCH_STATE_SCROLLING;
	                break;
	            }
        	}
        	
            if(touchState == TOUCH_STATE_SCROLLING){
                // Positive when the finger moves left, which raises scrollX and moves the content
                // left.
                int deltaX = (int) (lastMotionX - x);
                lastMotionX = x;
                lastMotionY = y;
                
                int curX = getScrollX();
                // A finger moving right lowers scrollX. Past the left edge (scrollX <= 0) only a
                // third is applied, so deltaX -30 becomes -10, and integer division drops steps
                // smaller than 3 px.
                if (deltaX < 0) {//left
                	if(curX > 0)
                		scrollBy(deltaX, 0);
                	else
                		scrollBy(deltaX / 3, 0);
                } else if (deltaX > 0) {//right
                	// The content's right edge minus scrollX minus the width is how far the
                	// content still reaches past the right edge; while that is positive the drag
                	// moves at full rate, otherwise at a third.
                	if(getChildCount() > 0 && getChildAt(0).getRight() - curX - getWidth() > 0)
                		scrollBy(deltaX, 0);
                	else
                		scrollBy(deltaX / 3, 0);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if(touchState == TOUCH_STATE_SCROLLING){
            	// check if inner view has been scrolled out, then scroll it back by startScroll.
            	int curX = getScrollX();
            	// On release, if the content is at least as wide as the view and scrollX is not
            	// negative, only an overshoot on the right is corrected. In every other case
            	// scrollX animates back to 0.
            	if(getChildCount() > 0 && getChildAt(0).getRight() >= getWidth() && curX >= 0){
            		if(getChildCount() > 0 && getChildAt(0).getRight() - curX - getWidth() < 0){
            			// For example, a right edge of 348, a width of 300 and a scrollX of 80
            			// give 348 - 80 - 300 = -32, so the scroll moves by -32 and ends at 48,
            			// lining the content's right end up with the view's right edge.
            			scroller.startScroll(curX, getScrollY(), getChildAt(0).getRight() - getWidth() - curX, 0, 200);
            			// The redraw requested here calls computeScroll, which advances the
            			// animation.
            			invalidate();
            		}
            	}
            	else{
                	scroller.startScroll(curX, getScrollY(), 0 - curX, 0, 200);
            		invalidate();
                }
                touchState = TOUCH_STATE_REST;
            }
            break;
        }
        return true;
    }
    
    /**
     * Runs during drawing; each frame applies the Scroller's current position and requests another
     * draw until the animation ends.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
	
    /**
     * Appends an item whose tag is also its displayed label. The first item is 100 dp wide with
     * the root background, and later ones are 140 dp. The new wrapper goes in at child index 0, so
     * it lays out rightmost and is among the views removed when an older item is checked.
     */
    public void add(final String tag){
    	final int itemWidth = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, getChildCount() == 0 ? 100 : 140);
    	final boolean isRootTag = getChildCount() == 0;
    	// The tag listener hears the new tag before the item is built; add never calls the back
    	// listener.
    	setCurrentTag(tag);
    	if(!isRootTag){
    		//beleft为 container最左边距离当前滚动视图最右边的距离
    		int beleft = screenWidth + getScrollX() - getChildAt(0).getRight();
    		// beleft is the space between the content's right end and the screen's right edge at
    		// the current scroll. With screenWidth 1080, scrollX 0, a right end of 1000 and an
    		// itemWidth of 420, it is 80, so the strip scrolls 340 px to make room.
    		if(beleft < itemWidth){
    			//如果最左边离视图的最右边距离小于itemWidth, 向左滚动不足的距离
    			int distance = itemWidth - beleft;
    			scroller.startScroll(getScrollX(), getScrollY(), distance, 0, 200);
    		}
    	}
    	
		// Clears every existing check so that only the new item is checked. The existing items'
		// listeners ignore unchecking, and the new item is checked before its own listener is
		// attached, so no removal runs.
		for(CheckedRelativeLayout layout : ViewUtil.findViewsByType(this, CheckedRelativeLayout.class))
			layout.setChecked(false);
		final CheckedRelativeLayout layout = new CheckedRelativeLayout(getContext());
		layout.setTag(tag);
		layout.setBackgroundResource(isRootTag ? R.drawable.tree_allow_root : R.drawable.tree_allow);
		layout.setChecked(true);
		
		TextView tv = new TextView(getContext());
		tv.setText(tag);
		tv.setTextColor(Color.BLACK);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		rlp.leftMargin = allowWidth;//marginLeft at ImageView width
		layout.addView(tv, rlp);
		
		final CommonTranslateRelativeLayout alphaTranslateRelativeLayout2 = new CommonTranslateRelativeLayout(getContext());
		// Starts invisible and is revealed by show(200) on its first global layout, once it has a
		// size; the listener removes itself so the show runs only once.
		alphaTranslateRelativeLayout2.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		alphaTranslateRelativeLayout2.addView(layout, rlp2);
		alphaTranslateRelativeLayout2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver observer = alphaTranslateRelativeLayout2.getViewTreeObserver(); 
				CompatibleUtil.removeOnGlobalLayoutListener(observer, this);
				alphaTranslateRelativeLayout2.show(200);
			}
		});
		addView(alphaTranslateRelativeLayout2, 0, new ViewGroup.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT));
		
		layout.setOnCheckedChangeListener(new CheckedRelativeLayout.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CheckedRelativeLayout view, boolean isChecked) {
				// Only a check acts. With children [C, B, A] and B checked, C is collected, the
				// loop stops at B's wrapper (the checked layout's parent), and A stays. Checking
				// child 0 removes nothing.
				if(isChecked){
					ArrayList<View> removeViews = new ArrayList<View>();
					for(int i = 0, len = getChildCount(); i < len; i++){
						View childView = getChildAt(i);
						if(!childView.equals(view.getParent()))
							removeViews.add(childView);
						else
							break;
					}
					for(int i = 0, len = removeViews.size() ; i < len ; i ++){
						View v = removeViews.get(i);
						// Only the last collected wrapper, the one laid out just right of the
						// checked item, gets hide(200) before its removal; the others are removed
						// directly.
						if(i == len - 1)
							((CommonTranslateRelativeLayout)v).hide(200);
						removeView(v);
					}
					if(getChildCount() > 0){
		            	// When the content is wider than the view, scrolls so the newest remaining
		            	// item's right edge meets the view's right edge; otherwise scrolls back to
		            	// scrollX 0.
		            	if(getChildAt(0).getRight() > getWidth())
		            		scroller.startScroll(getScrollX(), getScrollY(), getChildAt(0).getRight() - getWidth() - getScrollX(), 0, 200);
		            	else
		            		scroller.startScroll(getScrollX(), getScrollY(), 0 - getScrollX(), 0, 200);
		            }
					String tag = view.getTag().toString();
					setCurrentTag(tag);
					if(onBackListener != null)
						onBackListener.backto(tag);
				}
			}
		});
    }
    
    /**
     * Works like add(tag), except that text is shown while tag is stored, so listeners and
     * getCurrentTag see tag rather than the label.
     */
    public void add(final String text,final String tag){
    	final int itemWidth = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, getChildCount() == 0 ? 100 : 140);
    	final boolean isRootTag = getChildCount() == 0;
    	setCurrentTag(tag);
    	if(!isRootTag){
    		//beleft为 container最左边距离当前滚动视图最右边的距离
    		int beleft = screenWidth + getScrollX() - getChildAt(0).getRight();
    		if(beleft < itemWidth){
    			//如果最左边离视图的最右边距离小于itemWidth, 向左滚动不足的距离
    			int distance = itemWidth - beleft;
    			scroller.startScroll(getScrollX(), getScrollY(), distance, 0, 200);
    		}
    	}
    	
		for(CheckedRelativeLayout layout : ViewUtil.findViewsByType(this, CheckedRelativeLayout.class))
			layout.setChecked(false);
		final CheckedRelativeLayout layout = new CheckedRelativeLayout(getContext());
		layout.setTag(tag);
		layout.setBackgroundResource(isRootTag ? R.drawable.tree_allow_root : R.drawable.tree_allow);
		layout.setChecked(true);
		
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setTextColor(Color.BLACK);
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		rlp.leftMargin = allowWidth;//marginLeft at ImageView width
		layout.addView(tv, rlp);
		
		final CommonTranslateRelativeLayout alphaTranslateRelativeLayout2 = new CommonTranslateRelativeLayout(getContext());
		alphaTranslateRelativeLayout2.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		alphaTranslateRelativeLayout2.addView(layout, rlp2);
		alphaTranslateRelativeLayout2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver observer = alphaTranslateRelativeLayout2.getViewTreeObserver(); 
				CompatibleUtil.removeOnGlobalLayoutListener(observer, this);
				alphaTranslateRelativeLayout2.show(200);
			}
		});
		addView(alphaTranslateRelativeLayout2, 0, new ViewGroup.LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT));
		
		layout.setOnCheckedChangeListener(new CheckedRelativeLayout.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CheckedRelativeLayout view, boolean isChecked) {
				if(isChecked){
					ArrayList<View> removeViews = new ArrayList<View>();
					for(int i = 0, len = getChildCount(); i < len; i++){
						View childView = getChildAt(i);
						if(!childView.equals(view.getParent()))
							removeViews.add(childView);
						else
							break;
					}
					for(int i = 0, len = removeViews.size() ; i < len ; i ++){
						View v = removeViews.get(i);
						if(i == len - 1)
							((CommonTranslateRelativeLayout)v).hide(200);
						removeView(v);
					}
					if(getChildCount() > 0){
		            	if(getChildAt(0).getRight() > getWidth())
		            		scroller.startScroll(getScrollX(), getScrollY(), getChildAt(0).getRight() - getWidth() - getScrollX(), 0, 200);
		            	else
		            		scroller.startScroll(getScrollX(), getScrollY(), 0 - getScrollX(), 0, 200);
		            }
					String tag = view.getTag().toString();
					setCurrentTag(tag);
					if(onBackListener != null)
						onBackListener.backto(tag);
				}
			}
		});
    }
    
    /**
     * Checks the second CheckedRelativeLayout that ViewUtil.findViewsByType returns, which runs
     * that item's check listener; with fewer than two items nothing happens.
     */
    public void back(){
    	ArrayList<CheckedRelativeLayout> layouts = ViewUtil.findViewsByType(this, CheckedRelativeLayout.class);
    	if(layouts.size() > 1)
    		layouts.get(1).setChecked(true);
    }
    
    /**
     * Notifies the tag listener on every call, even when the tag is unchanged.
     */
    protected void setCurrentTag(String tag){
    	this.currentTag = tag;
    	if(onTagChangedListener != null)
			onTagChangedListener.changed(currentTag);
    }
    
    /**
     * Null until the first add.
     */
    public String getCurrentTag(){
    	return currentTag;
    }
    
    public void setOnBackListener(OnBackListener l){
    	this.onBackListener = l;
    }
    
    /**
     * Called only when an existing item becomes checked, never when add creates one.
     */
    public static interface OnBackListener{
    	public void backto(String tag);
    }
    
    public void setOnTagChangedListener(OnTagChangedListener l){
    	this.onTagChangedListener = l;
    }
    
    public static interface OnTagChangedListener{
    	public void changed(String tag);
    }
}
