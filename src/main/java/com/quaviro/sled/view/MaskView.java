package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * Dimming layer behind a sheet, menu or dialog. show() fades it in, hide() fades it out and then
 * hides it; the listener hears of each once its animation ends. With setCanCancel(true) a tap on
 * the mask hides it. Built with a target it puts itself, filling, at the bottom of that container;
 * from a layout it stays where the layout puts it.
 */
public class MaskView extends FrameLayout {

	public interface MaskListener {
		void onShow();

		void onHide();
	}

	/** The container this mask was put in (null when inflated from a layout). */
	public View targetView;
	protected long durationMillis = 300;
	protected boolean canCancel;
	protected boolean showing;
	protected MaskListener maskListener;

	public MaskView(Context context) {
		super(context);
		initialize();
	}

	public MaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public MaskView(Context context, ViewGroup target) {
		super(context);
		initialize();
		targetView = target;
		target.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected void initialize() {
		setBackgroundColor(Color.argb(0x88, 0, 0, 0));
		setVisibility(GONE);
		setClickable(true);
		super.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickListener != null)
					clickListener.onClick(v);
				else if (canCancel)
					hide();
			}
		});
	}

	protected OnClickListener clickListener;

	/** A click listener replaces the tap-to-hide of setCanCancel. */
	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

	public void setCanCancel(boolean canCancel) {
		this.canCancel = canCancel;
	}

	public void setDurationMillis(long durationMillis) {
		this.durationMillis = durationMillis;
	}

	public void setOnMaskListener(MaskListener maskListener) {
		this.maskListener = maskListener;
	}

	public boolean isShowing() {
		return showing;
	}

	public void show() {
		if (showing)
			return;
		showing = true;
		setVisibility(VISIBLE);
		animateAlpha(0f, 1f, new Runnable() {
			@Override
			public void run() {
				if (maskListener != null)
					maskListener.onShow();
			}
		});
	}

	public void hide() {
		if (!showing)
			return;
		showing = false;
		animateAlpha(1f, 0f, new Runnable() {
			@Override
			public void run() {
				if (showing)
					return;
				setVisibility(GONE);
				if (maskListener != null)
					maskListener.onHide();
			}
		});
	}

	protected void animateAlpha(float from, float to, final Runnable end) {
		clearAnimation();
		if (durationMillis <= 0 || getWindowToken() == null) {
			end.run();
			return;
		}
		AlphaAnimation animation = new AlphaAnimation(from, to);
		animation.setDuration(durationMillis);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				end.run();
			}
		});
		startAnimation(animation);
	}
}
