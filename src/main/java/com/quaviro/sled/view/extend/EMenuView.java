/*
 * Builds a vertical menu of item views from a DOM menu node, which is either passed in directly or
 * chosen by a styled attribute. setMenuNode stores the node and rebuilds all children. Top-level
 * button elements become single rows with margins, and group and extend elements become runs of
 * rows with backgrounds chosen by position. EViewFactory produces each row using this view's
 * enableChecker and listener. Keys given to excludeKeys must be registered before the node is set,
 * because the checker is consulted only while rows are built. The refreshNotify methods later push
 * text to notify rows by matching each child's tag.
 */
package com.quaviro.sled.view.extend;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.view.extend.itemview.IItemView;
import com.quaviro.sled.view.extend.itemview.NotifyItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EMenuView extends LinearLayout{
	
	protected Node node;
	/**
	 * Vertical gap above each button row and above the first row of a normal group; when the view
	 * is inflated from XML, the dvider attribute replaces this default. The initializer runs after
	 * the LinearLayout constructor, so getContext() is already available here.
	 */
	protected int groupDvider = (int)UnitConverter.applyDimension(this.getContext(), 1, 20);
	protected EnableChecker enableChecker;
	protected OnViewActionInvokeListener invokeListener;
	protected Properties extendsParams;
	
	public EMenuView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// The menu is built here, straight from the attributes, so exclusions added after
		// inflation have no effect until setMenuNode is called again.
		initFromAttributes(context, attrs);
	}
	
	public EMenuView(Context context) 
	{
		super(context);
	}
	
	public EMenuView(Context context, Node node) 
	{
		super(context);
		setMenuNode(node);
	}
	
	public void setMenuNode(Node node)
	{
		this.node = node;
		initalize();
	}
	
	protected void initFromAttributes(Context context, AttributeSet attrs)
	{
		TypedArray arry = context.obtainStyledAttributes(attrs, R.styleable.MenuVewStyleable);
		groupDvider = arry.getDimensionPixelSize(R.styleable.MenuVewStyleable_dvider, groupDvider);
		// A resMenu of 1 selects the Discovery menu and 2 selects MySelf; 0 or any other value
		// leaves the view empty.
		int menuRes = arry.getInt(R.styleable.MenuVewStyleable_resMenu, 0);
		Node menuNode = null;
		switch(menuRes)
		{
			case 1:
				menuNode = XmlConfig.getMenuNode("Discovery");
			break;
			case 2:
				menuNode = XmlConfig.getMenuNode("MySelf");
			break;
		}
		if(menuNode != null)
			setMenuNode(menuNode);
		// Recycled only after every attribute has been read, since the TypedArray may not be used
		// once recycled.
		arry.recycle();
	}
	
	protected void initalize()
	{
		// Clearing first lets setMenuNode be called repeatedly to rebuild the menu rather than
		// append to it.
		removeAllViews();
		if(enableChecker == null)
			enableChecker = new EnableChecker();
		setOrientation(LinearLayout.VERTICAL);
		if(node != null)
		{
			NodeList grouplist = node.getChildNodes();
			int len = grouplist.getLength() / 2;//这里先取长度，在循环(i*2+1)，目的是去掉node之间空行
			for(int i=0;i<len;i++)
			{
				// With whitespace text between elements, a node with three elements has seven
				// child nodes (text, element, text, element, text, element, text), so len is 3 and
				// indices 1, 3 and 5 are the elements; any other name is skipped.
				Node groupNode = grouplist.item(i*2+1);
				String name = groupNode.getNodeName();
				if("button".equals(name))
				{
					addButtonItem(groupNode);
				}else if("group".equals(name))
				{
					addGroupItem(groupNode);
				}else if("extend".equals(name))
				{
					// Extend blocks are laid out like groups but get no top gap.
					addGroupItem(groupNode, false);
				}
			}
		}
	}
	
	protected void addButtonItem(Node node)
	{
		// Null is returned for excluded or unrecognised keys, and then nothing is added.
		IItemView itemView = EViewFactory.getRowItem(node, getContext(), this);
		if(itemView != null)
		{
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.topMargin = groupDvider;
			llp.leftMargin = UnitConverter.dip2px(getContext(),8);
			llp.rightMargin = llp.leftMargin;
			addView(itemView.getView(), llp);
		}
	}
	
	protected void addGroupItem(Node node)
	{
		addGroupItem(node, true);
	}
	
	protected void addGroupItem(Node node, boolean isNormal)
	{
		NodeList grouplist = node.getChildNodes();
		int len = grouplist.getLength() / 2;//这里先取长度，在循环(i*2+1)，目的是去掉node之间空行
		// size is the position of the last visible row and drops for each skipped item; for
		// children null, A, B it becomes 1, so A at position 0 gets the top background and B at
		// position 1 gets the bottom one.
		int size = len - 1;
		int pos = 0;
		for(int j=0;j<len;j++)
		{
			Node itemNode = grouplist.item(j*2+1);
			IItemView itemView = EViewFactory.getRowItem(itemNode, getContext(), this);
			if(itemView == null)
			{
				size--;
				continue;
			}
			int resId = R.drawable.middle_item_click_bg;
			// A row that is both first and last when reached gets the single-row background.
			if(pos == 0 && pos == size)
				resId = R.drawable.single_item_click_bg;
			else if(pos == 0)
				resId = R.drawable.top_item_click_bg;
			else if(pos == size)
				resId = R.drawable.bottom_item_click_bg;
			itemView.getView().setBackgroundResource(resId);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if(isNormal && pos == 0)
				llp.topMargin = groupDvider;
			addView(itemView.getView(), llp);
			pos++;
		}
	}
	
	public Properties getDefaultParams()
	{
		if(extendsParams == null)
		{
			// Overriding setProperty turns null values into empty strings, since Properties
			// rejects null values; values stored through put are not converted.
			extendsParams = new Properties(){
	
				@Override
				public Object setProperty(String name, String value) {
					return super.setProperty(name, value == null ? "" : value);
				}
				
			};
		}
		// The same instance is returned on every call, and EViewFactory merges its contents into a
		// row's parameters on each click.
		return extendsParams;
	}
	
	/**
	 * Each direct child's tag string is matched against the entry keys; rows built by BaseItemView
	 * carry tags of the form operateKey->key.
	 */
	public void refreshNotify(Map.Entry<String, String>... keyPairs) 
	{
		Map<String, String> map = new HashMap<String, String>();
		for(Map.Entry<String, String> e : keyPairs)
		{
			map.put(e.getKey(), e.getValue());
		}
		int count = getChildCount();
		for(int i=0;i<count;i++)
		{
			View view = getChildAt(i);
			String tag = view.getTag().toString();
			if(view instanceof NotifyItemView && map.containsKey(tag))
			{
				((NotifyItemView)view).refreshNotify(map.get(tag).toString());
			}
		}
	}
	
	public void refreshNotify(String... keyPair) throws IllegalArgumentException
	{
		int len = keyPair.length;
		// Arguments alternate key and value, so ("a", "1", "b", "2") gives {a=1, b=2}; an odd
		// count is rejected before any child is touched.
		if (len % 2 != 0)
			throw new IllegalArgumentException("不是有效传键值对");
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < len / 2; i++) 
		{
			map.put(keyPair[i * 2], keyPair[i * 2 + 1]);
		}
		int count = getChildCount();
		for (int i = 0; i < count; i++) 
		{
			View view = getChildAt(i);
			String tag = view.getTag().toString();
			if (view instanceof NotifyItemView && map.containsKey(tag)) {
				((NotifyItemView) view).refreshNotify(map.get(tag).toString());
			}
		}
	}
	
	public void refreshNotify(String key, String text)
	{
		int count = getChildCount();
		for(int i=0;i<count;i++)
		{
			View view = getChildAt(i);
			// Calling key.equals on the tag means a child whose tag is null simply does not match.
			if(view instanceof NotifyItemView && key.equals(view.getTag()))
			{
				((NotifyItemView)view).refreshNotify(text);
			}
		}
	}
	
	public void excludeKeys(boolean[] enable, String[] keys)
	{
		if(enableChecker == null)
			enableChecker = new EnableChecker();
		// A null array or arrays of different lengths are ignored; otherwise each key whose flag
		// is true is excluded, e.g. flags {true, false} with keys {x, y} exclude only x.
		if(enable != null && keys != null && enable.length == keys.length)
		{
			for(int i=0;i<enable.length;i++)
			{
				if(enable[i] == true)
					enableChecker.exclude(keys[i]);
			}
		}
	}
	
	public void excludeKeys(String... keys)
	{
		if(enableChecker == null)
			enableChecker = new EnableChecker();
		for(String key : keys)
		{
			enableChecker.exclude(key);
		}
	}
	
	public class EnableChecker 
	{
		
		private List<String> notifyKeys = new ArrayList<String>();// 显示提示的key
		private List<String> excludeKeys = new ArrayList<String>();// 排除显示的key
		
		public EnableChecker() 
		{
			notifyKeys = new ArrayList<String>();
			notifyKeys.add("MyMicroBlog");
			notifyKeys.add("DcMicroBlog");
			notifyKeys.add("DcApp");
		}

		/**
		 * 检查key状态
		 * @param key
		 * @return 1:需要显示提示消息 -1:排除不显示 0:正常显示
		 */
		public int checkActionKey(String key) 
		{
			// A key listed for notification yields 1 even if it was also excluded.
			return notifyKeys.contains(key) ? 1 : excludeKeys.contains(key) ? -1 : 0;
		}
		
		public void exclude(String key)
		{
			excludeKeys.add(key);
		}
		
	}
	
	public void setOnViewActionInvokeListener(OnViewActionInvokeListener onViewActionInvokeListener)
	{
		invokeListener = onViewActionInvokeListener;
	}
	
	public static interface OnViewActionInvokeListener
	{
		/**
		 * EViewFactory ORs the boolean returned here with the row's own beforeInvoker result and
		 * returns that to the discovery API.
		 */
		public boolean onInvokerBefore(String actionParams, Properties extentsParams);
		
		public void onInvokerAfter(String actionParams, Properties extentsParams);
	}

}
