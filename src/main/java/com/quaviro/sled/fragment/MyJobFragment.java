package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quaviro.sled.adapter.MyJobAdatper;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.RandomGUID;

import java.util.ArrayList;
import java.util.List;

public class MyJobFragment extends CMBaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private Button backBtn;
	private Button searchBtn;
	private Button startBtn;
	private Button todoBtn;
	private Button overBtn;
	private ListView jobLv;
	private MyJobAdatper adapter;
	private List<BlogModel> mData = new ArrayList<BlogModel>();
	public static int tabTag = 0;
	private static final int START_CODE = 10;
	private static final int TODO_CODE = START_CODE + 1;
	private static final int OVER_CODE = START_CODE + 2;
	private static final int REFRESH_CODE = START_CODE + 3;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_myjob_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binding here relies on jobLv already being found in initViews. The refresh posted from
		// onResume then fills the bound list.
		bindListView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The refresh goes through the Handler, so it runs on a later pass of the Handler's looper
		// rather than inside onResume.
		mHandler.sendEmptyMessage(REFRESH_CODE);
	}

	@Override
	protected void initViews() {
		super.initViews();
		backBtn = (Button) findViewById(R.id.back_btn);
		searchBtn = (Button) findViewById(R.id.search_btn);
		startBtn = (Button) findViewById(R.id.start_btn);
		todoBtn = (Button) findViewById(R.id.todo_btn);
		overBtn = (Button) findViewById(R.id.over_btn);
		jobLv = (ListView) findViewById(R.id.job_lv);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backBtn.setOnClickListener(this);
		searchBtn.setOnClickListener(this);
		startBtn.setOnClickListener(this);
		todoBtn.setOnClickListener(this);
		overBtn.setOnClickListener(this);
		jobLv.setOnItemClickListener(this);
	}

	private void bindListView() {
		adapter = new MyJobAdatper(getActivity(), mData);
		jobLv.setAdapter(adapter);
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

		} else if (i == R.id.search_btn) {// 搜索

		} else if (i == R.id.start_btn) {// 发起
			tabTag = 0;
			mHandler.sendEmptyMessage(REFRESH_CODE);

		} else if (i == R.id.over_btn) {// 完成
			tabTag = 2;
			mHandler.sendEmptyMessage(REFRESH_CODE);

		} else if (i == R.id.todo_btn) {// 待办
			tabTag = 1;
			mHandler.sendEmptyMessage(REFRESH_CODE);
		}
	}

	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only REFRESH_CODE is acted on, and every other message is ignored.
			case REFRESH_CODE:
				refreshUI();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Puts the _p background on the selected segment and the _n variant on the other two, refills
	 * mData for that tab, and then notifies the adapter.
	 */
	private void refreshUI() {
		if (tabTag == 0) {
			startBtn.setBackgroundResource(R.drawable._segment_left_p);
			todoBtn.setBackgroundResource(R.drawable._segment_center_n);
			overBtn.setBackgroundResource(R.drawable._segment_right_n);
			getStartData();

		} else if (tabTag == 1) {
			startBtn.setBackgroundResource(R.drawable._segment_left_n);
			todoBtn.setBackgroundResource(R.drawable._segment_center_p);
			overBtn.setBackgroundResource(R.drawable._segment_right_n);
			getToDoData();

		} else if (tabTag == 2) {
			startBtn.setBackgroundResource(R.drawable._segment_left_n);
			todoBtn.setBackgroundResource(R.drawable._segment_center_n);
			overBtn.setBackgroundResource(R.drawable._segment_right_p);
			getOverData();
		}
		adapter.notifyDataSetChanged();
	}

	private void getStartData() {
		mData.clear();
		// Two entries are made: i 0 gets the first label and i 1 the second. Each gets a fresh
		// GUID id and the current time.
		for (int i = 0; i < 2; i++) {
			BlogModel model = new BlogModel();
			model.setBlogId(new RandomGUID().valueAfterMD5);
			String projectName = "";
			if (i % 2 == 0) {
				projectName = "事假";
			} else {
				projectName = "交通补贴";
			}
			model.setPublishTime(System.currentTimeMillis());
			model.setAccountName(projectName);
			mData.add(model);
		}
	}

	private void getToDoData() {
		mData.clear();
		for (int i = 0; i < 2; i++) {
			BlogModel model = new BlogModel();
			model.setBlogId(new RandomGUID().valueAfterMD5);
			model.setPublishTime(System.currentTimeMillis());
			model.setAccountName("审批" + i);
			mData.add(model);
		}
	}

	private void getOverData() {
		mData.clear();
		for (int i = 2; i < 5; i++) {
			BlogModel model = new BlogModel();
			model.setBlogId(new RandomGUID().valueAfterMD5);
			model.setPublishTime(System.currentTimeMillis());
			model.setAccountName("审批" + i);
			mData.add(model);
		}
	}
}
