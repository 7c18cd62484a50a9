/*
 * Abstract list screen that fills a file list on a worker thread and then shows either the list or
 * an empty-result panel. A caller configures it with setting(). Then onCreateView or
 * updateListFragment calls loadData, which shows a shared progress dialog and runs the subclass's
 * initData off the UI thread. The result is copied into dataList on the UI thread, and mHandler is
 * signalled to switch visibility, dismiss the dialog and rebuild the FileListAdapter. Taps come
 * back through onClick, which sends items of file type 0 to an OnFileItemClick listener and routes
 * the others to one of the abstract dealOperate methods, chosen by operateType.
 */
package com.quaviro.sled.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.adapter.FileListAdapter;
import com.quaviro.sled.bean.FileBean;
import com.quaviro.sled.disk.R;
import com.quaviro.sled.view.CommonListView;
import com.quaviro.sled.view.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListFragment extends Fragment implements FileListAdapter.OnItemClickListener
{
	protected LinearLayout rootView;
	protected CommonListView listView;
	protected LinearLayout resultLlyt;
	protected FileListAdapter adapter;
	/**
	 * Only changed on the UI thread inside loadData, where onClick also reads it by adapter
	 * position.
	 */
	protected List<FileBean> dataList = new ArrayList<FileBean>();
	protected String path; 
	protected String mime;
	protected Context mContext;
	protected TextView titleTv;
	protected int curBrowseType;
    protected String browseLoactionType;
    protected ProgressDialog mProgressDialog;
    protected OnFileItemClick onFileItemClick;
    /**
     * Values 0 to 5 each pick one dealOperate method in onClick; any other value makes taps on
     * non-zero file types do nothing.
     */
    protected int operateType;             //列表中项点击事件采用的类型
    
    /**
     * what codes for mHandler: 1 when initData returned at least one item, 0 when it returned
     * none.
     */
    private static final int REQUEST_DISKDATA_SUCCESS = 1;
	private static final int REQUEST_DISKDATA_FAIL = 0;
	
	public BaseListFragment()
	{
		// Views are inflated here from the application context rather than in onCreateView, so
		// rootView and listView exist as soon as the fragment is constructed, and the same
		// rootView is returned every time onCreateView runs.
		LayoutInflater inflater = LayoutInflater.from(CMBaseApplication.Instance);
		rootView =(LinearLayout) inflater.inflate(R.layout.disk_list_fragment, null);
		listView = (CommonListView)rootView.findViewById(R.id.list_view);
		resultLlyt = (LinearLayout)rootView.findViewById(R.id.result_llyt);
		ViewUtil.initListViewStyle(listView);
		//resultLlyt的onClick事件应该什么都不做。
		resultLlyt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});
	}

	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case REQUEST_DISKDATA_SUCCESS:
				// Visibility is only changed while the activity is alive, but updateAdapter still
				// runs in both cases so the progress dialog is dismissed.
				if (getActivity() != null && !getActivity().isFinishing())
				{
					resultLlyt.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				updateAdapter();
				break;
			case REQUEST_DISKDATA_FAIL:
				if (getActivity() != null && !getActivity().isFinishing())
				{
					listView.setVisibility(View.GONE);
					resultLlyt.setVisibility(View.VISIBLE);
				}
				updateAdapter();
				break;
			}
		};
	};

	private void updateAdapter()
	{
		// mProgressDialog is created by bindProgressDialog, which loadData calls before the worker
		// thread that leads here is started.
		mProgressDialog.dismiss();
		if (getActivity() != null && !getActivity().isFinishing())
        {
			setAdapter();
        }
	}

	/**
	 * Must run before the view is created: onCreateView loads from path, and bindProgressDialog
	 * builds its dialog with mContext.
	 */
	public void setting(Context context,TextView title_tv,String path,int cur_browse_type,String browseLoactionType,int operate_type)
	{
		mContext = context;
		this.path = path;
		curBrowseType = cur_browse_type;
		this.browseLoactionType = browseLoactionType;
		titleTv = title_tv;
		operateType = operate_type;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView.setBackgroundColor(Color.WHITE);
        // Each view creation starts a fresh load of path, so coming back to this fragment reloads
        // its data.
        loadData(path);
		return rootView;
	}

	private void setAdapter()
	{
		// A new adapter is built on every load instead of refreshing the old one.
		adapter = new FileListAdapter(mContext, this, dataList, browseLoactionType, operateType);
		adapter.setOnItemClickListener(this);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onClick(View view, int position) {
		FileBean itemBean = dataList.get(position);
		// Type 0 items bypass operateType entirely; if no OnFileItemClick listener is set, the tap
		// is ignored.
		if (itemBean.getFile_type() == 0) {
			if(onFileItemClick != null)
				onFileItemClick.onClick(view, itemBean);
		} else {
			if (operateType == 0) {  //文件浏览
				dealOperateBrowseType(itemBean);
			} else if (operateType == 1) {  //发送消息
				dealOperateSendMsgType(itemBean);
			} else if (operateType == 2) {  //文件保存
				dealOperateSaveType();
			} else if (operateType == 3) {  //文件查看
				dealOperateLookType();
			} else if (operateType == 4) {  //文件选择
				dealOperateChoiceType(itemBean);
			} else if (operateType == 5) {  //文件上传
				dealOperateUpLoadType(itemBean);
			}
		}
	}

	/**
	 * 更新List视图
	 * @param path
	 */
	public void updateListFragment(String path)
	{
		this.loadData(path);
	}
	
	/**
	 * Reloads the last path stored by setting or loadData.
	 */
	public void updateListFragment()
    {
        this.loadData(this.path);
    }
	
	/**
	 * 初始化数据
	 * @param path
	 * @return List<FileBean>
	 */
	protected abstract List<FileBean> initData(String path);
	
	/**
	 * 处理浏览类型
	 * @param itemBean
	 */
	protected abstract void dealOperateBrowseType(FileBean itemBean);
	/**
	 * 处理发送信息类型
	 * @param itemBean
	 */
	protected abstract void dealOperateSendMsgType(FileBean itemBean);
	/**
	 * 处理文件保存类型
	 */
	protected abstract void dealOperateSaveType();
	/**
	 * 处理文件查看
	 */
	protected abstract void dealOperateLookType();

	protected abstract void dealOperateUpLoadType(FileBean itemBean);
	protected abstract void dealOperateChoiceType(FileBean itemBean);
	
	public void bindProgressDialog(String message)
	{
		// One dialog is created lazily with mContext and reused across loads; only the message
		// changes per call.
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(mContext);
		
		mProgressDialog.setTitle("请稍候");
		mProgressDialog.setMessage(message);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}
	
	public interface OnFileItemClick
	{
		public void onClick(View view, FileBean itemBean);
	}
	
	public void setOnFileItemClick(OnFileItemClick l)
	{
		this.onFileItemClick = l;
	}
	
	/**
	 * 在子线程操作
	 * @param path
	 */
	private void loadData(final String path)
	{
		// Stored first so that the no-argument updateListFragment reloads this same path.
		this.path = path;
		bindProgressDialog("正在加载数据...");
		
		new Thread()
		{
			public void run()
			{
				// initData runs on this worker thread, so a subclass may block here but must not
				// touch views.
				final List<FileBean> d = BaseListFragment.this.initData(path);
				// If the fragment has no activity when data arrives, the result is dropped and
				// dataList keeps its old contents.
				if (null != BaseListFragment.this.getActivity()) {
					BaseListFragment.this.getActivity().runOnUiThread(
							new Runnable() {
								public void run() {
									dataList.clear();
									dataList.addAll(d);
									// An empty result sends the fail code, which hides the list
									// and shows resultLlyt.
									if (dataList != null && dataList.size() > 0)
										mHandler.sendEmptyMessage(REQUEST_DISKDATA_SUCCESS);
									else
										mHandler.sendEmptyMessage(REQUEST_DISKDATA_FAIL);
								}
							});
				}
			}
		}.start();
	}
}
