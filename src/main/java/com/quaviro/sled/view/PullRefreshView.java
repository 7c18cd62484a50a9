/*
 * Header bar for a pull-to-refresh list that shows an arrow, a hint, a progress bar and a
 * last-updated time. The owning list calls down() or up() while the bar is dragged short of or
 * past its resting point. It calls loading() while a refresh runs and complete() when the refresh
 * ends. The time label is set when the bar is built and again on each complete().
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.util.R;

import java.util.Date;

public class PullRefreshView extends FrameLayout {

	protected static final String REFRESH_DOWN_TEXT = "下拉可准备执行刷新";
	protected static final String REFRESH_RELEASE_TEXT = "释放后执行刷新";
	
	protected TextView timeTextView;
	protected ProgressBar bar;
	protected TextView downTextView;
	protected ImageView refreshIndicatorView;
	
	public PullRefreshView(Context context) 
	{
		super(context);
		
		LayoutInflater.from(BaseApplication.Instance).inflate(R.layout.refresh_top_item, this);
		refreshIndicatorView = (ImageView) findViewById(R.id.indicator);
		bar  = (ProgressBar) findViewById(R.id.progress);
		downTextView = (TextView) findViewById(R.id.refresh_hint);
		timeTextView = (TextView) findViewById(R.id.refresh_time);
		
		refreshTimeBySystem();
	}

	/**
	 * Shows the release hint with the up arrow and hides the progress bar, in case an earlier
	 * loading() left it visible.
	 */
	public void up() 
	{
		timeTextView.setVisibility(View.VISIBLE);
		refreshIndicatorView.setVisibility(View.VISIBLE);
		bar.setVisibility(View.GONE);
		downTextView.setText(REFRESH_RELEASE_TEXT);
		refreshIndicatorView.setImageResource(R.drawable.refresh_arrow_up);
	}

	public void down() 
	{
		timeTextView.setVisibility(View.VISIBLE);
		refreshIndicatorView.setVisibility(View.VISIBLE);
		bar.setVisibility(View.GONE);
		downTextView.setText(REFRESH_DOWN_TEXT);
		refreshIndicatorView.setImageResource(R.drawable.refresh_arrow_down);
	}
	
	/**
	 * The hint text set here stays until the next up() or down(), because complete() does not
	 * reset it.
	 */
	public void loading() 
	{
		refreshIndicatorView.setVisibility(View.GONE);
		downTextView.setText("加载中...");
		bar.setVisibility(View.VISIBLE);
	}

	public void complete() 
	{
		refreshIndicatorView.setVisibility(View.VISIBLE);
		timeTextView.setVisibility(View.VISIBLE);
		refreshTimeBySystem();
		bar.setVisibility(View.GONE);
	}
	
	/**
	 * Formats the current time with the shared AppGlobal.sdf1 formatter and adds it after the
	 * label, so the text shows when this method last ran.
	 */
	protected void refreshTimeBySystem() 
	{
		String dateStr = AppGlobal.sdf1.format(new Date());
		timeTextView.setText("更新于:" + dateStr);
	}
}
