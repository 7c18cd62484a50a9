/*
 * Fills a header bar's left and right icon containers, either directly through addItem or from
 * item lists in the app's raw XML settings. loadFromExtend selects leftItem and rightItem nodes
 * under a given XPath. Each item becomes an icon view whose tap passes its actionParams to the
 * discovery module API. Every added view gets the header icon size as its minimum width and
 * height.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.XmlUtil;

import java.util.HashMap;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class ExtendHeadbarToolsLayout extends FrameLayout{

	/**
	 * Values for the layout_position argument of addItem; any other value adds nothing.
	 */
	public static final int POSITION_LEFT = 1;
	public static final int POSITION_RIGHT = 2;
	protected ViewGroup leftLayout;
	protected ViewGroup rightLayout;

	public ExtendHeadbarToolsLayout(Context context) {
		super(context);
		initialize();
	}

	public ExtendHeadbarToolsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ExtendHeadbarToolsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}
	
	protected void initialize(){
		LayoutInflater.from(getContext()).inflate(R.layout.extend_headbar_tools_layout, this);
		leftLayout = (ViewGroup) findViewById(R.id.left_layout);
		rightLayout = (ViewGroup) findViewById(R.id.right_layout);
	}
	
	/**
	 * Reads the raw settings XML and builds one icon per leftItem and rightItem under xpathExp.
	 * Left icons are appended in document order; right icons are each inserted at index 0, so they
	 * end up in reverse order. Any error is printed and stops the loop, keeping icons added before
	 * it.
	 */
	public void loadFromExtend(String xpathExp){
		try{
			Document doc = XmlUtil.loadStream(getResources().openRawResource(R.raw._appsetting));
			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			
			List<HashMap<String,String>> leftItems = ATCompileUtil.getMapList(xpath, xpathExp + "/leftItem", doc);
			List<HashMap<String,String>> rightItems = ATCompileUtil.getMapList(xpath, xpathExp + "/rightItem", doc);
			
			for(HashMap<String,String> item : leftItems){
				View itemView = createItemView(item);
				addItem(leftLayout, itemView);
			}

			for(HashMap<String,String> item : rightItems){
				View itemView = createItemView(item);
				addItem(rightLayout, itemView, 0);
			}
			
		}catch (Throwable e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects an "icon" key naming a drawable and an "actionParams" key passed to the discovery
	 * API on tap; getIdentifier returns 0 when no such drawable exists.
	 */
	protected  View createItemView(HashMap<String,String> map){
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		
		String icon = map.get("icon");
		final String actionParams = map.get("actionParams");
		
		int imageResId = getResources().getIdentifier(icon, "drawable", AppGlobal.packageName);
		imageView.setImageResource(imageResId);
		
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// Errors from the invoked action are printed and do not reach the click
					// dispatch.
					ModuleApiManager.getDiscoveryApi().invoke(getContext(), actionParams,	null);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
		
		return imageView;
	}
	
	public void addItem(int position, View itemView){
		// Index -1 makes ViewGroup.addView append at the end.
		addItem(position, itemView, -1);
	}
	
	public void addItem(int layout_position, View itemView, int multi_position){
		if(layout_position == POSITION_LEFT)
			addItem(leftLayout, itemView, multi_position);
		else if(layout_position == POSITION_RIGHT)
			addItem(rightLayout, itemView, multi_position);
	}
	
	
	protected void addItem(ViewGroup multi_itemsLayout, View itemView){
		addItem(multi_itemsLayout, itemView, -1);
	}

	protected void addItem(ViewGroup multi_itemsLayout, View itemView, int multi_position){
		// Minimum size, not fixed size, so a larger icon can still grow the view.
		int multi_minSize = getResources().getDimensionPixelSize(R.dimen.head_bar_icon_size);
		itemView.setMinimumHeight(multi_minSize);
		itemView.setMinimumWidth(multi_minSize);
		multi_itemsLayout.addView(itemView, multi_position);
	}
}
