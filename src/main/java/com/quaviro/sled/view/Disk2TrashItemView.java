/*
 * Shows one trash entry as a row with an icon, name, modified date and size, plus an option bar
 * holding restore and delete actions. setModel fills the row from a DiskModel and always collapses
 * the bar. The expand button then toggles the bar through showOptionBarLayout and
 * hideOptionBarLayout, which animate its height. The option views are public fields, so the owner
 * attaches their click handlers itself.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.disk2.R;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.util.UnitConverter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

public class Disk2TrashItemView extends FrameLayout
{
	protected ImageView iconView;
	protected TextView nameView;
	protected TextView dateView;
	protected TextView sizeView;
	protected View expandOptionView;
	/**
	 * Collapsed means GONE with a layout height of 0, and expanded means VISIBLE with a fixed 50dp
	 * height; the two animations move between these states.
	 */
	public View optionBarLayout;
	public View restoreOptionView;
	public View deleteOptionView;
	protected DiskModel model;

	public Disk2TrashItemView(Context context)
	{
		super(context);

		initialize();
	}

	public Disk2TrashItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialize();
	}

	public Disk2TrashItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initialize();
	}

	protected void initialize()
	{
		inflate(getContext(), R.layout.disk2_trash_item_view, this);

		iconView = (ImageView)findViewById(R.id.icon_view);
		nameView = (TextView)findViewById(R.id.name_view);
		dateView = (TextView)findViewById(R.id.date_view);
		sizeView = (TextView)findViewById(R.id.size_view);
		expandOptionView = findViewById(R.id.expand_option_view);
		optionBarLayout = findViewById(R.id.option_bar_layout);
		restoreOptionView = findViewById(R.id.restore_option_view);
		deleteOptionView = findViewById(R.id.delete_option_view);

		expandOptionView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Visibility is the only toggle state, so a second tap during the show animation
				// already sees VISIBLE and starts the hide.
				if(optionBarLayout.getVisibility() == View.VISIBLE)
					hideOptionBarLayout();
				else
					showOptionBarLayout();
			}
		});
	}

	public void setModel(DiskModel model)
	{
		this.model = model;

		nameView.setText(model.getName());
		dateView.setText(AppGlobal.sdf3.format(model.getModifiedTime()));
		restoreOptionView.setVisibility(View.VISIBLE);
		deleteOptionView.setVisibility(View.VISIBLE);

		// The type "D" is treated as a directory: it gets the icon for the ".dir" name and no
		// size, and INVISIBLE keeps the size view's space in the row.
		if("D".equals(model.getType()))
		{
			iconView.setImageResource(FileUtil.getFileIconByName(".dir", "file_ic1_"));
			sizeView.setVisibility(View.INVISIBLE);
		}
		else
		{
			iconView.setImageResource(FileUtil.getFileIconByName(model.getName(), "file_ic1_"));
			sizeView.setVisibility(View.VISIBLE);
			sizeView.setText(FileUtil.getFileSize(model.getSize()));
		}

		// Each setModel call resets the bar to collapsed whatever state it had for an earlier
		// model, and zeroing the height lets the next show animation start from 0.
		ViewGroup.LayoutParams lp = optionBarLayout.getLayoutParams();
		lp.height = 0;
		optionBarLayout.setLayoutParams(lp);
		optionBarLayout.setVisibility(View.GONE);
		// Restore is offered only when the model can be restored, and delete only when the model
		// reports admin rights.
		restoreOptionView.setVisibility(model.isRestoreAble() ?
				View.VISIBLE : View.GONE);
		deleteOptionView.setVisibility(model.isAdmin() ?
				View.VISIBLE : View.GONE);
		// Called after the two option views get their visibility, because it reads those
		// visibilities.
		setExpandOptionViewVisibility();
	}
	
	protected void setExpandOptionViewVisibility()
	{
		expandOptionView.setVisibility(View.VISIBLE);
		// The expand button is shown only when at least one option is visible; INVISIBLE rather
		// than GONE keeps its space in the layout.
		expandOptionView.setVisibility(restoreOptionView.getVisibility() == View.VISIBLE
				|| deleteOptionView.getVisibility() == View.VISIBLE ?
						View.VISIBLE : View.INVISIBLE);
	}

	public void showOptionBarLayout()
	{
		optionBarLayout.setVisibility(View.VISIBLE);

		final ViewGroup.LayoutParams lp = optionBarLayout.getLayoutParams();
		// The target height is always 50dp converted to pixels, not a measured size, so the bar
		// contents must fit in 50dp.
		final int originalHeight = UnitConverter.dip2px(getContext(), 50);
		ValueAnimator animor = ValueAnimator.ofInt(0, originalHeight).setDuration(300);
		animor.start();
		animor.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Pins the final height once the animation ends, so the bar keeps exactly the
				// target size after the last update.
				ViewGroup.LayoutParams lp = optionBarLayout.getLayoutParams();
				lp.height = originalHeight;
				optionBarLayout.setLayoutParams(lp);
			}
		});
		animor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				optionBarLayout.setLayoutParams(lp);
			}
		});
	}
	
	public void hideOptionBarLayout()
	{
		final ViewGroup.LayoutParams lp = optionBarLayout.getLayoutParams();
		// Starts from the height the bar has on screen right now, which is 50dp after a finished
		// show or less during one.
		final int originalHeight = optionBarLayout.getHeight();
		ValueAnimator animor = ValueAnimator.ofInt(originalHeight, 0).setDuration(300);
		animor.start();
		animor.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// GONE is set only after the height reaches 0; the height stays at 0 for the next
				// show.
				optionBarLayout.setVisibility(View.GONE);
			}
		});
		animor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				lp.height = (Integer) valueAnimator.getAnimatedValue();
				optionBarLayout.setLayoutParams(lp);
			}
		});
	}
}
