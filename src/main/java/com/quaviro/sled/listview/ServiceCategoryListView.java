/*
 * Shows a pull-to-refresh list under a search bar, in one of three modes: service categories,
 * search results over services, or the services of one category. loadData picks category or search
 * mode from the search text, and the refresh list's loadDataing dispatches on currType to the
 * matching loader. Tapping a category row switches to detail mode. Categories are fetched through
 * a one-day HTTP cache and kept in categoryList, while services are synced into the local
 * ActiveAndroid table and then queried from it. bindListView must be called after construction to
 * install the adapter and start the first load.
 */
package com.quaviro.sled.listview;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.http.CacheManager;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.http.ResponseContext;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ServiceCategoryModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.PageRefreshListView;
import com.quaviro.sled.view.RefreshListView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.ServiceCategoryListItemView;
import com.quaviro.sled.view.ServiceListItemView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCategoryListView extends FrameLayout {
	/**
	 * Values stored in currType; loadDataing treats any value other than SEARCH or DETAIL as
	 * CATEGORY.
	 */
	public final static int LOAD_TYPE_CATEGORY = 1;
	public final static int LOAD_TYPE_SEARCH = 2;
	public final static int LOAD_TYPE_DETAIL = 4;
	
	protected ListView listView;
	protected LayoutInflater inflater;
	protected PageRefreshListView refreshListView;
	protected SearchBarView searchBarView;
	/**
	 * Set when a category row is tapped; loadServiceByCategory queries with it.
	 */
	protected String currCategoryId;
	protected int currType;
	protected ServiceCategoryModel currCategoryModel;
	
	/**
	 * Passed to ServiceListItemView for each service row, so a change only affects rows built
	 * afterwards.
	 */
	protected boolean hideItemButton;
	/**
	 * onlyCategory is true when the load that fired the callback ran in category mode.
	 */
	public interface OnDataChangedListener {
		void onDataChanged(boolean onlyCategory, ServiceCategoryModel currModel);
	}
	
	/**
	 * In-memory category list; null means the next category load asks HttpRequestClient again. It
	 * is cleared on pull-to-refresh and on a failed fetch.
	 */
	protected ArrayList<Object> categoryList;
	protected final static String CATEGORY_URL = "odata/getEsCategoryList?terminalType=1&$format=json";
	protected final static String ALL_SERVICE_URL = "odata/getEsServiceList?terminalType=1&$format=json";
	
	protected OnDataChangedListener onDataChangedListener;
	public ServiceCategoryListView(Context context) {
		super(context);
		initialize();
	}
	public ServiceCategoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	protected void initialize() {
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		refreshListView = createListView();
		addView(refreshListView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		listView = new ListView(getContext());
		refreshListView.addListView(listView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ViewUtil.initListViewStyle(listView);
		// The inflated header holds the search bar and is added as the list's header row.
		View headView = inflater.inflate(R.layout.search_bar_with_button_view, null);
		searchBarView = headView.findViewById(R.id.search_bar_view);
		searchBarView.setHint("搜索应用");
		searchBarView.setSearchBtnViewable(false);
		listView.addHeaderView(headView);
		// Both the search action and every text edit reload, so emptying the text returns to
		// category mode.
		searchBarView.setOnSearchListener(new SearchBarView.OnSearchListener() {
			@Override
			public boolean onSearch(String searhWord) {
				loadData();
				return true;
			}
		});
		searchBarView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				loadData();
			}
		});
	}
	
	protected PageRefreshListView createListView() {
		PageRefreshListView refreshListView = new PageRefreshListView(getContext()) {
			{
				// Set in an instance initializer of the anonymous subclass, so it applies before
				// any load.
				setPageSize(999);
			}
			@Override
			public void loadData() {
				super.loadData();
				// The listener fires on every load call, with currType and currCategoryModel as
				// they are at that moment.
				if(onDataChangedListener != null)
					onDataChangedListener.onDataChanged(currType == LOAD_TYPE_CATEGORY, currCategoryModel);
			}
			@Override
			protected List<Object> loadDataing(OObject<Object> extraObject) throws Exception {
				List<Object> result;
				switch(currType) {
					case LOAD_TYPE_CATEGORY:
					default:
						result = loadRemoteData();
						break;
					case LOAD_TYPE_SEARCH:
						String key = searchBarView.getText().toString();
						result = loadServiceData(key);
						break;
					case LOAD_TYPE_DETAIL:
						result = loadServiceByCategory();
						break;
				}
				return result;
			}
		};
		// Category mode drops the in-memory list and both cached responses. The other modes drop
		// only the service response, so the next sync bypasses the cached response.
		refreshListView.setOnRefreshListioner(new RefreshListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
				if(currType == LOAD_TYPE_CATEGORY) {
					categoryList = null;
					deleteServiceCategoryCache();
					deleteServiceRequestCache();
				} else {
					deleteServiceRequestCache();
				}
				refreshListView.loadData();
			}
		});
		return refreshListView;
	}
	
	public void bindListView() {
		refreshListView.setAdapter(refreshListView.new BaseAdapter() {
			@Override
			public View getView2(int position, View convertView, ViewGroup parent) {
				View view;
				
				// getItemViewType returns 3 for categories and otherwise the base type; case 0
				// casts to ServiceModel, and any other type falls back to the base view.
				switch(getItemViewType(position)) {
				case 0:
					ServiceModel model1 = (ServiceModel)getItem(position);
					view = ServiceListItemView.getView(getContext(), convertView, model1, hideItemButton);
					break;
				case 3:
					final ServiceCategoryModel model = (ServiceCategoryModel)getItem(position);
					view = ServiceCategoryListItemView.getView(
							(Activity)getContext(),
							convertView, 
							model);
					// Each category row switches to detail mode, records the category id and
					// model, and reloads without touching the search text.
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							currType = LOAD_TYPE_DETAIL;
							currCategoryId = model.getAccountCategoryId();
							currCategoryModel = model;
							refreshListView.loadData();
						}
					});
					break;
					default:
				    	view = super.getView2(position, convertView, parent);
				    	break;
				}
				
				return view;
			}
			
			@Override
			public int getViewTypeCount() {
				// Adds one view type beyond the base adapter's count.
				return super.getViewTypeCount() + 1;
			}
			
			@Override
			public int getItemViewType(int position) {
				Object obj = getItem(position);
				int itemType = 0;
				if(obj instanceof ServiceCategoryModel)
					itemType = 3;
				
				else
					itemType = super.getItemViewType(position);
				
				return itemType;
			}
		});
		loadData();
	}
	
	public void hideItemButton(boolean hideItemButton){
		this.hideItemButton = hideItemButton;
	}
	
	/**
	 * Blank or whitespace-only text selects category mode; anything else selects search mode with
	 * that text as the key.
	 */
	public void loadData() {
		String key = searchBarView.getText().toString();
		if(StringUtil.isNullOrWhiteSpace(key)) {
			currType = LOAD_TYPE_CATEGORY;
		} else {
			currType = LOAD_TYPE_SEARCH;
		}
		refreshListView.loadData();
	}
	
	/**
	 * Returns categoryList directly when already loaded, skipping the request.
	 */
	protected List<Object> loadRemoteData() throws Exception {
		if(categoryList != null)
			return categoryList;
		try {			
			final OObject<RequestContext> request = new OObject<>();
			DataResult<JSONArray> result = new DataResult<>();
			JSONObject json = HttpRequestClient.doRequest(CATEGORY_URL, HttpRequest.HttpType.GET, null, new Method.Action1E<RequestContext>() {
	            @Override
	            public void invoke(RequestContext context) {
	            	request.set(context);
	                // The cached response expires one day after now, e.g. a request at 10:00 is
	                // served from cache until 10:00 next day.
	                Calendar now = Calendar.getInstance();
	                now.add(Calendar.DATE, 1);
	                context.setCacheMode(HttpRequest.CacheMode.LOAD_CACHE_ELSE_NETWORK);
	                context.setCacheExpire(now.getTime());
	            }});
			// The server wraps the result under "getEsCategoryList"; DataResult parses it and
			// exposes success (isS), message (getM) and the array (getR).
			result.init(json.getString("getEsCategoryList"));
			if(!result.isS())
			{
				// Deleting the cache on failure keeps an error response from being reused until
				// expiry.
				deleteServiceCategoryCache();
				throw new Exception(result.getM());
			}
			categoryList = new ArrayList<>();
			JSONArray array = result.getR();
			int len = array.length();
			for(int i = 0; i<len; i++)
			{
				JSONObject obj = array.getJSONObject(i);
				ServiceCategoryModel app = new ServiceCategoryModel();
				ModelHelper.fill(app, obj);
				categoryList.add(app);
			}
			// An empty result is not kept in the HTTP cache, but the empty list is still stored
			// and returned.
			if(categoryList.size() ==0)
				deleteServiceCategoryCache();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure, including a partly built list, resets categoryList so the next load
			// fetches again, then rethrows to the refresh list.
			categoryList = null;
			deleteServiceCategoryCache();
			throw e;
		}
		return categoryList;
	}
	
	/**
	 * Syncs the full service list into the local table. With useCache true, a cached response
	 * within one day is accepted and the table is left unchanged. Only a response that was not
	 * served from cache rewrites the table.
	 */
	protected void trySyncService(final boolean useCache) throws Exception {
		try {			
			DataResult<JSONArray> result = new DataResult<>();
			final OObject<RequestContext> request = new OObject<>();
			final OObject<ResponseContext> response = new OObject<>();
			JSONObject json = HttpRequestClient.doRequest(ALL_SERVICE_URL, HttpRequest.HttpType.GET, null, new Method.Action1E<RequestContext>() {
	            @Override
	            public void invoke(RequestContext context) {
	            	request.set(context);
	            	if(useCache) {
	            		Calendar now = Calendar.getInstance();
	            		now.add(Calendar.DATE, 1);
	            		context.setCacheMode(HttpRequest.CacheMode.LOAD_CACHE_ELSE_NETWORK);
	            		context.setCacheExpire(now.getTime());
	            	}
	            }
	        }, 3, null, false, response);
			result.init(json.getString("getEsServiceList"));
			if(!result.isS())
			{
				deleteServiceRequestCache();
				throw new Exception(result.getM());
			}
			// The response holder passed to doRequest reports whether the body came from cache.
			if(!response.get().isCache()) {
				JSONArray array = result.getR();
				ActiveAndroid.beginTransaction();
				try {
					// All services are first marked unavailable; each one present in the response
					// is marked available again below.
					ServiceModel.resetAvailable();
					LinkedList<String> serviceIds = new LinkedList<>();
					int len = array.length();
					for(int i = 0; i<len; i++)
					{
						JSONObject obj = array.getJSONObject(i);
						String id = obj.getString("id");
						// Existing rows are updated by id and new ids are inserted.
						ServiceModel app = ServiceModel.getById(id);
						if(app == null) {
							app = new ServiceModel();
						}
						// These two keys are removed before filling, so the server's values for
						// them are not passed to the model.
						obj.remove("usedCount");
						obj.remove("lastUsedTime");
						ModelHelper.fill(app, obj);
						// A recommended service becomes a favorite; a non-recommended one keeps
						// its current favorite flag.
						if(app.getRecommend() == 1){
							app.setFavorite(true);
						}
						app.setAvailable(true);
						app.save();
						serviceIds.add(id);
					}
					// Receives every id seen in this response.
					ServiceModel.clearNotUsedService(serviceIds);
					ActiveAndroid.setTransactionSuccessful();
				} catch(Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					// endTransaction always runs; the writes are committed only if
					// setTransactionSuccessful was reached.
					ActiveAndroid.endTransaction();
				}
				// An empty list is not kept in the HTTP cache, so the next sync asks the server
				// again.
				if(array.length() ==0)
					deleteServiceRequestCache();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure, including a failed database write, drops the cached response and is
			// rethrown to the caller.
			deleteServiceRequestCache();
			throw e;
		}
	}
	
	protected void deleteServiceCategoryCache() {
		CacheManager.deleteCache(CATEGORY_URL);
	}
	protected void deleteServiceRequestCache() {
		CacheManager.deleteCache(ALL_SERVICE_URL);
	}
	
	/**
	 * Syncs first (cache allowed), then searches the local table and copies the matches into a
	 * list of Object for the adapter.
	 */
	protected List<Object> loadServiceData(String key) throws Exception {
		trySyncService(true);
		return new ArrayList<>(ServiceModel.search(key));
	}
	
	protected List<Object> loadServiceByCategory() throws Exception 
	{
		trySyncService(true);
		return new ArrayList<>(ServiceModel.getListByCategory(currCategoryId));
	}
	/**
	 * Outside category mode, clearing the text fires afterTextChanged, which already reloads in
	 * category mode, so loadData runs twice. Returns true when the back press was consumed. In
	 * category mode it returns false so the caller handles back.
	 */
	public  boolean  onBack(){
		if(currType!=LOAD_TYPE_CATEGORY){
			boolean isNull = true;
			searchBarView.setText("");
			loadData();
			
			return isNull;
		}
		return  false;
	}

	public void setOnDataChangedListener(OnDataChangedListener onDataChangedListener) {
		this.onDataChangedListener = onDataChangedListener;
	}
}
