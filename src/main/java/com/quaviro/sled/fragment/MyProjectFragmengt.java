/*
 * Lists projects under a search bar header, with a footer text that reports when nothing is found.
 * loadData runs on every resume and whenever the search text actually changes. It picks a source
 * list, and dealData copies it into mData, the list the adapter holds, then posts one of four
 * result codes to mHandler. The handler sets the footer text and visibility for that code and
 * calls bindListView. initLayout must run before the first loadData, because loadData reads the
 * search bar's text.
 */
package com.quaviro.sled.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.adapter.MyProjectAdapter;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.view.SearchBarView;

import java.util.ArrayList;
import java.util.List;

public class MyProjectFragmengt extends CMBaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView projectLv;
	private Button backBtn;
	private List<BlogModel> mData = new ArrayList<BlogModel>();
	private MyProjectAdapter adapter;
	private SearchBarView searchView;
	private TextView resultTv;
	/**
	 * There are four result codes: init fail 0, init success 1, search fail 10 and search success
	 * 11. Each one pairs a mode with whether the list came back empty.
	 */
	private static final int INIT_DATA_CODE_FAIL = 0;
	private static final int INIT_DATA_CODE_SUCCESS = INIT_DATA_CODE_FAIL + 1;
	private static final int SEARCH_DATA_CODE_FAIL = INIT_DATA_CODE_FAIL + 10;
	private static final int SEARCH_DATA_CODE_SUCCESS = INIT_DATA_CODE_FAIL + 11;
	/**
	 * loadData sets this from whether the query is empty, and dealData reads it to choose between
	 * the init codes and the search codes.
	 */
	private boolean isSearch = false;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_myproject_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	@Override
	protected void initViews() {
		super.initViews();
		backBtn = (Button) findViewById(R.id.back_btn);
		projectLv = (ListView) findViewById(R.id.project_lv);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backBtn.setOnClickListener(this);
		projectLv.setOnItemClickListener(this);
	}

	private void initLayout() {
		searchView = new SearchBarView(getActivity());
		searchView.setHint("输入文字进行搜索");
		// 内容发生变化后执行加载数据操作
		searchView.addTextChangedListener(new TextWatcher() {

			// Holds the last text seen, so a callback that leaves the text unchanged does not
			// trigger another load.
			String lastWhereValue = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String newWhereValue = s.toString();
				if (!newWhereValue.equals(lastWhereValue)) {
					lastWhereValue = newWhereValue;
					loadData();
				}
			}
		});
		searchView.getTextboxView().setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						searchView.getTextboxView().requestFocus();
						InputMethodManager.showSoftInput(v);
					}
				});

		// The header and footer are added here, before bindListView first sets the adapter,
		// because older ListView versions require that order.
		projectLv.addHeaderView(searchView);

		resultTv = new TextView(getActivity());
		resultTv.setGravity(Gravity.CENTER);
		resultTv.setTextColor(Color.BLACK);
		resultTv.setTextSize(18);
		resultTv.setPadding(0, 20, 0, 20);
		// The footer stays hidden until a fail code arrives, and both success codes hide it again.
		resultTv.setVisibility(View.GONE);
		projectLv.addFooterView(resultTv);
	}

	private void bindListView() {
		// The first call creates the adapter over mData and sets it. Later calls only notify,
		// because mData is refilled in place.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else {
			adapter = new MyProjectAdapter(getActivity(), mData);
			projectLv.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.back_btn) {// 返回
			finish();

		}
	}

	private void loadData() {
		String whereValue = searchView.getText().toString();
		final List<BlogModel> data;
		// A non-empty query selects search mode and starts from a new empty list. An empty query
		// loads the ten default entries.
		if (!TextUtils.isEmpty(whereValue)) {
			isSearch = true;
			data = new ArrayList<BlogModel>();
		} else {
			isSearch = false;
			data = initData();
		}
		dealData(data);
	}

	private List<BlogModel> initData() {
		List<BlogModel> data = new ArrayList<BlogModel>();
		// Makes ten entries with the prefix and the numbers 0 to 9, each with a fresh GUID id and
		// no publish time.
		for (int i = 0; i < 10; i++) {
			BlogModel model = new BlogModel();
			model.setBlogId(new RandomGUID().valueAfterMD5);
			model.setAccountName("$项目" + i);
			data.add(model);
		}
		return data;
	}

	private void dealData(List<BlogModel> data) {
		// A null list posts nothing and leaves mData untouched. Example: search mode with 0 items
		// posts SEARCH_DATA_CODE_FAIL (10), so the footer shows the not-found text.
		if (data != null) {
			mData.clear();
			mData.addAll(data);
			if (isSearch) {
				if (mData.size() > 0) {
					mHandler.sendEmptyMessage(SEARCH_DATA_CODE_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(SEARCH_DATA_CODE_FAIL);
				}
			} else {
				if (mData.size() > 0) {
					mHandler.sendEmptyMessage(INIT_DATA_CODE_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(INIT_DATA_CODE_FAIL);
				}
			}
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_DATA_CODE_FAIL:
				resultTv.setText("暂无相关数据！");
				resultTv.setVisibility(View.VISIBLE);
				bindListView();
				break;
			case INIT_DATA_CODE_SUCCESS:
				resultTv.setVisibility(View.GONE);
				bindListView();
				break;
			case SEARCH_DATA_CODE_FAIL:
				resultTv.setText("没有找到相关数据！");
				resultTv.setVisibility(View.VISIBLE);
				bindListView();
				break;
			case SEARCH_DATA_CODE_SUCCESS:
				resultTv.setVisibility(View.GONE);
				bindListView();
				break;
			default:
				break;
			}
		};
	};
}
