/*
 * Lets the user pick blog accounts from a list loaded in the background and hands the picks back
 * to the calling activity. onViewCreated reads the intent extras into type and securityType, shows
 * a progress dialog, then starts loadData, whose worker thread reports only through message codes
 * to mHandler; on success the handler builds the adapters over mData. Search text filters allData
 * into mData, and taps add or remove entries in checkList, which feeds the horizontal photo strip
 * and is returned as the "accounts" extra. The adapter's checked map and checkList are kept in
 * step through one key: account instance id joined with account type.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.adapter.SelectAdapter;
import com.quaviro.sled.adapter.SelectPhotoAdapter;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.view.HorizontalListView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SearchBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectedFragment extends CMBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * 单选
	 */
	public static final int SELECT_TYPE_SINGLE = 1;
	/**
	 * 多选
	 */
	public static final int SELECT_TYPE_MULTIPLE = 0;
	/**
	 * 浏览
	 */
	public static final int SELECT_TYPE_BROWSE = 2;

	public static final int SELECT_TYPE_PROJECT = 3;
	
	/**
	 * Message codes posted to mHandler; each one selects which result label, dialog and adapter
	 * updates the handler applies.
	 */
	private static final int LOAD_DATA_FAIL_CODE = 10;
	private static final int LOAD_DATA_SUCCESS_CODE = 11;
	private static final int LOAD_DATA_RESULT_CODE = 12;
	private static final int SEARCH_RESULT_NO_CODE = 100;
	private static final int SEARCH_RESULT_YES_CODE = 101;
	/**
	 * Behaves like multiple choice, except that the accounts passed in by the caller start out in
	 * checkList.
	 */
	public static final int SELECT_TYPE_ALL_ACCOUNT = 10;
	private int type;									//显示类型
	/**
	 * Full result of the last load; search always filters from this list, never from mData.
	 */
	private List<BlogAccountModel> allData = new ArrayList<BlogAccountModel>();
	/**
	 * Rows shown in the list, a filtered copy of allData; it is only changed with clear and
	 * addAll, and the handler then refreshes the adapter built over it.
	 */
	private List<BlogAccountModel> mData = new ArrayList<BlogAccountModel>();
	/**
	 * Accounts currently picked, in tap order; this list is what OK or a single-mode tap returns.
	 */
	private List<BlogAccountModel> checkList = new ArrayList<BlogAccountModel>();
	/**
	 * Accounts the caller passed in as already chosen, handed to SelectAdapter.
	 */
	private List<BlogAccountModel> hasValue = new ArrayList<BlogAccountModel>();
	private List<BlogAccountModel> backData;	//调用者传入的已选账号
	private BlogAccountModel curAccountMode;
	private int securityType;
	private Button backBtn;
	protected ProgressDialog progressDialog;
	private Button okBtn;
	private SearchBarView searchView;
	private TextView titleTv;
	private TextView resultTv;
	private ListView dataLv;
	
	private SelectAdapter selectAdapter;
	private SelectPhotoAdapter photoAdapter;
	private LinearLayout bottomLlyt;
	private LinearLayout resultLlyt;
	private HorizontalListView photoLv;
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.activity_select_layout, null);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// initLayout must run before loadData because the worker thread reads securityType and
		// curAccountMode, and the dialog is shown before the thread starts so the handler has
		// something to dismiss.
		super.onViewCreated(view, savedInstanceState);
		initLayout();
		initProgressDialog();
		loadData();
	}

	@Override
	protected void initViews() {
		super.initViews();
		backBtn = (Button) findViewById(R.id.back_btn);
		okBtn = (Button) findViewById(R.id.ok_btn);
		titleTv = (TextView) findViewById(R.id.title_tv);
		resultTv = (TextView) findViewById(R.id.result_tv);
		resultLlyt = (LinearLayout) findViewById(R.id.result_llyt);
		bottomLlyt = (LinearLayout) findViewById(R.id.bottom);
		dataLv = (ListView) findViewById(R.id.data_lv);
		photoLv = (HorizontalListView) findViewById(R.id.photo_lv);
		// The search bar becomes the list header below, which shifts every row position by
		// getHeaderViewsCount in onItemClick.
		searchView = new SearchBarView(getActivity());
		searchView.addTextChangedListener(new TextWatcher() {
			// Remembers the last text so repeated callbacks with unchanged text do not rerun the
			// filter.
			String lastWhereValue = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				String newWhereValue = s.toString();
				if(newWhereValue.equals(lastWhereValue))
					return;
				lastWhereValue = newWhereValue;
				List<BlogAccountModel> list;
				// Empty text restores the whole allData; any other text filters it by name.
				if(searchView.getText().toString() != null && !searchView.getText().toString().equals("")){
					list = searchData(searchView.getText().toString());
				}else{
					list = allData;
				}
				dealSearchResult(list);
			}
		});
		searchView.getTextboxView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.getTextboxView().requestFocus();
				InputMethodManager.showSoftInput(v);
			}
		});

		dataLv.addHeaderView(searchView);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
		dataLv.setOnItemClickListener(this);
		resultTv.setOnClickListener(this);
	}


	private void bindListView() {
		// The hint counts mData at bind time, which right after a successful load equals the full
		// loaded list.
		searchView.setHint("从" + mData.size() + "个联系人中搜索");
		selectAdapter = new SelectAdapter(getActivity(),mData,hasValue,type);
		dataLv.setAdapter(selectAdapter);
		
		photoAdapter = new SelectPhotoAdapter(getActivity(),checkList);
		photoLv.setAdapter(photoAdapter);
		
		// Tapping a photo unchecks that account in the main list too and drops it from checkList,
		// so both views stay in step.
		photoLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				BlogAccountModel model = checkList.get(position) ;
				Map<String,Boolean> checkedMap =selectAdapter.getCheckedMap();
				if(checkedMap.get(model.getAccountInstanceId()+model.getAccountType())){
					checkedMap.put(model.getAccountInstanceId()+model.getAccountType(),false);
					selectAdapter.notifyDataSetChanged();
					removeByName(model.getAccountInstanceId()+model.getAccountType());
				}
				photoAdapter.notifyDataSetChanged();
			}
		});
	}
	private void initLayout() {

		Intent intent = getIntent();
		// A missing extra gives -1, which matches none of the branches below, so the buttons keep
		// their layout defaults.
		type = intent.getIntExtra("sel_type", -1);
		securityType = intent.getIntExtra("security_type", -1);
		backData = (List<BlogAccountModel>)intent.getSerializableExtra("sel_accounts");
		if(backData != null && backData.size() > 0){
			hasValue.clear();
			hasValue.addAll(backData);
		}
		if(type == SELECT_TYPE_SINGLE){
			okBtn.setVisibility(View.GONE);
			bottomLlyt.setVisibility(View.GONE);
		}else if(type == SELECT_TYPE_MULTIPLE){
			okBtn.setVisibility(View.VISIBLE);
			bottomLlyt.setVisibility(View.VISIBLE);
		}else if(type == SELECT_TYPE_BROWSE){
			okBtn.setVisibility(View.GONE);
			bottomLlyt.setVisibility(View.GONE);
		}else if(type==SELECT_TYPE_ALL_ACCOUNT){//全部账号
			// Starting checkList with the caller's accounts means pressing OK without touching
			// anything returns them unchanged.
			checkList.addAll(hasValue);
			okBtn.setVisibility(View.VISIBLE);
			bottomLlyt.setVisibility(View.VISIBLE);
		}
		// The logged-in account is the owner for the attention queries in loadData; securityType 6
		// replaces it with the account passed as "model".
		curAccountMode = ModuleApiManager.getAuthApi().getLoginInfo().getBlogAccountModel();
		if(securityType==4){ //联系人
			titleTv.setText("联系人");
		}else if(securityType==0){//群组
			titleTv.setText("我的群组");
		}else if(securityType==5){//项目组
			titleTv.setText("选择项目参与人");
		}else if(securityType==6){//关注
			curAccountMode = (BlogAccountModel)intent.getSerializableExtra("model");
			titleTv.setText("我的关注");
		}
	}

	private void initProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getResources().getString(R.string.data_loader_loading));
		// The dialog cannot be cancelled by the user; only the handler dismisses it, on the
		// success, empty or failure code.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	private void loadData() {
		// Network work runs on its own thread, and the views are touched only in mHandler.
		new Thread(){
			public void run() {
				super.run();
				List<BlogAccountModel> list = new ArrayList<BlogAccountModel>();
				// With no network the failure code is posted, whose label asks for a tap; that tap
				// reaches onClick and calls loadData again.
				if(NetworkUtil.checkNetwork(getActivity())){
					if(securityType == 5){//项目组--项目参与人
						list.add(BlogHelper.getBlogAccountModel("", "", -1, ""));
					}else if(securityType == 6){//关注
						list = BlogHelper.getAttentionAccount(curAccountMode.getAccountInstanceId(), curAccountMode.getAccountType(), -1);
					}else if(securityType == 4){//联系人--全部联系人
						list.add(BlogHelper.getBlogAccountModel("", "", -1, ""));
					}else if(securityType == 3){
						list = BlogHelper.getAttentionAccount(curAccountMode.getAccountInstanceId(), curAccountMode.getAccountType(), 0);
					}else if(securityType == 2){
						list.add(BlogHelper.getBlogAccountModel("", "", -1, ""));
					}else if(securityType == 1){
						list = BlogHelper.getAttentionAccount(curAccountMode.getAccountInstanceId(), curAccountMode.getAccountType(), 2);
					}else if(securityType == 0){//群组--我的群组
						list = BlogHelper.getAttentionAccount(curAccountMode.getAccountInstanceId(), curAccountMode.getAccountType(), 1);
					}
					
					// Null means the request failed, an empty list shows the no-data label, and
					// only a non-empty list binds the adapters.
					if(list != null){
						// allData is replaced even when empty, so later searches filter the newest
						// result.
						allData = list;
						if(list.size() > 0){
							mData.clear();
							mData.addAll(list);
							mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS_CODE);
						}else{
							mHandler.sendEmptyMessage(LOAD_DATA_RESULT_CODE);
						}
					}else{
						mHandler.sendEmptyMessage(LOAD_DATA_FAIL_CODE);
					}
				}else{
					mHandler.sendEmptyMessage(LOAD_DATA_FAIL_CODE);
				}
			};
		}.start();
	}

	/**
	 * Keeps the accounts in allData whose name contains whereValue as an exact, case-sensitive
	 * substring, in their original order.
	 */
	private List<BlogAccountModel> searchData(final String whereValue){
		final List<BlogAccountModel> list = new ArrayList<BlogAccountModel>();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(allData != null && allData.size() > 0){
					for(int i=0;i < allData.size();i++){
						BlogAccountModel model = allData.get(i);
						if(model.getAccountName().contains(whereValue)){
							list.add(model);
						}
					}
				}
			}
		});
		return list;
	}
	/**
	 * Replaces the shown rows with list and lets the handler refresh the adapters and show or hide
	 * the no-result label.
	 */
	private void dealSearchResult(List<BlogAccountModel> list){
		mData.clear();
		mData.addAll(list);
		if(mData.size() > 0){
			mHandler.sendEmptyMessage(SEARCH_RESULT_YES_CODE);
		}else{
			mHandler.sendEmptyMessage(SEARCH_RESULT_NO_CODE);
		}
	}

	/**
	 * Returns a new list of the entries whose account type equals type; the input list is left
	 * unchanged.
	 */
	private List<BlogAccountModel> selectData(List<BlogAccountModel> list,int type){
		List<BlogAccountModel> data = new ArrayList<BlogAccountModel>();
		for(int i=0;i < list.size();i++){
			BlogAccountModel model = list.get(i);
			if(model.getAccountType() == type){
				data.add(model);
			}
		}
		return data;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back_btn){
			finish();
		}else if(id == R.id.ok_btn){
			Intent intent = new Intent();
			// The caller gets the picked accounts together with securityType, so it can tell which
			// source they came from.
			intent.putExtra("accounts", (Serializable)checkList);
			intent.putExtra("security_type", securityType);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if(id == R.id.result_tv){
			loadData();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Both modes toggle the tapped account instead of closing the screen.
		if(type == SELECT_TYPE_MULTIPLE || type==SELECT_TYPE_ALL_ACCOUNT){
			Map<String,Boolean> checkedMap =selectAdapter.getCheckedMap();
			// The search header is row 0, so the first account at list position 1 maps to mData
			// index 0.
			BlogAccountModel model = mData.get(position - dataLv.getHeaderViewsCount());
			//选中改变状态
			LinearLayout layout = (LinearLayout)view;
			ImageView headImg = (ImageView)layout.getChildAt(0);
			TextView nameTv = (TextView)layout.getChildAt(1);
			CheckedTextView checkCtv = (CheckedTextView)layout.getChildAt(2);
					
			if(checkCtv.isChecked()){
				checkedMap.put(model.getAccountInstanceId()+model.getAccountType(),false);
				removeByName(model.getAccountInstanceId()+model.getAccountType());
				photoAdapter.notifyDataSetChanged();
			}else{
					checkedMap.put(model.getAccountInstanceId()+model.getAccountType(), true);
					checkList.add(model);
					photoAdapter.notifyDataSetChanged();
			}
			selectAdapter.notifyDataSetChanged();
		}else if(type == SELECT_TYPE_SINGLE){
			// Single mode returns at once with the tapped account as the only entry in checkList.
			Intent intent = new Intent();
			BlogAccountModel model = mData.get(position - dataLv.getHeaderViewsCount());
			checkList.add(model);
			intent.putExtra("accounts", (Serializable)checkList);
			intent.putExtra("security_type",securityType);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}else if(type == SELECT_TYPE_BROWSE){
			BlogAccountModel model = mData.get(position - dataLv.getHeaderViewsCount());
			
			Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogCardFragment.class);
			// Common accounts are opened with the type appended to the instance id, others with
			// the bare instance id.
			if(model.getAccountType()==BlogAccountModel.ACCOUNT_TYPE_COMMON){
				intent.putExtra("id", model.getAccountInstanceId()+model.getAccountType());
			}else{
				intent.putExtra("id", model.getAccountInstanceId());
			}
			
			intent.putExtra("account_type", model.getAccountType());
			intent.putExtra("name", model.getAccountName());
			startActivity(intent);
		}
	}

	private void removeByName(String name){
		checkList.remove(findCheckedPositionByName(name));
	}

	/**
	 * Returns the index of the first checkList entry whose joined key equals name, or -1 when none
	 * does.
	 */
	private int findCheckedPositionByName(String name) {
		int position = -1;
		for(BlogAccountModel dto : checkList){
			position++;
			if(name.equals(dto.getAccountInstanceId()+dto.getAccountType())){
				return position;
			}
		}
		return -1;
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment,
	 * which is where all these view updates run.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SEARCH_RESULT_NO_CODE:
					selectAdapter.notifyDataSetChanged();
					photoAdapter.notifyDataSetChanged();
					resultLlyt.setVisibility(View.VISIBLE);
					resultTv.setText("没有找到相关数据！");
					break;
				case SEARCH_RESULT_YES_CODE:
					selectAdapter.notifyDataSetChanged();
					photoAdapter.notifyDataSetChanged();
					resultLlyt.setVisibility(View.GONE);
					break;
				// Each success builds new adapters over the current mData, checkList and hasValue,
				// so a reload also resets the adapters.
				case LOAD_DATA_SUCCESS_CODE:
					progressDialog.dismiss();
					resultLlyt.setVisibility(View.GONE);
					bindListView();
					break;
				case LOAD_DATA_FAIL_CODE:
					progressDialog.dismiss();
					resultLlyt.setVisibility(View.VISIBLE);
					resultTv.setText("数据加载失败！点击刷新");
					break;
				case LOAD_DATA_RESULT_CODE:
					progressDialog.dismiss();
					resultLlyt.setVisibility(View.VISIBLE);
					resultTv.setText("暂时没有找到相关数据！");
					break;
			}
		}
	};
}
