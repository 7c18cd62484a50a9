/*
 * Adds a switch to the base row and shows an on/off state read from ACache under the row's tag.
 * The switch, not the row, receives the click listener, and afterInvoker rereads the cached value
 * once the action reports completion.
 */
package com.quaviro.sled.view.extend.itemview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.quaviro.sled.util.ACache;
import com.quaviro.sled.view.SwitchView1;

import java.util.HashMap;

public class SwitchItemView extends BaseItemView {
	public SwitchView1 switchView;
	
	public SwitchItemView(Context context) {
		super(context);
	}
	
	protected void initView(){
		super.initView();
		// Created while BaseItemView's constructor is running; the field has no initializer, so
		// this assignment is not overwritten afterwards.
		switchView = new SwitchView1(getContext());
		LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addView(switchView, alp);
	}
	
	@Override
	public void bindData(HashMap<String, String> data, Object otherData){
		super.bindData(data, otherData);
		String value = ACache.get(getContext()).getAsString(tag);
		// Only "1" counts as on, and when nothing is stored under the tag, the cache entry named
		// default decides.
		if(value != null){
			switchView.setChecked(value.equals("1"));
		}else{
			switchView.setChecked("1".equals(ACache.get(getContext()).getAsString("default")));
		}
	}
	
	@Override
	public View getView() {
		return this;
	}
	
	
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		switchView.setOnClickListener(l);
	}
	
	public void onViewClick(){
	}
	
	@Override
	public void afterInvoker()
	{
		switchView.setChecked("1".equals(ACache.get(getContext()).getAsString(tag)));
	}
}
