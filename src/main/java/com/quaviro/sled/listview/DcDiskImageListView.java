/*
 * Lists disk pictures fetched page by page from the disk API's search endpoint, grouped under date
 * headings with several images per row. loadDataing turns each page of files into a flat list of
 * heading strings and ImageRowModel rows. The adapter draws the strings with the group layout and
 * the rows with DcDiskImageListItemChildView. The offset and the current heading and row live in
 * fields across pages, so loadData clears them before a fresh load.
 */
package com.quaviro.sled.listview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.model.ImageRowModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.DcDiskImageListItemChildView;
import com.quaviro.sled.view.PageRefreshListView;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DcDiskImageListView extends PageRefreshListView {
	protected int skip;
	protected Map<String, String> dateMap = DateUtil.generateDateMap();
	protected ImageRowModel lastImageRowModel;
	protected String cntDateString;
	protected LayoutInflater layoutInflater;
	
	public DcDiskImageListView(Context context) {
		super(context);
	}

	public DcDiskImageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DcDiskImageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initialize() {
		// The context is cast to Activity, so this view can only be built inside an Activity. The
		// inflater is stored before the base initialization runs.
		layoutInflater = ((Activity)getContext()).getLayoutInflater();
		super.initialize();
		listView.setDividerHeight(0);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void loadData() {
		// Clearing these makes the first file of a new load start a new heading and a new row, and
		// the request starts again from offset zero.
		cntDateString = null;
		lastImageRowModel = null;
		skip = 0;
		if(adapter == null) {
			setAdapter(new BaseAdapter() {
				@Override
				public View getView2(int position, View convertView,
						ViewGroup parent) {
					View view;
					switch (getItemViewType(position)) {
					case 0:
						ImageRowModel model = (ImageRowModel)dataList.get(position);
						// A recycled convertView is cast without a check. getItemViewType keeps
						// type-0 rows apart from type-3 headings, so a heading view is never
						// passed in here.
						DcDiskImageListItemChildView v = (DcDiskImageListItemChildView)(convertView == null ? new DcDiskImageListItemChildView(getContext()) : convertView);
						v.setModel(model);
						view = v;
						break;
					case 3:
						String dateString = (String)dataList.get(position);
						if(convertView == null) {
							convertView = layoutInflater.inflate(R.layout.dc_disk_image_list_item_group_view, null);
						}
						TextView tv = (TextView)convertView.findViewById(R.id.time_tv);
						tv.setText(dateString);
						view = convertView;
						break;
					default:
						view = super.getView2(position, convertView, parent);
					}
					return view;
				}

				@Override
				public int getViewTypeCount() {
					return 4;
				}

				@Override
				public int getItemViewType(int position) {
					Object obj = dataList.get(position);
					// Date headings are stored as plain Strings, so any String item is type 3,
					// which is why getViewTypeCount reports 4. Everything else gets the base type.
					return obj.getClass().equals(String.class) ? 3 : super.getItemViewType(position);
				}
			});
		}
		super.loadData();
	}
	
	@Override
	protected List<Object> loadDataing(OObject<Object> extraObject)
			throws Exception {
		ArrayList<String> paramList = new ArrayList<String>();
		paramList.add("searchType");
		paramList.add(""+DcDiskSearchListView.SearchType.PIC.getValue());
		paramList.add("skip");
		paramList.add(""+skip);
		String[] paramArray = paramList.toArray(new String[0]);
		DropboxAPI.RequestAndResponse rar = ModuleApiManager.getDiskApi().streamRequest(getContext(), RESTUtility.RequestMethod.GET, "search", paramArray);
		String responseText = InputStreamUtil.readToEnd(rar.response.getEntity().getContent());
		JSONObject jsonObject = new JSONObject(responseText);
		DiskFileModel model = new DiskFileModel();
		ModelHelper.fill(model, jsonObject);
		List<Object> data = new ArrayList<Object>();
		List<DiskFileModel> files = model.getContentList();
		for (DiskFileModel diskFileModel : files) {
			String ds = diskFileModel.getModifiedDateString();
			// A date found in dateMap is replaced by its mapped label before comparing, so files
			// whose dates map to the same label share one heading.
			if(dateMap.containsKey(ds)) {
				ds = dateMap.get(ds);
			}
			// For dates A, A, B the list becomes A, row(f1, f2), B, row(f3), provided one row
			// accepts both A files. Because cntDateString survives between pages, a page that
			// begins with the same date keeps filling the row already shown.
			if(cntDateString == null || !cntDateString.equals(ds)) {
				cntDateString = ds;
				data.add(cntDateString);
				lastImageRowModel = new ImageRowModel();
				data.add(lastImageRowModel);
			}
			boolean addResult = lastImageRowModel.add(diskFileModel);
			// When add returns false the row has refused the file, so a new row is started under
			// the same heading and takes that file.
			if(!addResult) {
				lastImageRowModel = new ImageRowModel();
				data.add(lastImageRowModel);
				lastImageRowModel.add(diskFileModel);
			}
		}
		// The offset counts files rather than list items, because headings and rows are created
		// locally.
		skip += files.size();
		return data;
	}
}
