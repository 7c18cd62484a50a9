/*
 * Turns a menu element into a bound item view and wires its click to the discovery module.
 * getRowItem flattens the element's attributes, including an INI-formatted actionParams, into a
 * string map. It then asks the menu's EnableChecker whether the key is notify, normal or excluded,
 * chooses the view class, binds the map and installs the click handler. On click, the menu's
 * default parameters are merged in and the action goes to the discovery API, with callbacks to
 * both the row and the menu's listener.
 */
package com.quaviro.sled.view.extend;

import android.content.Context;
import android.view.View;

import com.quaviro.sled.module.IDiscoveryApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.extend.itemview.ButtonItemView;
import com.quaviro.sled.view.extend.itemview.GotoItemView;
import com.quaviro.sled.view.extend.itemview.IItemView;
import com.quaviro.sled.view.extend.itemview.NotifyItemView;
import com.quaviro.sled.view.extend.itemview.SwitchItemView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EViewFactory {
	public static IItemView getRowItem(Node mNode, Context context, final EMenuView eMenuView) {
		IItemView item = null;
		final HashMap<String, String> params = parseNode(mNode);//将节点设置传入参数取出
		// The checker must already exist; EMenuView creates it in initalize before any rows are
		// built.
		int type = eMenuView.enableChecker.checkActionKey(params.get("key"));
		if(type > 0){//有通知
			// Notify keys get a NotifyItemView whatever the element name.
			item = new NotifyItemView(context);
		}else if(type == 0){
			
			String name = mNode.getNodeName();
			if("button".equals(name))
			{
				item = new ButtonItemView(context);
			}else if("item".equals(name)){
				// Only class="switch" gives a switch row; any other item becomes a goto row.
				if(params.containsKey("class") && "switch".equals(params.get("class")))
				{
					item = new SwitchItemView(context);
				}else{
					item = new GotoItemView(context);
				}
			}else{//不识别的类型，不显示
				return null;
			}
			
		}else{//排除的Key，不显示
			return null;
		}
		
		item.bindData(params, null);
		// bindAction runs after bindData, so its click listener replaces any listener set during
		// binding, such as the one in ButtonItemView.
		bindAction(context, params, item, eMenuView);
		
		return item;
	}
	
	public static Class<IItemView> getItemClass() {
		return null;
	}
	
	/**
	 * 解析配置菜单节点到参数
	 */
	public static HashMap<String, String> parseNode(final Node node){
		HashMap<String, String> map = new HashMap<String, String>();
		// itemType records the element name, e.g. item or button.
		map.put("itemType", node.getNodeName());
		NamedNodeMap nodeMap = node.getAttributes();
		for(int i=0;i<nodeMap.getLength();i++){//循环取出行的所有参数
			Node inode = nodeMap.item(i);
			//处理存在动作的设置节点
			if("actionParams".equals(inode.getNodeName()))
			{
				try 
				{
					IniReader iniReader = new IniReader(inode.getNodeValue());
					for(Map.Entry<String, Properties> sectionEntry : iniReader.getSections().entrySet())
					{
						String actionName = sectionEntry.getKey();//对应于功能名称
						// Each INI section's key/value pairs are copied in and operateKey is set
						// to the section name; with several sections, whichever is iterated last
						// decides both.
						map.putAll((Map<? extends String, ? extends String>) (Map) sectionEntry.getValue());//把键值传到params中
						map.put("operateKey", actionName);//传入Action 名称
					}
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			// Attributes and INI keys share one map, so a later put replaces an earlier one with
			// the same name.
			map.put(inode.getNodeName(), inode.getNodeValue());
		}
		return map;
	}
	
	
	
	protected static void bindAction(final Context context, final HashMap<String, String> params, final IItemView itemView, final EMenuView eMenuView) 
	{
		if(itemView == null || params == null)
			return;
		itemView.getView().setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				Properties extendsParams = eMenuView.getDefaultParams();
				if (extendsParams != null && !extendsParams.isEmpty()) {
					// The merge goes into the map captured by this listener, so the merged values
					// stay there for later clicks.
					params.putAll((Map) extendsParams);
				}
				itemView.onViewClick();
				String actionParams = params.get("actionParams");
				IDiscoveryApi api;
				try 
				{
					api = ModuleApiManager.getDiscoveryApi();
				
					// The completion callback lets the row refresh itself; SwitchItemView, for
					// example, rereads its cached state.
					api.invoke(context, actionParams, params, new Method.Action1<Boolean>() {
						@Override
						public void invoke(Boolean success) {
							itemView.afterInvoker();
						}
					}, new IDiscoveryApi.onActionInvokeListener()
					{
						@Override
						public boolean onInvokeBefore(String actionParams, Properties extentsParams) {
							boolean state = itemView.beforeInvoker();
							if(eMenuView.invokeListener != null)
							{
								// The menu listener is called even when the row's own result is
								// true, and the result is true if either of them is true.
								return eMenuView.invokeListener.onInvokerBefore(actionParams, extentsParams) || state;
							}else{
								return state;
							}
						}
	
						@Override
						public void onInvokeAfter(String actionParams,
								Properties extentsParams) {
							if(eMenuView.invokeListener != null)
							{
								eMenuView.invokeListener.onInvokerAfter(actionParams, extentsParams);
							}
						}
					});
				}catch (Exception e) 
				{
					e.printStackTrace();
				}
				
			}
		});
	}
}
