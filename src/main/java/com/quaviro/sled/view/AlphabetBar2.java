/*
 * A vertical letter index bar that stays GONE until setAlphabet gives it letters, one equal-height
 * TextView per letter. A touch or drag picks the letter under the finger and highlights it through
 * setSelected. The AlphabetListener is told only when the letter changes. The bar's background is
 * tinted while pressed and cleared on release.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.R;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;

public class AlphabetBar2 extends LinearLayout {
	/**
	 * Holds the 26 letters plus "#".
	 */
	public static final String []ALPHABET = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z","#"};
	
	public static interface AlphabetListener {
		void positionChanged(String letter);
	}
	
	protected AlphabetListener listener;
	protected String selectedLetter;
	protected String []alphabet;

	public AlphabetBar2(Context context) {
		super(context);
		
		initialize();
	}

	public AlphabetBar2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
	}
	
	protected void initialize() {
		setOrientation(VERTICAL);
		setVisibility(GONE);
	}

	/**
	 * Child i shows alphabet[i], and setSelected finds views by that index.
	 */
	public void setAlphabet(String []alphabet) {
		this.alphabet = alphabet;

		setVisibility(VISIBLE);
		
		// Zero height with weight 1 gives every letter an equal share of the bar's height.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, 0);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER;
		
		float textSize1 = UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 8);
		
		for(int i = 0, len = alphabet.length; i < len; i++)
		{
			TextView textView = new TextView(getContext());
			textView.setTextColor(Color.argb(150, 0x96, 0x96, 0x96));
			textView.setBackgroundColor(Color.argb(0, 255, 255, 0));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
			textView.setText(alphabet[i]);
			textView.setGravity(Gravity.CENTER);
			textView.setLayoutParams(lp);
			textView.setPadding(0, 0, 0, 1);
			addView(textView);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// alphabet must be set before touches arrive. Each letter gets height / length pixels:
		// with height 540 and 27 letters that is 20, so y 45 maps to index 2. A y outside the bar
		// is clamped to the first or last letter. Returning true keeps the rest of the gesture
		// coming here.
		double heightPercent = (double)1 * this.getHeight() / this.alphabet.length;
		switch (event.getAction()) {
		// There is no break here, so a press also selects the letter under it, just as a move
		// does.
		case MotionEvent.ACTION_DOWN:
			setBackgroundColor(Color.argb(50, 100, 200, 100));
		case MotionEvent.ACTION_MOVE:
			int index = (int) (event.getY() / heightPercent);
			if (index < 0) {
				index = 0;
			}else if (index > this.alphabet.length - 1) {
				index = this.alphabet.length - 1;
			}
			
			String letter = this.alphabet[index];
			// Skips repeat calls while the finger stays on one letter.
			if(letter.equals(selectedLetter) == false)
			{
				setSelected(letter);
				if (null != listener) {
					listener.positionChanged(letter);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			setBackgroundResource(0);
			break;
		default:
			break;
		}

		return true;
	}
	
	/**
	 * Does nothing when there is no alphabet, or when StringUtil.isEqualsNoCaseEmptyOrNull matches
	 * s with the current letter. Otherwise the old letter goes back to grey, and s, if found in
	 * alphabet, is highlighted and becomes selectedLetter.
	 */
	public void setSelected(String s) {
		if(alphabet != null && !StringUtil.isEqualsNoCaseEmptyOrNull(s, selectedLetter))
		{
			if(!TextUtils.isEmpty(selectedLetter))
			{
				int index = ArrayUtil.indexOf(alphabet, selectedLetter);
				TextView textView = (TextView)this.getChildAt(index);
				textView.setTextColor(Color.argb(150, 0x96, 0x96, 0x96));
				textView.setBackgroundColor(Color.argb(0, 255, 255, 0));
			}
			
			if(!TextUtils.isEmpty(s))
			{
				int index = ArrayUtil.indexOf(alphabet, s);
				if(index != -1)
				{
					TextView textView = (TextView)this.getChildAt(index);
					textView.setBackgroundResource(R.drawable.alphabet_bar_item_selected_bg);
					textView.setTextColor(Color.WHITE);
					
					selectedLetter = s;
				}
			}
		}
	}

	public void setOnAlphabetListener(AlphabetListener listener) {
		this.listener = listener;
	}
}
