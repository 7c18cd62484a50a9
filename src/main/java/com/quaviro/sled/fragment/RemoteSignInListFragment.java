package com.quaviro.sled.fragment;

import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DSignInModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads sign-in pages through a POST to an OData function. The answer holds a DataResult as a
 * JSON string under dataKey, whose r is the page of sign-ins, newest first.
 */
public class RemoteSignInListFragment extends SignInListFragment {
	protected String url;
	protected String dataKey;

	public void setting(String url, String dataKey) {
		this.url = url;
		this.dataKey = dataKey;
	}

	/**
	 * A page holds LIST_PAGE_SIZE sign-ins. The first request has no lastQueryTime; after that the
	 * check-in time of the last loaded sign-in is sent so the next page follows on from it.
	 */
	protected void initParams(JSONObject param) throws JSONException {
		param.put("top", LIST_PAGE_SIZE);
		if (lastCheckinTime != null) {
			param.put("lastQueryTime", lastCheckinTime);
		}
	}

	@Override
	protected List<DSignInModel> loadFirstData() throws Exception {
		// First and later pages use the same request; only lastQueryTime tells them apart.
		return loadMoreData();
	}

	@Override
	protected List<DSignInModel> loadMoreData() throws Exception {
		JSONObject param = new JSONObject();
		initParams(param);

		JSONObject response = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
		DataResult<Object> dataResult = new DataResult<Object>();
		dataResult.init(response.getString(dataKey));
		if (!dataResult.isS()) {
			throw new Exception(dataResult.getM());
		}
		Object r = dataResult.getR();
		JSONArray rows = r instanceof JSONArray ? (JSONArray) r : new JSONArray(String.valueOf(r));

		List<DSignInModel> data = new ArrayList<DSignInModel>();
		for (int i = 0, len = rows.length(); i < len; i++) {
			DSignInModel model = new DSignInModel();
			ModelHelper.fill(model, rows.getJSONObject(i));
			data.add(model);
		}
		return data;
	}
}
