/*
 * Draws a one-pixel divider in the list_split_line colour between RecyclerView items laid out by a
 * LinearLayoutManager. getItemOffsets reserves a gap before every item except the one at adapter
 * position 0. onDrawOver then paints a rectangle into that gap for each attached child, after the
 * children themselves are drawn. In vertical lists the line starts leftPaddingPx in from the
 * padded left edge, leaving the left part of the gap unpainted.
 */
package com.quaviro.sled.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.util.UnitConverter;

/**
 * 填充线
 */

public class LeftPaddingDividerItemDecoration extends RecyclerView.ItemDecoration{

    private boolean mShowFirstDivider = false;
    private boolean mShowLastDivider = false;
    private Paint paint;
    private int dividerHeight = 1;
    private int dividerWidth = 1;
    private RecyclerView.Adapter adapter;
    /**
     * Left inset of vertical dividers in pixels, converted from the dip value given to the
     * constructor.
     */
    private int leftPaddingPx;

    public LeftPaddingDividerItemDecoration(RecyclerView.Adapter adapter, int dip){
        this.adapter = adapter;
        leftPaddingPx = (int)UnitConverter.applyDimension(BaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, dip);
        paint = new Paint();
        paint.setColor(BaseApplication.Instance.getResources().getColor(R.color.list_split_line));
    }

    /**
     * @Description: called when child views were measured + changed the position of the children of recyclerview
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int itemPos = parent.getChildPosition(view);
        // Positions below 1 cover the first item and -1, the no-position result for a view
        // detached from the adapter; neither gets a gap.
        if (itemPos < 1) {
            return;
        }
        // Reserves one pixel above each item in vertical lists, or one pixel to its left in
        // horizontal lists.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.top = dividerHeight;
        } else {
            outRect.left = dividerWidth;
        }
    }

    /**
     * @Description: called when recyclerview.Itemdecoration onDraw performed
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        //确定方向
        int viewStart = 0;
        int viewEnd = 0;
        int dividerStart = 0;
        int dividerEnd = 0;
        LinearLayoutManager layoutManager = (LinearLayoutManager)parent.getLayoutManager();
        int orientation = getOrientation(parent);
        int dividerCount = parent.getChildCount();
        int dividerSize;
        if (orientation == LinearLayoutManager.VERTICAL) {
            dividerSize = dividerHeight;
            // With paddingLeft 0 and leftPaddingPx 32, the line runs from x 32 to the inner edge
            // of the right padding.
            viewStart = parent.getPaddingLeft() + leftPaddingPx;
            viewEnd = parent.getWidth() - parent.getPaddingRight();
        } else {
            dividerSize = dividerWidth;
            dividerStart = parent.getPaddingTop();
            dividerEnd = parent.getHeight() - parent.getPaddingBottom();
        }
        // Skipping is by child index, so the first child currently on screen gets no line even
        // when it is not at adapter position 0 and has a gap reserved.
        boolean skipFirst = mShowFirstDivider ? false : true;
        for (int i =  skipFirst ? 1:0; i < dividerCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The line fills the pixel row just above the child's top margin: top 100 with
                // margin 0 gives a rectangle from y 99 to 100.
                dividerStart = child.getTop() - params.topMargin - dividerHeight;
                dividerEnd = dividerStart + dividerSize;
            } else {
                // In horizontal mode the line spans the parent's padded height in the gap reserved
                // just left of the child's left margin.
                viewStart = child.getLeft() - params.leftMargin - dividerWidth;
                viewEnd = viewStart + dividerSize;
            }
            drawLine(c, viewStart, dividerStart, viewEnd, dividerEnd, paint, layoutManager.getPosition(child));
        }
    }

    /**
     * Subclasses can override this to draw per adapter position; the default fills the rectangle
     * with the given paint.
     */
    protected void drawLine(Canvas c, int viewStart, int dividerStart, int viewEnd,
                            int dividerEnd, Paint paint, int position){
        c.drawRect(viewStart, dividerStart, viewEnd, dividerEnd, paint);
    }

    /**
     * Used by both getItemOffsets and onDrawOver. Subclasses of LinearLayoutManager, such as
     * GridLayoutManager, pass the check; any other layout manager throws.
     */
    private int getOrientation(RecyclerView parent) {
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager)parent.getLayoutManager();
        return layoutManager.getOrientation();
    }

}
