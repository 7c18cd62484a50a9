/*
 * Draws an on/off switch whose label strip slides sideways inside a rounded frame. initialize
 * builds an inner scrolling container holding an image, with an on label near its left edge and an
 * off label near its right edge. onSizeChanged builds the rounded path that onDraw clips to and
 * dispatchDraw strokes as the border. A click flips isChecked, and setChecked starts the Scroller
 * toward scroll position 0 for on or slideLength for off. The container's computeScroll then
 * applies the scroller's offset frame by frame.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.reflect.ClassesMatcher;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.UnitConverter;

import java.lang.reflect.Method;

public class ContactSwitchView1 extends RelativeLayout{
	/**
	 * Static, so all instances share one value; each constructor recomputes it as 32dp.
	 */
	protected static int slideLength;
	protected Scroller scroller;
	protected View borderView;
	protected View contentView;
	protected Path clipPath;
	protected Path borderPath;
	protected Paint borderPaint;
	/**
	 * Starts true to match the container's initial scroll offset of 0.
	 */
	protected boolean isChecked = true;
	protected OnCheckedChangedListener onCheckedChangedListener;
	protected int borderColor = 0xFFBFBFBF;
	
	public ContactSwitchView1(Context context) {
		super(context);
		initialize();
	}
	
	public ContactSwitchView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ContactSwitchView1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize(){
		setClickable(true);
		setWillNotDraw(false);
		setBackgroundColor(0);
		try {
			// The method is first looked up by reflection, and the software layer is set only when
			// View has setLayerType, so the rounded clipPath in onDraw is applied on a software
			// canvas.
			Method setLayerTypeMethod = Reflector.Cache.getMethod(View.class, "setLayerType", new ClassesMatcher(new Class[]{int.class, Paint.class}));
			if(setLayerTypeMethod != null){
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		slideLength = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 32);
		scroller = new Scroller(getContext());
		RelativeLayout contentContainer = new RelativeLayout(getContext()){
			@Override
			public void computeScroll() {
				// computeScrollOffset returns false once the scroll has finished, which ends the
				// redraw loop that postInvalidate keeps going.
				if(scroller.computeScrollOffset()){
					scrollTo(scroller.getCurrX(), scroller.getCurrY());
					postInvalidate();
				}
			}
		};
		
		int spacing = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 10);
        // A fixed id lets the off label's ALIGN_RIGHT rule refer to the image.
        final int imageViewId = 99;
		ImageView imageView = new ImageView(getContext());
		imageView.setId(imageViewId);
		imageView.setImageResource(R.drawable.contact_switch_view1);
		contentContainer.addView(imageView);
		
		TextView textView = new TextView(getContext());
		textView.setTextColor(0xFFFFFFFF);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textView.setText(getResources().getString(R.string.contact_switchview1_on));
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		textParams.leftMargin = spacing;
		contentContainer.addView(textView, textParams);
		
		textView = new TextView(getContext());
		textView.setTextColor(0xFFFFFFFF);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		textView.setText(getResources().getString(R.string.contact_switchview1_off));
		textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// The off label's right edge lines up with the image's right edge, inset by the 10dp
		// spacing, while the on label sits 10dp in from the left.
		textParams.addRule(RelativeLayout.ALIGN_RIGHT, imageViewId);
		textParams.rightMargin = spacing;
		contentContainer.addView(textView, textParams);
		
		this.contentView = contentContainer;
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		addView(contentContainer, contentParams);
		
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(2.0f);
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The frame is 67.33dp wide whatever w is, and as tall as the view, with 4dp corners.
		int length = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 67.33f);
		int corner = (int)UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 4);
		clipPath = new Path();
		clipPath.addRoundRect(new RectF(0, 0, length, getHeight()), corner, corner, Path.Direction.CW);
		// The border reuses the same Path object as the clip, so both always have one shape.
		borderPath = clipPath;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// If clipPath throws, the exception is printed and drawing goes on unclipped.
			canvas.clipPath(clipPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, so the border lies over the sliding content.
		canvas.drawPath(borderPath, borderPaint);
	}

	@Override
	public boolean performClick() {
		// The listener sees the new value, and the invalidate that follows makes the container
		// draw, so its computeScroll starts stepping the scroller.
		setChecked(!isChecked, true);
		if(onCheckedChangedListener != null)
			onCheckedChangedListener.onChanged(this, isChecked);
		contentView.invalidate();
		return super.performClick();
	}
	
	public void setChecked(boolean value, boolean needAnimate){
		if(isChecked != value){
			isChecked = value;
			int duration = 200;
			// Example: at density 2, slideLength is 64px; switching off from scrollX 0 scrolls by
			// +64 over 200ms, and switching back on from 64 scrolls by -64. A duration of 0 jumps
			// at once, and passing the current value does nothing.
			if(isChecked)
				scroller.startScroll(contentView.getScrollX(), 0, 0 - contentView.getScrollX(), 0, needAnimate?duration : 0);
			else
				scroller.startScroll(contentView.getScrollX(), 0, slideLength - contentView.getScrollX(), 0, needAnimate?duration : 0);
		}
	}
	
	public boolean isChecked(){
		return isChecked;
	}
	
	public void setOnCheckedChangedListener(OnCheckedChangedListener l){
		onCheckedChangedListener = l;
	}
	
	public interface OnCheckedChangedListener{
		void onChanged(View buttonView, boolean isChecked);
	}
}
