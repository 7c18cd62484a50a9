/*
 * Draws a progress ring in one color: a thin circle of 14 dp radius, a thicker arc that grows
 * clockwise from the top as process rises, and a small filled square at the center. setProcess and
 * setColor store their value and invalidate, so onDraw repaints with it.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.util.UnitConverter;

/**
 * 显示圆形进度
 */
public class CircleProcessView extends View {
    // 进度
    private int process;
    // 画笔
    private Paint paint;
    private Context context;
    /**
     * Assigned before the constructor body runs, so initialize can apply it to the paint.
     */
    private int color = ATCompileUtil.ATColor.COMMON_BG;

    public CircleProcessView(Context context) {
        // Delegates so that both constructors create the paint and reset progress to 0.
        this(context, null);
    }

    public CircleProcessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        paint = new Paint();
        initialize();
    }

    private void initialize() {
        process = 0;
        paint.setAntiAlias(true);// 设置画笔为抗锯齿
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the width serves as both the x and the y of the center.
        int center = getWidth() / 2;// 圆心的x坐标
        paint.setStyle(Paint.Style.STROKE);
        int width = 1;
        paint.setStrokeWidth(width);
        canvas.drawCircle(center, center, UnitConverter.dip2px(context, 14), paint);

        paint.setStrokeWidth(5);

        // The sweep is 3.6 degrees per unit, so 0 to 100 maps to a full turn starting at -90 (the
        // top); e.g. 25 gives 90 degrees.
        canvas.drawArc(new RectF(4, 4, getWidth() - 5, getHeight() - 5), -90, 3.6f * process, false, paint);
        paint.setStyle(Paint.Style.FILL);
        // A 10 px square centered on the same point as the circle.
        canvas.drawRect(new RectF(center - 5, center - 5, center + 5, center + 5), paint);
        super.onDraw(canvas);
    }

    /**
     * @return the process
     */
    public int getProcess() {
        return process;
    }

    /**
     * @param process the process to set
     */
    public void setProcess(int process) {
        this.process = process;
        invalidate();
    }

    /**
     * @return the color
     */
    public int getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }
}
