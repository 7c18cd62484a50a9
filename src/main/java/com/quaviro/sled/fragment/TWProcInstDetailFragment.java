/*
 * Shows one team-work process instance read-only and lets its starter end it. The intent extras
 * give the task id, process instance id and activity name. initViews hides the end option and
 * calls load, which fetches the detail JSON on a worker thread and fills lastApproveModel. It then
 * asks the remote form, on the UI thread, to load the form for the instance's business type. When
 * the form reports onLoaded, permissions and values are applied and setModel builds the head view
 * and decides whether the end option appears. Ending runs confirmation, a background request, then
 * a reload and a broadcast.
 */
package com.quaviro.sled.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.LastApproveModel;
import com.quaviro.link.model.TWProcInstModel;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TeamWorkUtil;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.LogoLoaderView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SegmentView;
import com.quaviro.sled.view.TWFormView;
import com.quaviro.sled.view.TWHistoryTrackView;
import com.quaviro.sled.view.TWProcInstDetailHeadView;
import com.quaviro.sled.view.TWRemoteFormView;

import org.json.JSONObject;

public class TWProcInstDetailFragment extends CMBaseFragment
{
	protected String taskId;
	/**
	 * Written by the load worker thread before the UI-thread form load is posted, and read later
	 * in onLoaded. It is null until a fetch succeeds, and each reload replaces it.
	 */
	protected LastApproveModel lastApproveModel;
	protected String procInstId;
	protected String actName;
	protected LogoLoaderView loaderView;
	protected View backView;
	protected ViewGroup headViewLayout;
	protected SegmentView segmentView;
	protected ViewGroup segmentContentLayout;
	protected TWRemoteFormView remoteFormView;
	protected TWHistoryTrackView historyTrackView;
	protected View optionLayout;
	protected TextView titleView;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intent intent = getIntent();
		taskId = intent.getStringExtra("taskId");
		procInstId = intent.getStringExtra("procInstId");
		actName = intent.getStringExtra("actName");

		return inflater.inflate(R.layout.tw_proc_inst_detail_activity, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setViews();
	}

	@Override
	protected void initViews() {
		super.initViews();
		titleView = (TextView) findViewById(R.id.head_bar_title_view);
		backView = findViewById(R.id.back_view);
		headViewLayout = (ViewGroup) findViewById(R.id.head_view_layout);
		loaderView = (LogoLoaderView) findViewById(R.id.loader_view);
		segmentView = (SegmentView) findViewById(R.id.segment_view);
		segmentContentLayout = (ViewGroup) findViewById(R.id.segment_content_layout);
		remoteFormView = (TWRemoteFormView) findViewById(R.id.remote_form_view);
		historyTrackView = (TWHistoryTrackView) findViewById(R.id.history_track_view);
		optionLayout = findViewById(R.id.option_layout);

		// Set before any data arrives, so the form only ever displays the values pushed in
		// onLoaded.
		remoteFormView.readOnly();
		optionLayout.setVisibility(View.GONE);

		// Runs only after every view above is found, because load touches loaderView and
		// optionLayout at once.
		load();
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish();
			}
        });

		segmentView.setOnIndexChangedListener(new SegmentView.OnIndexChangedListener()
        {
			@Override
			public void onChanged(SegmentView view, int index)
            {
				// Hides every child and then shows the child at the selected index. Segment index
				// and child order must therefore match, and the index must stay below the child
				// count.
				int len = segmentContentLayout.getChildCount();
				for(int i = 0; i < len; i++)
                {
					segmentContentLayout.getChildAt(i).setVisibility(View.GONE);
                }
				segmentContentLayout.getChildAt(index).setVisibility(View.VISIBLE);
				// The second segment (index 1) gets the darker grey background; every other
				// segment gets the lighter one.
				if(index == 1)
                {
					rootView.setBackgroundColor(0xfff1f1f1);
				} else
                {
					rootView.setBackgroundColor(0xfff8f8f8);
				}
			}
		});

		remoteFormView.setListener(new TWFormView.TWFormViewListener() {
			@Override
			public void onLoaded() {
				try {
					// Clears the old head view first, because setModel adds a new one on each
					// load. A reload after end() would otherwise stack two head views.
					headViewLayout.removeAllViews();
					// Field permissions for the current activity are applied only when an activity
					// name was passed in.
					if(!TextUtils.isEmpty(actName))
					{
						remoteFormView.setPermissions(
								remoteFormView.getFormExtraModel().getProcPermissionList(actName));
					}
					remoteFormView.setValues(lastApproveModel.getFormData(), lastApproveModel.getFormRefData());
					setModel(lastApproveModel);
					historyTrackView.setModel(lastApproveModel, remoteFormView.getFormExtraModel());
				} catch (Exception e) {
					e.printStackTrace();
					loaderView.setVisibility(View.GONE);
					CMBaseApplication.Instance.postToast("获取数据失败！", Toast.LENGTH_LONG);
				}
			}

			@Override
			public void onLoadError() {

			}
		});

		optionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				tryEnd();
			}
		});

	}

	protected void setViews()
	{
		String title = getIntent().getStringExtra("title");
		if(!TextUtils.isEmpty(title))
		{
			titleView.setText(title);
		}
	}

	protected void load()
	{
		loaderView.setVisibility(View.VISIBLE);
		loaderView.setStatus(LoaderView.Status.LOADING);
		optionLayout.setVisibility(View.GONE);
		// The detail request runs off the main thread. Every view change goes back through
		// runOnUiThread or the form callback.
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject detailJson = TeamWorkBusiness.approveTeamWorkDetail(taskId, procInstId);
					// Kept in a final local so the posted Runnable uses this fetch's model even if
					// the field changes later.
					final LastApproveModel model = new LastApproveModel();
					ModelHelper.fill(model, detailJson);
					lastApproveModel = model;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								TWProcInstModel procInstModel = model.getProcInstModel();
								remoteFormView.load(procInstModel.getBusinessType(), 0);
							} catch (Exception e) {
								e.printStackTrace();
								CMBaseApplication.Instance.postToast("获取数据失败！", Toast.LENGTH_LONG);
							}
						}
					});
				} catch (Exception e) {
					// A failed fetch only logs and shows a toast. The loader is left in its
					// loading state and the form is never loaded.
					e.printStackTrace();
					CMBaseApplication.Instance.postToast("获取数据失败！", Toast.LENGTH_LONG);
				}

			}
		}.start();
	}

	protected void setModel(LastApproveModel model) throws Exception {
		// The logged-in user's id is compared with the instance's starter id below.
		String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();

		TWProcInstDetailHeadView headView = new TWProcInstDetailHeadView(getActivity());
		headView.setModel(lastApproveModel, remoteFormView.getFormExtraModel());
		headViewLayout.addView(headView);

		// The loader is hidden only here, once the form, head view and history are all in place.
		loaderView.setVisibility(View.GONE);

		TWProcInstModel procInstModel = model.getProcInstModel();
		// Only the starter may end a process that is not already ended (status 10)
		if(userId.equals(procInstModel.getStarterId())
				&& procInstModel.getStatus() != TeamWorkUtil.STATUS_FINISH)
		{
			optionLayout.setVisibility(View.VISIBLE);
		}
	}

	protected void tryEnd()
	{
		// Confirm calls end() and then dismisses the dialog; cancel only dismisses it.
		new AlertDialog.Builder(getActivity())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
                        end();
                        dialogInterface.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.setTitle("提示")
				.setMessage("确定要终止本次协作吗？")
				.create().show();

	}

	protected void end()
	{
		final ProgressDialog progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("终止中...");
		// Non-cancelable, so the user cannot act again until success() or error() closes the
		// dialog.
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread()
		{
			@Override
			public void run() {
				try
				{
					// Runs on the worker thread. Any exception, whether from the network or from
					// the server, leads to the error branch.
					TeamWorkBusiness.endTeamWorkForm(procInstId);
					progressDialog.success("终止成功！", new Method.Action() {
						@Override
						public void invoke()
						{
							// Reloads the detail, which first hides the end option again. After
							// the reload, setModel shows it only if the status is still not
							// finished. The broadcast carries taskId so other screens can refresh
							// that task.
							load();
							TeamWorkUtil.sendDataChangedBroadcast(
									TeamWorkUtil.SUBMIT_NEXT_ACTION, taskId);
						}
					});

				} catch (Exception e)
				{
					e.printStackTrace();
					progressDialog.error("终止失败！", null);
				}
			}
		}.start();
	}
}
