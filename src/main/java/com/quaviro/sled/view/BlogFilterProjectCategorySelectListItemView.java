/*
 * A list row showing a BlogProjectCategoryModel's name with a check mark, inflated from a shared
 * single-choice item layout. setCheckedUI stores the checked flag and restyles the row; isChecked
 * reads it back.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quaviro.link.model.BlogProjectCategoryModel;
import com.quaviro.sled.microblog.R;

public class BlogFilterProjectCategorySelectListItemView extends FrameLayout {
	protected BlogProjectCategoryModel model;
	protected TextView textView;
	protected View checkedView;
	protected boolean checked;
	
	public BlogFilterProjectCategorySelectListItemView(Context context) {
		super(context);
		initialize();
	}

	public BlogFilterProjectCategorySelectListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public BlogFilterProjectCategorySelectListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	protected void initialize() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout's views directly to the frame, so the
		// lookups below find them.
		inflater.inflate(R.layout.form_single_choice_select_list_item_view, this);
		
		checkedView = findViewById(R.id.checked_view);
		textView = (TextView)findViewById(R.id.text_view);
	}
	
	public void setModel(BlogProjectCategoryModel model) {
		this.model = model;
		// The model must be non-null; setting it does not change the checked state.
		textView.setText(model.getName());
	}
	
	public BlogProjectCategoryModel getModel() {
		return model;
	}
	
	/**
	 * Checked shows opaque blue text and the mark; unchecked shows black text. INVISIBLE keeps the
	 * mark's space, so the text does not shift when toggled.
	 */
	public void setCheckedUI(boolean checked) {
		this.checked = checked;
		if(checked) { // 选中
			textView.setTextColor(0xff0072c6);
			checkedView.setVisibility(View.VISIBLE);
		} else { // 未选中
			textView.setTextColor(0xff000000);
			checkedView.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isChecked() {
		return checked;
	}
}
