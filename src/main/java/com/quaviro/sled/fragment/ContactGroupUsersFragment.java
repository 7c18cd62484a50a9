/*
 * Shows the members of one group, read page by page from the local database and sorted under
 * section heads, with a search filter. Owners and admins can also invite members, choose admins or
 * remove members. initData finds the group from the intent's groupId. initListView then calls
 * loadData, which resets the pager and leaves only a loader row in dataList. When the adapter
 * draws that row it calls loadMore, which loads a page on a worker thread and adds it on the UI
 * thread. mode and forSelectedList are shared by the adapter, setMode and the OK button, and a
 * group-change broadcast triggers a delayed reload.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.adapter.BGAdapter;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.ContactGroupAddUserHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.db.DModelPager;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DGroupUserRelationModel_Table;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.GroupUserListItemView;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.SlideView;
import com.quaviro.sled.view.ViewUtil;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactGroupUsersFragment extends CMBaseFragment {
	/**
	 * Values for mode: in MODE_DELETE and MODE_SETADMIN a tap on an item toggles its selection,
	 * and in MODE_NORMAL it opens the user card.
	 */
	public static final int MODE_NORMAL = 0;
	public static final int MODE_DELETE = 1;
	public static final int MODE_SETADMIN = 2;

	protected DGroupModel groupModel;
	
	/**
	 * Replaced by each loadData call, which first cancels the previous pager.
	 */
	protected DModelPager<DGroupUserRelationModel> modelPager;
	/**
	 * Holds three kinds of row: the moreLoaderView placeholder, String section heads, and
	 * DGroupUserRelationModel members. getItemViewType tells them apart by identity and type.
	 */
	protected List<Object> dataList;
	protected BGAdapter adapter = new BGAdapter() {
		
		@Override
		public View getView2(int position, View convertView, ViewGroup parent) {
			View view = null;
			int type = getItemViewType(position);
			switch (type) {
			// Drawing the loader row calls loadMore, so scrolling to the end pulls the next page.
			// loadMore does nothing unless the loader's status is NORMAL, so redraws during a load
			// start no second fetch.
			case 0://moreView
				loadMore();
				view = moreLoaderView;
				break;
			case 1://head
					final String text = (String)dataList.get(position);

					TextView txtview = (TextView) (convertView == null ? inflater.inflate(R.layout.list_group_head, null) : convertView) ;
					txtview.setText(text);
					view = txtview;
					break;
			case 2://item
				
				final DGroupUserRelationModel userModel = (DGroupUserRelationModel)dataList.get(position);
				if(convertView == null){
					convertView = new GroupUserListItemView(getActivity());
				}
				final GroupUserListItemView listItemView = (GroupUserListItemView)convertView;
				listItemView.setModel(userModel);

				listItemView.setMode(mode, 0,isOwner);
				// The check state always comes from forSelectedList, so a recycled view never
				// keeps the previous row's check.
				listItemView.selectView.setChecked(forSelectedList.contains(userModel.getUserId()));
				listItemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mode == MODE_SETADMIN){
							// The selection toggles only while the item's slide view is at item 0.
							if(listItemView.slideView.getCurrent() == 0){
								boolean checked = !listItemView.selectView.isChecked();
								listItemView.selectView.setChecked(checked);
								// The checkbox was set from forSelectedList.contains, so an add
								// only happens for an id that is not in the list, and no id is
								// stored twice.
								if(checked)
									forSelectedList.add(userModel.getUserId());
								else
									forSelectedList.remove(userModel.getUserId());
							}
						}else if (mode == MODE_DELETE) {
							if(listItemView.slideView.getCurrent() == 0){
								boolean checked = !listItemView.selectView.isChecked();
								listItemView.selectView.setChecked(checked);
								if(checked)
									forSelectedList.add(userModel.getUserId());
								else
									forSelectedList.remove(userModel.getUserId());
							}
						}
						else if(mode == MODE_NORMAL){
							ModuleApiManager.getContactApi().startContactUserCardActivity(getActivity(), userModel.getUserId());
						}
					}
				});
				view = listItemView;
				break;
			}
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}
		
		@Override
		public int getCount() {
			return dataList.size();
		}
		
		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object object = dataList.get(position);
			// The loader is matched by equality with the current moreLoaderView. Any other String
			// is a head, and anything else is a member.
			return moreLoaderView.equals(object) ? 0 : (object instanceof String ? 1 : 2);
		}

	};
	/**
	 * Read once when the fragment is built. It is used for the owner check and to pin the user's
	 * own row under its own head.
	 */
	protected String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
	protected LoaderView moreLoaderView;
	protected View backView;
	protected ListView listView;
	protected boolean isOwner;
	protected boolean isAdmin;
	protected int mode = MODE_NORMAL;
	protected View optionView;
	protected View okView;
	protected SlideView headRightSlideView;
	/**
	 * Ids picked in delete or set-admin mode. setMode clears it when a selection mode starts, and
	 * set-admin mode then fills it with the current admins.
	 */
	protected ArrayList<String> forSelectedList = new ArrayList<String>();
	/**
	 * The last section head emitted: -1 none, 0 owner, 1 admin, 2 member. It lasts across pages so
	 * heads are not repeated, and loadData resets it.
	 */
	protected int groupHeadType = -1;
	protected SearchBarView searchBarView;

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// If the group is not found, initData has already called finish, and no view is returned.
		if(initData()){
			initLocalBroadcast();
			return inflater.inflate(R.layout.contact_group_users_activity, null);
		}
		return null;
	}
	
	private void initLocalBroadcast() {
		 IntentFilter intentFilter = new IntentFilter(DGroupModel.GROUP_SINGLE_CHANGED);
	     CMBaseApplication.Instance.registerLocalBroadcastReceiver(broadcastReceiver, intentFilter);
	 }
	 
	 BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String groupId = intent.getStringExtra("groupId");
				// Reloads only for an event about this group, while isActive is false and the list
				// view exists.
				if(!isActive
						&& groupModel != null 
						&& !TextUtils.isEmpty(groupId)
						&& groupId.equals(groupModel.getGroupId()) 
						&& listView != null){
					// Removing the pending runnable before posting merges bursts. Three broadcasts
					// within one second give a single reload, one second after the last one.
					BaseApplication.uiHandler.removeCallbacks(updateRunnable);
					BaseApplication.uiHandler.postDelayed(updateRunnable, 1000);
				}
			}
		};
		
		Runnable updateRunnable = new Runnable() {
			@Override
			public void run() {
				// The runnable can fire after the activity has started finishing.
				if(getActivity() != null && !getActivity().isFinishing()){
					loadData();
					setSearchBarView();
					loadUserCount();
				}
			}
		};
		@Override
		public void onDestroy() {
			// The receiver is registered on the application, so it must be removed here or it
			// keeps a reference to this fragment.
			CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(broadcastReceiver);
			super.onDestroy();
		}
		
	protected boolean initData(){
		String groupId = getIntent().getStringExtra("groupId");
		groupModel = DGroupModel.getById(groupId);
		if(groupModel != null){
			// isOwner and isAdmin decide whether the options button is shown. isOwner is also
			// passed to every item view's setMode.
			isOwner = loginUserId.equals(groupModel.getOwnerId());
			isAdmin = groupModel.isAdmin(loginUserId);
			return true;
		}
		else{
			Toast.makeText(CMBaseApplication.Instance, "找不到该群组！", Toast.LENGTH_LONG).show();
			finish();
			return false;
		}
	}
	
	@Override
	public void onBackPressed() {
		if(mode != MODE_NORMAL){
			setMode(MODE_NORMAL);
		}
		else{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backView = findViewById(R.id.back_view);
		headRightSlideView = (SlideView)findViewById(R.id.head_right_slide_view);
		optionView = findViewById(R.id.option_view);
		okView = findViewById(R.id.ok_view);
		searchBarView = (SearchBarView)rootView.findViewById(R.id.search_bar_view);
		listView = (ListView)rootView.findViewById(R.id.list_view);
		
		setSearchBarView();
		initListView();
		if(!isOwner && !isAdmin){
			optionView.setVisibility(View.INVISIBLE);
		}else {
			optionView.setVisibility(View.VISIBLE);
		}
		loadUserCount();
		
		// The head's right area is not dragged by the user. setMode switches it to item 0 for
		// normal mode and item 1 for the selection modes.
		headRightSlideView.setCanDrag(false);
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		optionView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ActionSheet actionSheet = new ActionSheet(getActivity());
				// Only the second flag, for the admin entry, is ever set, and only when the user
				// is not the owner.
				boolean[] items = new boolean[]{false,false,false};
				if(!isOwner){
					items[1] = true;
				}
				actionSheet.show(new String[]{"邀请新成员", "设置管理员", "删除群成员"}, items, new Method.Action1<Integer>() {
					@Override
					public void invoke(Integer index) {
						actionSheet.hide();
						// Index 0 invites members through the helper, and the list and title count
						// reload when it succeeds.
						if(index == 0){
							ContactGroupAddUserHelper helper = new ContactGroupAddUserHelper(getBaseActivity());
							helper.setGroup(groupModel);
							helper.setOnListener(new ContactGroupAddUserHelper.Listener() {
								
								@Override
								public void onSuccess() {
									loadData();
									loadUserCount();
								}
							});
							helper.start();
						}
						else if(index == 1){
							setMode(MODE_SETADMIN);
						}else if (index == 2) {
							setMode(MODE_DELETE);
						}
					}
				}, null, true);
				
			}
		});
		okView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mode == MODE_DELETE){
					// Delete needs at least one selected id. Set-admin submits whatever is
					// selected, even an empty list.
					if(forSelectedList.size() == 0){
						Toast.makeText(getActivity(), "请选择操作对象", Toast.LENGTH_SHORT).show();
					}
					else{
						tryRemoveUsers();
					}
				}
				else if(mode == MODE_SETADMIN){
					trySetAdmin();
				}
				
			}
		});
		searchBarView.addTextChangedListener(new TextWatcher() {
			// Skips the reload when afterTextChanged fires without the text actually changing.
			String lastWhereValue = "";
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				String newWhereValue = s.toString();
				if(!newWhereValue.equals(lastWhereValue)){
					lastWhereValue = newWhereValue;
					loadData();
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// While the first row shows, the search bar scrolls by that row's offset and moves
				// with the list. For example, a top of -30 gives scrollTo(0, 30). Once the first
				// row has gone, the bar scrolls out by its full height.
				if(firstVisibleItem == 0){
					if(view.getChildCount() > 0){
						searchBarView.scrollTo(0, -view.getChildAt(0).getTop());
					}
				}
				else{
					searchBarView.scrollTo(0, searchBarView.getHeight());
				}
				
			}
		});
		
	}
	
	protected void setSearchBarView() {
		searchBarView.setHint("按文字、拼音搜索");
	}
	
	protected void loadUserCount(){
		new Thread(){
			@Override
			public void run() {
				// The count is read off the UI thread. A count of zero or less leaves the title
				// unchanged.
				final long userCount = groupModel.getMemberCount();
				if(userCount > 0){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String text = null;
							int maxUserCount = groupModel.getMaxMemberCount();
							if(maxUserCount > 0)
								//如果存在最大用户人数限制，则显示 群组成员（7/10）
								text = "群组成员（" + userCount + "/" + maxUserCount + "）";
							else
								text = "群组成员（" + userCount + "）";
							headBarTitleView.setText(text);
						}
					});
				}
			}
		}.start();
	}

	protected void initListView() {

		ViewUtil.initListViewStyle(listView);
		listView.setHeaderDividersEnabled(false);
		// This invisible header takes up a search bar's height at the top of the list. The scroll
		// listener measures the search bar against it.
		SearchBarView tmpView = new SearchBarView(getActivity());
		tmpView.setVisibility(View.INVISIBLE);
		listView.addHeaderView(tmpView);
		loadData();
	}

	protected void loadData() {
		// The heads restart, a fresh list holds only a new loader, and the old pager is cancelled.
		// The first page is fetched only when the adapter draws the loader row.
		groupHeadType = -1;
		listView.setSelection(0);
		dataList = new ArrayList<Object>();
		String whereValue = searchBarView.getText().toString();
		Where<DGroupUserRelationModel> query = DGroupUserRelationModel.getDefaultQuery(groupModel.getGroupId(), whereValue);
		if(modelPager != null)
			modelPager.cancel();
		modelPager = new DModelPager<DGroupUserRelationModel>(query);
		
		// A new loader object each time lets page callbacks from an earlier pager fail the
		// identity check and be dropped.
		moreLoaderView = new LoaderView(getActivity());

		dataList.add(moreLoaderView);

		if(listView.getAdapter() == null)
			listView.setAdapter(adapter);
		else
			adapter.notifyDataSetChanged();
	}
	protected void loadMore() {
		if(moreLoaderView.getStatus() == LoaderView.Status.NORMAL){
			moreLoaderView.setStatus(LoaderView.Status.LOADING);
			// Captured so the thread keeps using the loader and pager that were current when it
			// started, even if loadData replaces the fields.
			final LoaderView loader = moreLoaderView;
			final DModelPager<DGroupUserRelationModel> pager = modelPager;
			new Thread(){
				@Override
				public void run() {
					int pageSize = 10;
					List<DGroupUserRelationModel> dataModels = pager.load(pageSize);
					if(dataModels != null){
						final List<Object> data = new ArrayList<Object>();
						for(DGroupUserRelationModel userModel : dataModels){
							// Suppose a page holds owner A, admins B and C, the user D and member
							// E. It yields "我", D, "群主", A, "管理员", B, C, "成员", E. Once
							// groupHeadType reaches 2, no more heads are added and the user's row
							// is no longer moved to the front.
							if(groupHeadType < 2){
								String text = null;
								if(userModel.getUserId().equals(loginUserId)){
									data.add(0, userModel);
									data.add(0, "我");
									continue;
								}
								else if(groupHeadType != 0 && userModel.isOwner()){
									groupHeadType = 0;
									text = "群主";
								}
								else if(groupHeadType != 1 && userModel.isAdmin()){
									groupHeadType = 1;
									text = "管理员";
								}
								else if (groupHeadType != 2 && !userModel.isAdmin()) {
									groupHeadType = 2;
									text = "成员";
								}
								if(!TextUtils.isEmpty(text))
									data.add(text);
							}
							data.add(userModel);
						}
						LoaderView.Status newStatus = LoaderView.Status.NORMAL;
						// Heads count toward data.size(). With a page of 10, returning 4 models
						// plus 2 heads gives 6, which is below 10, so the status becomes COMPLETE.
						if(data.size() < pageSize)
							newStatus = LoaderView.Status.COMPLETE;
						final LoaderView.Status finalNewStatus = newStatus;
						runOnUiThread(new Runnable() {
							public void run() {
								// A page from a loader that loadData has since replaced is dropped.
								if(loader != moreLoaderView)
									return;
								moreLoaderView.setStatus(finalNewStatus);
								// When loading is complete, the loader row is removed so the list
								// ends on the last member. Otherwise the page goes in before the
								// loader, which stays last.
								if(moreLoaderView.getStatus() == LoaderView.Status.COMPLETE){
									dataList.remove(moreLoaderView);
								}
								if(dataList.contains(moreLoaderView))
									dataList.addAll(dataList.size() - 1, data);
								else
									dataList.addAll(data);
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}.start();
		}
	}
	
	protected void setMode(int mode) {
		this.mode = mode;
		// Only views now attached to the list are updated here. Other rows pick up mode and
		// forSelectedList when getView binds them.
		List<GroupUserListItemView> views = ViewUtil.findViewsByType(listView, GroupUserListItemView.class);
		if(mode == MODE_NORMAL){
			headRightSlideView.setCurrentItem(0);
		}else {
			headRightSlideView.setCurrentItem(1);
			forSelectedList.clear();
		}
		if(mode == MODE_SETADMIN){
			// Set-admin starts with every current admin (memberRole 1) checked, so the final
			// selection is the whole new admin list.
			forSelectedList.addAll(getAdminList());
		}
		for(GroupUserListItemView itemView : views){
			itemView.setMode(mode, null,isOwner);
			itemView.selectView.setChecked(forSelectedList.contains(itemView.model.getUserId()));
		}
	}

	protected void trySetAdmin() {
		new CommonDialog(getActivity()).showCommonDialog("管理员", "确定修改为管理员吗？", new Method.Action1<String>() {
			
			@Override
			public void invoke(String p) {
				setAdmin();
			}
		});
	}
	protected ArrayList<String> getAdminList(){
		ArrayList<String> idList = new ArrayList<String>();
		// The default query with no search text, narrowed to memberRole 1.
		List<DGroupUserRelationModel> adminList = DGroupUserRelationModel
		.getDefaultQuery(groupModel.getGroupId(), null).and(DGroupUserRelationModel_Table.memberRole.eq(1))
		.queryList();
		for (DGroupUserRelationModel adminModel : adminList) {
			idList.add(adminModel.getUserId());
		}
		return idList;
	}
	protected void setAdmin() {
		try {
			// This is the same list object as forSelectedList.
			final ArrayList<String> newAdminList = forSelectedList;
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
			progressDialog.setCancelable(false);
			progressDialog.show();
			new Thread() {
				@Override
				public void run() {
					try {
						JSONObject param = new JSONObject();
						param.put("groupId", groupModel.getGroupId());
						// The ids are sent as one comma-joined string. The local group data is
						// then synced, so the reload in the success callback sees the new roles.
						param.put("userIds", ArrayUtil.join(newAdminList, ","));
						HttpRequestClient.doRequest("odata/resetGroupAdmin?$format=json", HttpRequest.HttpType.POST, param, null);

						ModuleApiManager.getContactApi().syncGroupData(groupModel.getGroupId());
						progressDialog.success("提交成功！", new Method.Action() {
							@Override
							public void invoke() {
								setMode(ContactGroupUsersFragment.MODE_NORMAL);
								loadData();
								adapter.notifyDataSetChanged();
							}
						});
					} catch (final Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.error(e.getMessage(), null);
							}
						});
					}
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	protected void tryRemoveUsers() {
		new CommonDialog(getActivity()).showCommonDialog("删除提示", "确定删除该成员吗？", new Method.Action1<String>() {
			
			@Override
			public void invoke(String p) {
				removeUsers();
			}
		});
	}
	protected void removeUsers() {
		try {
			final List<String> userIds = forSelectedList;
			final ProgressDialog progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
			progressDialog.setCancelable(false);
			progressDialog.show();
			new Thread() {
				@Override
				public void run() {
					try {
						// After the server update, each id is removed from the local group model,
						// so the reload and the member count reflect the removal.
						ContactBusiness.updateGroup(groupModel, null, userIds);
						for (String id : userIds) {
							groupModel.removeUser(id);
						}
						progressDialog.success("提交成功！", new Method.Action() {
							@Override
							public void invoke() {
								setMode(ContactGroupUsersFragment.MODE_NORMAL);
								loadData();
								adapter.notifyDataSetChanged();
								loadUserCount();
							}
						});
					} catch (final Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.error(e.getMessage(), null);
							}
						});
					}
				}
			}.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
}
