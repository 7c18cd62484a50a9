/*
 * Searches the disk API for files page by page and shows each result as a DcDiskFileListItemView.
 * loadDataing sends the search type, the optional filter and the offset as query parameters. The
 * setters change these fields but only take effect when the next page is requested. loadData
 * resets the offset to zero.
 */
package com.quaviro.sled.listview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.listitem.DcDiskFileListItemView;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.PageRefreshListView;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DcDiskSearchListView extends PageRefreshListView {
	/**
	 * Each constant carries the numeric code sent as the searchType parameter.
	 */
	public static enum SearchType {
		ALL(1), PIC(2), DOC(3), OTHER(4), SHARE_TO_ME(5), SHARE_FROM_ME(6);

		protected int value;

		SearchType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	/**
	 * NONE has the value -1 and means no filter parameters are sent.
	 */
	public static enum FilterType {
		NONE(-1), FILE_NAME(1), USER_NAME(2);

		protected int value;

		FilterType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	protected SearchType searchType = SearchType.ALL;
	protected FilterType filterType = FilterType.NONE;
	protected String filter;
	protected int skip;
	
	public DcDiskSearchListView(Context context) {
		super(context);
	}

	public DcDiskSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DcDiskSearchListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initialize() {
		super.initialize();
		setPageSize(20);
		listView.setDividerHeight(0);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void loadData() {
		// Any value set through setSkip before loadData is overwritten here.
		skip = 0;
		if(adapter == null) {
			setAdapter(new BaseAdapter() {
				@Override
				public View getView2(int position, View convertView,
						ViewGroup parent) {
					View view;
					if(getItemViewType(position) == 0) {
						DiskFileModel model = (DiskFileModel)dataList.get(position);
						DcDiskFileListItemView v = DcDiskFileListItemView.getView(getContext(), convertView, model);
						// The last item's divider is hidden only once the loader reports END. It
						// is set again on every bind because rows are reused.
						if(getStatus() == LoaderView.Status.END && position == dataList.size() - 1) {
							v.splitView.setVisibility(View.INVISIBLE);
						}
						else {
							v.splitView.setVisibility(View.VISIBLE);
						}
						view = v;
					}
					else {
						view = super.getView2(position, convertView, parent);
					}
					
					return view;
				}
			});
		}
		super.loadData();
	}

	@Override
	protected List<Object> loadDataing(OObject<Object> extraObject)
			throws Exception {
		// Parameters are laid out as alternating name and value strings; for ALL on the first page
		// that gives searchType, 1, skip, 0.
		ArrayList<String> paramList = new ArrayList<String>();
		paramList.add("searchType");
		paramList.add(""+searchType.getValue());
		paramList.add("skip");
		paramList.add(""+skip);
		// The filter parameters are added only when a filter type is chosen and the text is
		// non-empty. If either is missing, both pairs are left out.
		if(filterType != FilterType.NONE && !TextUtils.isEmpty(filter)) {
			paramList.add("filterType");
			paramList.add(""+filterType.getValue());
			paramList.add("filter");
			paramList.add(filter);
		}
		String[] paramArray = paramList.toArray(new String[0]);
		DropboxAPI.RequestAndResponse rar = ModuleApiManager.getDiskApi().streamRequest(getContext(), RESTUtility.RequestMethod.GET, "search", paramArray);
		String responseText = InputStreamUtil.readToEnd(rar.response.getEntity().getContent());
		JSONObject jsonObject = new JSONObject(responseText);
		DiskFileModel model = new DiskFileModel();
		ModelHelper.fill(model, jsonObject);
		List<Object> data = new ArrayList<Object>();
		List<DiskFileModel> files = model.getContentList();
		data.addAll(files);
		// The offset advances by the number of files returned. For example, two pages of 20 files
		// each move skip from 0 to 20 to 40.
		skip += files.size();
		return data;
	}

	public SearchType getSearchType() {
		return searchType;
	}

	public void setSearchType(SearchType searchType) {
		this.searchType = searchType;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public int getSkip() {
		return skip;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}
}
