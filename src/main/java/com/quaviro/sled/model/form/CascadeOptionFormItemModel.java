/*
 * Field whose value is one row of a referenced entity, held as a string map and chosen from rows
 * fetched from refEntityQueryUrl. setting() reads the URL and field names from fieldTypeParams,
 * and a parent item set by the caller narrows the fetched rows to those that refer to the parent's
 * chosen id. Fetched pages stay in a static cache shared by all instances, keyed by URL and
 * request parameters, until cleared.
 */
package com.quaviro.sled.model.form;

import android.text.TextUtils;

import com.quaviro.sled.http.FormItem;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.StringFormItem;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.util.ConvertUtil;
import com.quaviro.sled.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CascadeOptionFormItemModel extends BaseFormItemModel<HashMap<String, String>> {
	/**
	 * Shared by every item; entries stay until clearCache or clearThisCache removes them.
	 */
	public final static HashMap<String, JSONArray> CACHE = new HashMap<>();
	
	protected CascadeOptionFormItemModel parentItemModel;
	protected String parentField;
	protected String refEntityQueryUrl;
	protected String refEntityIdField;
	protected String refEntityTitleField;
	protected String parentEntityRefField;

	public CascadeOptionFormItemModel() {
		super(HashMap.class);
	}

	public void setting() throws Exception {
		// The default is applied before the field names below are read; the map is stored either
		// way, and getRefId reads the names only when it is called.
		super.setting();
		parentField = JsonUtil.getString(fieldTypeParams, "parentField");
		refEntityIdField = JsonUtil.getString(fieldTypeParams, "refEntityIdField");
		refEntityTitleField = JsonUtil.getString(fieldTypeParams, "refEntityTitleField");
		refEntityQueryUrl = JsonUtil.getString(fieldTypeParams, "refEntityQueryUrl");
		parentEntityRefField = JsonUtil.getString(fieldTypeParams, "parentEntityRefField");
	}

	public void setValue(Object v) {
		super.setValue(v);
	}

	protected void setValueIfStringHaveValue(String v) throws Exception {
		// Input text must be a JSON object; other text throws, and setValue then keeps the old
		// value.
		JSONObject jsonObject = new JSONObject(v);
		setValueIfJSONObject(jsonObject);
	}

	protected void setValueIfOther(Object v) throws Exception {
		if(v instanceof JSONObject) {
			setValueIfJSONObject((JSONObject)v);
		}
		else
			super.setValueIfOther(v);
	}

	protected void setValueIfJSONObject(JSONObject jsonObject) throws Exception {
		value = ConvertUtil.jsonObjectToStringMap(jsonObject);
	}

	@Override
	public Object getValueForSubmit() {
		// Only the id is submitted: value {id=7, title=A} with refEntityIdField "id" and
		// refEntityTitleField "title" submits "7" and displays "A".
		return getRefId();
	}

	@Override
	public String getDisplayValue() {
		return getRefTitle();
	}

	public CascadeOptionFormItemModel getParentItemModel() {
		return parentItemModel;
	}

	public void setParentItemModel(CascadeOptionFormItemModel parentItemModel) {
		this.parentItemModel = parentItemModel;
	}

	public String getRefId() {
		return getValue() == null ? null : getValue().get(refEntityIdField);
	}

	public String getRefTitle() {
		return getValue() == null ? null : getValue().get(refEntityTitleField);
	}

	public JSONArray getListData(int page, int rowsCount, String searchText) throws Exception {
		String url = refEntityQueryUrl;
		List<FormItem> params = new ArrayList<>();
		params.add(new StringFormItem("page", ""+page));
		params.add(new StringFormItem("rows", ""+rowsCount));
		if(parentItemModel != null) {
			params.add(new StringFormItem("_parententityreffield_", parentEntityRefField));
			// Filters by the parent's current id, which is null while the parent has no value.
			params.add(new StringFormItem("_parententityreffieldvalue_", parentItemModel.getRefId()));
		}
		if(!TextUtils.isEmpty(searchText)) {
			params.add(new StringFormItem("_search", "true"));
			params.add(new StringFormItem("searchField", "_quickSearch"));
			params.add(new StringFormItem("searchString", searchText));
		}
		
		// Every parameter is part of the key, so each page, page size, parent id and search text
		// is cached separately.
		String cacheKey = url;
		for (FormItem param : params) {
			cacheKey += "_" + param.toString();
		}
		
		JSONArray rows = CACHE.get(cacheKey);
		if(rows == null) {
			// Only the rows array of the response is kept, and each key is fetched once.
			rows = HttpRequestClient.doRequest(url, HttpRequest.HttpType.FORM, params, null).getJSONArray("rows");
			CACHE.put(cacheKey, rows);
		}
		return rows;
	}

	public String getParentField() {
		return parentField;
	}

	public String getRefEntityTitleField() {
		return refEntityTitleField;
	}

	public String getRefEntityIdField() {
		return refEntityIdField;
	}
	
	public void clearThisCache() {
		clearCache(refEntityQueryUrl);
	}
	
	public static void clearCache() {
		CACHE.clear();
	}
	
	public static void clearCache(String url) {
		Iterator<Map.Entry<String, JSONArray>> iterator = CACHE.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, JSONArray> entry = iterator.next();
			// Prefix match: every cached page of this URL is dropped, along with keys of any URL
			// that begins with the same text.
			if(entry.getKey().startsWith(url))
				iterator.remove();
		}
	}
}
