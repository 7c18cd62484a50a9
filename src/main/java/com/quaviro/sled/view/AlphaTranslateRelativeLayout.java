/*
 * Animates a layout in or out by wiping a soft-edged transparent rectangle across a snapshot of
 * itself. startAnimate first has beforeAnimate draw the layout into two bitmaps and make every
 * descendant INVISIBLE, then runs an Animation that moves rectf on each frame. While rectf is set,
 * onDraw refills bitmap from rawBitmap, clears the area under rectf and draws the result in place
 * of the normal drawing. When the animation ends, the layout's own visibility is set; 100 ms later
 * rectf is dropped and every descendant is shown again. show and hide differ only in the inversion
 * flag.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.util.UnitConverter;

public class AlphaTranslateRelativeLayout extends RelativeLayout {
	/**
	 * How far, in pixels, the wipe rectangle reaches past three edges of the view, so the blurred
	 * edges on those sides fall outside it. The edge that sweeps across the view has no margin.
	 */
	protected static final float margin = 20;
	public static enum Direction
	{
		LEFT,
		TOP,
		RIGHT,
		BOTTOM
	}
	
	protected Paint paint;
	protected Bitmap rawBitmap;
	protected Bitmap bitmap;
	protected Canvas canvas;
	protected RectF rectf;
	protected RectF rawRectf;
	protected Direction direction = Direction.RIGHT;

	public AlphaTranslateRelativeLayout(Context context) {
		super(context);
		
		initialize();
	}

	public AlphaTranslateRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}

	public AlphaTranslateRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize();
	}
	
	protected void initialize()
	{
		// ViewGroups skip onDraw by default; this lets the override below run.
		setWillNotDraw(false);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
	    // SRC_OUT with a fully transparent colour clears whatever it is drawn over. The 15px blur
	    // softens the edges of the cleared rectangle.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
	    paint.setColor(0x00000000);
		paint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
	}
	
	public void setDirection(Direction value)
	{
		direction = value;
	}

	/**
	 * Width and height fall back from the laid-out size to the measured size, then to 100 x 42 dp,
	 * so the bitmaps always get a positive size. Both snapshots are drawn before the descendants
	 * are hidden, so they hold the full content.
	 */
	protected void beforeAnimate() 
	{
		{
	        int width = getWidth();
	        int height = getHeight();
	        
	        if(width <= 0 || height <= 0)
	        {
	        	width = getMeasuredWidth();
	        	height = getMeasuredHeight();
	        }
	        
	        if(width <= 0 || height <= 0)
	        {
	        	width = UnitConverter.dip2px(getContext(), 100);
	        	height = UnitConverter.dip2px(getContext(), 42);
	        }
	        
	        rawBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        Canvas cv = new Canvas(rawBitmap);
	        draw(cv);
	        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        canvas = new Canvas(bitmap);
	        draw(canvas);
	        for(int i = 0, len = getChildCount(); i < len; i++)
	        {
	        	setAllViewWillNotDraw(getChildAt(i), true);
	        }
		}
	}
	
	/**
	 * Sets INVISIBLE or VISIBLE on the view and, recursively, on every descendant.
	 */
	protected void setAllViewWillNotDraw(View view, boolean willNotDraw) {
		view.setVisibility(willNotDraw ? View.INVISIBLE : View.VISIBLE);
		if(view instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup)view;
			for(int i = 0, len = viewGroup.getChildCount(); i < len; i++)
			{
				setAllViewWillNotDraw(viewGroup.getChildAt(i), willNotDraw);
			}
		}
	}
	
	/**
	 * Every descendant ends VISIBLE, whatever its visibility was before the animation.
	 */
	protected void afterAnimate()
	{
		for(int i = 0, len = getChildCount(); i < len; i++)
        {
        	setAllViewWillNotDraw(getChildAt(i), false);
        }
	}

	/**
	 * inversion false reveals and true hides. With RIGHT and width 200, a reveal starts with
	 * rawRectf covering the whole view, so nothing shows. At interpolatedTime 0.25 the rectangle's
	 * left edge is at 50, so columns 0 to 50 show, and at 1 the rectangle sits past the right
	 * edge. When inverted, the offset runs from the full width back to 0, covering the view again.
	 */
	protected void startAnimate(final boolean inversion, long durationMillis)
	{
		beforeAnimate();
		switch(direction)
		{
			case LEFT:
				rawRectf = new RectF(-margin, -margin, getWidth(), getHeight() + margin);
				break;
			case RIGHT:
				rawRectf = new RectF(0, -margin, getWidth() + margin, getHeight() + margin);
				break;
			case TOP:
				rawRectf = new RectF(-margin, -margin, getWidth() + margin, getHeight());
				break;
			case BOTTOM:
				rawRectf = new RectF(-margin, 0, getWidth() + margin, getHeight() + margin);
				break;
		}
		// rectf is a working copy moved on each frame; rawRectf keeps the start position that the
		// offsets are added to.
		rectf = new RectF(rawRectf.left, rawRectf.top, rawRectf.right, rawRectf.bottom);
        Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(rectf != null)
				{
					switch(direction)
					{
						case LEFT:
							if(inversion == false)
							{
								float offset = interpolatedTime * (-getWidth());
					            rectf.left = rawRectf.left + offset;
					            rectf.right = rawRectf.right + offset;
							}
							else
							{
								float offset = (1.f - interpolatedTime) * (-getWidth());
					            rectf.left = rawRectf.left + offset;
					            rectf.right = rawRectf.right + offset;
							}
							break;
						case RIGHT:
							if(inversion == false)
							{
								float offset = interpolatedTime * getWidth();
					            rectf.left = rawRectf.left + offset;
					            rectf.right = rawRectf.right + offset;
							}
							else
							{
								float offset = (1.f - interpolatedTime) * getWidth();
					            rectf.left = rawRectf.left + offset;
					            rectf.right = rawRectf.right + offset;
							}
							break;
						case TOP:
							if(inversion == false)
							{
								float offset = interpolatedTime * (-getHeight());
					            rectf.top = rawRectf.top + offset;
					            rectf.bottom = rawRectf.bottom + offset;
							}
							else
							{
								float offset = (1.f - interpolatedTime) * (-getHeight());
					            rectf.top = rawRectf.top + offset;
					            rectf.bottom = rawRectf.bottom + offset;
							}
							break;
						case BOTTOM:
							if(inversion == false)
							{
								float offset = interpolatedTime * getHeight();
					            rectf.top = rawRectf.top + offset;
					            rectf.bottom = rawRectf.bottom + offset;
							}
							else
							{
								float offset = (1.f - interpolatedTime) * getHeight();
					            rectf.top = rawRectf.top + offset;
					            rectf.bottom = rawRectf.bottom + offset;
							}
							break;
					}
					
					// Requests a redraw so onDraw shows the rectangle at its new position.
					postInvalidate();
				}
			}
        }; 
        animation.setAnimationListener(new EmptyAnimationListener() {
        	@Override
        	public void onAnimationEnd(Animation animation) {
        		if(inversion == false)
        		{
        			setVisibility(View.VISIBLE);
        		}
        		else
        		{
        			setVisibility(View.INVISIBLE);
        		}
        		// Until this runs, rectf stays at its final position and the descendants stay
        		// invisible, so the last frame is held for 100 ms.
        		postDelayed(new Runnable() {
					@Override
					public void run() {
						rectf = null;
						afterAnimate();
						postInvalidate();
					}
				}, 100);
        	}
		});
        animation.setDuration(durationMillis);  
        startAnimation(animation); 
	}
	
	protected void show(long durationMillis)
	{
		startAnimate(false, durationMillis);
	}
	
	protected void hide(long durationMillis)
	{
		startAnimate(true, durationMillis);
	}
	
	/**
	 * bitmap is refilled from rawBitmap on each frame because the rectangle erases part of it.
	 * this.canvas draws into bitmap, while the canvas parameter is the view's own drawing target.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(rectf == null)
		{
			super.onDraw(canvas);
		}
		else
		{
			this.canvas.drawBitmap(rawBitmap, 0, 0, null);
			this.canvas.drawRect(rectf, paint);
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}
}
