/*
 * Shows the activity summary for one blog account passed in the launching intent. It shows badge
 * counts for mentions, comments and drafts, and for the user's own account also lists other owned
 * accounts, a project entry and a drafts entry. Each resume redraws the badges from cached counts.
 * The first resume also starts a background POST that refreshes the cached account and unread
 * data, broadcasts the raw result locally, and then redraws again on the UI thread. Taps hand off
 * to the microblog module, and leaving by the back button or the back key reports RESULT_OK.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.dao.DraftOperateApi;
import com.quaviro.sled.dao.MicroblogOperateApi;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.AccountView;
import com.quaviro.sled.view.ViewUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: MyDynamicFragment
 * @Description: 我的动态
 */
public class MyDynamicFragment extends CMBaseFragment implements View.OnClickListener {

	private ImageView backImg;
	private TextView accountNameTv;
	private TextView myAccountTv;
	private TextView linkNumTv;
	private TextView commentNumTv;
	private TextView draftsNumTv;
	private TextView praiseNumTv;
	private LinearLayout accountLlyt;
	private LinearLayout projectLlyt;
	private LinearLayout dynamicLlyt;
	private LinearLayout linkLlyt;
	private LinearLayout commentLlyt;
	private LinearLayout praiseLlyt;
	private LinearLayout draftsLlyt;
	private int accountType;
	private String name;
	private BlogAccountModel model;
	private SharedPrefManager spm;

	private String userId;
	/**
	 * Request code for which an OK result triggers a redraw in onActivityResult.
	 */
	private static final int REFRESH_REQUEST_CODE = 98;
	private boolean otherAccount;// 是否为其他账号，false为自己的账号（显示其他账号、项目、草稿）
	/**
	 * Set once the background refresh has started and never cleared, so each fragment instance
	 * sends at most one request.
	 */
	private boolean isRequest = false;

	@Override
	protected View onCreateView2(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// initViews reads the name and otherAccount values taken from the intent here.
		Intent intent = getIntent();
		otherAccount = intent.getBooleanExtra("otherAccount", false);
		model = (BlogAccountModel) intent.getSerializableExtra("model");
		accountType = intent.getIntExtra("account_type", -1);
		name = intent.getStringExtra("name");
		return inflater.inflate(R.layout.activity_mydynamic_layout, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spm = SharedPrefManager.getInstance(getActivity());
		// userId keys both the draft count and the list of other owned accounts.
		userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without an account model, nothing is loaded and only a toast is shown.
		if (model == null) {
			Toast.makeText(getActivity(), "没有个人的动态账号！",
					Toast.LENGTH_LONG).show();
		} else {
			refreshUI();
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		backImg = (ImageView) findViewById(R.id.back_img);
		accountNameTv = (TextView) findViewById(R.id.head_bar_title_view);
		myAccountTv = (TextView) findViewById(R.id.my_accounts_tv);
		linkNumTv = (TextView) findViewById(R.id.link_num_tv);
		commentNumTv = (TextView) findViewById(R.id.comment_num_tv);
		draftsNumTv = (TextView) findViewById(R.id.drafts_num_tv);
		projectLlyt = (LinearLayout) findViewById(R.id.project_llyt);
		dynamicLlyt = (LinearLayout) findViewById(R.id.dynamic_llyt);
		linkLlyt = (LinearLayout) findViewById(R.id.link_llyt);
		commentLlyt = (LinearLayout) findViewById(R.id.comment_llyt);
		draftsLlyt = (LinearLayout) findViewById(R.id.drafts_llyt);
		accountLlyt = (LinearLayout) findViewById(R.id.other_accounts_llyt);
		accountNameTv.setText("" + name);
		if (otherAccount) {
			myAccountTv.setVisibility(View.GONE);
			accountLlyt.setVisibility(View.GONE);
			projectLlyt.setVisibility(View.GONE);
			draftsLlyt.setVisibility(View.GONE);
		}

		View[] itemViews = new View[] { projectLlyt, dynamicLlyt,
				linkLlyt, commentLlyt, draftsLlyt };
		ViewUtil.setItemStyle(itemViews);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backImg.setOnClickListener(this);
		dynamicLlyt.setOnClickListener(this);
		linkLlyt.setOnClickListener(this);
		commentLlyt.setOnClickListener(this);
		draftsLlyt.setOnClickListener(this);
		projectLlyt.setOnClickListener(this);
	}

	/**
	 * Shows 1 to 99 as the number and 100 or more as 99+; zero or less makes the badge invisible
	 * while keeping its space. Example: 150 shows 99+, and 0 hides it.
	 */
	private void setNumTip(TextView tv, int count) {
		if (count > 0) {
			if (count >= 100) {
				tv.setText("99+");
			} else {
				tv.setText("" + count);
			}
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Badges come from locally cached values; the first call also starts the network refresh,
	 * whose completion calls this method again to show the new numbers.
	 */
	private void refreshUI() {
		if (!isRequest) {
			isRequest = true;
			loadData();
		}
		
		// Counts are looked up under the account instance id joined with the account type.
		int mentionNum = spm.getDynamicMentionNum(model.getAccountInstanceId()
				+ model.getAccountType());
		int commentNum = spm.getDynamicCommentNum(model.getAccountInstanceId()
				+ model.getAccountType());
		// Drafts are counted for the logged-in user, not for the shown account.
		int draftsNum = DraftOperateApi.getDraftsCount(userId);
		setNumTip(linkNumTv, mentionNum);
		setNumTip(commentNumTv, commentNum);
		setNumTip(draftsNumTv, draftsNum);
		if(!otherAccount) initAccountLlyt();
	}

	/**
	 * Runs on a new thread because it makes a blocking HTTP request; UI work is posted back with
	 * runOnUiThread.
	 */
	private void loadData() {
		new Thread() {
			public void run() {
				try {
					// The login id is captured before the request, so the result is dropped if the
					// user logged out or switched accounts while it was in flight.
					String requestLoginId = ModuleApiManager.getAuthApi().getLoginInfo().getLoginId();
					long lastPublishTime = System.currentTimeMillis();
					JSONObject data = new JSONObject();
					JSONArray actions = new JSONArray();
					JSONObject jo1 = new JSONObject();
					jo1.put("action", "1");
					actions.put(jo1);
					JSONObject jo2 = new JSONObject();
					JSONObject p2 = new JSONObject();
					// lastQueryTime for action 2 is the current time in milliseconds, sent as a
					// string.
					p2.put("lastQueryTime", lastPublishTime + "");
					jo2.put("action", "2");
					jo2.put("param", p2);
					actions.put(jo2);
					JSONObject jo3 = new JSONObject();
					jo3.put("action", "3");
					actions.put(jo3);
					// The actions array is sent as a JSON string value, not as a nested array.
					data.put("actions", actions.toString());
					JSONObject result = HttpRequestClient.doRequest(
							"odata/periodicExecute?$format=json",
							HttpRequest.HttpType.POST, data, null);
					LoginInfo nowLoginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
					if(nowLoginInfo != null && requestLoginId.equals(nowLoginInfo.getLoginId())) {
						JSONArray periodicExecute = new JSONArray(
								result.getString("periodicExecute"));
						String res = periodicExecute.toString();
						// Result entries are read by index: entry 0 is saved as account data and
						// entry 2 as unread data; entry 1 reaches other code only through the
						// broadcast.
						JSONObject action1 = periodicExecute.getJSONObject(0);
						ModuleApiManager.getMicroblogApi().saveBlogAccountModelData(getActivity(), action1);
						JSONObject action2 = periodicExecute.getJSONObject(2);
						ModuleApiManager.getMicroblogApi().saveMicroblogNotReadData(getActivity(), action2);

						// Listeners receive the whole periodicExecute array as a string under the
						// result extra.
						Intent broadcast = new Intent("ACTION_TIME_INTERVAL_HTTPREQUEST");
						broadcast.putExtra("result", res);
						CMBaseApplication.Instance.sendLocalBroadcast(broadcast);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// This call skips the request because isRequest is already true,
								// and redraws the badges from the data just saved.
								refreshUI();
							}
						});
					}
				} catch (Exception e) {
					// Any failure, including a missing periodicExecute field, is only logged, and
					// the badges keep their cached values.
					e.printStackTrace();
				}
			}

		}.start();
	}
	
	/**
	 * Rebuilds the other-accounts section from storage on every refresh; removing the old views
	 * first keeps rows from piling up. Each AccountView gets the total and its index, and with no
	 * accounts the section title is hidden.
	 */
	private void initAccountLlyt() {
		List<BlogAccountModel> mData = MicroblogOperateApi.getOtherSelfMicroblogAccount(userId);
		accountLlyt.removeAllViews();
		if (mData.size() > 0) {
			for (int i = 0; i < mData.size(); i++) {
				BlogAccountModel model = mData.get(i);
				AccountView view = new AccountView(getActivity(), getActivity(),
						model, mData.size(), i);
				accountLlyt.addView(view);
			}
		} else {
			myAccountTv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.back_img) {
			setResult(Activity.RESULT_OK);
			finish();

		} else if (viewId == R.id.dynamic_llyt) {
			// The card screen gets the account model, display name and account type from the
			// intent.
			ModuleApiManager.getMicroblogApi().startMicroblogCardActivity(
			        getActivity(), name, model, accountType);

		} else if (viewId == R.id.link_llyt) {// @我的
			String title = getText(R.string.mydynamic_activity_link_me_textview)
					.toString();
			// Mentions and comments share one screen, told apart by the query name and title
			// passed here.
			ModuleApiManager.getMicroblogApi().startBlogAboutMeActivity(getActivity(),
					model, "getMentionMeBlogByAccount", title);
		} else if (viewId == R.id.comment_llyt) {// 评论我的
			String title = getText(R.string.mydynamic_activity_comment_textview)
					.toString();
			ModuleApiManager.getMicroblogApi().startBlogAboutMeActivity(getActivity(),
					model, "getCommentMeBlogByAccount", title);

		} else if (viewId == R.id.drafts_llyt) {// 草稿
			ModuleApiManager.getMicroblogApi().goMicroblogMyDraftsActivity(
			        getActivity());

		} else if (viewId == R.id.project_llyt) {// 项目
			ModuleApiManager.getMicroblogApi().goMicroblogProjectTopicListActivity(
					getActivity(), "我的项目", 0);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REFRESH_REQUEST_CODE) {
				refreshUI();
			}
		}
	}



	@Override
	public boolean onBackPressedIntercept() {
		// The back key reports RESULT_OK and finishes just as the back button does, then returns
		// whatever the base class returns.
		setResult(Activity.RESULT_OK);
		finish();
		return super.onBackPressedIntercept();
	}
}
