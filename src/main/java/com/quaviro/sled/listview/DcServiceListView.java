/*
 * Loads the service list from an OData endpoint and shows each entry as a DcServiceListItemView.
 * loadDataing makes one request with no offset and returns every service, so each load covers the
 * whole list. loadData installs the adapter the first time it runs.
 */
package com.quaviro.sled.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.listitem.DcServiceListItemView;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.view.PageRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DcServiceListView extends PageRefreshListView {

	public DcServiceListView(Context context) {
		super(context);
	}

	public DcServiceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DcServiceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initialize() {
		super.initialize();
		// The page size is set to 99999 because loadDataing returns the full service list on every
		// call.
		setPageSize(99999);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void loadData() {
		if(adapter == null) {
			setAdapter(new BaseAdapter() {
				@Override
				public View getView2(int position, View convertView,
						ViewGroup parent) {
					View view;
					if(getItemViewType(position) == 0) {
						ServiceModel model = (ServiceModel)dataList.get(position);
						view = DcServiceListItemView.getView(getContext(), convertView, model);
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
	protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
		String url = "odata/getEsServiceList?terminalType=1&$format=json";
		JSONObject d = HttpRequestClient.doRequest(url);
		// The getEsServiceList field holds JSON as a string, so it is read with getString and
		// parsed a second time.
		JSONObject getEsServiceList = new JSONObject(d.getString("getEsServiceList"));
		DataResult<JSONArray> dataResult = new DataResult<JSONArray>();
		dataResult.init(getEsServiceList);
		// When isS() is false, the load throws an Exception carrying getM() and returns no rows.
		if(!dataResult.isS()) {
			throw new Exception(dataResult.getM());
		}
		
		List<Object> data = new ArrayList<Object>();
		JSONArray jsonArray = dataResult.getR();
		int len = jsonArray.length();
		for(int i = 0; i < len; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			ServiceModel model = new ServiceModel();
			// usedCount and lastUsedTime are removed before filling, so ModelHelper.fill never
			// copies them into the ServiceModel.
			jsonObject.remove("usedCount");
			jsonObject.remove("lastUsedTime");
			ModelHelper.fill(model, jsonObject);
			data.add(model);
		}
		return data;
	}
}
