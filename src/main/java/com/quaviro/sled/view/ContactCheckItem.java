/*
 * A clickable row that shows a name on the left and a check image on the right. It implements
 * Checkable, so checking the row recolours the name and reveals the image. Its background depends
 * on the position constant passed to the constructor.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.util.UnitConverter;

public class ContactCheckItem extends LinearLayout implements Checkable{
	public TextView nameView;
	protected ImageView checkedImage;
	protected boolean isChecked;
	/**
	 * The position constants are distinct bits, but initalize matches exact values, so a combined
	 * value such as 0x3 gets the single-item background, as does ITEM_SINGLE.
	 */
	public static final int ITEM_TOP = 0x1;
	public static final int ITEM_MIDDLE = 0x2;
	public static final int ITEM_BOTTOM = 0x4;
	public static final int ITEM_SINGLE = 0x8;
	protected int itemPosition;
	
	public ContactCheckItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initalize();
	}
	
	/**
	 * The constructors without a position leave itemPosition at 0, which selects the single-item
	 * background.
	 */
	public ContactCheckItem(Context context) {
		super(context);
		initalize();
	}
	
	public ContactCheckItem(Context context, int itemPosition) {
		super(context);
		// Must be set before initalize, which reads it to choose the background.
		this.itemPosition = itemPosition;
		initalize();
	}

	private void initalize(){
		setClickable(true);
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(LinearLayout.HORIZONTAL);
		int horizontalPaddingValue = (int) UnitConverter.applyDimension(getContext(),
				TypedValue.COMPLEX_UNIT_DIP, 15);
		setPadding(horizontalPaddingValue, 0, horizontalPaddingValue, 0);
		
		switch (itemPosition) {
		case ITEM_TOP:
			setBackgroundResource(R.drawable.top_item_click_bg2);
			break;
			
		case ITEM_MIDDLE:
			setBackgroundResource(R.drawable.middle_item_click_bg2);
			break;
			
		case ITEM_BOTTOM:
			setBackgroundResource(R.drawable.bottom_item_click_bg2);
			break;

		default:
			setBackgroundResource(R.drawable.single_item_click_bg2);
			break;
		}
		
		nameView = new TextView(getContext());
		checkedImage = new ImageView(getContext());
		nameView.setTextSize(16);
		checkedImage.setImageResource(R.drawable.single_item_checked);
		
		nameView.setTextColor(Color.BLACK);
		// INVISIBLE rather than GONE keeps the image's space, so the name's width does not change
		// when the row is checked.
		checkedImage.setVisibility(View.INVISIBLE);
		
		int margin15 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 15);
		int margin10 = (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 10);
		// Weight 1 lets the name take the leftover width, which pushes the image to the right end.
		LayoutParams nameLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		LayoutParams cLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams iLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nameLp.setMargins(margin15, 0, margin10, 0);
		cLp.setMargins(0, 0, margin10, 0);
		iLp.setMargins(0, 0, margin15, 0);
		
		addView(nameView, nameLp);
		addView(checkedImage, iLp);
	}
	
	@Override
	public void setChecked(boolean checked) {
		// Only an actual change updates the views, so repeated calls with the same value do
		// nothing.
		if(isChecked != checked){
			isChecked = checked;
			if(isChecked){
				nameView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
				checkedImage.setVisibility(View.VISIBLE);
			}else{
				nameView.setTextColor(Color.BLACK);
				checkedImage.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public boolean isChecked() {
		return isChecked;
	}
	
	@Override
	public void toggle() {
		setChecked(!isChecked);
	}
}
