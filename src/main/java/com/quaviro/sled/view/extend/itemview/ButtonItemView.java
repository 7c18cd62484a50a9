/*
 * Renders a menu button element as a plain Button whose text, text colour and background come from
 * the parameter map. Its own click handler passes actionParams to the discovery API without
 * callbacks. When the button is built through EViewFactory, the factory's listener replaces that
 * handler.
 */
package com.quaviro.sled.view.extend.itemview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.quaviro.sled.common.R;
import com.quaviro.sled.module.IDiscoveryApi;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.HashMap;

import org.w3c.dom.DOMException;

public class ButtonItemView extends Button implements IItemView {
	protected String tag;

	public ButtonItemView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initalize();
	}
	
	public ButtonItemView(Context context) {
		super(context);
		initalize();
	}
	
	private void initalize(){
	}
	
	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public void bindData(final HashMap<String, String> params, Object otherData) 
	{
		// The tag is invoker followed directly by key, with no separator, unlike the
		// operateKey->key form BaseItemView uses.
		tag = params.get("invoker") + params.get("key");
		setTag(tag);
		setText(params.get("text"));
		// textColor must be a string that Color.parseColor accepts, such as #RRGGBB.
		setTextColor(getTextColor(params.get("textColor")));
		// The colour name is read under the key spelled backgroudColor.
		setBackgroundResource(getBackGround(params.get("backgroudColor")));
		final String actionParams = params.get("actionParams");
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IDiscoveryApi api;
				try {
					api = ModuleApiManager.getDiscoveryApi();
					api.invoke(getContext(), actionParams, params, null);
				} catch (DOMException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	public void onViewClick(){}
	
	public boolean beforeInvoker(){
		return false;
	}
	
	public void afterInvoker(){}

	protected int getTextColor(String htmlColor){
		return Color.parseColor(htmlColor);
	}
	
	protected int getBackGround(String backgroudColor){
		// Green and red pick their own selectors; anything else, including a missing value, gives
		// the blue selector.
		return "green".equals(backgroudColor) ? R.drawable.btn_green_selector : "red".equals(backgroudColor) ? R.drawable.btn_red_selector : R.drawable.btn_blue_selector; 
	}
	
}
