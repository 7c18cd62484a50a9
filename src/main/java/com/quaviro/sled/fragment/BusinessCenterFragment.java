/*
 * Shows a paged, searchable, filterable list of business items and keeps the message centre's @
 * and approval hints in step with the server. Search, filter, pull-to-refresh and retry all end in
 * an adapter call such as getFirstPage, and the adapter answers through this fragment's
 * OnModuleRequestListener callbacks, which stop the pull state and switch the loader between
 * loading, list, empty and retry. createFilterUrl reads the static mFilterParams each time it
 * runs, so it uses whatever filter was last stored here. The nested singleton runs two one-row
 * list queries in turn and turns their totals into hints and conversation tags.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.adapter.BusinessCenterAdapter;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.businesscenter.R;
import com.quaviro.sled.dao.ChatMsgHintBusinessCenterAccountManager;
import com.quaviro.sled.httpclient.AsyncHttpRequestClient;
import com.quaviro.sled.model.ChatMsgHintModel;
import com.quaviro.sled.model.DChatConversationTagModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.LogoLoaderView;
import com.quaviro.sled.view.PullToRefreshLayout;
import com.quaviro.sled.view.SearchBarView;

import entity.ModuleRequestType;

import interfaces.OnModuleRequestListener;

import java.util.HashMap;

import org.json.JSONObject;

import utils.EntityModuleUtil;

import view.CRMListPageListView;

/**
 * 业务中心：需要我处理的业务（@我、待审核）列表，分页、可搜索、可筛选（FilterPageForBusinessCenter）。
 * A row opens its module's home page (BusinessCenterAdapter). The list URLs are built here:
 * UAM extendComment/getList with searchType (0 all, 1 @我, 2 待审核), keyWord, page and pageSize, plus
 * the filter's startTime, endTime and searchUserId.
 */
public class BusinessCenterFragment extends BaseFragment implements View.OnClickListener,
		PullToRefreshLayout.OnRefreshingListener, OnModuleRequestListener {

	private static final String TAG = "BusinessCenterFragment";

	/** A full page; the adapter moves on to the next page only after this many new rows. */
	public static final int PAGE_SIZE = 15;
	/**
	 * The searchType values sent to the server: the list starts with SEARCH_TYPE_ALL, and the
	 * other two are the queries of the hint check.
	 */
	public static final int SEARCH_TYPE_ALL = 0;
	public static final int SEARCH_TYPE_AT_ME = 1;
	public static final int SEARCH_TYPE_NEED_APPROVAL = 2;

	public static final String GET_LIST_URL = ATCompileUtil.UAM_URL + "/extendComment/getList";

	/**
	 * The filters chosen on FilterPageForBusinessCenter (keyWord, startTime, endTime, searchUserId,
	 * userName). FILTER requests and the filter page read them; a new business center starts without.
	 */
	public static HashMap<String, String> mFilterParams = new HashMap<String, String>();

	private CRMListPageListView mPullToRefreshView;
	private ListView mRealListView;
	/**
	 * Covers the list while a load runs and stands in for it when the list is empty or the load
	 * failed.
	 */
	private LogoLoaderView mLoadView;
	private SearchBarView mSearchView;
	private BusinessCenterAdapter mAdapter;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.business_center_fragment_layout, null);
	}

	@Override
	protected void initViews() {
		super.initViews();
		// The map is static and outlives the fragment, so without this reset the previous screen's
		// filter would carry over.
		mFilterParams = new HashMap<String, String>();

		mSearchView = (SearchBarView) findViewById(R.id.search_bar_view);
		mPullToRefreshView = (CRMListPageListView) findViewById(R.id.lv_business_center);
		mPullToRefreshView.setLabel(getClass().getSimpleName());
		// The pull-to-refresh wrapper holds the real ListView, and the adapter goes on that inner
		// view.
		mRealListView = (ListView) mPullToRefreshView.getContentView();
		mLoadView = (LogoLoaderView) findViewById(R.id.loader_view);

		mAdapter = new BusinessCenterAdapter(getBaseActivity());
		// The list starts unfiltered, with every search type, and this fragment gets the request
		// callbacks that drive the loader.
		mAdapter.setModuleRequestType(ModuleRequestType.COMMON);
		mAdapter.setSearchType(SEARCH_TYPE_ALL);
		mAdapter.setOnRequestListener(this);
		mRealListView.setAdapter(mAdapter);

		// Stays in LOADING until onRequestSuccess or onRequestFail picks between the list and an
		// empty message.
		mLoadView.setVisibility(View.VISIBLE);
		mLoadView.setStatus(LoaderView.Status.LOADING);

		// Names, icons and home pages of the rows come from the module configs.
		EntityModuleUtil.getServiceConfig(new Method.Action1<JSONObject>() {
			@Override
			public void invoke(JSONObject result) {
				// Rows already drawn are redrawn once the configs have loaded. A false flag leaves
				// them as they are.
				if (JsonUtil.getBoolean(result, EntityModuleUtil.GET_SERVICE_CONFIG_FLAG) && mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		});
		// The first page is requested without waiting for the config callback.
		mAdapter.getFirstPage();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		findViewById(R.id.back_view).setOnClickListener(this);
		findViewById(R.id.filter_view).setOnClickListener(this);
		mPullToRefreshView.setRefreshingListener(this);
		// After an item was marked read, the message centre's @/待审核 hint is checked again.
		mAdapter.setOnItemClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAtOrApprovalHandler.getInstance().getHasAtOrApprovalHandler();
			}
		});
		mSearchView.setOnSearchListener(new SearchBarView.OnSearchListener() {
			@Override
			public boolean onSearch(String searhWord) {
				search(searhWord);
				return true;
			}
		});
		mSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the box brings back the unsearched list, but only when a search word
				// was in effect, so clearing a box that was already empty sends no request.
				if (TextUtils.isEmpty(s) && !TextUtils.isEmpty(mAdapter.getSearchWord()))
					search(null);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Back from an item's page: its unread count is gone, so the rows are fetched again.
		if (mAdapter != null && mAdapter.mNeedRefresh)
			mAdapter.refreshList();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_view) {
			finish();
		} else if (id == R.id.filter_view) {
			Intent intent = NormalFragmentActivity.makeIntent(getBaseActivity(), FilterPageForBusinessCenter.class);
			// The filter page returns its choices as a serialized HashMap under FILTER_PARAMS. A
			// cancel or missing data leaves the current filter and list as they are.
			startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					if (resultCode != RESULT_OK || data == null)
						return;
					@SuppressWarnings("unchecked")
					HashMap<String, String> params = (HashMap<String, String>) data
							.getSerializableExtra(FilterPageForBusinessCenter.FILTER_PARAMS);
					applyFilter(params);
				}
			});
		}
	}

	/** An empty filter goes back to the plain list. */
	private void applyFilter(HashMap<String, String> params) {
		// A null result counts as no filter, so mFilterParams is never null after this line.
		mFilterParams = params == null ? new HashMap<String, String>() : params;
		LogPrint.debug(TAG, "applyFilter:" + mFilterParams);
		mAdapter.clearDataAndRequest();
		// The word in the search bar is kept, so a filter narrows the current search instead of
		// replacing it.
		mAdapter.setSearchWord(mSearchView.getText() == null ? "" : mSearchView.getText().toString().trim());
		mAdapter.setFilterParams(mFilterParams);
		// The request type follows only whether the map is empty. For example, a map holding just
		// userName still gives FILTER, yet createFilterUrl adds no key for it, because it copies
		// only startTime, endTime and searchUserId.
		mAdapter.setModuleRequestType(mFilterParams.isEmpty() ? ModuleRequestType.COMMON : ModuleRequestType.FILTER);
		reload();
	}

	/**
	 * A null or blank word clears the search. The filter and the request type stay as they are.
	 */
	private void search(String searchWord) {
		mAdapter.clearDataAndRequest();
		mAdapter.setSearchWord(searchWord == null ? "" : searchWord.trim());
		reload();
	}

	private void reload() {
		mAdapter.notifyDataSetChanged();
		showLoading();
		mAdapter.getFirstPage();
	}

	private void showLoading() {
		mLoadView.setVisibility(View.VISIBLE);
		// Removes any retry click a failed load set, so a tap during loading starts no second
		// request.
		mLoadView.setOnClickListener(null);
		mLoadView.setStatus(LoaderView.Status.LOADING);
	}

	/** Empty list: the loader tells why (nothing found, or the request failed, tap to retry). */
	private void showListOrEmpty(boolean failed) {
		// Rows that are already shown take priority over any message: a failed next-page load with
		// rows still listed only hides the loader.
		if (mAdapter.getCount() > 0) {
			mLoadView.setVisibility(View.GONE);
			return;
		}
		mLoadView.setVisibility(View.VISIBLE);
		if (failed) {
			mLoadView.setStatus(LoaderView.Status.EMPTY, "网络异常，请点击重试");
			mLoadView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A retry repeats page one with the search word and filter now held by the
					// adapter.
					showLoading();
					mAdapter.getFirstPage();
				}
			});
		} else if (!TextUtils.isEmpty(mAdapter.getSearchWord())) {
			mLoadView.setStatus(LoaderView.Status.EMPTY, "没有搜索到“" + mAdapter.getSearchWord() + "”的数据");
		} else {
			mLoadView.setStatus(LoaderView.Status.EMPTY, "暂无需要处理的业务");
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout view) {
		// Pulling down reloads page one, and pulling up asks the adapter for the next page.
		mAdapter.getFirstPage();
	}

	@Override
	public void onLoad(PullToRefreshLayout view) {
		mAdapter.getNextPage();
	}

	@Override
	public void onRequestStart(ModuleRequestType type, int searchType, JSONObject extraData) {
	}

	@Override
	public void onRequestFinish(ModuleRequestType type, int searchType, JSONObject extraData) {
		mPullToRefreshView.refreshComplete();
	}

	@Override
	public void onRequestTost(ModuleRequestType type, int searchType, String msg, JSONObject extraData) {
		BaseApplication.Instance.postToast(msg, Toast.LENGTH_SHORT);
	}

	@Override
	public void onRequestFail(ModuleRequestType type, int searchType, JSONObject extraData) {
		showListOrEmpty(true);
	}

	@Override
	public void onRequestSuccess(ModuleRequestType type, int searchType, JSONObject extraData) {
		// Only a successful load updates the refresh time.
		mPullToRefreshView.updateRefreshTime();
		showListOrEmpty(false);
	}

	/**
	 * 业务中心列表地址
	 * @param pageSize rows per page; 0 means PAGE_SIZE
	 */
	public static String createCommonUrl(int page, int searchType, String keyWord, int pageSize) {
		// For example, createCommonUrl(1, SEARCH_TYPE_AT_ME, null, 1) gives searchType=1, page=1
		// and pageSize=1 with no keyWord, which is the hint check's first query.
		return AsyncHttpRequestClient.packGetUrl(GET_LIST_URL, listParams(page, searchType, keyWord, pageSize));
	}

	/**
	 * 筛选后的业务中心列表地址：createCommonUrl plus the start and end day and the initiator of
	 * mFilterParams.
	 */
	public static String createFilterUrl(int page, int searchType, String keyWord, int pageSize) {
		HashMap<String, String> params = listParams(page, searchType, keyWord, pageSize);
		if (mFilterParams != null) {
			// keyWord comes from the argument, not the map, and userName is never sent.
			String[] keys = {"startTime", "endTime", "searchUserId"};
			for (String key : keys) {
				String value = mFilterParams.get(key);
				if (!TextUtils.isEmpty(value))
					params.put(key, value);
			}
		}
		return AsyncHttpRequestClient.packGetUrl(GET_LIST_URL, params);
	}

	private static HashMap<String, String> listParams(int page, int searchType, String keyWord, int pageSize) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("searchType", String.valueOf(searchType));
		// A null or empty word is left out. A word made of spaces passes this check and is sent
		// trimmed to an empty value.
		if (!TextUtils.isEmpty(keyWord))
			params.put("keyWord", keyWord.trim());
		params.put("page", String.valueOf(page));
		// A zero or negative size falls back to PAGE_SIZE, for example 0 becomes 15.
		params.put("pageSize", String.valueOf(pageSize > 0 ? pageSize : PAGE_SIZE));
		return params;
	}

	/**
	 * 通过申请列表的请求来查询提醒: asks the business center whether anything still mentions me
	 * (searchType 1) or waits for my approval (searchType 2), and sets or clears the [有人@我] and
	 * [待审核] hints and tags of the business center conversation in the message centre accordingly. A check
	 * asked for while one runs is done again when it ends.
	 */
	public static class getAtOrApprovalHandler {
		private static getAtOrApprovalHandler sInstance;
		/**
		 * mRunning marks a check in flight. mPending records that more checks were requested
		 * meanwhile, and they all collapse into a single rerun.
		 */
		private boolean mRunning;
		private boolean mPending;

		public static synchronized getAtOrApprovalHandler getInstance() {
			if (sInstance == null)
				sInstance = new getAtOrApprovalHandler();
			return sInstance;
		}

		public synchronized void getHasAtOrApprovalHandler() {
			if (mRunning) {
				mPending = true;
				return;
			}
			mRunning = true;
			// Only totalCount is read, so one row per page is enough.
			AsyncHttpRequestClient.runNetAsyncTask(createCommonUrl(1, SEARCH_TYPE_AT_ME, null, 1), null,
					new AsyncHttpRequestClient.OnBackgroundListener() {
						@Override
						public void onPreExecute(String url, JSONObject extraData) {
						}

						@Override
						public void onPostExecute(String url, JSONObject atResult, JSONObject extraData) {
							final Boolean hasAt = hasAny(atResult);
							// The approval query starts from the @ query's callback, so the two
							// requests run in turn and updateHints sees both answers together.
							AsyncHttpRequestClient.runNetAsyncTask(createCommonUrl(1, SEARCH_TYPE_NEED_APPROVAL, null, 1), null,
									new AsyncHttpRequestClient.OnBackgroundListener() {
										@Override
										public void onPreExecute(String url, JSONObject extraData) {
										}

										@Override
										public void onPostExecute(String url, JSONObject approvalResult, JSONObject extraData) {
											updateHints(hasAt, hasAny(approvalResult));
											// This is the only place onCheckEnd is called, so
											// mRunning is cleared only after the second answer has
											// been applied.
											onCheckEnd();
										}
									});
						}
					});
		}

		/**
		 * Synchronized on the same instance as getHasAtOrApprovalHandler, so a request cannot slip
		 * in between clearing mRunning and reading mPending. The rerun re-enters that lock.
		 */
		private synchronized void onCheckEnd() {
			mRunning = false;
			if (mPending) {
				mPending = false;
				getHasAtOrApprovalHandler();
			}
		}

		/** null when the answer is missing or failed: the hint is then left as it is. */
		private static Boolean hasAny(JSONObject result) {
			// No answer or success false gives null. Otherwise a totalCount of 0 gives false and 3
			// gives true.
			if (result == null || !JsonUtil.getBoolean(result, "success"))
				return null;
			JSONObject data = JsonUtil.getJSONObject(result, "data");
			return data == null ? null : Boolean.valueOf(JsonUtil.getInteger(data, "totalCount") > 0);
		}

		private static void updateHints(Boolean hasAt, Boolean hasApproval) {
			LogPrint.debug(TAG, "updateHints: hasAt->" + hasAt + "\thasApproval->" + hasApproval);
			ChatMsgHintModel model = ChatMsgHintBusinessCenterAccountManager.getBusinessCenterModel();
			// Nothing changes without the business center conversation or when both answers are
			// null. When only one is null, only the other hint is updated.
			if (model == null || (hasAt == null && hasApproval == null))
				return;
			updateHint(model, hasAt, ChatMsgHintBusinessCenterAccountManager.AT_ME, DChatConversationTagModel.KEY_AT_ME);
			updateHint(model, hasApproval, ChatMsgHintBusinessCenterAccountManager.NEED_APPROVAL,
					DChatConversationTagModel.KEY_WAIT_APPROVAL);
			LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
			// The hints are saved under the user id. Without a user id nothing is saved, but the
			// broadcast below is still sent.
			if (loginInfo != null && loginInfo.getUserId() != null)
				ChatMsgHintBusinessCenterAccountManager.save(CMBaseApplication.Instance, loginInfo.getUserId());
			CMBaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_MESSAGE_CENTER_UPDATE));
		}

		/** The hint of the conversation, and its tag (what its row shows) under tagKey. */
		private static void updateHint(ChatMsgHintModel model, Boolean has, String hint, String tagKey) {
			if (has == null)
				return;
			if (has.booleanValue()) {
				ChatMsgHintBusinessCenterAccountManager.setHint(model, hint);
				DChatConversationTagModel tag = new DChatConversationTagModel();
				tag.setKey(tagKey);
				tag.setValue(hint);
				tag.setReadType(DChatConversationTagModel.READ_TYPE_CUSTOM);
				// The tag is added under tagKey, and the else branch removes it by the same key.
				ChatConversationManager.getInstance().addTag(model.getTalkWithId(), tag);
			} else {
				ChatMsgHintBusinessCenterAccountManager.removeHint(model.getTalkWithId(), hint);
				ChatConversationManager.getInstance().removeTag(model.getTalkWithId(), tagKey);
			}
		}
	}
}
