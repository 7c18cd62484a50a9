/*
 * A row view for the multi-choice list that inflates its own layout into itself and shows a
 * CheckKeyValuePair's label. Each tap flips the pair's isChecked flag and redraws the check mark
 * and text colour to match. Subclasses override onClick to react after the flip.
 */
package com.quaviro.sled.form.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.KeyValuePair;

public class MultiChoiceFormSelectListItemView extends FrameLayout {
	protected TextView textView;
	protected View checkedView;
	protected CheckKeyValuePair model;
	
	public MultiChoiceFormSelectListItemView(Context context) {
		super(context);
		initialize();
	}
	
	public MultiChoiceFormSelectListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public MultiChoiceFormSelectListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * All three constructors end here, so the children and the click listener exist however the
	 * view is created.
	 */
	protected void initialize() {
		LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		inflater.inflate(R.layout.form_multi_choice_select_list_item_view, this); 
		
		checkedView = findViewById(R.id.checked_view);
		textView = (TextView) findViewById(R.id.text_view);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MultiChoiceFormSelectListItemView.this.onClick();
			}
		});
	}
	
	public void setModel(CheckKeyValuePair model){
		this.model = model;
		textView.setText(model.getValue());
		setCheckedUI(model.isChecked);
	}
	
	/**
	 * Needs setModel to have been called first, since it mutates the bound pair directly.
	 */
	protected void onClick(){
		model.isChecked = !model.isChecked;
		setCheckedUI(model.isChecked);
	}
	
	/**
	 * The unchecked state hides the mark with INVISIBLE rather than GONE, so the row keeps its
	 * layout space.
	 */
	protected void setCheckedUI(boolean isChecked){
		if(isChecked) {
			textView.setTextColor(0xFF0072C6);
			checkedView.setVisibility(View.VISIBLE);
		}else {
			textView.setTextColor(0xFF000000);
			checkedView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A key/value pair with a mutable checked flag that the list rows toggle.
	 */
	public static class CheckKeyValuePair extends KeyValuePair<String, String> {
		
		public boolean isChecked;
		
		public CheckKeyValuePair(String key, String value) {
			super(key, value);
		}
	}
}
