/*
 * Draws a two-state toggle as a RelativeLayout whose background drawable and visible child follow
 * a single checked flag. Every state change goes through setChecked(), which swaps the background
 * and shows the matching child while making the other one INVISIBLE. A user click flips the flag
 * and then reports the new state to the listener. Calling setChecked() directly does not notify
 * the listener. Content can be two plain strings from XML attributes or code, or any two views.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.sled.util.R;

public class SwitchButton extends RelativeLayout {
	public static final int CHECKED_BG_RES_ID = R.drawable.switch_checked_bg;
	public static final int UNCHECKED_BG_RES_ID = R.drawable.switch_unchecked_bg;
	protected boolean isChecked;
	protected View checkedView, uncheckedView;
	protected OnCheckChangedListener onCheckChangedListener;
	
	public SwitchButton(Context context) {
		super(context);
		// This constructor reads no attributes and never calls setChecked(), so no background is
		// set until setChecked() or setContent() is called.
		initialize();
	}
	
	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
		initFromAttributes(context, attrs);
	}
	
	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
		initFromAttributes(context, attrs);
	}
	
	protected void initialize(){
		setGravity(Gravity.CENTER);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is flipped before the listener runs, so the listener receives the new
				// value.
				setChecked(!isChecked);
				if(onCheckChangedListener != null){
					onCheckChangedListener.click(SwitchButton.this, isChecked);
				}
			}
		});
	}
	
	protected void initFromAttributes(Context context, AttributeSet attrs){
		// The TypedArray is recycled once the three values are read. A missing isChecked attribute
		// means unchecked.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SwitchButton);
		String checkedString = a.getString(R.styleable.SwitchButton_checkedString);
		String uncheckedString = a.getString(R.styleable.SwitchButton_uncheckedString);
		boolean isChecked = a.getBoolean(R.styleable.SwitchButton_isChecked, false);
		a.recycle();
		// Text content is created only when both strings are non-empty. setChecked() still runs,
		// so the background matches the state even with no content.
		if(!TextUtils.isEmpty(checkedString) && !TextUtils.isEmpty(uncheckedString)){
			setContent(checkedString, uncheckedString);
		}
		setChecked(isChecked);
	}
	
	public void setContent(String checkedString, String uncheckedString){
		TextView checkedTextView = new TextView(getContext());
		checkedTextView.setText(checkedString);
		checkedTextView.setTextColor(0xff000000);
		TextView uncheckedTextView = new TextView(getContext());
		uncheckedTextView.setText(uncheckedString);
		uncheckedTextView.setTextColor(0xff000000);
		setContent(checkedTextView, uncheckedTextView);
	}
	
	public void setContent(View checkedView, View uncheckedView){
		this.checkedView = checkedView;
		this.uncheckedView = uncheckedView;
		// Any earlier content is replaced. Re-applying the current state right away makes only the
		// correct child visible.
		removeAllViews();
		addView(checkedView);
		addView(uncheckedView);
		setChecked(isChecked);
	}
	
	public void setChecked(boolean isChecked){
		this.isChecked = isChecked;
		if(isChecked){
			setBackgroundResource(CHECKED_BG_RES_ID);
			if(checkedView != null){
				checkedView.setVisibility(View.VISIBLE);
			}
			
			if(uncheckedView != null){
				// INVISIBLE keeps the hidden child in the layout, so the button keeps the size of
				// the larger child in both states.
				uncheckedView.setVisibility(View.INVISIBLE);
			}
		}
		else{
			setBackgroundResource(UNCHECKED_BG_RES_ID);
			if(uncheckedView != null){
				uncheckedView.setVisibility(View.VISIBLE);
			}
			
			if(checkedView != null){
				checkedView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void setOnCheckChangedListener(OnCheckChangedListener onCheckChangedListener) {
		this.onCheckChangedListener = onCheckChangedListener;
	}
	
	public boolean isChecked(){
		return isChecked;
	}
	
	public interface OnCheckChangedListener{
		public void click(View v, boolean isChecked);
	}
}
