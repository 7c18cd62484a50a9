/*
 * A toast with a custom layout whose duration can be longer than the platform allows. show repeats
 * the standard short toast on the shared UI handler until a computed number of shows has run, and
 * cancel stops the repeating. The value LENGTH_MAX means the toast repeats until cancel is called.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.common.R;

public class DurationToast extends Toast
{
	protected TextView textView;
	protected int showCount = 0;	
	protected int duration;	
	
	/**
	 * One more than the larger platform constant, so it cannot match LENGTH_SHORT or LENGTH_LONG
	 * and serves as the "until cancelled" value.
	 */
	private final static int LENGTH_MAX = Math.max(LENGTH_LONG, LENGTH_SHORT) + 1;
	
	private static final int LONG_DELAY = 3500;
	private static final int SHORT_DELAY = 2000;
	
	public DurationToast(Context context) 
	{
		super(context);
		
		LayoutInflater inflate = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		View v = inflate.inflate(R.layout.duration_toast, null);
		textView = (TextView)v.findViewById(android.R.id.message);
		setView(v);
	}

	public void setText(CharSequence s)
	{
		textView.setText(s);
	}
	
	@Override
	public void setDuration(int duration)
	{
		// Only stores the value, because show decides the duration the platform toast gets.
		this.duration = duration;
	}
	
	protected Runnable showUntilCancel = new Runnable()
	{
		
		@Override
		public void run()
		{
			// Each run shows the toast once and counts down; another run is queued 1500 ms later
			// while shows remain, so each short toast is renewed before it ends.
			DurationToast.super.show();
			
			showCount--;
			if(showCount > 0)
			{
				CMBaseApplication.uiHandler.removeCallbacks(showUntilCancel);
				CMBaseApplication.uiHandler.postDelayed(showUntilCancel, SHORT_DELAY - 500);
			}
		}
	};
	
	@Override
	public void show()
	{
		// Platform durations are shown once as usual; any other value is treated as milliseconds
		// and split into short toasts.
		if(duration == LENGTH_LONG || duration == LENGTH_SHORT)
		{
			super.setDuration(duration);
			showCount = 1;
		}
		else
		{
			super.setDuration(LENGTH_SHORT);
			if(duration == LENGTH_MAX)
			{
				showCount = Integer.MAX_VALUE;
			}
			else
			{
				// For example, 5000 gives ceil(5000 / 2000.0) = ceil(2.5) = 3 shows, and 3 gives 1
				// show; a value of 0 or less gives at most 1 show.
				showCount = (int)Math.ceil(duration / (double)SHORT_DELAY);
			}
		}
		
		// The first show runs at once on the calling thread, and only the repeats go through the
		// UI handler.
		showUntilCancel.run();
	}
	
	public void cancel()
	{
		// Pending repeats are removed before the toast is hidden; otherwise a queued run could
		// show it again.
		CMBaseApplication.uiHandler.removeCallbacks(showUntilCancel);
		super.cancel();
	}
	
	public static DurationToast makeText(Context context, CharSequence text, int duration)
	{
		DurationToast result = new DurationToast(context);
		result.setText(text);
		result.setDuration(duration);
		
		return result;
	}
}
