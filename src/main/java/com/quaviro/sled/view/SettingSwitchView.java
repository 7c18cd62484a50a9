/*
 * Draws an on/off switch: an inner layout holding a background image and two labels slides
 * horizontally inside a rounded clip with a gray border. The checked state starts true with the
 * inner layout unscrolled. Unchecking scrolls it by slideLength and checking scrolls it back,
 * animated by a Scroller that the inner layout's computeScroll drives. Clicks toggle the state
 * with animation and then notify the listener, while setChecked changes the state without any
 * callback.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.quaviro.sled.reflect.ClassesMatcher;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.UnitConverter;

import java.lang.reflect.Method;

public class SettingSwitchView extends RelativeLayout
{
	/**
	 * True matches the inner layout's initial scroll of 0, so no scroll is needed at startup.
	 */
	protected boolean isChecked = true;
	protected Path borderPath;
	protected Path clipPath;
	protected Paint borderPaint;
	protected int borderColor = 0xffbfbfbf;
	protected View contentView;
	protected View borderView;
	protected Scroller scroller;
	/**
	 * Static, so each instance's initialize overwrites it with 32dp in pixels for its own context.
	 */
	protected static int slideLength;
	protected OnCheckedChangedListener onCheckedChangedListener;
	
	public SettingSwitchView(Context context)
	{
		super(context);
		initialize();
	}
	
	public SettingSwitchView(Context context,
			AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	public SettingSwitchView(Context context,
			AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize()
	{
		setClickable(true);
		// ViewGroups skip onDraw by default, and this makes onDraw run so the clip path is
		// applied.
		setWillNotDraw(false);
		setBackgroundColor(Color.TRANSPARENT);
		try
		{
			// setLayerType is called only when reflection finds it on View. The software layer
			// lets clipPath work where a hardware canvas would reject it.
			Method method = Reflector.Cache.getMethod(View.class, "setLayerType", new ClassesMatcher(new Class[]{int.class, Paint.class}));
			if(method != null) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		slideLength = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 32);
		//设置可以滚动
		scroller = new Scroller(getContext());
		RelativeLayout layout = new RelativeLayout(getContext())
		{

			@Override
			public void computeScroll()
			{
				// Each frame moves the inner layout to the scroller's current x and posts another
				// redraw until the scroll ends. The unqualified scrollTo scrolls the inner layout,
				// not the switch.
				if (scroller.computeScrollOffset())
				{
					scrollTo(scroller.getCurrX(), scroller.getCurrY());
					postInvalidate();
				}
			}
		};
		
		// The id lets the off label align its right edge with the background image, and it only
		// has to be unique within the inner layout.
		int bgViewId = 99;
		int margin = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 10);
		ImageView bgView = new ImageView(getContext());
		bgView.setId(bgViewId);
		bgView.setImageResource(R.drawable.switch_view2);
		layout.addView(bgView);
		
		TextView onTextView = new TextView(getContext());
		onTextView.setTextColor(Color.WHITE);
		onTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		onTextView.setText("开");
		RelativeLayout.LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		rlp.leftMargin = margin;
		layout.addView(onTextView, rlp);
		
		TextView offTextView = new TextView(getContext());
		offTextView.setTextColor(Color.WHITE);
		offTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		offTextView.setText("关");
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		rlp.addRule(ALIGN_RIGHT, bgViewId);
		rlp.rightMargin = margin;
		layout.addView(offTextView, rlp);
		
		contentView = layout;
		
		rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(layout, rlp);
		
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(2.0f);
		borderPaint.setColor(borderColor);
		borderPaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Clip and border share one rounded rectangle that is 67.33dp wide, spans the full view
		// height and has 6px corners, rebuilt whenever the size changes.
		int length = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 67.33f);
		clipPath = new Path();
		clipPath.addRoundRect(new RectF(0, 0, length, getHeight()), 6, 6, Path.Direction.CW);
		borderPath = clipPath;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		//硬件加速的画布可能不支持裁剪，此时只记录日志
		try
		{
			canvas.clipPath(clipPath);
		}
		catch (Exception e)
		{
			LogPrint.warning(getClass().getName(), "GLES20Canvas.UnsupportedOperationException");
		}
		super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// The border is drawn after the children so it sits on top of the sliding content.
		canvas.drawPath(borderPath, borderPaint);
	}
	
	@Override
	public boolean performClick()
	{
		// The state flips before the listener runs, so the listener receives the new value, and
		// super.performClick then fires any plain click listener.
		setChecked(!isChecked, true);
		if(onCheckedChangedListener != null)
			onCheckedChangedListener.onChanged(this, isChecked);
		contentView.invalidate();
		return super.performClick();
	}
	
	public void setChecked(boolean value)
	{
		// Jumps without animation: with a 0 ms duration, the next computeScroll lands on the final
		// position at once.
		setChecked(value, false);
	}
	
	public void setChecked(boolean value, boolean needAnimate) 
	{
		// Setting the current value again does nothing. From checked at scroll 0, unchecking
		// scrolls by slideLength - 0; from unchecked at scroll slideLength, checking scrolls by 0
		// - slideLength, back to 0.
		if(isChecked != value)
		{
			isChecked = value;
			if(isChecked)
			{
				scroller.startScroll(contentView.getScrollX(), 0, 0 - contentView.getScrollX(), 0, needAnimate ? 200 : 0);
			}
			else
			{
				scroller.startScroll(contentView.getScrollX(), 0, slideLength - contentView.getScrollX(), 0, needAnimate ? 200 : 0);
			}
			// Invalidating the inner layout triggers its computeScroll, which runs the scroll
			// frames.
			contentView.invalidate();
		}
	}
	
	public boolean isChecked()
	{
		return isChecked;
	}
	
	public void setOnCheckedChangedListener(OnCheckedChangedListener listener) 
	{
		this.onCheckedChangedListener = listener;
	}

	/**
	 * Calls the listener once with the current state and does not keep it, so later toggles are
	 * not reported to it.
	 */
	public void setCilckListener (OnCheckedChangedListener listener) {
		if(listener != null){
			listener.onChanged(this, isChecked);
			contentView.invalidate();
		}
	}

	public void setOnCilck (boolean click) {
		this.setClickable(click);
	}

	public static interface OnCheckedChangedListener
	{
		void onChanged(View view, boolean isChecked);
	}
}
