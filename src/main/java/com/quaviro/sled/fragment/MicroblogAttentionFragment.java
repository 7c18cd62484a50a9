/*
 * Lists the accounts followed by the blog account passed in the intent extra "model", under a
 * title taken from the "title" extra. onViewCreated reads the account and starts a worker thread.
 * The worker fetches the followed accounts through BlogHelper, fills mData and posts a result code
 * to mHandler. The handler then shows an error or empty message, or binds the list. Tapping a row
 * opens BlogCardFragment for that account.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.adapter.MicroblogAttentionAdapter;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博 - 关注
 */
public class MicroblogAttentionFragment extends CMBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private TextView titleTv;
    private ImageButton backBtn;
    private LinearLayout resultLlyt;// 布局
    private TextView resultTv;// 文本

    private ListView attentionLv;
    private MicroblogAttentionAdapter adapter;
    /**
     * The loader thread fills this list, and the adapter and onItemClick then read it by position.
     */
    private List<BlogAccountModel> mData = new ArrayList<BlogAccountModel>();
    private String userId = null;
    private BlogAccountModel curAccountModel;


    /**
     * Result codes the worker posts to mHandler: failure means the fetch returned null, no-data
     * means an empty list.
     */
    private static final int LOAD_DATA_FAIL = 0;
    private static final int LOAD_DATA_SUCCESS = 1;
    private static final int LOAD_NO_DATA = 2;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_microblog_attention_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The loader thread reads curAccountModel, so it has to be set before
        // getAttentionDataThread starts.
        curAccountModel = (BlogAccountModel) getIntent().getSerializableExtra("model");
        getAttentionDataThread();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backBtn = (ImageButton) findViewById(R.id.back_btn);
        attentionLv = (ListView) findViewById(R.id.attention_lv);
        resultLlyt = (LinearLayout) findViewById(R.id.result_llyt);
        resultTv = (TextView) findViewById(R.id.result_tv);
        titleTv = (TextView) findViewById(R.id.head_bar_title_view);
        String title = getIntent().getStringExtra("title");
        titleTv.setText(title);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backBtn.setOnClickListener(this);
        attentionLv.setOnItemClickListener(this);
    }

    // 设置适配器
    private void bindListView() {
        // isSelf is true only when someone is logged in and their user id equals the shown
        // account's instance id.
        boolean isSelf = false;
        if (ModuleApiManager.getAuthApi().getLoginInfo() != null) {
            userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
        }
        if (userId  != null && userId.equals(curAccountModel.getAccountInstanceId())) {
            isSelf = true;
        }
        // A new adapter is built on each call, always over the same mData list.
        adapter = new MicroblogAttentionAdapter(getActivity(), getActivity(), mData, isSelf);
        attentionLv.setAdapter(adapter);
    }

    // 获取关注数据线程
    private void getAttentionDataThread() {
        // Cleared before the worker adds results, so a reload does not append to the old entries.
        mData.clear();
        new Thread() {
            public void run() {
                // Runs off the main thread; null selects LOAD_DATA_FAIL, an empty list
                // LOAD_NO_DATA, and any other list LOAD_DATA_SUCCESS.
                List<BlogAccountModel> attentionData = BlogHelper.getAttentionAccount(curAccountModel.getAccountInstanceId(), curAccountModel.getAccountType(), -1);
                if (attentionData != null) {
                    mData.addAll(attentionData);
                    if (mData.size() > 0) {
                        mHandler.sendEmptyMessage(LOAD_DATA_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(LOAD_NO_DATA);
                    }
                } else {
                    mHandler.sendEmptyMessage(LOAD_DATA_FAIL);
                }
            }
        }.start();
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the fragment, so all view
     * changes happen there and the worker only sends the code.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_DATA_FAIL:
                    resultLlyt.setVisibility(View.VISIBLE);
                    resultTv.setText("数据加载失败！");
                    break;
                case LOAD_DATA_SUCCESS:
                    resultLlyt.setVisibility(View.GONE);
                    // The list is bound only after a non-empty result arrives, never on failure or
                    // an empty result.
                    bindListView();
                    break;
                case LOAD_NO_DATA:
                    resultLlyt.setVisibility(View.VISIBLE);
                    resultTv.setText("没有找到相关数据！");
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = NormalFragmentActivity.makeIntent(getActivity(),BlogCardFragment.class);
        // position indexes mData, the list the adapter shows; the account goes to BlogCardFragment
        // both as the whole model and as its id, type and name.
        BlogAccountModel model = mData.get(position);
        intent.putExtra("model", model);
        intent.putExtra("id", model.getAccountInstanceId());
        intent.putExtra("account_type", model.getAccountType());
        intent.putExtra("name", model.getAccountName());
        startActivity(intent);
    }
}
