/*
 * A FrameLayout that stacks a PhotoView filling the frame with a centred ProgressBar on top, and
 * records whether an image load succeeded. Subclasses add views through the initView hook.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.photoview.PhotoView;
import com.quaviro.sled.util.UnitConverter;

public class BaseImageView extends FrameLayout
{
	/**
	 * Computed once, at class load, from CMBaseApplication.Instance, so that instance must be set
	 * before this class is first used: 75dp in pixels.
	 */
	public final static int IMAGE_SIZE = (int) UnitConverter.applyDimension(CMBaseApplication.Instance, TypedValue.COMPLEX_UNIT_DIP, 75.0f);
	protected PhotoView photoView;
	protected ProgressBar progressBar;
	protected boolean isLoadSuccess;
	
	public BaseImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	public BaseImageView(Context context)
	{
		super(context);
		initialize();
	}

	protected void initialize() 
	{
		// Starts true, so a new view counts as loaded until setLoadSuccess(false) is called.
		isLoadSuccess = true;
		
		photoView = new PhotoView(getContext());
		photoView.setMaxWidth(4096);
		photoView.setMaxHeight(4096);
    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    	addView(photoView, layoutParams);
    	
    	progressBar = new ProgressBar(getContext());
    	FrameLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    	// Added after the photo so it draws on top, centred.
    	addView(progressBar, lp);
    	
    	// Called from the constructor after both children exist; subclass field initializers have
    	// not run yet when initView executes.
    	initView();
	}
	protected void initView() {
		
	}

	public PhotoView getPhotoView()
	{
		return photoView;
	}
	
	public ProgressBar getProgressBar()
	{
		return progressBar;
	}
	
	public boolean isLoadSuccess()
	{
		return isLoadSuccess;
	}

	public void setLoadSuccess(boolean isLoadSuccess)
	{
		this.isLoadSuccess = isLoadSuccess;
	}
}
