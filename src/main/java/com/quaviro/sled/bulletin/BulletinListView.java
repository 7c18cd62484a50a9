/*
 * Pages through a group's bulletins from the server and shows each one as a BulletinListItemView.
 * loadData resets the paging cursor and starts over. The base class then calls loadDataing, which
 * posts the group id and page size, checks the result envelope, stores the reported total on the
 * local group record and advances lastQueryTime to the last bulletin's creation time. When the
 * user owns the group, each row gets a long-press menu to delete the bulletin, which reloads from
 * the first page, or to copy its text.
 */
package com.quaviro.sled.bulletin;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.BulletinDetailFragment;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BulletinListView extends PageRefreshListView{
	protected int pageSize = 8;
	protected String groupId;
	/**
	 * Paging cursor: null means the first page, otherwise it is the creation time in milliseconds
	 * of the last bulletin received.
	 */
	protected Long lastQueryTime;
	
	public BulletinListView(Context context) {
		super(context);
	}
	
	public BulletinListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BulletinListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void initialize(){
		super.initialize();
		// Rows are drawn without dividers, and the page size of 8 is handed to the base class
		// through setPageSize.
		listView.setDividerHeight(0);
		setPageSize(pageSize);
	}
	
	public void setGroupId(String groupId){
		this.groupId = groupId;
	}
	
	@Override
	public void loadData(){
		// The adapter is built only once; later calls just reset the cursor and reload.
		if(adapter == null){
			setAdapter(new PageRefreshListView.BaseAdapter(){

				@Override
				protected int getPaddingLeftDip() {
					return 0;
				}
				
				@Override
				public View getView2(int position, View convertView,
						ViewGroup parent) {
					View view = null;
					// View type 0 is a bulletin row; any other type is left to the base adapter.
					if(getItemViewType(position) != 0){
						view = super.getView2(position, convertView, parent);
					}else{
						view = BulletinListItemView.getView(BulletinListView.this.getContext(), convertView, (BulletinModel)BulletinListView.this.dataList.get(position));
						final BulletinModel model = (BulletinModel)BulletinListView.this.dataList.get(position);
						DGroupModel groupModel = DGroupModel.getById(groupId);
						// only the group owner may delete or copy bulletins
						if(groupModel != null && groupModel.getOwnerId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())){
							BulletinListItemView itemView = (BulletinListItemView)view;
							// Setting this listener also makes the row long-clickable, so a long
							// press opens the menu.
							itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
								@Override
								public void onCreateContextMenu(
										ContextMenu menu, View v,
										ContextMenu.ContextMenuInfo menuInfo) {
									menu.add("删除").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(
												MenuItem item) {
											BulletinDetailFragment.delete(BulletinListView.this.getContext(), model.getBulletinId(), new Method.Action() {
												
												@Override
												public void invoke() {
													// After a deletion the whole list reloads from the
													// first page, because loadData clears lastQueryTime.
													BulletinListView.this.loadData();
												}
											});
											return true;
										}
									});
									menu.add("复制").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(
												MenuItem item) {
											ClipboardManager cm = (ClipboardManager)BulletinListView.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
											// Only the body text is copied, not the title.
											cm.setText(model.getContent());
											Toast.makeText(BulletinListView.this.getContext(), "已复制到粘贴板", Toast.LENGTH_SHORT).show();
											return true;
										}
									});
								}
								
							});
						}
					}
					return view;
				}
			});
		}
		// With the cursor cleared, the next request leaves out lastQueryTime and fetches the
		// newest page.
		lastQueryTime = null;
		super.loadData();
	}
	
	@Override
	protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception{
		String urlPath = "odata/listAndTotalGroupBulletin?$format=json";
		
		JSONObject params = new JSONObject();
		params.put("top", pageSize);
		params.put("groupId", groupId);
		// page backwards from the oldest bulletin already loaded
		if(lastQueryTime != null)
			params.put("lastQueryTime", lastQueryTime - 1);
		
		JSONObject d = HttpRequestClient.doRequest(urlPath, HttpRequest.HttpType.POST, params, null);
		// The response holds the result envelope as a JSON string under this key, so it has to be
		// parsed a second time.
		JSONObject listGroupBulletin = new JSONObject(d.getString("listAndTotalGroupBulletin"));
		DataResult<String> dataResult = new DataResult<String>();
		dataResult.init(listGroupBulletin);
		if(!dataResult.isS())
			throw new CustomException(dataResult.getM());
		List<Object> data = new ArrayList<>();
		JSONObject r = new JSONObject(dataResult.getR());
		Integer totalCount = JsonUtil.getInteger(r, "totalCount", null);
		// When the response carries a total, it is saved on the local group record.
		if(totalCount != null){
			DGroupModel groupModel = DGroupModel.getById(groupId);
			if(groupModel != null){
				groupModel.setBulletinCount(totalCount);
				groupModel.save();
			}
		}
		JSONArray pageList = r.getJSONArray("pageList");
		for(int i = 0, j = pageList.length(); i < j; i++){
			JSONObject json = pageList.getJSONObject(i);
			BulletinModel model = new BulletinModel();
			ModelHelper.fill(model, json);
			data.add(model);
			// Only the final item advances the cursor, so an empty page leaves lastQueryTime
			// unchanged.
			if(i == j - 1){
				lastQueryTime = model.getCreatedDate().getTime();
			}
		}
		return data;
	}
}
