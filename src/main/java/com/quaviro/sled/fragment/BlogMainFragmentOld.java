/*
 * Shows a blog feed with a header title, a type-selector popup, create and search buttons, and a
 * child BlogListFragment that loads blogs for the chosen DisplayType. onViewCreated first attaches
 * the list fragment and starts it loading, then initData reads the intent's type and calls load,
 * which retargets the same list fragment. The list fragment's first load for a type can return
 * that type's page cached in per-login SharedPreferences, and network loads refresh that cache.
 * Each network load reports back through a listener that drives the empty layout, the new-count
 * banner and two timed hint views. The static saveBlogForCache and addBlogForCache helpers edit
 * the same cached lists from outside the screen.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.animate.AnimationUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.blog.BlogHelper;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPreferencesManager;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogMainFragmentOld extends CMBaseFragment {
	/**
	 * Each constant pairs the header title, the OData endpoint, the key of the response data and
	 * the accountType value that initParams sends with the request. Several constants share one
	 * endpoint and differ only in accountType.
	 */
	public static enum DisplayType {
		ALL("全部", "odata/getNearestBlogByAccountType?$format=json", "getNearestBlogByAccountType", ""),
		OFFICIAL("官方", "odata/getNearestBlogByAccountType?$format=json", "getNearestBlogByAccountType", "3"),
		DEPARTMENT("部门", "odata/getNearestBlogByAccountType?$format=json", "getNearestBlogByAccountType", "2"),
		GROUP("群组", "odata/getNearestBlogByAccountType?$format=json", "getNearestBlogByAccountType", "1"),
		PERSON("个人", "odata/getNearestBlogByAccountType?$format=json", "getNearestBlogByAccountType", "0"),
		TOGETHER("相互关注", "odata/getNearestBlogByFanTogether?$format=json", "getNearestBlogByFanTogether", ""),
		PROJECT("项目", "odata/getNearestBlogByProjectTopic?$format=json", "getNearestBlogByProjectTopic", ""),
		MY("我的动态", "odata/getBlogByAccount?$format=json", "getBlogByAccount", ""),
		CASUAL("随便逛逛", "odata/getNearestBlogByAccountType?$format=json", "getNearestBlogByAccountType", "4");
		
		protected String text;
		protected String url;
		protected String dataKey;
		protected String accountType;
		
		DisplayType(String text, String url, String dataKey, String accountType){
			this.text = text;
			this.url = url;
			this.dataKey = dataKey;
			this.accountType = accountType;
		}
		
		/**
		 * Builds the cache key from the endpoint and accountType, so types that share an endpoint
		 * still get separate cache entries. For example, OFFICIAL gives
		 * "odata/getNearestBlogByAccountType?$format=json_3", and ALL gives the same endpoint
		 * followed by a bare trailing underscore.
		 */
		public String getKey(){
			return url + "_" + accountType;
		}
	};
	
	/**
	 * A list fragment whose first load can be served from the SharedPreferences cache before any
	 * network request, and which reports network results to the outer fragment.
	 */
	public static class BlogListFragment extends RemoteBlogListFragment {
		/**
		 * While true, the next loadFirstData tries the cache and then clears the flag, so only the
		 * first load after setLoadFirst(true) can come from the cache.
		 */
		protected boolean loadFirst = true;
		protected String sharedName;
		protected SharedPreferences cacheSP;
		protected boolean isActive = false;
		protected DisplayType displayType;
		protected Method.Action3<Boolean, Integer, Boolean> listener;
		/**
		 * Identity sentinel placed in the load context's extra by loadFirstData and compared by
		 * reference in loadComplete.
		 */
		public final static Object RELOAD_FLAG = new Object();
		/**
		 * Preference key holding the newest publish time seen so far. Its value only ever moves
		 * forward.
		 */
		public final static String LAST_PUBLISH_TIME_KEY = "LastPublish";
		
		/**
		 * Reads the login at construction time, so each logged-in account gets its own preference
		 * file. For example, login id "abc" gives "blog_cache_abc". The outer fragment's field
		 * initializer runs this constructor, so login info must already exist when the outer
		 * fragment is created.
		 */
		public BlogListFragment(){
			LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
			sharedName = getSharedName(loginInfo.getLoginId());
			cacheSP = CMBaseApplication.Instance.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
		}
		
		public static String getSharedName(String loginId){
			return "blog_cache_" + loginId;
		}

		@Override
		protected void initParams(JSONObject param) throws JSONException {
			super.initParams(param);
			if(displayType == DisplayType.MY) {
				param.put("accountType", 0);
				param.put("accountInstanceId",
						ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
			} else {
				param.put("accountType", displayType.accountType);
			}
		}
		
		@Override
		protected void loadComplete(LoadHandlerResult context) {
			// A cached page carries RELOAD_FLAG, so setRefreshState is called on the root view
			// before the superclass finishes the load.
			if(context.extra == RELOAD_FLAG)
				rootView.setRefreshState();
			super.loadComplete(context);
		}
		
		@Override
		public void loadData() {
			super.loadData();
		}
		
		@Override
		protected List<BlogModel> loadFirstData(LoadHandlerResult context) throws Exception{
			try{
				// Computed on every load. The listener below fires only while this fragment's
				// activity is the current one.
				isActive = CMBaseActivity.currentActivity == BlogListFragment.this.getActivity();
				String key = displayType.getKey();
				if(loadFirst){
					loadFirst = false;
					// On the first load, serve cached data and flag a reload when newer items may exist
					try {
						List<BlogModel> datas = (List<BlogModel>)SharedPreferencesManager.readCompositeObject(getActivity(), sharedName, key);
						if(datas != null) {
							// For ALL, a reload is flagged only when the menu entry for
							// DcMainFragment has non-empty notification text. Every other type
							// flags a reload whenever a cached page exists.
							if(displayType == DisplayType.ALL){
								Class clz = Class.forName("com.quaviro.sled.fragment.DcMainFragment");
								if (!TextUtils.isEmpty(TabActivity.getMenuNotifyStatic(clz)))
									context.extra = RELOAD_FLAG;
							} else {
								context.extra = RELOAD_FLAG;
							}
							// Returning the cached page skips the network request and the
							// listener. The reload flag then leads to the refresh state in
							// loadComplete.
							return datas;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				List<BlogModel> datas = super.loadFirstData(context);
				if(isActive && this.listener != null)
					this.listener.invoke(context.isManual, newBlogCount, datas.size() == 0);
				// An empty result leaves the previous cached page in place.
				if(datas.size() > 0) {		
					SharedPreferencesManager.writeCompositeObject(getActivity(), sharedName, key, datas);
					// Treats the first item as the newest. For example, a stored value of 1000 and
					// a first item published at 1200 store 1200, while a first item at 900 leaves
					// 1000.
					long lastSpPublish = cacheSP.getLong(LAST_PUBLISH_TIME_KEY, 0);
					long lastDataPublish = datas.get(0).getPublishTime();
					if(lastDataPublish > lastSpPublish) {
						cacheSP.edit().putLong(LAST_PUBLISH_TIME_KEY, lastDataPublish).commit();
					}
				}
				// After a network load, the notification text for this class and for
				// DcMainFragment is cleared on the UI thread, because this method may run off the
				// UI thread.
				BlogListFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							TabActivity.setMenuNotifyStatic(BlogMainFragmentOld.class, null);
							TabActivity.setMenuNotifyStatic(Class.forName("com.quaviro.sled.fragment.DcMainFragment"), null);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
				return datas;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		
		public void setLoadFirst(boolean value){
			loadFirst = value;
		}
		
		/**
		 * Copies the endpoint and data key into the inherited url and dataKey fields, which the
		 * superclass request uses. A type change therefore needs no new fragment.
		 */
		public void setDisplayType(DisplayType displayType){
			this.displayType = displayType;
			url = displayType.url;
			dataKey = displayType.dataKey;
		}
		
		public void setOnListener(Method.Action3<Boolean, Integer, Boolean> listener){
			this.listener = listener;
		}
		
		public static final BlogListFragment  newInstance(DisplayType displayType){
			BlogListFragment  fragment = new BlogListFragment();
			fragment.setDisplayType(displayType);
			return fragment;
		}
	}
	
	/**
	 * Both fields start as ALL. load replaces displayType later but keeps this same list fragment.
	 */
	protected DisplayType displayType = DisplayType.ALL;
	protected BlogListFragment blogListFragment = BlogListFragment.newInstance(displayType);
	protected PopupWindow accountTypePopupWindow;
	protected TextView titleView;
	protected View accountTypeView;
	protected View searchView;
	protected View createView;
	protected View arrowView;
	protected View emptyLayout;
	protected View emptyCasualView;
	protected View emptyAttentView;
	protected View emptySendBlogView;
	protected TextView newCountView;
	protected View gotoCasualHintView;
	protected View gotoTogetherHintView;
	
  	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.blog_activity, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initListFragment();
		initData();
	}
	
	@Override
	protected void initReceivers() {
		super.initReceivers();
		// After a blog is sent successfully, the list reloads with the cache pass enabled.
		registerReceiver(broadcastReceiver, new IntentFilter(BlogHelper.SEND_BLOG_SUCCESS_ACTION));
	}

	/**
	 * Maps the intent's "displayType" extra to a type. The numbers do not follow enum order, for
	 * example 2 gives GROUP and 8 gives DEPARTMENT. A missing value or any unlisted value gives
	 * ALL.
	 */
	protected void initData(){
		int type = getIntent().getIntExtra("displayType", 0);
		switch(type){
		case 1:
			displayType = DisplayType.OFFICIAL;
			break;
		case 2:
			displayType = DisplayType.GROUP;
			break;
		case 3:
			displayType = DisplayType.PERSON;
			break;
		case 4:
			displayType = DisplayType.MY;
			break;
		case 5:
			displayType = DisplayType.TOGETHER;
			break;
		case 6:
			displayType = DisplayType.PROJECT;
			break;
		case 7:
			displayType = DisplayType.CASUAL;
			break;	
		case 8:
			displayType = DisplayType.DEPARTMENT;
			break;	
		default:
			displayType = DisplayType.ALL;
			break;	
		}
		load(displayType);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		titleView = (TextView)findViewById(R.id.head_bar_title_view);
		accountTypeView = findViewById(R.id.account_type_view);
		arrowView = findViewById(R.id.arrow_view);
		createView = findViewById(R.id.head_left_view);
		searchView = findViewById(R.id.head_right_view);
		emptyLayout = findViewById(R.id.empty_layout);
		emptyCasualView = findViewById(R.id.empty_casual_view);
		emptyAttentView = findViewById(R.id.empty_attent_view);
		emptySendBlogView = findViewById(R.id.empty_send_blog_view);
		newCountView = (TextView)findViewById(R.id.new_count_view);
		gotoCasualHintView = findViewById(R.id.goto_casual_hint_view);
		gotoTogetherHintView = findViewById(R.id.goto_together_hint_view);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		// Toggles the selector popup. The y offset is location[1] + height - paddingTop, so a bar
		// at y 100 with height 48 and top padding 8 places the popup at 140.
		accountTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindow popupWindow = getAccountTypePopupWindow();
				if(popupWindow.isShowing()){
					getAccountTypePopupWindow().dismiss();
				} else {
					int[] location = new int[2];
					accountTypeView.getLocationOnScreen(location);
					getAccountTypePopupWindow().showAtLocation(accountTypeView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + accountTypeView.getHeight() - accountTypeView.getPaddingTop());
				}
			}
		});
		createView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlogHelper.startTweetActivity(getActivity());
			}
		});
		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = NormalFragmentActivity.makeIntent(getActivity(), SquareSearchFragment.class);
				startActivity(intent);
			}
		});
		// UI changes are posted to the UI thread, because invoke is called from loadFirstData.
		blogListFragment.setOnListener(new Method.Action3<Boolean, Integer, Boolean>() {
			@Override
			public void invoke(final Boolean isManual, final Integer newCount, final Boolean isEmpty) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An empty result shows the empty layout. Otherwise all banners are reset,
						// and a positive new count takes priority.
						if(isEmpty){
							emptyLayout.setVisibility(View.VISIBLE);
						} else {
							emptyLayout.setVisibility(View.INVISIBLE);
							hideNewCount();
							hideGotoCasualHintView();
							hideGotoTogetherHintView();
							if(newCount > 0){
								showNewCount(newCount);
							} else if(isManual){
								if(displayType == DisplayType.PERSON || displayType == DisplayType.TOGETHER){
									showGotoTogetherHintView();
								} else if(displayType != DisplayType.CASUAL){
									showGotoCasualHintView();
								}
							}
						}
					}
				});
			}
		});
		gotoCasualHintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load(DisplayType.CASUAL);
			}
		});
		gotoTogetherHintView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				attent();
			}
		});
		emptyCasualView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load(DisplayType.CASUAL);
			}
		});
		emptyAttentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attent();
			}
		});
		emptySendBlogView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BlogHelper.startTweetActivity(getActivity());
			}
		});
	}
	
	/**
	 * The request data key is fixed here whatever the current type; load later replaces it through
	 * setDisplayType. commitAllowingStateLoss lets the transaction go through even after the
	 * fragment's state has been saved.
	 */
	protected void initListFragment(){
		blogListFragment.setting(displayType.url, "getNearestBlogByAccountType");
		blogListFragment.loadData();
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.list_layout, blogListFragment);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Creates the popup once and reuses it afterwards. The overridden show and dismiss rotate the
	 * arrow 0→180 and back over 200 ms, and fillAfter keeps the final angle. The properties below
	 * are applied again on every call.
	 */
	protected PopupWindow getAccountTypePopupWindow() {
		if(accountTypePopupWindow == null){
			View popupView = createPopupView();
			accountTypePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){
				@Override
				public void showAtLocation(View parent, int gravity, int x, int y) {
					super.showAtLocation(parent, gravity, x, y);
					Animation animation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,0.5f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					arrowView.startAnimation(animation);
				}
				
				@Override
				public void dismiss() {
					super.dismiss();
					Animation animation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,0.5f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					arrowView.startAnimation(animation);
				}
			};
		}
		accountTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		accountTypePopupWindow.setFocusable(true);
		accountTypePopupWindow.setOutsideTouchable(true);
		accountTypePopupWindow.setAnimationStyle(R.style.PopDown_Center);
		return accountTypePopupWindow;
	}
	
	/**
	 * Switches the shared list fragment to a new type. Setting loadFirst lets the new type show
	 * its cached page first, and any open popup is closed.
	 */
	protected void load(DisplayType displayType) {
		this.displayType = displayType;
		emptyLayout.setVisibility(View.INVISIBLE);
		blogListFragment.setLoadFirst(true);
		blogListFragment.setDisplayType(displayType);
		titleView.setText(displayType.text);
		blogListFragment.loadData();
		if(accountTypePopupWindow != null)
			accountTypePopupWindow.dismiss();
		hideGotoCasualHintView();
		hideNewCount();
	}
	
	/**
	 * Inflates the popup content and makes its all_view entry switch the list to ALL.
	 */
	protected View createPopupView(){
		View popupView = inflater.inflate(R.layout.blog_type_popup_window, null);
		popupView.findViewById(R.id.all_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				load(DisplayType.ALL);
			}
		});
		return popupView;
	}
	
	/**
	 * Opens the contact multi-selector. For the selected users, a background thread calls
	 * BlogHelper.attention one by one. An exception stops the loop, and any follows already sent
	 * stay in place.
	 */
	protected void attent(){
		IContactApi.OnMulitSelectedListener selectedCallback = new IContactApi.OnMulitSelectedListener() {
			@Override
			public boolean onSelected(final Activity selectorActivity, final IContactApi.MulitSelectedResultContext resultContext) {
				// An empty selection shows a toast and starts no request, and the callback still
				// returns true.
				if(resultContext.getUserList().size() == 0){
					CMBaseApplication.Instance.postToast("请选择关注的对象！", Toast.LENGTH_LONG);
				} else {
					final ProgressDialog progressDialog = new ProgressDialog(selectorActivity);
					progressDialog.setMessage("关注中...");
					progressDialog.setCancelable(false);
					progressDialog.show();
					new Thread(){
						// Set on the worker thread and read in the posted UI runnable after the
						// loop has finished.
						boolean successFlag = false;
						
						@Override
						public void run() {
							try{
								for(SelectorModel selectorModel : resultContext.getUserList()){
									BlogHelper.attention(selectorModel.getId(), 0);
								}
								successFlag = true;
							}catch(Exception e){
								e.printStackTrace();
								successFlag = false;
							}
							BlogMainFragmentOld.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(successFlag){
										// After the success message, the current type is reloaded
										// and the selector activity is closed.
										progressDialog.success("关注成功！", new Method.Action() {
											@Override
											public void invoke() {
												load(displayType);
												selectorActivity.finish();
											}
										});
									} else {
										progressDialog.error("关注失败！", null);
									}
								}
							});
						}
					}.start();
				}
				return true;
			}
		};
		ModuleApiManager.getContactApi().startContact2MulitSelectorActivity(getActivity(), 1, "关注好友", 
				1, selectedCallback,
				null, null, null, null, null, null, null, null);
	}
	
	/**
	 * Any received broadcast, which initReceivers registers for the send-success action, forces a
	 * cache-first reload.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			blogListFragment.setLoadFirst(true);
			blogListFragment.loadData();
		}
	};
	
	/**
	 * Replaces, in the cached list of every display type, each entry whose blogId matches, keeping
	 * its position. remove followed by add at the same index keeps the size, so the loop bound
	 * stays valid. Each type's list is then written back, and an error for one type is logged
	 * while the loop moves on to the next.
	 */
	public static void saveBlogForCache(Context context, BlogModel saveBlogModel){
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		String sharedName = BlogMainFragmentOld.BlogListFragment.getSharedName(loginInfo.getLoginId());
		for(DisplayType displayType : DisplayType.values()){
			try{
				String key = displayType.getKey();
				List<BlogModel> datas = (List<BlogModel>)SharedPreferencesManager.readCompositeObject(context, sharedName, key);
				if(datas != null) {
					for(int i = 0, len = datas.size(); i < len; i++){
						BlogModel blogModel = datas.get(i);
						if(blogModel.getBlogId().equals(saveBlogModel.getBlogId())){
							datas.remove(i);
							datas.add(i, saveBlogModel);
						}
					}
				}
				SharedPreferencesManager.writeCompositeObject(context, sharedName, key, datas);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Inserts the new blog at the head of the cached list for ALL only. A failure is logged and
	 * does not propagate.
	 */
	public static void addBlogForCache(Context context, BlogModel newBlogModel){
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		String sharedName = BlogMainFragmentOld.BlogListFragment.getSharedName(loginInfo.getLoginId());
		List<DisplayType> displayTypes = new ArrayList<BlogMainFragmentOld.DisplayType>();
		displayTypes.add(DisplayType.ALL);
		for(DisplayType displayType : displayTypes){
			try{
				String key = displayType.getKey();
				List<BlogModel> datas = (List<BlogModel>)SharedPreferencesManager.readCompositeObject(context, sharedName, key);
				datas.add(0, newBlogModel);
				SharedPreferencesManager.writeCompositeObject(context, sharedName, key, datas);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posted 3000 ms after the banner's show animation ends. It fades the banner out over 1000 ms
	 * unless the banner is already invisible.
	 */
	Runnable delayNewCountHideRunnable = new Runnable() {
		@Override
		public void run() {
			if(newCountView.getVisibility() != View.INVISIBLE){
				newCountView.removeCallbacks(delayNewCountHideRunnable);
				AnimationUtil.hide(newCountView, 1000, null);
			}
		}
	};
	/**
	 * Cancels any pending hide first, so repeated calls restart the 3-second timer instead of
	 * hiding the banner early.
	 */
	protected void showNewCount(int newCount){
		newCountView.removeCallbacks(delayNewCountHideRunnable);
		newCountView.setText(String.format("%s条新动态", newCount));
		AnimationUtil.show(newCountView, 1000, new EmptyAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				super.onAnimationEnd(animation);
				newCountView.postDelayed(delayNewCountHideRunnable, 3000);
			}
		});
	}
	/**
	 * Hides at once, with no animation. A hide that is already pending finds the view invisible
	 * and does nothing.
	 */
	protected void hideNewCount(){
		newCountView.clearAnimation();
		newCountView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Same timed hide as for the new-count banner, applied to the casual-browsing hint.
	 */
	Runnable delayGotoCasualHideRunnable = new Runnable() {
		@Override
		public void run() {
			if(gotoCasualHintView.getVisibility() != View.INVISIBLE){
				gotoCasualHintView.removeCallbacks(delayGotoCasualHideRunnable);
				AnimationUtil.hide(gotoCasualHintView, 1000, null);
			}
		}
	};
	/**
	 * Cancels a pending hide before showing, so the hint stays visible for a full 3 seconds after
	 * its fade-in.
	 */
	protected void showGotoCasualHintView(){
		gotoCasualHintView.removeCallbacks(delayGotoCasualHideRunnable);
		AnimationUtil.show(gotoCasualHintView, 1000, new EmptyAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				super.onAnimationEnd(animation);
				gotoCasualHintView.postDelayed(delayGotoCasualHideRunnable, 3000);
			}
		});
	}
	protected void hideGotoCasualHintView(){
		gotoCasualHintView.clearAnimation();
		gotoCasualHintView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Same timed hide, applied to the mutual-follow hint.
	 */
	Runnable delayGotoTogetherHideRunnable = new Runnable() {
		@Override
		public void run() {
			if(gotoTogetherHintView.getVisibility() != View.INVISIBLE){
				gotoTogetherHintView.removeCallbacks(delayGotoTogetherHideRunnable);
				AnimationUtil.hide(gotoTogetherHintView, 1000, null);
			}
		}
	};
	/**
	 * Same show-then-hide cycle as the casual hint: 1000 ms fade-in, then a hide 3000 ms later.
	 */
	protected void showGotoTogetherHintView(){
		gotoTogetherHintView.removeCallbacks(delayGotoTogetherHideRunnable);
		AnimationUtil.show(gotoTogetherHintView, 1000, new EmptyAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				super.onAnimationEnd(animation);
				gotoTogetherHintView.postDelayed(delayGotoTogetherHideRunnable, 3000);
			}
		});
	}
	/**
	 * Hides at once and cancels any running animation, so a fade in progress cannot bring the hint
	 * back.
	 */
	protected void hideGotoTogetherHintView(){
		gotoTogetherHintView.clearAnimation();
		gotoTogetherHintView.setVisibility(View.INVISIBLE);
	}
}
