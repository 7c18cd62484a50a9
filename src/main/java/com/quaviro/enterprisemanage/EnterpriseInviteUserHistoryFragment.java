/*
 * Shows the list of enterprise invite records from ContactService and lets the user cancel pending
 * invites or delete accepted ones. mDataList backs a RecyclerView adapter: index 0 holds a blank
 * spacer view and the following entries hold record maps. The adapter picks each row's view type
 * by comparing the entry with the spacer and with mLoaderView. initViews builds the spacer and the
 * adapter and starts the first load, and onRefresh reloads. Cancel and delete each show a blocking
 * progress dialog, call the server on an IO thread, and on success remove the matching map by its
 * "id" key before notifying the adapter.
 */
package com.quaviro.enterprisemanage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.BaseRefreshFragment;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.CommonPopupWindow;
import com.quaviro.sled.view.LeftPaddingDividerItemDecoration;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class EnterpriseInviteUserHistoryFragment extends BaseRefreshFragment{

	private static final String TAG = "EnterpriseApplyUserHistoryFragment";

	protected RecyclerView mRecyclerView;
	protected RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;
	/**
	 * A size of 1 or less means only the spacer is present and no records are shown. The load
	 * callbacks use that test to choose between a status view and keeping the rows already on
	 * screen.
	 */
	protected List<Object> mDataList = new ArrayList<Object>();
	/**
	 * Blank row eight dip high at position 0 that pushes the first record down; it gets view type
	 * 2.
	 */
	protected View holdSpaceHeadView;
	/**
	 * Created on the first long press and reused for every later one.
	 */
	protected CommonPopupWindow popupWindow;

	@Override
	protected final View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so the root element's layout_ attributes in the XML are not
		// applied.
		return inflater.inflate(R.layout.enterprise_invite_user_history_fragment_layout, null);
	}

	@Override
	protected void initViews() {
		super.initViews();
		mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);

		// INVISIBLE hides the right header text but keeps its space in the header bar.
		headBarLayout.findViewById(R.id.tv_right_text).setVisibility(View.INVISIBLE);

		holdSpaceHeadView = new View(getActivity());
		holdSpaceHeadView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UnitConverter.dip2px(getActivity(), 8)));
		// The spacer goes in before the adapter exists, so the first bind already finds it at
		// position 0.
		mDataList.add(holdSpaceHeadView);
		// The loading status stays until onNext switches to content or to a reload status, or
		// onError shows reload.
		showStatusView(LoaderView.Status.LOADING);
		
		// Must run before loadData, because updateData calls mAdapter.notifyDataSetChanged.
		initListView();
		loadData();
	}

	/**
	 * Tapping the error view starts no reload from this class.
	 */
	@Override
	protected void onErrorViewOnClick() {
	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		// The current rows stay visible until the new result replaces them through updateData.
		loadData();
	}

	private void loadData() {
		// The request runs on an IO thread and every callback runs on the main thread, so view and
		// list changes happen on the UI thread.
		ContactService.Instance.getContextEptInviteRecords().subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<DataResult<Object>>() {
					@Override
					public void onCompleted() {
						setSwipeRefreshLoadedState();
					}

					@Override
					public void onError(Throwable e) {
						setSwipeRefreshLoadedState();
						// A failed refresh leaves any existing rows in place; the reload status
						// replaces the list only when just the spacer is present.
						if(mDataList.size() <=1){
							showStatusView(LoaderView.Status.RELOAD, "获取邀请记录失败");
						}
					}

					@Override
					public void onNext(DataResult<Object> objectDataResult) {
						LogPrint.debug(TAG,"objectDataResult:" + objectDataResult);
						if(objectDataResult == null && mDataList.size() <=1){
							showStatusView(LoaderView.Status.RELOAD);
							return;
						}
						if(!objectDataResult.isS() && mDataList.size() <=1){
							showStatusView(LoaderView.Status.RELOAD, "获取邀请记录失败");
							return;
						}
						if(objectDataResult.isS()){
							// The result payload is cast to a list of string-keyed maps, one map
							// per invite record.
							ArrayList<Map<String, Object>> eptInviteRecords = (ArrayList<Map<String, Object>>) objectDataResult.getR();
							// With only the spacer present, an empty result shows the no-records
							// status. With rows already shown, for example size 3, an empty result
							// takes the else branch, and updateData then cuts the list back to the
							// spacer alone.
							if(eptInviteRecords.size() <= 0 && mDataList.size() <=1){
								showStatusView(LoaderView.Status.RELOAD, "无邀请记录");
								return;
							}else{
								showContentView();
							}
							List<Map<String,Object>> rs = new ArrayList<Map<String, Object>>();
							for (int i = 0; i < eptInviteRecords.size(); i++) {
								Map<String, Object> recordMap = eptInviteRecords.get(i);
								rs.add(recordMap);
							}
							updateData(rs);
						}
					}
				});
	}

	/**
	 * Asks the server to cancel the invite with the given id, and removes its row only when
	 * the result reports success.
	 */
	private void cancelInvite(String id, int position) {
		ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("正在取消，请稍候!");
		mProgressDialog.show();

		ContactService.Instance.cancelInvite(id)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<DataResult<Object>>() {
					@Override
					public void onCompleted() {
						setSwipeRefreshLoadedState();
					}

					@Override
					public void onError(Throwable e) {
						mProgressDialog.error(CustomException.formatMessage(e, "取消失败！"), null);
					}

					@Override
					public void onNext(DataResult<Object> objectDataResult) {
						LogPrint.debug(TAG,"objectDataResult:" + objectDataResult);
						if(objectDataResult == null || !objectDataResult.isS()){
							String msg = "取消失败";
							if(objectDataResult!=null){
								msg = TextUtils.isEmpty(objectDataResult.getM()) ? "取消失败" : objectDataResult.getM();
							}
							mProgressDialog.error(msg, null);
						}else{
							if(objectDataResult.isS()){
								mProgressDialog.success(TextUtils.isEmpty(objectDataResult.getM()) ? "取消成功" : objectDataResult.getM(), null);
							}
							// Removal goes by id rather than by the position captured at bind
							// time, since earlier removals can shift indexes.
							removeRecordById(id);
							// The whole list is refreshed because removeRecordById does not return
							// the removed index.
							mAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	private void updateData(List<Map<String, Object>> maps){
		// Re-adding the spacer after clear keeps it at index 0 on every reload.
		mDataList.clear();
		mDataList.add(holdSpaceHeadView);
		mDataList.addAll(maps);
		mAdapter.notifyDataSetChanged();
	}

	private void removeRecordById(String id) {
		for (int i = 0; i < mDataList.size(); i++) {
			Object obj = mDataList.get(i);
			// Only Map entries are checked, and only the first whose "id" equals the given string
			// is removed. A null id removes nothing.
			if (obj instanceof Map && id != null && id.equals(((Map<?, ?>) obj).get("id"))) {
				mDataList.remove(i);
				return;
			}
		}
	}

	private void initListView() {
		mAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				RecyclerView.ViewHolder viewHolder = null;
				// getItemViewType returns only 0 (record row), 1 (loader view) or 2 (spacer).
				switch(viewType){
					case 0:
						viewHolder = new ApplyUserHistoryViewHolder(getBaseActivity());
						break;
					case 1:
						viewHolder = new RecyclerView.ViewHolder(mLoaderView) {};
						break;
					case 2:
						viewHolder = new RecyclerView.ViewHolder(holdSpaceHeadView) {};
						break;
				}

				// Rows with no layout params get full width and wrap-content height.
				if(viewHolder.itemView.getLayoutParams() == null){
					viewHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				return viewHolder;
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
				if(holder.getItemViewType() == 1){
					// the loader view needs no binding
				}else if(holder.getItemViewType() == 0){
				    // The adapter position is the same index as in mDataList, because getItemCount
				    // returns its size.
				    Map<String,Object> map = (Map<String,Object>)mDataList.get(position);
					ApplyUserHistoryViewHolder h = (ApplyUserHistoryViewHolder)holder;
					h.setData(map, position);
				}
			}

			@Override
			public int getItemCount() {
				return mDataList.size();
			}

			@Override
			public int getItemViewType(int position) {
				Object obj = mDataList.get(position);
				// View does not override equals, so these are identity checks against the two
				// shared views.
				return mLoaderView.equals(obj) ? 1 : holdSpaceHeadView.equals(obj) ? 2 : 0;
			}
		};

		Paint whitePaint = new Paint();
		whitePaint.setColor(Color.WHITE);
		mRecyclerView.addItemDecoration(new LeftPaddingDividerItemDecoration(mAdapter, 10) {
			@Override
			protected void drawLine(Canvas c, int left, int top, int right, int bottom, Paint paint, int position) {
				// The full width of each divider area is first filled white from x = 0, so the
				// left padding is white too. The real line is drawn only where position is above
				// 1.
				c.drawRect(0, top, right, bottom, whitePaint);
				if (position > 1)
					super.drawLine(c, left, top, right, bottom, paint, position);
			}
		});
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(mAdapter);
	}

	private void delInvite(String id, int position) {
		// Same flow as cancelInvite, for deletion. Its onCompleted is empty, so the swipe-refresh
		// state is left unchanged.
		ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("正在删除，请稍候!");
		mProgressDialog.show();

		ContactService.Instance.delInvite(id)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<DataResult<Object>>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						LogPrint.debug(TAG,"e:" + e);
						mProgressDialog.error(CustomException.formatMessage(e, "删除失败！"), null);
					}

					@Override
					public void onNext(DataResult<Object> objectDataResult) {
						LogPrint.debug(TAG,"objectDataResult:" + objectDataResult);
						// The server message is shown when it is non-empty; otherwise a default
						// failure text is used.
						if(objectDataResult == null || !objectDataResult.isS()){
							String msg = "删除失败";
							if(objectDataResult!=null){
								msg = TextUtils.isEmpty(objectDataResult.getM()) ? "删除失败" : objectDataResult.getM();
							}
							mProgressDialog.error(msg, null);
						}else{
							if(objectDataResult.isS()){
								mProgressDialog.success(TextUtils.isEmpty(objectDataResult.getM()) ? "删除成功" : objectDataResult.getM(), null);
							}
							removeRecordById(id);
							mAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	/**
	 * Binds one invite record map to a row with an avatar, name, phone and a status label whose
	 * actions depend on the record's status.
	 */
	private class ApplyUserHistoryViewHolder extends RecyclerView.ViewHolder{
		protected Context mContext;
		protected ImageView mPhotoView;
		protected TextView mNameView,mNameViewCenter, mPhoneView, mStatusView;

		public ApplyUserHistoryViewHolder(View itemView) {
			super(itemView);
			mContext = itemView.getContext();
			initialize();
		}

		public ApplyUserHistoryViewHolder(Context context) {
			// Inflated without a parent; initialize then supplies MATCH_PARENT and WRAP_CONTENT
			// params.
			this(LayoutInflater.from(context).inflate(R.layout.enterprise_invite_user_history, null));
		}

		protected void initialize(){
			if(itemView.getLayoutParams() == null){
				itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			itemView.setBackgroundResource(R.drawable.list_item_bg_selector);
			mPhotoView = itemView.findViewById(R.id.photo_view);
			mNameView = itemView.findViewById(R.id.name_view);
			mNameViewCenter = itemView.findViewById(R.id.name_view_center);
			mPhoneView  = itemView.findViewById(R.id.content_view);
			mStatusView = itemView.findViewById(R.id.status_view);
		}

		public void setData(Map<String,Object> map, int position) {
			String name = (String)map.get("inviteeName");
			String phone = (String)map.get("inviteeNum");
			// Status is read as a Double and compared with the whole-number double constants
			// below.
			Double status = (Double)map.get("status");

			// Each branch clears the listener it does not use, because recycled holders may last
			// have been bound to a row with a different status. Status 0 or 3 shows a cancel
			// button, 1 allows delete on long press, and 2 shows a plain label.
			if (0d == status || 3d == status) {
				mStatusView.setText("取消");
				mStatusView.setBackgroundResource(R.drawable.test_textview_ok_bg);
				mStatusView.setTextColor(Color.WHITE);
				itemView.setOnLongClickListener(null);
				mStatusView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CommonDialog commonDialog = new CommonDialog(((Activity)getContext()));
						// Only the dialog's positive action, passed as the callback, triggers
						// cancelInvite with this record's id.
						commonDialog.showCommonDialog("提示", false, "取消后对方将收不到邀请消息，请确认是否取消？", "取消", "确定", new Method.Action1<String>() {
							@Override
							public void invoke(String text) {
								cancelInvite((String)map.get("id"), position);
							}
						}, null, false);
					}
				});
			} else if (1d == status) {
				mStatusView.setText("已加入");
				mStatusView.setBackgroundColor(0);
				mStatusView.setTextColor(Color.parseColor("#999999"));
				mStatusView.setOnClickListener(null);

				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// One popup instance is shared by all rows of the fragment.
						if (popupWindow == null) {
							popupWindow = new CommonPopupWindow(getBaseActivity());
						}

						String[] items = new String[]{"删除"};
						popupWindow.showPopupWindow(v, null, items, new CommonPopupWindow.PopupWindowItemClickListener() {
							@Override
							public void itemClick(int index) {
								// The chosen item is matched by its label, so only the delete
								// entry calls delInvite.
								if (items[index].equals("删除")) {
									delInvite((String) map.get("id"), position);
								}
							}
						});
						// Returning true consumes the long press, so no normal click follows it.
						return true;
					}
				});
			} else if (2d == status) {
				mStatusView.setText("已取消");
				mStatusView.setOnClickListener(null);
				itemView.setOnLongClickListener(null);
				mStatusView.setBackgroundColor(0);
				mStatusView.setTextColor(Color.parseColor("#999999"));
			}

			// With no name, the phone number is shown alone in the centered view; otherwise the
			// name and phone fill two separate lines.
			if(TextUtils.isEmpty(name)){
				mNameViewCenter.setVisibility(View.VISIBLE);
				mNameView.setVisibility(View.GONE);
				mPhoneView.setVisibility(View.GONE);
				mNameViewCenter.setText(TextUtils.isEmpty((String)map.get("inviteeNum")) ? "" : (String)map.get("inviteeNum"));
			}else{
				mNameViewCenter.setVisibility(View.GONE);
				mNameView.setVisibility(View.VISIBLE);
				mPhoneView.setVisibility(View.VISIBLE);
				mNameView.setText((String)map.get("inviteeName"));
				mPhoneView.setText(TextUtils.isEmpty((String)map.get("inviteeNum")) ? "" : (String)map.get("inviteeNum"));
			}

			// The avatar label falls back from the name to the phone number, and then to null when
			// both are empty. For example, an empty name with phone "123" gives "123".
			String showName = name;
			if (TextUtils.isEmpty(showName))
				showName = phone;
			if (TextUtils.isEmpty(showName))
				showName = null;
			
			ModuleApiManager.getContactApi().setAvatar(mPhotoView, 1, null, showName);
		}
	}

}
