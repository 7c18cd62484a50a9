/*
 * Shows the apps on a paged desktop grid and lets the user launch, reorder or uninstall them by
 * dragging. bindView builds one list from stored app records and the current project's built-in
 * apps, drops apps no longer on the device, and appends a "more" tile that opens the app market;
 * the grid adapter and the uninstall callback both read this shared list. A drag listener hides
 * the "more" tile while dragging, swaps the title bar for a trash bar, and on release saves every
 * tile's order on a background thread. If the drop lands on the trash, it also asks to uninstall.
 * A broadcast and every resume trigger a full rebuild.
 */
package com.quaviro.sled.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.PackageUtil;
import com.quaviro.link.moel.BuildInAppModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.app.DownloadManager;
import com.quaviro.sled.appmarket.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.DesktopView;
import com.quaviro.sled.view.IndicatorView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AppDesktopFragment extends TabItemFragment {

	protected View titleBarView;
	protected View trashView;
	protected View trashHeadView;
	protected TextView headView;
	protected View backView;
	protected DesktopView desktopView;
	protected IndicatorView indicatorView;

	protected PackageManager packageManager;
	/**
	 * Display order of the grid: AppModel entries followed by gotoMarketObject as the last item,
	 * which is why the element type is Object.
	 */
	final List<Object> installedPkgList = new ArrayList<Object>();

	private BuildInAppModel testObject;
	/**
	 * A bare Object used as a marker for the "more" tile; Object.equals compares identity, so only
	 * this exact instance matches, and a new one is made each time the view is created.
	 */
	protected Object gotoMarketObject;
	/**
	 * Guards showTrashView and hideTrashView so each only runs when the bar is in the opposite
	 * state.
	 */
	protected boolean isTrashShowing;
	
	protected boolean isFirstUse;
	protected int itemWidthSize;
	protected int itemHeightSize;
	
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		packageManager = getActivity().getPackageManager();
		gotoMarketObject = new Object();
		// Inflated with no parent, so the layout's root layout params are not applied here.
		return inflater.inflate(R.layout.app_desktop, null);
	}

	@Override
	public boolean canDragInTab() {
		return false;
	}

	@Override
	protected void initViews() {
		super.initViews();
		titleBarView = findViewById(R.id.head_bar_layout);
		trashView = findViewById(R.id.trash_view);
		trashHeadView = findViewById(R.id.trash_head_view); 
		headView = (TextView) findViewById(R.id.head_bar_title_view);
		backView = findViewById(R.id.back_view);
		desktopView = (DesktopView) findViewById(R.id.desktop_view);
		indicatorView = (IndicatorView) findViewById(R.id.indicator_view);
		if (ATCompileUtil.PROJECT == ATCompileUtil.ATProject.GUIZHOU) {
			headView.setText("移动办公平台");
		}
		// Grid cell size converted from 80 by 85 dip to pixels once per view creation.
		itemWidthSize =  UnitConverter.dip2px(getActivity(), 80, 0);
		itemHeightSize =  UnitConverter.dip2px(getActivity(), 85, 1);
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
		desktopView.setOnDesktopViewListener(desktopView.new DesktopViewListener(){
			@Override
			protected boolean ignoreItem(DesktopView.ItemMeta itemMeta) {
				// Returns true only for the "more" tile, so the desktop view can treat that entry
				// differently from app tiles.
				return gotoMarketObject.equals(itemMeta.data);
			}
			
			@Override
			protected void pageChanged(int oldIndex, int newIndex) {
				// The indicator only gets an adapter when bindView finds more than one page, so
				// page changes on a single page are ignored.
				if(indicatorView.getAdapter() != null) {
					indicatorView.setIndex(newIndex);
				}
			}
			
			@Override
			protected void click(DesktopView.ItemMeta clickMeta) {
				// The lazily built test app is matched by identity before the other cases; data
				// that is neither it, the marker nor an AppModel does nothing on click.
				if(clickMeta.data == getTestObject()){
					getTestObject().startApp();
				} else if(gotoMarketObject.equals(clickMeta.data)){
					gotoMarket();
				} else if(clickMeta.data instanceof AppModel) {
					AppModel appModel = (AppModel) clickMeta.data;
					if(appModel instanceof BuildInAppModel){
						((BuildInAppModel) appModel).startApp();
					} else {
						AppUtil.startApp(getActivity(), appModel);
					}
				}
			}

			@Override
			protected void dragBegin(DesktopView.ItemMeta selectedMeta) {
				super.dragBegin(selectedMeta);
				// The "more" tile is hidden during the drag; bindView always appends the marker,
				// so the lookup is expected to find it.
				DesktopView.ItemMeta meta = desktopView.getMetaByData(gotoMarketObject);
				meta.itemView.setVisibility(View.INVISIBLE);
				// Resets the trash focus left over from a previous drag and clears any lid
				// rotation kept by setFillAfter before the trash bar slides in.
				focusTrash(false);
				trashHeadView.clearAnimation();
				showTrashView();
			}

			///是否有焦点
			boolean isTrashFocusing;
			///垃圾箱区域
			RectF trashRect;
			@Override
			protected void drag(DesktopView.ItemMeta selectedMeta, MotionEvent event) {
				super.drag(selectedMeta, event);
				if(trashRect == null) {
					int[] location = new int[2];
					trashView.getLocationOnScreen(location);
					trashRect = new RectF(location[0]
							, location[1]
							, location[0]+trashView.getWidth()
							, location[1]+trashView.getHeight());
				}
				// Raw coordinates are screen based, matching the rect built from
				// getLocationOnScreen.
				float x = (event.getRawX()), y = (event.getRawY());
				//手指位置是否在垃圾箱内
				focusTrash(trashRect.contains(x, y));
			}

			@Override
			protected boolean dragEnd(DesktopView.ItemMeta selectedMeta) {
				boolean changed = false;
				super.dragEnd(selectedMeta);
				DesktopView.ItemMeta meta = desktopView.getMetaByData(gotoMarketObject);
				meta.itemView.setVisibility(View.VISIBLE);

				//保存顺序到最新
				final List<DesktopView.ItemMeta> metaList = desktopView.getMetaList();
				final DesktopView.ItemMeta[] metaArray = new DesktopView.ItemMeta[metaList.size()];
				metaList.toArray(metaArray);
				new Thread(){
					@Override
					public void run() {
						super.run();
						int len = metaArray.length;
						for(int i=0; i<len; i++){
							DesktopView.ItemMeta meta = metaArray[i];
							if(meta.data instanceof AppModel){
								AppModel tmpAppModel = (AppModel) meta.data;
								// Reloads the stored record by app code so the saved order lands
								// on the existing row; an app with no stored row is saved from the
								// in-memory model instead. The marker tile is not an AppModel and
								// is skipped.
								AppModel appModel = AppModel.getByCode(tmpAppModel.getAppCode());
								if(appModel == null){
									appModel = tmpAppModel;
								}
								appModel.setOrder(meta.index);
								appModel.save();
							}
						}
					}
				}.start();
				
				hideTrashView();
				// The focus flag is still set from the last drag event, so a release over the
				// trash counts as a drop there.
				if(isTrashFocusing == true){
					final AppModel appModel = (AppModel) selectedMeta.data;
					final String packageName = appModel.getAppCode();
					// Built-in apps only show a toast and leave changed false; other apps start an
					// uninstall and make dragEnd return true.
					if(BuildInAppModel.isBuildInApp(appModel)){
						Toast.makeText(getActivity(), "平台自带的应用不允许卸载！", Toast.LENGTH_LONG).show();
					} else {
						AppUtil.uninstall(getBaseActivity(), appModel, new Method.Action() {
							@Override
							public void invoke() {
								//检测是否卸载成功了
								if(!PackageUtil.isExistsApp(getActivity(), packageName)){
									appModel.delete();
									installedPkgList.remove(appModel);
									Toast.makeText(getActivity(), "卸载成功！", Toast.LENGTH_LONG).show();
								}
								bindView();
							}
						});
						changed = true;
					}
				}
				return changed;
			}
			
			// Acts only on a change of focus, so repeated move events inside or outside the rect
			// do not restart the animation.
			protected void focusTrash(boolean isFocus){
				if(isFocus == true){
					if(isTrashFocusing == false){
						isTrashFocusing = true;
						trashView.setBackgroundResource(R.drawable.app_trash_bg_p);
						
						trashHeadView.clearAnimation();
						// Tilts the trash lid 35 degrees counter-clockwise about its left edge at
						// half height over 200 ms; setFillAfter keeps it tilted until the reverse
						// animation below runs.
						Animation animation = new RotateAnimation(0, -35, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
						animation.setFillAfter(true);
						animation.setDuration(200);
						trashHeadView.startAnimation(animation);
					}
				} else {
					if(isTrashFocusing == true){
						isTrashFocusing = false;
						trashView.setBackgroundResource(R.drawable.app_trash_bg_n);
						
						trashHeadView.clearAnimation();
						Animation animation = new RotateAnimation(-35, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0.5f);
						animation.setFillAfter(true);
						animation.setDuration(200);
						trashHeadView.startAnimation(animation);
					}
				}
			}
		});
	}
	
	protected BroadcastReceiver appChangedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any app-changed broadcast rebuilds the whole grid from storage and the device.
			bindView();
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.APP_CHANGED_BROADCAST);
		// Registered here and unregistered in onDestroy, so the receiver lives from view creation
		// until the fragment is destroyed.
		registerReceiver(appChangedBroadcastReceiver, intentFilter);
	}

	@Override
	public void onResume() {
		// Rebuilt on every resume so apps installed or removed elsewhere show up.
		bindView();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(appChangedBroadcastReceiver);
		super.onDestroy();
	}

	protected void bindView() {
		// The list is rebuilt from scratch on each call; the adapter created below reads it
		// directly.
		installedPkgList.clear();
		///数据库应用，包含BuildInApp。
		List<AppModel> dbList = AppModel.getList();
		for (AppModel appModel : dbList) {
			///提取未隐藏的app
			if(!appModel.isHidden()){
				installedPkgList.add(appModel);
			}
		}

		///BuildInApp列表
		List<BuildInAppModel> buildInModels = BuildInAppModel.getBuildInModels();
		///过滤不属于该项目的app
		for (int i = 0; i < buildInModels.size();) {
			if(buildInModels.get(i).getProject() != ATCompileUtil.PROJECT){
				buildInModels.remove(i);
			} else {
				i++;
			}
		}
		///保存buildInApp
		for (BuildInAppModel buildInAppModel : buildInModels) {
			// Built-ins with no stored row are saved now, but dbList was read before this, so they
			// reach the list through addList below rather than through dbList.
			AppModel dbModel = AppModel.getByCode(buildInAppModel.getAppCode());
			if(dbModel == null){
				buildInAppModel.save();
			}
		}
		///待追加的BuildInApp列表
		List<AppModel> addList = new ArrayList<AppModel>(buildInModels);
		for (AppModel appModel : buildInModels) {
			// Replacing at index i keeps the size unchanged, so len stays valid for the whole
			// inner loop.
			int len = installedPkgList.size();
			for (int i = 0; i < len; i++) {
				Object installedObject = installedPkgList.get(i);
				if(installedObject instanceof AppModel) {
					AppModel dbAppModel = (AppModel) installedObject;
					if (appModel.getAppCode().equals(dbAppModel.getAppCode())) {
						///有重复，版本相同时使用BuildInApp
						if (appModel.getVersionCode().equals(dbAppModel.getVersionCode())) {
							installedPkgList.remove(i);
							installedPkgList.add(i, appModel);
						}
						addList.remove(appModel);
						break;
					}
				}
			}
		}
		installedPkgList.addAll(addList);

		///过滤未安装应用
		List<AppModel> uninstallAppModels = new ArrayList<AppModel>();
		for(Object installedItem: installedPkgList) {
			if(installedItem instanceof AppModel) {
				AppModel appModel = (AppModel) installedItem;
				if(!BuildInAppModel.isBuildInApp(appModel) && !AppUtil.isExistsApp(getActivity(), appModel)){
					uninstallAppModels.add(appModel);
				}
			}
		}
		for(AppModel appModel: uninstallAppModels){
			installedPkgList.remove(appModel);
		}

		// The marker goes last, so the "more" tile always follows every app.
		installedPkgList.add(gotoMarketObject);
		desktopView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return installedPkgList.size();
			}
			
			@Override
			public Object getItem(int position) {
				return installedPkgList.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null){
					// A new cell gets the fixed 35 dip icon size once; recycled cells keep it and
					// are only rebound below.
					convertView = inflater.inflate(R.layout.app_desktop_item, null);
					convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
					int imageSize = UnitConverter.dip2px(getActivity(), 35, 0);
					imageView.setLayoutParams(new FrameLayout.LayoutParams(imageSize, imageSize));
				}
				TextView textView = (TextView) convertView.findViewById(R.id.text_view);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.image_view);
				View hasUpdateView = convertView.findViewById(R.id.has_update_view);
				Object tmpObject = installedPkgList.get(position);
				if(tmpObject.equals(gotoMarketObject)){
					textView.setText("更多");
					imageView.setImageResource(R.drawable.app_goto_market);
					if(ATCompileUtil.PROJECT == ATCompileUtil.ATProject.GUIZHOU) {
						imageView.setImageResource(R.drawable.app_goto_market_gz);
					}
				} else {
					AppModel appModel = (AppModel) installedPkgList.get(position);
					textView.setText(appModel.getAppName());
					if(appModel instanceof BuildInAppModel.AndroidAppModel){
						BuildInAppModel.AndroidAppModel androidAppModel = (BuildInAppModel.AndroidAppModel) appModel;
						imageView.setImageDrawable(androidAppModel.getIcon());
					} else {
						// The default image shows until ImageLoader finishes loading the icon from
						// the server URL asynchronously.
						imageView.setImageResource(R.drawable.app_default_image);
						ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(appModel.getSmallIcon()), imageView);
					}
					// The update badge is set only for app tiles; the "more" branch leaves it
					// untouched.
					hasUpdateView.setVisibility(AppVersionChecker.getInstance().checkHasNews(appModel)
							? View.VISIBLE
							: View.INVISIBLE);
				}
				return convertView;
			}
		});

		// With one page no indicator adapter is set, which is also why pageChanged checks for one.
		if(desktopView.getPageCount() > 1){
			indicatorView.setAdapter(new IndicatorView.Adapter() {
				// Each page dot gets 3 dip side margins and 10 dip top and bottom margins,
				// converted to whole pixels.
				int margin1 = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 3f);
				int margin2 = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 10f);

				@Override
				public int getCount() {
					return desktopView.getPageCount();
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageView iv = new ImageView(getActivity());
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llp.setMargins(margin1, margin2, margin1, margin2);
					iv.setLayoutParams(llp);
					iv.setImageResource(R.drawable.dot_unabled);
					return iv;
				}

				@Override
				public View getIndicatorView() {
					// The highlighted dot that marks the current page, while getView supplies the
					// plain dots.
					ImageView indicatorView = new ImageView(getActivity());
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					indicatorView.setLayoutParams(lp);
					indicatorView.setImageResource(R.drawable.dot_abled);
					return indicatorView;
				}
			});
			indicatorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself so it runs only once, on the next layout pass,
					// and then moves the indicator to the desktop's current page.
					indicatorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					indicatorView.setIndex(desktopView.getCurrentPage());
				}
			});
		}
	}
	
	protected void showTrashView() {
		if(isTrashShowing == false){
			isTrashShowing = true;
			// Clearing both animations cancels any slide still running from an earlier show or
			// hide before the new sequence starts.
			titleBarView.clearAnimation();
			trashView.clearAnimation();
			titleBarView.setVisibility(View.VISIBLE);
			trashView.setVisibility(View.INVISIBLE);

			// Slides the title bar up by its own height over 200 ms; when it ends, the trash bar
			// becomes visible and slides down from one height above, so the swap takes about 400
			// ms.
			Animation hideAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1
					);
			hideAnimation.setDuration(200);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					trashView.setVisibility(View.VISIBLE);
					titleBarView.setVisibility(View.INVISIBLE);
					Animation showAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0
							);
					showAnimation.setDuration(200);
					trashView.startAnimation(showAnimation);
				}
			});
			titleBarView.startAnimation(hideAnimation);
		}
	}

	protected void hideTrashView() {
		if(isTrashShowing == true){
			isTrashShowing = false;
			titleBarView.clearAnimation();
			trashView.clearAnimation();
			titleBarView.setVisibility(View.INVISIBLE);
			trashView.setVisibility(View.VISIBLE);

			// Mirror of showTrashView: the trash bar slides up and out, then the title bar slides
			// back down into place.
			Animation hideAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1
					);
			hideAnimation.setDuration(200);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					titleBarView.setVisibility(View.VISIBLE);
					trashView.setVisibility(View.INVISIBLE);
					Animation showAnimation = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0
							);
					showAnimation.setDuration(200);
					titleBarView.startAnimation(showAnimation);
				}
			});
			trashView.startAnimation(hideAnimation);
		}
	}

	protected void gotoMarket(){
		// Opens AppMarketFragment inside NormalFragmentActivity.
		Intent intent = NormalFragmentActivity.makeIntent(getActivity(), AppMarketFragment.class);
		startActivity(intent);
	}
	
	protected BuildInAppModel getTestObject(){
		// Built once with fixed metadata and then returned as the same instance, which lets click
		// recognise it by identity.
		if(testObject == null){
			testObject = new BuildInAppModel.BingoTouchAppModel();
			testObject.setAppId("zgf.oa");
			testObject.setAppCode("zgf.oa");
			testObject.setAppName("ZGF_OA");
			testObject.setVersionName("V0.9.1");
			testObject.setVersionCode("V0.9.1");
			testObject.setAppUrl("file:///android_asset/zgf/modules/zkungfu_oa/zkungfuindex.html");
			testObject.setDownloadPath("raw://zgf");
			testObject.setSmallIcon("drawable://aa");
		}
		return testObject;
	}
}
