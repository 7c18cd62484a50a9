/*
 * Detects the soft keyboard appearing and disappearing by watching this layout's bottom edge
 * across layout passes. The largest bottom seen is kept as the baseline; a drop of more than 200
 * pixels below it reports SHOW, and a return to the baseline after that reports HIDE. The first
 * layout sets the baseline and reports INIT.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class KeyboardListenFrameLayout extends FrameLayout {
	/**
	 * Negative byte codes, passed to the listener as int.
	 */
	public final static byte KEYBOARD_STATE_INIT = -1;
	public final static byte KEYBOARD_STATE_HIDE = -2;
	public final static byte KEYBOARD_STATE_SHOW = -3;

	private boolean mHasInit = false;
	private boolean mHasKeyboard = false;
	private int rawHeight;
	private static final String TAG = KeyboardListenFrameLayout.class
			.getSimpleName();
	private IOnKeyboardStateChangedListener onKeyboardStateChangedListener;
	private int lastBottom = -1;

	public KeyboardListenFrameLayout(Context context) {
		super(context);
	}

	public KeyboardListenFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardListenFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnKeyboardStateChangedListener(
			IOnKeyboardStateChangedListener onKeyboardStateChangedListener) {
		this.onKeyboardStateChangedListener = onKeyboardStateChangedListener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Layout passes that leave the bottom unchanged are ignored, so each state is reported
		// only when the height actually changes.
		if(b != lastBottom) {
			lastBottom = b;
			if (!mHasInit) {
				mHasInit = true;
				rawHeight = b;
				if (onKeyboardStateChangedListener != null) {
					onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_INIT);
				}
			} else {
				// The baseline only grows, so it tracks the tallest layout seen, which is taken to
				// be the height without a keyboard.
				rawHeight = rawHeight < b ? b : rawHeight;
			}
			if (mHasInit && rawHeight > b) {
				int offset = rawHeight - b;
				// For example, a baseline of 1800 and a bottom of 1000 give 800 > 200, so the
				// keyboard counts as shown; a bottom of 1700 gives 100 and changes nothing.
				if (offset > 200) {
					mHasKeyboard = true;
					if (onKeyboardStateChangedListener != null) {
						onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_SHOW);
					}
				}
			}
			// HIDE fires only if a SHOW came first and the bottom is back exactly at the baseline.
			if (mHasInit && mHasKeyboard && rawHeight == b) {
				mHasKeyboard = false;
				if (onKeyboardStateChangedListener != null) {
					onKeyboardStateChangedListener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
				}
			}
		}
	}

	public int getRawHeight() {
		return this.rawHeight;
	}
	
	public boolean hasKeyboard() {
		return this.mHasKeyboard;
	}

	public interface IOnKeyboardStateChangedListener {
		void onKeyboardStateChanged(int state);
	}
}
