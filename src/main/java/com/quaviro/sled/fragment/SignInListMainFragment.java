/*
 * Shows a list of check-ins with a header popup for switching filters and a button that opens the
 * check-in screen. The constructor builds a nested SignInListFragment for ALL, and onViewCreated
 * maps the "displayType" intent extra to a DisplayType, attaches the list and loads it. A
 * non-empty static SignInMainFragment.fromGroupId locks the screen to GROUP and disables the
 * popup. The list fragment caches its first unsearched page in a per-login SharedPreferences file
 * under DisplayType.getKey(), and addForCache prepends new check-ins to the ALL and MY entries of
 * that same file.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.content.Intent;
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

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.model.DSignInModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.signin.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInListMainFragment extends CMBaseFragment {
	protected View backView;
	protected View signInView;
	
	protected View displayTypeLayout;
	protected TextView titleView;
	protected View arrowView;	
	
	/**
	 * Current filter; the intent extra, the group override and popup choices all replace it.
	 */
	protected DisplayType displayType = DisplayType.ALL;
	/**
	 * Created in the constructor so it already exists when onViewCreated configures and attaches
	 * it.
	 */
	protected SignInListFragment signinListFragment;
	/**
	 * Built lazily by getAccountTypePopupWindow and reused on later taps.
	 */
	protected PopupWindow accountTypePopupWindow;

	public SignInListMainFragment(){
		signinListFragment = SignInListFragment.newInstance(displayType);
	}

	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.signin_list_activity, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initData();
		// The list fragment still holds ALL from the constructor here, so this first load uses
		// ALL; a different type from initData is applied by the branch below.
		initListFragment();
		if(!TextUtils.isEmpty(SignInMainFragment.fromGroupId)){
			displayType = DisplayType.GROUP;
			signinListFragment.setDisplayType(displayType);
			// Clearing loadFirst makes the next loadFirstData call skip the cache read and fetch
			// with the groupId parameter.
			signinListFragment.setLoadFirst(false);
			// Removing the listener and hiding the arrow stop users from leaving the group filter.
			displayTypeLayout.setOnClickListener(null);
			arrowView.setVisibility(View.INVISIBLE);
			titleView.setText("群内签到");
		}else if(displayType != DisplayType.ALL) {
			laodDisplayType(displayType);
		}
	}

	/**
	 * Maps the "displayType" extra to a filter: 1 is PRIVATE, 2 is MY, 3 is GROUP, and 0, a
	 * missing extra or any other value is ALL. For example, extra 2 gives MY.
	 */
	private void initData(){
		int type = getIntent().getIntExtra("displayType", 0);
		DisplayType d = DisplayType.ALL;
		switch (type){
			case 1:
				d = DisplayType.PRIVATE;
				break;
			case 2:
				d = DisplayType.MY;
				break;
			case 3:
				d = DisplayType.GROUP;
				break;
		}
		this.displayType = d;
	}

	/**
	 * Forces a cache-first load, so a cached page for the new type can be shown before the network
	 * is hit.
	 */
	private void laodDisplayType(DisplayType displayType){
		this.displayType = displayType;
		signinListFragment.setLoadFirst(true);
		signinListFragment.setDisplayType(displayType);
		titleView.setText(displayType.text);
		signinListFragment.loadData();
	}

	@Override
	protected void initViews() {
		super.initViews();

		backView = findViewById(R.id.back_view);
		signInView = findViewById(R.id.signin_tv);
		titleView = (TextView)findViewById(R.id.head_bar_title_view);
		arrowView = findViewById(R.id.arrow_view);
		displayTypeLayout = findViewById(R.id.display_type_layout);
		// The check-in button is shown unless the caller passes "showSignIn" as false.
		signInView.setVisibility(getIntent().getBooleanExtra("showSignIn", true) ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		signInView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In group mode the group id is sent as a one-item list; otherwise both extras
				// carry null.
				ArrayList<String> toGroup = null;
				if(!TextUtils.isEmpty(SignInMainFragment.fromGroupId)){
					toGroup = new ArrayList<String>();
					toGroup.add(SignInMainFragment.fromGroupId);
				}
				Intent intent = NormalFragmentActivity.makeIntent(getActivity(), SignInMainFragment.class);
				intent.putExtra("checkinGroup", toGroup);
				intent.putExtra("messageGroup", toGroup);
				// Set to false so the opened check-in screen does not show its own list.
				intent.putExtra("showList", false);
				startActivity(intent);
			}
		});

		displayTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupWindow popupWindow = getAccountTypePopupWindow();
				if(popupWindow.isShowing()){
					getAccountTypePopupWindow().dismiss();
				}else{
					int[] location = new int[2];
					displayTypeLayout.getLocationOnScreen(location);
					// The y offset puts the popup just under the layout's bottom edge, less its
					// top padding. For example, a screen top of 50, height 48 and padding 8 give y
					// = 90.
					getAccountTypePopupWindow().showAtLocation(displayTypeLayout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + displayTypeLayout.getHeight() - displayTypeLayout.getPaddingTop());
				}
			}
		});
	}

	/**
	 * All DisplayType values share one url, so the request path is the same whichever type is
	 * current.
	 */
	protected void initListFragment(){
		signinListFragment.setting(displayType.url, "listCheckins");
		signinListFragment.loadData();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.list_layout, signinListFragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Both the show path and the dismiss path in the click listener go through this getter, so
	 * they act on the same single instance.
	 */
	protected PopupWindow getAccountTypePopupWindow(){
		if(accountTypePopupWindow == null){
			View popupView = inflater.inflate(R.layout.signin_display_type_popup_window, null);
			// The subclass rotates the arrow to 180 degrees on show and back to 0 on dismiss.
			// setFillAfter keeps the final angle so the arrow stays flipped while the popup is
			// open.
			accountTypePopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){
				@Override
				public void showAtLocation(View parent, int gravity, int x, int y) {
					super.showAtLocation(parent, gravity, x, y);

					Animation animation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF , 0.5f, Animation.RELATIVE_TO_SELF , 0.5f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					arrowView.startAnimation(animation);
				}

				@Override
				public void dismiss() {
					super.dismiss();

					Animation animation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF , 0.5f, Animation.RELATIVE_TO_SELF , 0.5f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					arrowView.startAnimation(animation);
				}
			};

			// Does the same steps as laodDisplayType, then closes the popup. The popup offers only
			// ALL, PRIVATE and MY; GROUP is reachable only through the intent or the group id.
			final Method.Action1<DisplayType> loadAction = new Method.Action1<DisplayType>() {
				@Override
				public void invoke(DisplayType displayType) {
					SignInListMainFragment.this.displayType = displayType;
					signinListFragment.setLoadFirst(true);
					signinListFragment.setDisplayType(displayType);
					titleView.setText(displayType.text);
					signinListFragment.loadData();
					accountTypePopupWindow.dismiss();
				}
			};

			popupView.findViewById(R.id.all_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAction.invoke(DisplayType.ALL);
				}
			});

			popupView.findViewById(R.id.private_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAction.invoke(DisplayType.PRIVATE);
				}
			});

			popupView.findViewById(R.id.my_view).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadAction.invoke(DisplayType.MY);
				}
			});
		}
		// These settings are applied again on every call, not only when the popup is created.
		accountTypePopupWindow.setBackgroundDrawable(new BitmapDrawable());
		accountTypePopupWindow.setFocusable(true);
		accountTypePopupWindow.setOutsideTouchable(true);
		accountTypePopupWindow.setAnimationStyle(R.style.PopDown_Center);
		return accountTypePopupWindow;
	}

	@SuppressWarnings("unchecked")
	public static void addForCache(Context context, DSignInModel newSignInModel) {
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		String sharedName = SignInListFragment.getSharedName(loginInfo.getLoginId());
		List<DisplayType> displayTypes = new ArrayList<>();
		displayTypes.add(DisplayType.ALL);
		displayTypes.add(DisplayType.MY);
		for(DisplayType displayType : displayTypes) {
			// Each type has its own try block, so a missing, null or wrongly typed cache for one
			// type skips only that type.
			try {
				String key = displayType.getKey();
				List<DSignInModel> data = (List<DSignInModel>) SharedPreferencesManager.readCompositeObject(context, sharedName, key);
				data.add(0, newSignInModel);
				SharedPreferencesManager.writeCompositeObject(context, sharedName, key, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public enum DisplayType{
		/**
		 * Every type uses the same url; only the action code differs, and that code goes both into
		 * the request and into the cache key.
		 */
		ALL("全部", "odata/listCheckins?&$format=json", 1),
		PRIVATE("私密签到", "odata/listCheckins?&$format=json", 2),
		MY("我的签到", "odata/listCheckins?&$format=json", 3),
		GROUP("群组签到", "odata/listCheckins?&$format=json", 4);
		
		/**
		 * text becomes the header title when the type is selected.
		 */
		protected String text, url;
		protected int action;
		
		DisplayType(String text, String url, int action){
			this.text = text;
			this.url = url;
			this.action = action;
		}

		/**
		 * Builds the cache key, for example "odata/listCheckins?&$format=json_1" for ALL.
		 */
		public String getKey(){
			return url + "_" + action;
		}
	}

	public static class SignInListFragment extends RemoteSignInListFragment{
		/**
		 * SharedPreferences key holding the newest check-in time seen across network loads.
		 */
		public static final String LAST_PUBLISH_TIME_KEY = "LastPublish";

		protected String sharedName;
		protected SharedPreferences cacheSP;

		/**
		 * When true, the next unsearched loadFirstData call tries the cache first and then clears
		 * this flag.
		 */
		protected boolean loadFirst = true;
		protected DisplayType displayType;
		protected Method.Action1<Integer> newCountListener;
		protected String searchValue;

		public SignInListFragment(){
			LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
			// The file name matches addForCache, so both read and write the same per-login cache.
			sharedName = getSharedName(loginInfo.getLoginId());
			cacheSP = CMBaseApplication.Instance.getSharedPreferences(sharedName, Context.MODE_PRIVATE);

			// The keyboard search action and the search button both trigger search().
			searchBarView.setOnKeySearch(new Method.Func<Boolean>() {
				@Override
				public Boolean invoke() {
					search();
					return true;
				}
			});

			searchButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search();
				}
			});
		}

		public static String getSharedName(String loginId){
			return "blog_cache_" + loginId;
		}

		/**
		 * With a non-empty search, loadFirstData skips the cache, so setting loadFirst here only
		 * matters for an empty search.
		 */
		protected void search(){
			searchValue = searchBarView.getText().toString();
			setLoadFirst(true);
			loadData();
		}

		@Override
		protected void initParams(JSONObject param) throws JSONException {
			super.initParams(param);
			// The server filters by the numeric action code, 1 to 4.
			param.put("action", displayType.action);
			if(!TextUtils.isEmpty(searchValue)){
				param.put("search", searchValue);
			}
			// Only GROUP sends groupId, taken from the static value set on SignInMainFragment.
			if(displayType == DisplayType.GROUP){
				param.put("groupId", SignInMainFragment.fromGroupId);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected List<DSignInModel> loadFirstData() throws Exception {
			try {
				searchValue = searchBarView.getText().toString();
				String key = displayType.getKey();
				if (loadFirst && TextUtils.isEmpty(searchValue)) {
					loadFirst = false;
					try {
						List<DSignInModel> data = (List<DSignInModel>) SharedPreferencesManager.readCompositeObject(getActivity(), sharedName, key);
						// An empty list throws here, so an empty cache falls through to the
						// network load.
						Object tmp = data.get(0);
						// cached data in an older structure is discarded
						if (!(tmp instanceof DSignInModel)) {
							throw new Exception("old data!");
						}
						if (data != null) return data;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				List<DSignInModel> data = super.loadFirstData();
				// Search results and empty pages are not cached, so a search cannot overwrite the
				// unfiltered cache.
				if (data.size() > 0 && TextUtils.isEmpty(searchValue)) {
					SharedPreferencesManager.writeCompositeObject(getActivity(), sharedName, key, data);
					// Keeps the largest time seen. For example, a stored 1000 and a first item at
					// 1500 store 1500, while a first item at 900 leaves 1000.
					long lastSpPublish = cacheSP.getLong(LAST_PUBLISH_TIME_KEY, 0);
					long lastDataPublish = data.get(0).getCheckinTime().getTime();
					if (lastDataPublish > lastSpPublish) {
						cacheSP.edit().putLong(LAST_PUBLISH_TIME_KEY, lastDataPublish).commit();
					}
				}
				return data;
			} catch (Exception e) {
				e.printStackTrace();
				// The toast is posted to the UI handler and shown only if the fragment is still
				// attached to an activity.
				CMBaseApplication.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (SignInListFragment.this.getActivity() != null) {
							Toast.makeText(SignInListFragment.this.getActivity(), "网络不给力，请稍后再刷新！", Toast.LENGTH_LONG).show();
						}
					}
				});
				// Rethrown after the toast so the caller still receives the failure.
				throw e;
			}
		}

		public void setLoadFirst(boolean value){
			loadFirst = value;
		}

		/**
		 * Also updates the inherited url field, so the request path changes along with the type.
		 */
		public void setDisplayType(DisplayType displayType){
			this.displayType = displayType;
			this.url = displayType.url;
		}

		public void setOnNewCountListener(Method.Action1<Integer> newCountListener){
			this.newCountListener = newCountListener;
		}

		/**
		 * Setting the type before returning means initParams and loadFirstData never see a null
		 * displayType.
		 */
		public static final SignInListFragment newInstance(DisplayType displayType){
			SignInListFragment fragment = new SignInListFragment();
			fragment.setDisplayType(displayType);
			return fragment;
		}
	}
}
