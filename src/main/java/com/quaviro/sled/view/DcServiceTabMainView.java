/*
 * Lays adapter-supplied child views out as a horizontally paged grid of rowCount by colCount
 * slots, lets the user swipe between pages with a snap animation, and lets a long-pressed item be
 * dragged to another slot. setAdapter builds one child and one ItemMeta per adapter item, and the
 * next onLayout records each slot's rectangle in positionList and binds it to its meta. Container
 * touches run through onInterceptTouchEvent, onTouchEvent, snapToPage and computeScroll, while
 * item touches run through a per-child listener and the GestureDetector. During a drag,
 * ItemMeta.changeIndex keeps metaList ordered by index and resetPosition animates views back to
 * their slots. A DesktopViewListener gets page, drag and click callbacks and can exclude items
 * from dragging.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Scroller;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.util.UnitConverter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class DcServiceTabMainView extends ViewGroup {
    protected final String TAG = "DesktopView";

    /**
     * Grid size of one page: a page holds rowCount * colCount items, 16 by default, and colCount
     * also splits the width into columns in onMeasure.
     */
    protected int rowCount = 4;
    protected int colCount = 4;

    /**
     * Slot rectangles in child order, filled only in the first onLayout after setAdapter; its
     * index is the slot index read by changeIndex and showSelectedBorder.
     */
    protected List<Rect> positionList = new ArrayList<>();
    /**
     * One meta per adapter item, kept so that the element at position i has index i after every
     * changeIndex.
     */
    protected List<ItemMeta> metaList = new ArrayList<>();

    /**
     * Set by setAdapter. onLayout positions children only while this is true and then clears it,
     * so later layout passes leave children where drags and animations placed them.
     */
    protected boolean firstLayout = false;
    protected int currentPage;
    protected int pageCount;
    protected Scroller scroller;

    // quintic ease-out
    protected static final Interpolator tnterpolator = new Interpolator() {
        // Shifts t to t - 1 and returns its fifth power plus one; at t = 0.5 that gives 1 -
        // 0.03125 = 0.96875, so most of the movement happens early.
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1;
        }
    };

    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * X of the last down or last scroll step; the horizontal distance from it is compared with
     * touchSlop to start a page scroll.
     */
    float lastMotionX;
    float lastMotionY;
    protected int touchState = TOUCH_STATE_REST;
    protected int touchSlop;

    protected GestureDetector gestureDetector;
    protected VelocityTracker velocityTracker;
    protected BaseAdapter adapter;

    protected DesktopViewListener listener;

    protected ImageView selectedBorderView;
    protected ItemMeta selectedMeta;
    /**
     * clickMeta is the item under the finger from its ACTION_DOWN until UP or CANCEL; selectedMeta
     * is set by a long press and stays non-null while that item is dragged.
     */
    protected ItemMeta clickMeta;

    /**
     * Top offset of the first row on every page, used by onLayout in place of paddingTop; it is
     * computed after the superclass constructor has set the context.
     */
    protected int innerPaddingTop = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 50);

    /**
     * Display width in pixels, compared with the raw touch X to detect the screen-edge band during
     * a drag.
     */
    protected int screenWidth;

    /**
     * True while switchRunnable is posted on uiHandler; switchSlop is the width in pixels of the
     * edge band that triggers it.
     */
    protected boolean isWaitSwitch = false;
    protected Runnable switchRunnable;
    protected int switchSlop = 50;

    public DcServiceTabMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public DcServiceTabMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DcServiceTabMainView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Called by every constructor.
     */
    protected void initialize() {
        scroller = new Scroller(getContext(), tnterpolator);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // Five times the platform slop, so a page swipe needs a clearly horizontal move before the
        // container takes the gesture from an item.
        touchSlop = touchSlop * 5;

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            public void onLongPress(MotionEvent e) {
                // Drag starts only if an item received ACTION_DOWN and the listener does not
                // ignore it; the border is drawn at its slot first and the view is then brought to
                // front, so the dragged item draws above the border and the other items.
                if(clickMeta != null && (listener == null || !listener.ignoreItem(clickMeta))) {
                    selectedMeta = clickMeta;
                    showSelectedBorder(selectedMeta.index);
                    selectedMeta.itemView.bringToFront();
                    if (listener != null) {
                        listener.dragBegin(selectedMeta);
                    }
                    super.onLongPress(e);
                }
            };

            // Fed from the item touch listener before that listener's ACTION_UP case clears
            // clickMeta, so the tapped item's meta is still set here.
            public boolean onSingleTapUp(MotionEvent e) {
                if(listener != null) {
                    listener.click(clickMeta);
                }
                return super.onSingleTapUp(e);
            };
        });

        DisplayMetrics dm = UnitConverter.getDisplayMetrics(getContext());
        screenWidth = dm.widthPixels;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Takes whatever size the parent offers, with no minimum.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        final int width = getMeasuredWidth();

        // Each column gets an equal share of the inner width; with a width of 1080 and no padding,
        // each child gets 270 px.
        int childWidthSize = (width - getPaddingLeft() - getPaddingRight()) / colCount;

        int len = this.getChildCount();
        for(int i = 0; i < len; i++) {
            View child = getChildAt(i);
            int childHeightSize = getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int widthMode = MeasureSpec.EXACTLY;
            int heightMode = MeasureSpec.EXACTLY;
            int widthSize = childWidthSize;
            int heightSize = MeasureSpec.getSize(childHeightSize);
            // WRAP_CONTENT turns the size into an upper bound, a fixed dimension replaces the
            // column width or the offered height, and MATCH_PARENT keeps it exact.
            if (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                widthMode = MeasureSpec.AT_MOST;
            }
            if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                heightMode = MeasureSpec.AT_MOST;
            }
            if(lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                widthSize = lp.width;
            }
            if(lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                heightSize = lp.height;
            }
            int childWidthSizeSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
            int childHeightSizeSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
            child.measure(childWidthSizeSpec, childHeightSizeSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The width of this view is one page, and children on page p are shifted right by p *
        // width.
        final int width = r - l;
        final int height = b - t;

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();

        int childLeft = left;
        int childTop = innerPaddingTop;
        int pageIndex = 0;
        final int count = rowCount * colCount;
        if(firstLayout) {
            int len = this.getChildCount();
            for(int i = 0; i < len; i++) {
                View child = getChildAt(i);
                int cWidth = child.getMeasuredWidth();
                int cHeight = child.getMeasuredHeight();

                // Order matters: the page index is updated before the row wrap so the new row
                // starts on the new page, and the top reset comes after the wrap. With a 4 by 4
                // grid, at i = 16 the page becomes 1, left becomes left + width, top grows by one
                // row and is then reset to innerPaddingTop; at i = 4 only the row wrap applies.
                if(i != 0 && i % count == 0) {
                    pageIndex = i / count;
                }

                if(i != 0 && i % colCount == 0) {
                    childLeft = left + pageIndex * width;
                    // Rows advance by the current child's own measured height.
                    childTop += cHeight;
                }

                if(i != 0 && i % count == 0) {
                    childTop = innerPaddingTop;
                }

                child.layout(childLeft, childTop, childLeft + cWidth, childTop + cHeight);


                // metaList.get(i) matches child i because setAdapter added children and metas in
                // the same order.
                if(firstLayout) {
                    Rect rect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                    positionList.add(rect);
                    ItemMeta itemMeta = metaList.get(i);
                    itemMeta.rect = rect;
                }

                // Columns advance by each child's measured width.
                childLeft += cWidth;
            }
            firstLayout = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (touchState == TOUCH_STATE_REST) {
                    final int xDiff = (int) Math.abs(x - lastMotionX);
                    if (xDiff > touchSlop) {
                        touchState = TOUCH_STATE_SCROLLING;
                        return true;
                    }
                }

                break;

            case MotionEvent.ACTION_DOWN:
                // A down during a snap animation stops the page where it is; after abortAnimation
                // the scroller reports finished, so the state resets to REST here.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }

                touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                lastMotionX = x;
                lastMotionY = y;

                break;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final float x = ev.getX();
        final float y = ev.getY();

        // One tracker collects the whole gesture and is recycled when a scroll ends.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Crossing the slop only switches the state; lastMotionX is not updated here, so
                // the first scroll step covers the whole distance since the down point.
                if (touchState == TOUCH_STATE_REST) {
                    final int xDiff = (int) Math.abs(x - lastMotionX);
                    if (xDiff > touchSlop) {
                        touchState = TOUCH_STATE_SCROLLING;
                        break;
                    }
                }

                if (touchState == TOUCH_STATE_SCROLLING) {
                    // deltaX is positive when the finger moves left, which scrolls toward later
                    // pages.
                    int deltaX = (int) (lastMotionX - x);
                    lastMotionX = x;
                    lastMotionY = y;

                    int scrollPos = getScrollX();
                    // At or before the left edge (scrollX <= 0) the drag is damped to a third, so
                    // a 30 px finger move scrolls 10 px.
                    if(deltaX < 0) {
                        if(scrollPos > 0) {
                            scrollBy(deltaX, 0);
                        }
                        else {
                            scrollBy(deltaX/3, 0);
                        }
                    }
                    else if(deltaX > 0){
                        // Full speed only while another page lies to the right; with 3 pages of
                        // 1000 px that holds while scrollX < 2000, after which the drag is damped
                        // to a third.
                        int scrollMaxWidth = pageCount * getWidth();

                        if(scrollMaxWidth - scrollPos - getWidth() > 0) {
                            scrollBy(deltaX, 0);
                        }
                        else {
                            scrollBy(deltaX/3, 0);
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(touchState == TOUCH_STATE_SCROLLING) {
                    // Velocity in px per second. A fling faster than 1000 px/s moves one page
                    // against the finger direction whatever the distance; otherwise the nearest
                    // page wins, e.g. scrollX 1600 and width 1000 round to page 2.
                    velocityTracker.computeCurrentVelocity(1000);
                    int velocityX = (int)velocityTracker.getXVelocity();

                    int newIndex = currentPage;
                    if(velocityX > 1000) {
                        newIndex--;
                    }
                    else if(velocityX < -1000){
                        newIndex++;
                    }
                    else {
                        newIndex = (int)Math.round(getScrollX() * 1.0 / getWidth());
                    }

                    snapToPage(newIndex);
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }

                    touchState = TOUCH_STATE_REST;
                }
                break;
        }

        // Always claims the event so the container keeps getting the rest of the gesture.
        return true;
    }

    /**
     * Clamps the page to [0, pageCount - 1], or to 0 when there are no pages, and notifies the
     * listener even when the page is unchanged.
     */
    protected void snapToPage(int whichPage) {
        if(whichPage < 0) {
            whichPage = 0;
        }
        else if(whichPage >= pageCount) {
            if(pageCount > 0) {
                whichPage = pageCount - 1;
            }
            else {
                whichPage = 0;
            }
        }


        int old = currentPage;
        int newPage = whichPage;
        currentPage = whichPage;
        if(listener != null) {
            listener.pageChanged(old, newPage);
        }
        int newX = currentPage * getWidth();
        final int delta = newX - getScrollX();

        // 2 ms per pixel of travel, capped at one second: 300 px takes 600 ms and 800 px takes
        // 1000 ms.
        int dura = Math.abs(delta) * 2;
        if(dura > 1000) {
            dura = 1000;
        }

        scroller.startScroll(getScrollX(), getScrollY(), delta, getScrollY(), dura);
        // The scroll itself is advanced frame by frame in computeScroll.
        invalidate();
    }

    public List<ItemMeta> getMetaList() {
        return metaList;
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    public void computeScroll() {
        // Each drawn frame moves the scroll to the scroller's position and asks for another frame
        // until computeScrollOffset reports the animation is done.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Rebuilds everything from the adapter: old children and slot data are dropped, and
     * firstLayout makes the next onLayout record fresh slot rectangles.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        removeAllViews();

        firstLayout = true;
        positionList.clear();
        metaList.clear();

        int len = adapter.getCount();

        for(int i = 0; i < len; i++) {
            final View child = adapter.getView(i, null, this);
            // Each child gets its own listener, so offsetX and offsetY belong to that child and
            // hold the distance from the finger to its slot corner at the down.
            child.setOnTouchListener(new OnTouchListener() {
                float offsetX;
                float offsetY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Converted into this container's content coordinates, the same space as the
                    // rects in positionList and metaList.
                    final float x = event.getX() + v.getLeft();
                    final float y = event.getY() + v.getTop();
                    boolean ret = false;
                    // The detector sees every event of the item's gesture so it can report long
                    // presses and taps.
                    gestureDetector.onTouchEvent(event);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // Finds the meta for this child and stores the grip offset; returning
                            // true claims the stream so MOVE and UP reach this listener.
                            int len = metaList.size();
                            for(int i = 0; i < len; i++) {
                                ItemMeta meta = metaList.get(i);
                                if(meta.itemView.equals(child)) {
                                    clickMeta = meta;
                                    Rect rect = meta.rect;
                                    offsetX = rect.left - x;
                                    offsetY = rect.top - y;
                                }
                            }
                            ret = true;

                            break;
                        }

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // Ends a drag: any pending page switch is cancelled, and unless
                            // dragEnd returns true the view animates to the slot of its current
                            // index.
                            if(selectedMeta != null) {
                                if(isWaitSwitch) {
                                    CMBaseApplication.uiHandler.removeCallbacks(switchRunnable);
                                    isWaitSwitch = false;
                                }

                                if(listener == null || !listener.dragEnd(selectedMeta)) {
                                    selectedMeta.resetPosition();
                                }
                                selectedMeta = null;
                                hideSelectedBorder();
                            }
                            clickMeta = null;

                            break;

                        case MotionEvent.ACTION_MOVE:
                            if(selectedMeta != null) {
                                // Stops onInterceptTouchEvent from taking the gesture for page
                                // scrolling while an item is dragged.
                                requestDisallowInterceptTouchEvent(true);
                                View itemView = selectedMeta.itemView;
                                // Adding the stored offset keeps the grip point; grabbing 20 px
                                // right of the slot's left edge gives offsetX = -20.
                                int left = (int)(offsetX + x);
                                int top = (int)(offsetY + y);
                                itemView.layout(left, top, left + itemView.getWidth(), top + itemView.getHeight());
                                int inteSectedIndex = -1;

                                // Takes the first slot whose rect contains the finger and whose
                                // item is not ignored; each meta's rect is its current slot
                                // because changeIndex updates it.
                                int len = metaList.size();
                                for(int i = 0; i < len; i++) {
                                    ItemMeta meta = metaList.get(i);
                                    if(meta.rect.contains((int)x, (int)y)) {
                                        if(listener == null || !listener.ignoreItem(meta)) {
                                            inteSectedIndex = meta.index;
                                            break;
                                        }
                                    }
                                }

                                // not over any item: drop after the last visible one
                                if(inteSectedIndex == -1) {
                                    int visibleCount = 0;
                                    for(ItemMeta meta : metaList) {
                                        if(meta.itemView.getVisibility() == View.VISIBLE) {
                                            visibleCount++;
                                        }
                                    }

                                    // With 10 visible items the target becomes index 9.
                                    inteSectedIndex = visibleCount - 1;
                                }

                                // changeIndex moves the selected meta to the target position, and
                                // every other meta between the old and new positions moves one
                                // slot toward the gap. Moving from 2 to 5 leaves the former 3, 4
                                // and 5 at list positions 2, 3 and 4; their indices are
                                // decremented to match, and position 5 holds the dragged item,
                                // which is skipped.
                                if(inteSectedIndex != selectedMeta.index) {
                                    int selectedIndex = selectedMeta.index;
                                    int targetIndex = inteSectedIndex;
                                    selectedMeta.changeIndex(targetIndex);
                                    showSelectedBorder(targetIndex);
                                    for(int i = Math.min(selectedIndex, targetIndex); i <= Math.max(selectedIndex, targetIndex); i ++) {
                                        ItemMeta itemMeta = metaList.get(i);
                                        View tmpView = itemMeta.itemView;
                                        if(!tmpView.equals(itemView)){
                                            if(selectedIndex < targetIndex) {
                                                itemMeta.index = itemMeta.index - 1;
                                                itemMeta.changeIndex(itemMeta.index);
                                            }
                                            else {
                                                itemMeta.index = itemMeta.index + 1;
                                                itemMeta.changeIndex(itemMeta.index);
                                            }
                                            itemMeta.resetPosition();
                                        }
                                    }
                                }

                                int rawX = (int)event.getRawX();

                                // near the screen edge: switch pages after a delay
                                boolean isSwitch = false;
                                // True inside switchSlop of either screen edge; with a width of
                                // 1080, rawX < 50 or rawX > 1030.
                                if(!(rawX - switchSlop >= 0 && rawX + switchSlop <= screenWidth)) {
                                    isSwitch = true;
                                }

                                // Entering the band schedules one runnable after 1000 ms. It snaps
                                // one page toward the edge captured in rawX and reposts itself
                                // every 2000 ms until the finger leaves the band or the drag ends;
                                // snapToPage clamps at the first and last page.
                                if(isSwitch && !isWaitSwitch) {
                                    isWaitSwitch = true;
                                    switchRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if(rawX - switchSlop < 0) {
                                                snapToPage(currentPage - 1);
                                            }
                                            else {
                                                snapToPage(currentPage + 1);
                                            }
                                            CMBaseApplication.uiHandler.postDelayed(switchRunnable, 2000);
                                        }
                                    };
                                    CMBaseApplication.uiHandler.postDelayed(switchRunnable, 1000);
                                }
                                else if(!isSwitch && isWaitSwitch) {
                                    isWaitSwitch = false;
                                    CMBaseApplication.uiHandler.removeCallbacks(switchRunnable);
                                }

                                if(listener != null) {
                                    listener.drag(selectedMeta, event);
                                }
                            }
                            ret = true;
                            break;
                    }

                    return ret;
                }
            });
            addView(child);

            ItemMeta itemMeta = new ItemMeta();
            itemMeta.index = i;
            itemMeta.itemView = child;
            itemMeta.data = adapter.getItem(i);
            metaList.add(itemMeta);
        }

        // Pages needed for all children, rounded up: 17 items at 16 per page give 2, and no items
        // give 0.
        pageCount = (int)Math.ceil(this.getChildCount() * 1.0 / (rowCount * colCount));
    }

    /**
     * Creates the border view on first use and lays it out directly over the slot rect; an index
     * beyond positionList leaves it where it was.
     */
    protected void showSelectedBorder(int index) {
        if(selectedBorderView == null) {
            selectedBorderView = new ImageView(getContext());
            int paddingValue = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 5);
            selectedBorderView.setPadding(paddingValue, paddingValue, paddingValue, paddingValue);
            selectedBorderView.setImageResource(R.drawable.app_selected_border);
            addView(selectedBorderView);
        }

        // Re-adds the border after setAdapter's removeAllViews has detached it; on first creation
        // it already has a parent, so it is not added twice.
        if(selectedBorderView.getParent() == null) {
            addView(selectedBorderView);
        }

        if(index < positionList.size()) {
            Rect rect = positionList.get(index);
            selectedBorderView.setVisibility(View.VISIBLE);
            selectedBorderView.layout(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    /**
     * Links a child view and its adapter item to a slot index and rect, using the enclosing view's
     * positionList and metaList.
     */
    public class ItemMeta {
        public int index;
        public Rect rect;
        public View itemView;
        public Object data;
        public ValueAnimator animator;

        /**
         * Needs index < positionList.size(). Removing first shifts the later metas left, then
         * insertion puts this meta at position index, so list position and index agree.
         */
        public void changeIndex(int index) {
            this.index = index;
            rect = positionList.get(index);
            metaList.remove(this);
            metaList.add(index, this);
        }

        /**
         * Moves the view's top-left corner linearly from its current spot to rect over 500 ms
         * without changing its size; going from left 100 to 300 at ratio 0.25 gives 150. A
         * previous animation is cancelled so two animations do not both lay out the view.
         */
        public void resetPosition() {
            final int left = itemView.getLeft();
            final int top = itemView.getTop();
            final Rect tarRect = rect;
            ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(500);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float ratio = (Float)animation.getAnimatedValue();
                    int tmpLeft = (int)(left + (tarRect.left - left) * ratio);
                    int tmpTop = (int)(top + (tarRect.top - top) * ratio);
                    itemView.layout(tmpLeft, tmpTop, tmpLeft+itemView.getWidth(), tmpTop+itemView.getHeight());
                }
            });
            if(animator != null) {
                animator.cancel();
            }
            this.animator = anim;
            anim.start();
        }
    }

    /**
     * The border is made invisible rather than removed, so it is reused on the next long press,
     * which is what creates it.
     */
    protected void hideSelectedBorder() {
        selectedBorderView.setVisibility(View.INVISIBLE);
    }

    public void setOnDesktopViewListener(DesktopViewListener listener) {
        this.listener = listener;
    }

    /**
     * Base listener whose hooks do nothing by default; callers override the ones they need.
     */
    public class DesktopViewListener {
        protected void pageChanged(int oldIndex, int newIndex){}
        protected void dragBegin(ItemMeta selectedMeta){}
        protected void drag(ItemMeta selectedMeta, MotionEvent event){}

        /**
         * return true will ignore resetPosition
         */
        protected boolean dragEnd(ItemMeta selectedMeta){return false;}

        protected void click(ItemMeta clickMeta) {}

        /**
         * Returning true keeps the item from being dragged by long press and from counting as a
         * drop target.
         */
        protected boolean ignoreItem(ItemMeta itemMeta) {return false;}
    }

    /**
     * Linear search comparing the given object with each meta's adapter item via equals; returns
     * null when none matches, and data must be non-null because equals is called on it.
     */
    public ItemMeta getMetaByData(Object data) {
        for(ItemMeta itemMeta : metaList) {
            if(data.equals(itemMeta.data)) {
                return itemMeta;
            }
        }

        return null;
    }

    public int getCurrentPage() {
        return currentPage;
    }
}
