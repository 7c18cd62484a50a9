/*
 * A dot-style page indicator built on IndicatorView. setSize stores the dot count and installs an
 * adapter that makes one unselected dot per position, plus one selected dot for the moving
 * indicator.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quaviro.sled.util.R;
import com.quaviro.sled.util.UnitConverter;

public class DotIndicatorView extends IndicatorView
{
	/**
	 * The dot count; it takes effect only through setSize, which also installs the adapter.
	 */
	protected int size;
	
	public DotIndicatorView(Context context)
	{
		super(context);
	}

	public DotIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setSize(int size)
	{
		this.size = size;
		// Each call installs a new adapter, and getCount reads the size field each time, so the
		// count always follows the latest setSize.
		super.setAdapter(new Adapter()
		{
			public int margin1, margin2;
			
			{
				// Both margins are 3dp converted to pixels for this context, giving each dot 3dp
				// of space on every side.
				margin1 = (int)UnitConverter.applyDimension(getContext(),TypedValue.COMPLEX_UNIT_DIP, 3);
				margin2 = (int)UnitConverter.applyDimension(getContext(),TypedValue.COMPLEX_UNIT_DIP, 3);
			}
			
			public Object getItem(int position)
			{
				return null;
			}

			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public int getCount()
			{
				return DotIndicatorView.this.size;
			}

			@Override
			public View getIndicatorView()
			{
				// The moving indicator uses the dot_abled image with wrap_content RelativeLayout
				// params and no margins.
				ImageView iv = new ImageView(DotIndicatorView.this.getContext());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				iv.setLayoutParams(lp);
				iv.setImageResource(R.drawable.dot_abled);
				return iv;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent)
			{
				// A new ImageView is made for each position, and convertView is ignored; each dot
				// is dot_unabled with 3dp margins in LinearLayout params.
				ImageView iv = new ImageView(DotIndicatorView.this.getContext());
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				llp.setMargins(margin1, margin2, margin1, margin2);
				iv.setLayoutParams(llp);
				iv.setImageResource(R.drawable.dot_unabled);

				return iv;
			}
			
		});
	}

	public int getSize()
	{
		return size;
	}
}
