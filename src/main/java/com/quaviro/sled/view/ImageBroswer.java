/*
 * A full-screen viewer that shows a bitmap over a black background, with a spinner until the
 * bitmap arrives. The user can drag it with one finger and pinch it larger or smaller with two.
 * showFromTargetView adds the viewer to the window manager as an application window and grows it
 * out of the tapped view. In that window mode, a single tap or the back key removes it and resets
 * it to the loading state. Touch handling keeps state between events in mode, diffX/diffY and
 * lastDistance, and it moves the image by setting its frame directly.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quaviro.sled.util.LogPrint;

public class ImageBroswer extends RelativeLayout {
	protected static final String TAG = "ImageBroswer";
	protected Bitmap bitmap;
	protected TImageView imageView;
	protected GestureDetector gestureDetector;
	protected WindowManager windowManager;
	/**
	 * Set only by showFromTargetView. It gates hide() and the back-key handling, and it stays true
	 * after hide().
	 */
	protected boolean attachToWindowDialog;
	protected RelativeLayout containerView;
	/**
	 * Tracked through the attach callbacks, so that setBitmap centers the image only when a window
	 * frame can be measured.
	 */
	protected boolean isAttachedToWindow = false;
	protected ProgressBar loadingView;
	
	public ImageBroswer(Context context) {
		super(context);
		initialize();
	}
	
	public ImageBroswer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public ImageBroswer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize(){
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// The black container holds both the image and the spinner, and it is the view that the
		// opening animation scales.
		containerView = new RelativeLayout(getContext());
		containerView.setBackgroundColor(0xff000000);
		addView(containerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		imageView = new TImageView(getContext());
		containerView.addView(imageView);
		loadingView = new ProgressBar(getContext());
		LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// -1 is the value RelativeLayout uses for true in addRule.
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		containerView.addView(loadingView, rlp);
		windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		
		// Fed from onTouchEvent, so a tap anywhere hides the viewer when it is in window mode.
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				hide();
				return super.onSingleTapUp(e);
			}
		});
		
		setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only in window mode and only on the down event. Otherwise the
                // key passes on, and the focusable flags set above let the view receive it.
                if (attachToWindowDialog && KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {  
                    hide();
                    return true;  
                } 
				return false;
			}
		});
		
		setFocusable(true);
	}
	
	/**
	 * diffX/diffY hold the offset from the finger's raw position to the image's top-left, taken at
	 * ACTION_DOWN. lastDistance holds the pinch span as of the last applied step.
	 */
	float diffX, diffY;
	protected Mode mode;
	float lastDistance;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogPrint.debug(TAG, "ACTION:" + event.getAction() + "  x:" + event.getX() + "   y:" + event.getY() );
		// Every event goes to the gesture detector first and then to the pan or zoom logic.
		// Returning true keeps the rest of the gesture coming to this view.
		gestureDetector.onTouchEvent(event); 
		
		if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
			if(event.getPointerCount() == 1){
				mode = Mode.MOVE;
			}
			else if(event.getPointerCount() == 2){
				mode = Mode.SCALE;
			}
		}
		// The pointer count of each event picks the action. Once two fingers are down the mode is
		// SCALE, and it stays so if one lifts, so the remaining finger does not pan until a new
		// ACTION_DOWN.
		if(event.getPointerCount() == 1){
			move(event);
		}
		else if(event.getPointerCount() == 2){
			mode = Mode.SCALE;
			scale(event);
		}
		if(event.getActionMasked() == MotionEvent.ACTION_UP){
			mode = Mode.NONE;
		}
		return true;
	}
	
	protected void scale(MotionEvent event){
		if(mode == Mode.SCALE){
			// The two fingers' offset gives their span by Pythagoras, and the span is compared
			// with lastDistance.
			float x = event.getX(1) - event.getX(0);
			float y = event.getY(1) - event.getY(0);
			switch(event.getActionMasked()){
			case MotionEvent.ACTION_POINTER_DOWN:
				lastDistance = (float)Math.sqrt(x * x + y * y);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				imageView.clearAnimation();
				break;
			case MotionEvent.ACTION_MOVE:
				float currentDistance = (float)Math.sqrt(x * x + y * y);
				float diff = currentDistance - lastDistance;
				// A 2-pixel dead zone filters jitter. Each step moves every edge out or in by 3%
				// of the current size: a 400-pixel-wide image moves its edges by 12 pixels each,
				// so it becomes 424 wide.
				if(diff > 2 || diff < -2){
					float scale = 0.03f;
					if(diff > 0){
						imageView.setFrame(imageView.getLeft() - (int)(imageView.getWidth() * scale), imageView.getTop() - (int)(imageView.getHeight() * scale), imageView.getRight() + (int)(imageView.getWidth() * scale), imageView.getBottom() + (int)(imageView.getHeight() * scale));
					}
					else{
						// Shrinking stops only once the width and the height are both under 30% of
						// the container. For example, 290 of 1000 wide while 400 of 1000 high
						// still shrinks.
						if(!((imageView.getWidth() * 1.0f / containerView.getWidth()) < (1.0 * 3 / 10) && (imageView.getHeight() * 1.0f / containerView.getHeight()) < (1.0 * 3 / 10)))
							imageView.setFrame(imageView.getLeft() + (int)(imageView.getWidth() * scale), imageView.getTop() + (int)(imageView.getHeight() * scale), imageView.getRight() - (int)(imageView.getWidth() * scale), imageView.getBottom() - (int)(imageView.getHeight() * scale));
					}
					// lastDistance moves only when a step is applied, so small finger movements
					// add up until they cross the dead zone.
					lastDistance = currentDistance;
				}
				break;
			}
		}
	}
	protected void move(MotionEvent event){
		if(mode == Mode.MOVE){
			switch(event.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				// Raw coordinates and this fixed offset keep the same point of the image under the
				// finger while it moves.
				diffX = event.getRawX() - imageView.getLeft();
				diffY = event.getRawY() - imageView.getTop();
				break;
			case MotionEvent.ACTION_MOVE:
				int l = (int)(event.getRawX() - diffX);
				int t = (int)(event.getRawY() - diffY);
				int r = l + imageView.getWidth();
				int b = t + imageView.getHeight();
				// setFrame places the image directly, without a layout pass. TImageView makes it
				// public for this.
				imageView.setFrame(l, t, r, b);
				break;
			}
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttachedToWindow = true;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttachedToWindow = false;
	}
	
	public void setBitmap(Bitmap bm){
		bitmap = bm;
		loadingView.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageBitmap(bm);
		// Centering needs the window's visible frame, so it runs only in window mode or when the
		// view is attached.
		if(attachToWindowDialog || isAttachedToWindow){
			center();
		}
	}
	
	protected void center(){
		// The fitted rectangle is stored as the size and margins in the image's layout params.
		Rect rect = calcPosition();
		LayoutParams rlp = (LayoutParams)imageView.getLayoutParams();
		rlp.width = rect.width();
		rlp.height = rect.height();
		rlp.leftMargin = rect.left;
		rlp.topMargin = rect.top;
		imageView.setLayoutParams(rlp);
	}
	
	/**
	 * Fits the bitmap inside the visible display frame and keeps its aspect ratio, using the
	 * larger ratio. For a 1080x1920 frame and a 2000x1000 bitmap, scaleW is about 1.85 and scaleH
	 * about 0.52, giving a width of 1080, a height of 540 and top = (1920-540)/2 = 690. bitmap
	 * must be non-null.
	 */
	protected  Rect calcPosition(){
		Rect rect = new Rect();
		getWindowVisibleDisplayFrame(rect);
		float scaleW = bitmap.getWidth() * 1.0f / rect.width();
		float scaleH = bitmap.getHeight() * 1.0f / rect.height();
		
		int left, top, width, height;
		if(scaleW > scaleH){
			width = rect.width();
			height = (int)(bitmap.getHeight() / scaleW);
			left = 0;
			top = (rect.height() - height) / 2;
		}
		else{
			width = (int)(bitmap.getWidth() / scaleH);
			height = rect.height();
			left = (rect.width() - width) / 2;
			top = 0;
		}
		
		return new Rect(left, top, left + width, top + height);
	}
	
	public void hide(){
		if(attachToWindowDialog){
			// Removed from the window manager only if it is currently added. The image is then
			// cleared and the spinner shown for the next use.
			if(getParent() != null) 
				windowManager.removeView(this);  
			bitmap = null;
			imageView.setImageBitmap(null);
			loadingView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showFromTargetView(View v){
		attachToWindowDialog = true;
		int width = v.getWidth();
		int height = v.getHeight();
		int[] location = new int[2];
		v.getLocationInWindow(location);
		Rect rect = new Rect();
		imageView.getWindowVisibleDisplayFrame(rect);
		
		int l = location[0];
		// The target's top is made relative to the visible frame's top, the same frame
		// calcPosition uses.
		int t = location[1] - rect.top;
		int r = l + width;
		int b = t + height;
		
		
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		wlp.gravity = Gravity.LEFT | Gravity.TOP;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
		
		// Nothing is added again if the viewer already has a parent. Centering here is skipped
		// when no bitmap is set, and setBitmap does it later instead.
		if(getParent() == null){
			if(bitmap != null)center();
			windowManager.addView(this, wlp);
			// Over 200 ms the content scales from 0 to 1 around the pixel center of the target
			// view, so it seems to grow out of that view.
			ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.ABSOLUTE, (l + r) / 2, Animation.ABSOLUTE, (t + b) / 2);
			scaleAnimation.setDuration(200);
			containerView.startAnimation(scaleAnimation);
		}
	}
	
	protected class TImageView extends ImageView{
		public TImageView(Context context) {
			super(context);
		}
		
		@Override
		public boolean setFrame(int l, int t, int r, int b) {
			return super.setFrame(l, t, r, b);
		}
	}
	
	protected enum Mode{
		NONE,
		SCALE,
		MOVE
	}
}
