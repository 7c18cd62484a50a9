/*
 * An image view that opens a drop-down popup list of actions when tapped and passes the tapped
 * row's key to a registered listener. Construction first fills the shared row list with defaults.
 * It then builds the popup, whose adapter wraps that same list. It then wires the tap toggle.
 * Later setData calls refill that list in place, notify the adapter and resize the popup.
 * getNewData builds a filtered subset of the defaults that callers can pass back into setData.
 */
package bingo.touch.newcore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HeaderDropView extends ImageView{
	public SimpleAdapter listAdapter = null;
	private PopupWindow popupWindow;
	int width = 0;
	int height = 0;
	/**
	 * Extra pixels added to the popup height after the per-row total.
	 */
	int offset = 50; 
	private ListView lvPopupList;
	private ArrayList<Map<String,Object>> moreList;
	protected OnItemClickListener onItemClickListener;
	public HeaderDropView(Context context) {
		super(context);
		initialize();
	}

	public HeaderDropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public HeaderDropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	/**
	 * setData must run before initPopupWindow because the adapter created there wraps whatever
	 * list moreList holds at that moment.
	 */
	protected void initialize() {
		setData(null);
		initPopupWindow();
		setControlClick();
	}
	
	public HeaderDropView setControlClick() {
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap toggles the popup, dismissing it if open and otherwise anchoring it
				// below this view.
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					popupWindow.showAsDropDown(HeaderDropView.this);
				}
			}
		});
		return this;
	}
	
	/**
	 * During construction the adapter does not exist yet, so a null argument just installs the
	 * defaults. After that the same list object is cleared and refilled instead of replaced,
	 * because the adapter keeps the original reference and would not see a new list. Passing null
	 * later restores the defaults.
	 */
	public void setData(ArrayList<Map<String,Object>> data) {
		if (this.moreList == null) {
			this.moreList = new ArrayList<Map<String,Object>>();
		}
		if (data == null && listAdapter == null) {
			this.moreList = getDefaultData();
		} else {
			this.moreList.clear();
			this.moreList.addAll(data == null ? getDefaultData() : data);
			listAdapter.notifyDataSetChanged();
			resize();
		}
	}

	/**
	 * Output follows the order of the keys in the filter, not the default order. For example, a
	 * filter of refresh-key then share-key yields the refresh row first. Keys that match no
	 * default add nothing, and a key repeated in the filter adds its row twice.
	 */
	public ArrayList<Map<String,Object>> getNewData(String filter) {
		String[] keyArray = filter.split(",");
		ArrayList<Map<String,Object>> data = getDefaultData();
		ArrayList<Map<String,Object>> newData = new ArrayList<Map<String,Object>>();
		for (String key : keyArray) {
			for(int i = 0 ; i < data.size() ; i++) {
		    	Map<String, Object> obj = data.get(i);
		    	if (obj.get("key").equals(key)) {
		    		newData.add(obj);
		    	}
			}
		}
		return newData;
	}
	
	/**
	 * Builds six new maps on every call, so callers may modify the result without affecting later
	 * calls.
	 */
	public ArrayList<Map<String,Object>> getDefaultData() {
        ArrayList<Map<String,Object>> defaultList = new ArrayList<Map<String,Object>>();
        Map<String, Object> map = new HashMap<String, Object>();  
        map.put("text", "发送给好友");  
        map.put("img", R.drawable.bt_icon_share);
        map.put("key", Constants.NATIVE_TOFRIENT_BUTTON);
        defaultList.add(map);  
        map = new HashMap<String, Object>();  
        map.put("text", "分享到动态");  
        map.put("img", R.drawable.bt_icon_share);
        map.put("key", Constants.NATIVE_SHARE_BUTTON);
        defaultList.add(map);
        map = new HashMap<String, Object>();  
        map.put("text", "浏览器中打开");  
        map.put("img", R.drawable.bt_icon_broswer);
        map.put("key", Constants.NATIVE_BROSWER_BUTTON);
        defaultList.add(map);
        map = new HashMap<String, Object>();  
        map.put("text", "复制连接");  
        map.put("img", R.drawable.bt_icon_paste);
        map.put("key", Constants.NATIVE_PASTE_BUTTON);
        defaultList.add(map);
        map = new HashMap<String, Object>();  
        map.put("text", "刷新");  
        map.put("img", R.drawable.bt_icon_refresh);
        map.put("key", Constants.NATIVE_REFRESH_BUTTON);
        defaultList.add(map);
        map = new HashMap<String, Object>();  
        map.put("text", "调试页面");  
        map.put("img", R.drawable.bt_icon_debug);
        map.put("key", Constants.NATIVE_DEBUGURL_BUTTON);
        defaultList.add(map);
        return defaultList;
	}
	   
	private void initPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getContext()  
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
     
        View layout = inflater.inflate(R.layout.bt_header_droplist, null);

        lvPopupList = (ListView)layout.findViewById(R.id.lv_popup_list);  
        popupWindow = new PopupWindow(layout);
        popupWindow.setFocusable(true);        
        // The key column is bound to item_key so each row carries its key as text, which the click
        // handler reads back.
        listAdapter = new SimpleAdapter(getContext(), moreList, R.layout.bt_header_droplist_item,  
                new String[] { "text","img","key"}, new int[] { R.id.item_text,R.id.item_img,R.id.item_key });  
        lvPopupList.setAdapter(listAdapter);
        lvPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
	            // The key comes from the clicked row's view rather than from moreList by position.
	            TextView optTextView = (TextView)view.findViewById(R.id.item_key);
	            String optKey = optTextView.getText().toString();
	            if (popupWindow.isShowing()) {
	            	popupWindow.dismiss();
				} 
	            if (onItemClickListener != null) {
	                onItemClickListener.onClick(optKey);
	            }
			}
        });
        // 控制popupWindow的宽度和高度自适应
        lvPopupList.measure(View.MeasureSpec.UNSPECIFIED,	View.MeasureSpec.UNSPECIFIED);
        // The measured list height is used as a single row's height. For example, 40 px with six
        // default rows gives 40*6+50 = 290 px.
        width = lvPopupList.getMeasuredWidth();
        height = lvPopupList.getMeasuredHeight();

        popupWindow.setWidth(width);
        popupWindow.setHeight(height*moreList.size()+offset);
        popupWindow.setBackgroundDrawable(getResources().getDrawable( R.drawable.bt_bg_popupwindow )); // 设置背景图片
        popupWindow.setOutsideTouchable(true);// 触摸popupwindow外部，popupwindow消失
	}
	
	/**
	 * Only the height tracks the row count; the width stays as first measured.
	 */
	private void resize(){
		if (popupWindow != null) {
			popupWindow.setHeight(height*moreList.size()+offset);
		}
	}
	
	// 点击item的监听事件
	interface OnItemClickListener {
	    /**
	     * Receives the key of the chosen row after the popup has been dismissed.
	     */
	    void onClick(String key);
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClickListener){
		this.onItemClickListener = onItemClickListener;
	}
}
