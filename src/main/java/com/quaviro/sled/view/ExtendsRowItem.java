/*
 * Row view for a settings-style menu list: icon, title, count badge, notify dot, and either a
 * go-to arrow or a switch. Rows are built either from an XML node's attributes by setView or in
 * code by getRowItemView. The background depends on the row's position in its group and on whether
 * it has an icon. Action strings are INI text: getTagValue turns them into an "invoker->key" tag
 * that names the row and keys the switch state in ACache. Taps and switch changes go to the
 * discovery module API through doAction.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.module.IDiscoveryApi.onActionInvokeListener;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.Method.Action1;
import com.quaviro.sled.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ExtendsRowItem extends LinearLayout {
	/**
	 * Row position flags for getBg; they are compared for equality only, so a combined value gets
	 * the single-row background.
	 */
	public final static int topItem=0x01;
	public final static int middleItem=0x02;
	public final static int bottomItem=0x04;
	public final static  int singleItem=0x08;
	
	/**
	 * Row types for getRowItemView: a go-to row reacts to taps, a switch row to switch changes.
	 */
	public static final int SwitchView=0x10;
	public static final int GoToView=0x20;
	
	protected ImageView iconImageView;
	protected TextView nameView;
	protected TextView numView;
	protected View dotView;
	protected View gotoView;
	protected LinearLayout layout_2;
	protected SwitchView1 switchView;

	public ExtendsRowItem(Context context) {
		super(context);
		initView();
	}

	public ExtendsRowItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	protected void initView(){
		setGravity(Gravity.CENTER_VERTICAL);
		
		layout_2=(LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.menu_item_view, this, true);
		iconImageView = (ImageView) findViewById(R.id.item_image);
		nameView = (TextView) findViewById(R.id.item_tv);
		numView = (TextView) findViewById(R.id.item_num_tv);
		dotView = findViewById(R.id.item_notify_view);
		gotoView= findViewById(R.id.goto_view);
		switchView = (SwitchView1) findViewById(R.id.switch_view);
	}
	
	public void setLayoutPadding(int left,int top,int right,int bottom)
	{
		// Pads the first child of the inflated row, not this view.
		layout_2.getChildAt(0).setPadding(left, top, right, bottom);
	}
	
	public void setView(Node menuItem,int bgArg,onActionInvokeListener actionInvokeListener){
		setView(menuItem,bgArg,false, actionInvokeListener);
	}
	
	/**
	 * The node must carry "actionParams" and "text" attributes; they are read without a null
	 * check. "icon" is optional and, when blank, the icon is hidden and the no-icon background is
	 * used.
	 */
	public void setView(Node menuItem,int bgArg,boolean isShow,onActionInvokeListener actionInvokeListener){
		NamedNodeMap map = menuItem.getAttributes();
		String icon_s = "";
		if(map.getNamedItem("icon") != null){
			icon_s = map.getNamedItem("icon").getNodeValue();
		}
		if(!StringUtil.isNullOrWhiteSpace(icon_s)){
			iconImageView.setImageResource(getIcon(icon_s));
			this.setBackgroundResource(getBg(bgArg,true));
		}
		else{
			iconImageView.setVisibility(GONE);
			this.setBackgroundResource(getBg(bgArg,false));
		}
		final String action_s = map.getNamedItem("actionParams").getNodeValue();
		
		String actionTag = getTagValue(action_s);
		// The tag is derived from the action text, so another code path can find this row by its
		// invoker and key.
		this.setTag(actionTag);
		
		if("OpenBuiltIn->DcMicroBlog".equals(actionTag)){
			// Only the row with this one action tag shows the notify dot, according to isShow.
			this.setNotify(isShow);
		}
		
		String name_s = map.getNamedItem("text").getNodeValue();
		nameView.setText(name_s);

		final Map<String,String> params =new HashMap<String,String>();
		params.put("text", name_s);

		 Node clazzNode=map.getNamedItem("class");
		 if(clazzNode!=null&& "switch".equals(clazzNode.getNodeValue()))
		 {
			 

			 String key=actionTag;
			 // Switch state is cached as text under the row tag; "1" means on. With no cached
			 // value the "default" attribute is used and stored; with neither, the switch keeps
			 // its initial state.
			 String bool=ACache.get(this.getContext()).getAsString(key);
			 if(bool!=null)
			 {
			 	switchView.setChecked(bool.equals("1"));	
			 }
			 else
			 {
				 Node node=map.getNamedItem("default");
				 if(node!=null)
				 {
					 String status=node.getNodeValue();
					 switchView.setChecked(status.equals("1"));
					 ACache.get(this.getContext()).put(key, status);
				 }
			 }
			 gotoView.setVisibility(GONE);
			 switchView.setVisibility(VISIBLE);
			 
		     switchView.setOnCheckedChangedListener(new SwitchView1.OnCheckedChangedListener() {
		        
		        @Override
		        public void onChanged(View view, boolean isChecked) {
		        	// The callback passed as extra data lets the invoked action set the switch
		        	// back to a given state.
		        	doAction(action_s, params, initSwitchListener(switchView),actionInvokeListener);
		        }
		    });
		 }
		 else
		 {
			 setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						doAction(action_s, params,actionInvokeListener);
					}
				});
		 }
	}
	
	public static ExtendsRowItem getRowItemView(Context context, String name, int iconId, int flag,final String action,onActionInvokeListener actionInvokeListener)
	{
		return getRowItemView(context, name, iconId, flag, GoToView, action,actionInvokeListener);
	}
	
	/**
	 * An iconId of -1 means no icon. Types other than GoToView and SwitchView get no listener.
	 */
	public static ExtendsRowItem getRowItemView(final Context context, String name, int iconId, int flag,int type,final String action,final onActionInvokeListener actionInvokeListener)
	{
		ExtendsRowItem view = new ExtendsRowItem(context);
		view.nameView.setText(name);
		if(iconId != -1){
			view.iconImageView.setImageResource(iconId);
			view.setBackgroundResource(getBg(flag,true));
		}
		else{
			view.iconImageView.setVisibility(GONE);
			view.setBackgroundResource(getBg(flag,false));
		}
		
		switch (type) 
		{
		case GoToView:
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The static doAction passes no parameter map.
					doAction(context, action,actionInvokeListener);
				}
			});
			break;
		case SwitchView:
			view.gotoView.setVisibility(GONE);
			view.switchView.setVisibility(VISIBLE);
			view.switchView.setOnCheckedChangedListener(new SwitchView1.OnCheckedChangedListener() {
				
				@Override
				public void onChanged(View switchView, boolean isChecked) {
					doAction(context, action,actionInvokeListener);
				}
			});
			break;
		default:
			break;
		}

		return view;
	}
	
	private Action1<Boolean> initSwitchListener(final SwitchView1 switchView)
	{
		Action1<Boolean> listener=new Action1<Boolean>() {

			@Override
			public void invoke(Boolean isChecked) {
				switchView.setChecked(isChecked);
			}
		};
		
		return listener;
	}
	
	/**
	 * Passes the row's text in params and no extra data; exceptions are printed rather than
	 * thrown.
	 */
	public void doAction(String action_s,Map<String,String> params,onActionInvokeListener actionInvokeListener)
	{
		try {
			ModuleApiManager.getDiscoveryApi().invoke(getContext(), action_s, params,null,actionInvokeListener);
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void doAction(String action_s,Map<String,String> params,Object extendData,onActionInvokeListener actionInvokeListener)
	{
		try {
			ModuleApiManager.getDiscoveryApi().invoke(getContext(), action_s, params,extendData,actionInvokeListener);
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void doAction(Context context,String action_s,onActionInvokeListener actionInvokeListener)
	{
		try {
			ModuleApiManager.getDiscoveryApi().invoke(context, action_s, null,null,actionInvokeListener);
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setNum(int num) {
		numView.setText("" + num);
		// A count of zero hides the badge.
		numView.setVisibility(num == 0 ? GONE : VISIBLE);
	}
	
	public void setNotify(boolean isShow) {
		dotView.setVisibility(isShow == true ? VISIBLE : GONE);
	}

	/**
	 * Unknown flags fall back to the single-row background of the matching set.
	 */
	protected static int getBg(int flag,boolean hasIcon) {
		int result=-1;
		
		if(hasIcon)
		{
			switch(flag)
			{
				case topItem:
					result=R.drawable.top_item_click_bg;
					break;
				case middleItem:
					result=R.drawable.middle_item_click_bg;
					break;
				case bottomItem:
					result=R.drawable.bottom_item_click_bg;
					break;
				case singleItem:
					result=R.drawable.single_item_click_bg;
					break;
				default:
					result= R.drawable.single_item_click_bg;
					break;
			}
		}
		else
		{
			switch(flag)
			{
				case topItem:
					result=R.drawable.top_item_click_bg2;
					break;
				case middleItem:
					result=R.drawable.middle_item_click_bg2;
					break;
				case bottomItem:
					result=R.drawable.bottom_item_click_bg2;
					break;
				case singleItem:
					result=R.drawable.single_item_click_bg2;
					break;
				default:
					result= R.drawable.single_item_click_bg2;
					break;
			}
		}
		
		return result;
	}
	
	/**
	 * Tries the drawable named with a leading underscore first, then the plain name. For example,
	 * "chat" looks up _chat, then chat, and falls back to _my_app when neither exists.
	 */
	protected int getIcon(String icon_s) {
		int r = tryGetIcon("_" + icon_s);
		if (r == R.drawable._my_app)
			r = tryGetIcon(icon_s);
		return r;
	}

	/**
	 * Reads the static R.drawable field by name through reflection; a missing field throws and is
	 * ignored, leaving the _my_app default.
	 */
	protected int tryGetIcon(String icon_s) {
		int icon = R.drawable._my_app;
		try {
			Class<R.drawable> drawableClass = R.drawable.class;
			Field field = drawableClass.getField(icon_s);
			if (field != null)
				icon = field.getInt(field.getName());
		} catch (Exception e) {

		}

		return icon;
	}
	
	/**
	 * Parses the text as INI and tags every section's properties with its section name under
	 * "invoker". The last section visited is returned; null means no sections or a read error.
	 */
	public static Properties getParams(String invokerString){
		Properties _properties = null;
		try {
			IniReader ini = new IniReader(invokerString);
			for (Map.Entry<String, Properties> section : ini.getSections().entrySet())
			{
				String sectionName = section.getKey();
				_properties = section.getValue();
				_properties.put("invoker", sectionName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _properties;
	}
	
	public static String getTagValue(String actionParams)
	{
		Properties properties=getParams(actionParams);
		if(properties!=null)
		{
			return properties.getProperty("invoker")+ "->" + properties.getProperty("key");
		}else
		{
			// Without parsable params the tag is a fresh random UUID, so it matches no other row
			// and gives a new switch cache key each time.
			return UUID.randomUUID().toString();
		}
			
	}
}
