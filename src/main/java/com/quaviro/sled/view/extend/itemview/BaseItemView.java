/*
 * Provides a horizontal row with an optional icon and a title that fills the remaining width,
 * bound from the parameter map EViewFactory builds. bindData tags the row as operateKey->key,
 * resolves the icon name to a drawable by reflection and hides the icon when no name is given. The
 * background chosen by setBackgroundResource depends on whether the icon is shown, so bindData
 * must run before the background is set, as EMenuView does.
 */
package com.quaviro.sled.view.extend.itemview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;

import java.lang.reflect.Field;
import java.util.HashMap;

public class BaseItemView extends LinearLayout implements IItemView {
	public ImageView iconView;
	public TextView titleView;
	protected HashMap<String, String> params;
	protected String tag;
	
	public BaseItemView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initalize();
	}
	
	public BaseItemView(Context context) {
		super(context);
		initalize();
	}
	
	protected void initalize(){
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Subclasses override initView to add widgets; it runs inside this constructor, before any
		// subclass field initializers run.
		initView();
	}

	protected void initView(){
		/**
		 * icon
		 */
		iconView = new ImageView(getContext());
		iconView.setTag("bgtheme");
		LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ilp.rightMargin = UnitConverter.dip2px(getContext(), 12);
		addView(iconView, ilp);
		
		/**
		 * 标题
		 */
		titleView = new TextView(getContext());
		titleView.setTextColor(getResources().getColor(R.color.blog_src_content_color));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		addView(titleView, tlp);
	}
	
	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public void bindData(HashMap<String, String> data, Object otherData) 
	{
		// Operate key open and key a give the tag open->a, the string that refreshNotify and the
		// switch state cache look up.
		tag = data.get("operateKey") + "->" + data.get("key");
		setTag(tag);
		String iconName = data.get("icon");
		if(!StringUtil.isNullOrWhiteSpace(iconName))
			iconView.setImageResource(getIcon(iconName));
		else
			iconView.setVisibility(GONE);
		String text = data.get("text");
		titleView.setText(text);
	}
	
	public void onViewClick(){}
	
	public boolean beforeInvoker(){
		return false;
	}
	
	public void afterInvoker(){}

	protected int getTextColor(String htmlColor){
		return Color.parseColor(htmlColor);
	}
	
	protected int getIcon(String iconName){
		// The underscore-prefixed name is tried first: icon chat looks up _chat, then chat, and if
		// neither exists _my_app is returned.
		int resId = tryGetIcon("_" + iconName);
		if( resId == R.drawable._my_app )
			resId =  tryGetIcon(iconName);
		return resId;
	}
	
	protected int tryGetIcon(String iconName){
		int resId = R.drawable._my_app;
		try{
			Field field = R.drawable.class.getField(iconName);
			if(field != null)
				resId = field.getInt(field.getName());
		}catch(Exception e){
			
		}
		return resId;
	}
	
	public void setBackgroundResource(int resId) {
		// With the icon hidden, the drawable whose generated id is one above resId is used
		// instead; the horizontal padding is then set to 15dp while the vertical padding is kept.
		super.setBackgroundResource(iconView.getVisibility() != VISIBLE ? ++resId : resId);
		int pad = UnitConverter.dip2px(getContext(), 15);
		int top = this.getPaddingTop(), bottom = this.getPaddingBottom();
		this.setPadding(pad, top, pad, bottom);
	}
}
