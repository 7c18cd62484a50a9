/*
 * Builds one clickable row for a blog account. It inflates ui_account_layout into itself, shows
 * the account name and an unread badge, and picks a background from ViewUtil.BG_RES by the row's
 * place in the list. On tap it opens MyDynamicFragment through NormalFragmentActivity. The full
 * constructor runs initLayout, initView and initListener in that order, because initView reads the
 * views and tipCount that initLayout sets.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.MyDynamicFragment;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.SharedPrefManager;

public class AccountView extends LinearLayout {

	private Activity mActivity;
	private Context mContext;
	private LinearLayout mainLlyt;
	private TextView titleTv,numTv;
	private SharedPrefManager spm;
	private BlogAccountModel model;

	private int tipCount;
	private int rank; // 排序
	private int count; // 公众号总数

	public AccountView(Context context) {
		super(context);
	}

	public AccountView(Activity activity, Context context, BlogAccountModel model, int count, int rank) {
		super(context);
		mActivity = activity;
		mContext = context;
		this.model = model;
		this.count = count;
		this.rank = rank;
		spm = SharedPrefManager.getInstance(context);
		initLayout();
		initView();
		initListener();
	}

	/**
	 * Both counts read from SharedPrefManager use the same key: the account instance id joined
	 * with the account type. Their sum becomes tipCount.
	 */
	private void initLayout() {
		LayoutInflater.from(mContext).inflate(R.layout.ui_account_layout, this);
		mainLlyt = (LinearLayout) findViewById(R.id.main);
		titleTv = (TextView) findViewById(R.id.title_tv);
		numTv = (TextView) findViewById(R.id.num_tv);

		// 对于该公众号自己没看的评论和@信息提示
		tipCount = spm.getDynamicCommentNum(model.getAccountInstanceId() + model.getAccountType()) + spm.getDynamicMentionNum(model.getAccountInstanceId() + model.getAccountType());
	}

	private void initView() {
		titleTv.setText(model.getAccountName());
		setNumTip(numTv, tipCount);

		// count is the number of rows and rank is this row's 0-based place. A lone row gets
		// BG_RES[0], the first of several gets BG_RES[1], the last gets BG_RES[3], and any middle
		// one gets BG_RES[2]. For example, count 3 with rank 1 gives BG_RES[2].
		if (count == 1) {
			setBackgroundResource(ViewUtil.BG_RES[0]);
		} else if (count >= 2 && rank == 0) {
			setBackgroundResource(ViewUtil.BG_RES[1]);
		} else if (count >= 2 && rank == count - 1) {
			setBackgroundResource(ViewUtil.BG_RES[3]);
		} else {
			setBackgroundResource(ViewUtil.BG_RES[2]);
		}
	}

	private void initListener() {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped account is put in shared static state before the next screen is
				// started.
				CommonStatic.currBlogAccount = model; // 记录当前点击的博客account
				Intent intent = NormalFragmentActivity.makeIntent(mContext, MyDynamicFragment.class);
				intent.putExtra("model", model);
				intent.putExtra("name", model.getAccountName());

				intent.putExtra("otherAccount", true);

				intent.putExtra("account_type", model.getAccountType());

				// Request code 99 is the code the result comes back with in mActivity's
				// onActivityResult.
				mActivity.startActivityForResult(intent, 99);
			}
		});
	}

	/**
	 * 设置评论提示数量
	 */
	private void setNumTip(TextView tv, int count) {
		// For example, 42 shows "42" and 150 shows "99+". Zero or less uses INVISIBLE rather than
		// GONE, so the badge keeps its space in the row.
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
}
