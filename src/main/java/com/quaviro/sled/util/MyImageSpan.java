/*
 * An ImageSpan that scales its picture to the TextView's text size and makes its text range
 * clickable. getDrawable compares the view's text size with nowSize and, when they differ, redraws
 * originalDrawable into a bitmap scaled by textSize / stSize, then caches the result. appendTo
 * replaces the click and image spans already on the range with this span and a ClickableSpan that
 * calls onClick. setClickState shows the pressed look for 200 ms through the application's UI
 * handler.
 */
package com.quaviro.sled.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;

public class MyImageSpan extends ImageSpan {
    /**
     * An empty state set puts the drawable back to its normal look after a press.
     */
    protected final int[] NORMAL_STATE_SET = {};
    protected final int[] CHECKED_STATE_SET = {android.R.attr.state_pressed,android.R.attr.state_checked};
    /**
     * Text size, in pixels, at which the picture keeps its natural size: textSize 48 gives a scale
     * of 48 / 32 = 1.5.
     */
    protected float stSize = 32;

    protected Drawable originalDrawable;
    protected Drawable cacheDrawable;
    protected TextView textView;
    protected float nowSize;

    public MyImageSpan(Drawable drawable, TextView textView) {
        super(drawable);

        this.originalDrawable = drawable;
        this.cacheDrawable = drawable;
        this.textView =textView;
        // nowSize starts at the base size, so the first getDrawable scales to the current text size.
        nowSize= stSize;
    }

    /**
     * Old spans are removed first so the range never holds two images or two click handlers.
     */
    public void appendTo(SpannableStringBuilder ssb, int start, int end) {
        ClickableSpan[] click_spans = ssb.getSpans(start, end, ClickableSpan.class);
        for (ClickableSpan c_span : click_spans) {
            ssb.removeSpan(c_span);
        }
        MyImageSpan []image_spans = ssb.getSpans(start,end,MyImageSpan.class);
        for (MyImageSpan span : image_spans) {
            ssb.removeSpan(span);
        }

        //1.添加图片
        ssb.setSpan(this, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        //2.添加点击事件
        ClickableSpan click_span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                MyImageSpan.this.onClick();
            }
        };
        ssb.setSpan(click_span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Does nothing here; subclasses override it to react to a tap.
     */
    protected void onClick(){

    }

    public void setClickState(){
        // Uses getDrawable so that the state change lands on the drawable now being drawn, which
        // may be a scaled copy.
        final Drawable drawable = getDrawable();
        drawable.setState(CHECKED_STATE_SET);
        textView.invalidate();
        CMBaseApplication.Instance.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawable.setState(NORMAL_STATE_SET);
                textView.invalidate();
            }
        },200);
    }

    @Override
    public Drawable getDrawable(){

        // Rescales only when the text size changes, so repeated draws reuse cacheDrawable.
        if(nowSize!=textView.getTextSize()){
            nowSize= textView.getTextSize();
            cacheDrawable=zoomDrawable(originalDrawable, nowSize/stSize);
        }
        return cacheDrawable;
    }

    protected Bitmap drawableToBitmap(Drawable drawable){
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables that are not opaque get ARGB_8888 to keep transparency; opaque ones use
        // RGB_565, which has no alpha channel and uses less memory.
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        // Bounds must be set before draw, or the drawable draws into its old or empty bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    protected Drawable zoomDrawable(Drawable drawable,float scale){
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap oldbmp = drawableToBitmap(drawable);

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // A 64x64 picture scaled by 1.5 becomes 96x96; filtering smooths the scaled pixels.
        Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, w, h, matrix, true);
        BitmapDrawable newDrawable = new BitmapDrawable(newbmp);
        // The span takes its size from these bounds, so they must match the scaled bitmap.
        newDrawable.setBounds(0, 0, newbmp.getWidth(), newbmp.getHeight());
        return newDrawable;
    }
}
