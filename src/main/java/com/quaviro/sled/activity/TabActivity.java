/*
 * Builds a screen with a bottom tab bar: a ViewPager of fragments sits above a row of tab items,
 * and an optional badge-drag overlay covers both. Subclasses call addTab to register each tab key
 * with its fragment and menu item. The pager adapter is built from tabKeys and fragmentMap on the
 * first onResume, so tabs must be added before then. Tapping an item checks it and asks the
 * adapter to move the pager; the page-change listener then syncs the items through setCurrentTab
 * and passes pause and resume calls to the leaving and entering fragments. A static instance lets
 * other code switch tabs or set badges without holding a reference.
 */
package com.quaviro.sled.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.fragment.BaseFragment;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.TabItemFragment;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.BGTheme;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.BezierBadgeView;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.ViewUtil;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabActivity extends CMBaseActivity{

	protected static final int TAB_CONTENT_ID 			= 1;
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at the activity being
	 * destroyed, so an older activity's destroy cannot clear a newer one; the static wrappers
	 * below do nothing while it is null.
	 */
	public static TabActivity instance;
	
	/**
	 * Action of the local broadcast sent when the already-checked item is tapped again; the extra
	 * "tabKey" carries that item's key.
	 */
	public static final String CLICK_ACTION 			= AppGlobal.packageName + ".intent.action.maintab.click";
	
	protected TabMenu 									tabMenu;
	
	protected ViewPager 								viewPager;
	protected KeyboardListenFrameLayout 				rootView;
	protected BezierBadgeView 							bezierBadgeView;
	protected LinkTabFragmentPagerAdapter 				adapter;
	
	/**
	 * Tab keys in the order they were added; pager position i maps to tabKeys.get(i) and to the
	 * i-th child of tabMenu, because addTab adds to both together.
	 */
	protected List<String>								tabKeys = new ArrayList<String>();
	protected Fragment 									curFragment;
	/**
	 * Passed by reference to the adapter, which keeps the same map and list, so both see later
	 * additions.
	 */
	protected Map<String,Fragment>						fragmentMap = new HashMap<String,Fragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(createView());
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The adapter is created lazily on the first resume so tabs added after onCreate are
		// included; tabKeys must not be empty here, because setViewPagerAdapter reads index 0.
		if(viewPager.getAdapter() == null){
			setViewPagerAdapter();
		}
		
		// Only a fragment that is already attached gets the resume call; on the very first pass
		// the first tab is resumed from finishUpdate instead.
		if(curFragment != null && curFragment.isAdded() && curFragment instanceof CMBaseFragment){
			CMBaseFragment baseFragment = (CMBaseFragment) curFragment;
			baseFragment.onFragmentResume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(curFragment != null && curFragment.isAdded() && curFragment instanceof CMBaseFragment){
			CMBaseFragment baseFragment = (CMBaseFragment) curFragment;
			baseFragment.onFragmentPause();
		}
	}
	
	public void setTabVisibility(boolean isShow){
		tabMenu.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		ActivityManager.remove(this);
		if(instance == this)
			instance = null;
		super.onDestroy();
	}
	
	/**
	 * Builds FrameLayout > KeyboardListenFrameLayout > vertical LinearLayout (pager with weight 1,
	 * a 1px divider, then the tab bar); the badge overlay is added to the root last so it draws
	 * above everything.
	 */
	protected View createView(){
		FrameLayout wrapRootView = new FrameLayout(this);
		rootView = new KeyboardListenFrameLayout(this);
		wrapRootView.addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		rootView.addView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		viewPager = new ViewPager(this){

			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				// When the current tab forbids dragging, the pager never intercepts, so swipes go
				// to the page's own views; tabs can still be switched by tapping.
				if(curFragment instanceof TabItemFragment){
					TabItemFragment tabItemFragment = (TabItemFragment) curFragment;
					if(!tabItemFragment.canDragInTab())
						return false;
				}
				return super.onInterceptTouchEvent(ev);
			}
		};
		viewPager.setId(android.R.id.tabcontent);
		// With state saving off the pager does not restore its page, and the offscreen limit of 1
		// keeps only direct neighbours alive.
		viewPager.setSaveEnabled(false);
		viewPager.setOffscreenPageLimit(1);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		llp.weight = 1;
		linearLayout.addView(viewPager, llp);
		
		View splitView = new View(this);
		splitView.setBackgroundColor(0xffB2B2B2);
		linearLayout.addView(splitView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		
		tabMenu = new TabMenu(this);
		linearLayout.addView(tabMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Below API 11 bezierBadgeView stays null, and initBezierBadgeAttach then skips
		// drag-to-clear.
		if(CMBaseApplication.getSdkVersion() >= 11){
			bezierBadgeView = new BezierBadgeView(getActivity());
			rootView.addView(bezierBadgeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		return wrapRootView;
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		// Hide the tab bar while the soft keyboard is shown
		rootView.setOnKeyboardStateChangedListener(new KeyboardListenFrameLayout.IOnKeyboardStateChangedListener() {
			@Override
			public void onKeyboardStateChanged(final int state) {
				// The visibility change is posted with a 1 ms delay instead of being applied
				// inside the keyboard callback.
				rootView.postDelayed(new Runnable() {					
					@Override
					public void run() {
						if(KeyboardListenFrameLayout.KEYBOARD_STATE_SHOW == state)
							tabMenu.setVisibility(View.GONE);
						else
							tabMenu.setVisibility(View.VISIBLE);
					}
				}, 1);
			}
		});
		// Cross-fade the tab icons while paging
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Item views for the scrolled position and its neighbours, looked up again only when
			// the position changes.
			TabMenu.MenuItemView currItemView, prevItemView, nextItemView;
			int lastScrolledPosition = -1;
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(lastScrolledPosition != position){
					lastScrolledPosition = position;
					nextItemView = currItemView = prevItemView = null;
					currItemView = (TabMenu.MenuItemView) tabMenu.getChildAt(position);
					if(position > 0)
						prevItemView = (TabMenu.MenuItemView) tabMenu.getChildAt(position - 1);
					if(position + 1 < tabMenu.getChildCount())
						nextItemView = (TabMenu.MenuItemView) tabMenu.getChildAt(position + 1);
				}
					
				// Example: dragging from page 1 toward page 2 gives position 1; at offset 0.3,
				// item 1 gets colour alpha 0.7 and item 2 gets 0.3. At offset 0 the else branch
				// gives the current item full colour and the previous item none.
				if(positionOffset > 0){
					currItemView.setColorAlpha(1f - positionOffset);
					if(nextItemView != null)
						nextItemView.setColorAlpha(positionOffset);
				}else{
					float alpha = Math.abs(positionOffset);
					currItemView.setColorAlpha(1f - alpha);
					if(prevItemView != null)
						prevItemView.setColorAlpha(alpha);
				}
			}
			
			@Override
			public void onPageSelected(int position) {
				// adapter.keys is the same list as tabKeys, so key and newF refer to the same tab.
				String key = adapter.keys.get(position);
				setCurrentTab(key);
				
				Fragment newF = fragmentMap.get(tabKeys.get(position));
				// Pause and resume fire only on a real change, and only for fragments already
				// attached to the manager.
				if(curFragment != newF){
					if(curFragment instanceof BaseFragment){
						BaseFragment bf = (BaseFragment) curFragment;
						if(bf.isAdded())
							bf.onFragmentPause();
					}
					
					curFragment = newF;
					if(newF instanceof BaseFragment){
						BaseFragment bf = (BaseFragment) curFragment;
						if(bf.isAdded())
							bf.onFragmentResume();
					}
				}
	
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	protected void setViewPagerAdapter(){
		viewPager.setAdapter(adapter = new LinkTabFragmentPagerAdapter(tabKeys, fragmentMap));
		// The pager starts at item 0, so the first tab's fragment becomes current.
		curFragment = fragmentMap.get(tabKeys.get(0));
	}
	
	public static void setCurrentTabStatic(Class<?> activityClass){
		if(instance != null)
			instance.setCurrentTab(activityClass);
	}
	
	public void setCurrentTab(Class<?> activityClass){
		setCurrentTab(activityClass.getName());
	}
	
	public static void setCurrentTabStatic(String tabKey){
		if(instance != null)
			instance.setCurrentTab(tabKey);
	}
	
	/**
	 * Checks the matching item through clickHandle only if it is unchecked, which moves the pager
	 * through onChecked. It then gives that item full colour and fades all others; an unknown key
	 * fades every item and leaves the check states as they were.
	 */
	public void setCurrentTab(String tabKey){
		for(TabMenu.MenuItemView itemView : tabMenu.items){
			if(tabKey.equals(itemView.tabKey)){
				if(!itemView.isChecked)
					itemView.clickHandle();
				itemView.setColorAlpha(1);
			}else{
				itemView.setColorAlpha(0);
			}
		}
	}
	
	/**
	 * Returns the first item whose key matches, or null.
	 */
	protected TabMenu.MenuItemView getMenuItemView(String tabKey){
		TabMenu.MenuItemView finded = null;
		for(TabMenu.MenuItemView itemView : tabMenu.items){
			if(tabKey.equals(itemView.tabKey)){
				finded = itemView;
				break;
			}
		}
		return finded;
	}
	
	public static void setCurrentTabByKeyStatic(String tabKey){
		if(instance != null)
			instance.setCurrentTabByKey(tabKey);
	}
	
	/**
	 * Does nothing until the adapter exists; the jump is not smooth-scrolled, and unknown keys are
	 * ignored by setCurrent.
	 */
	protected void setCurrentTabByKey(String tabKey){	
		if(adapter != null)
			adapter.setCurrent(tabKey, false);
	}
	
	/**
	 * Only updates the check marks and never calls onChecked, so the pager stays where it is; if
	 * several items share the key, the last one wins, and if none matches nothing changes.
	 */
	public void resetCheckState(String tabKey){
		TabMenu.MenuItemView find = null;
		for(TabMenu.MenuItemView menuItemView : tabMenu.items){
			if(tabKey.equals(menuItemView.tabKey))
				find = menuItemView;
		}
		if(find != null){
			for(TabMenu.MenuItemView menuItemView : tabMenu.items){
				menuItemView.setChecked(menuItemView == find);
			}
		}
	}
	
	/**
	 * Hook called with the new item's index and text when a menu item is created; the base returns
	 * 0.
	 */
	protected int menuBarBgResId(int index, String text){
		return 0;
	}
	
	protected float menuItemFontSize(){
		return 5f;
	}
	
	/**
	 * The key is the fragment's class name; the class needs a no-arg constructor and must be a
	 * CMBaseFragment, otherwise the cast throws.
	 */
	protected void addTab(int iconNId, int iconPId, String text, String title, Class<?> fragmentClass) throws IllegalAccessException, InstantiationException{
		String tabKey = fragmentClass.getName();
		CMBaseFragment fragment = (CMBaseFragment) fragmentClass.newInstance();
		addTab(iconNId, iconPId, text, title, tabKey, fragment);
	}
	
	/**
	 * Adding the same key twice puts it twice in tabKeys while the map keeps only the second
	 * fragment, so both pages resolve to that fragment.
	 */
	protected void addTab(int iconNId, int iconPId, String text, String title, final String tabKey, CMBaseFragment fragment) throws IllegalAccessException, InstantiationException{
		TabMenu.MenuItemView menuItemView = tabMenu.addMenuItem(iconNId, iconPId, text, tabKey, new Method.Action1<TabMenu.MenuItemView>() {
			@Override
			public void invoke(TabMenu.MenuItemView itemView) {
				setCurrentTabByKey(tabKey);
			}
		});
		// The first item added starts checked.
		if(tabMenu.getChildCount() == 1)
			menuItemView.setChecked(true);
		// When the title is empty, the tab text is used as the fragment title.
		fragment.setTitle(TextUtils.isEmpty(title) ? text : title);
		fragment.setMode(CMBaseFragment.Mode.TAB);
		tabKeys.add(tabKey);
		fragmentMap.put(tabKey, fragment);
	}
	
	public static void setMenuNotifyStatic(int index, String message){
		if(instance != null)
			instance.setMenuNotify(index, message);
	}
	
	/**
	 * index is the child position in tabMenu, that is, the order in which tabs were added.
	 */
	public void setMenuNotify(int index, String message){
		((TabMenu.MenuItemView)tabMenu.getChildAt(index)).setMenuNotify(message);
	}
	
	public static void setMenuNotifyStatic(Class<?> clz, String message){
		if(instance != null)
			instance.setMenuNotify(clz, message);
	}
	
	public void setMenuNotify(Class<?> clz, String message){
		setMenuNotify(clz.getName(), message);
	}	
	
	public static void setMenuNotifyStatic(String tabKey, String message){
		if(instance != null)
			instance.setMenuNotify(tabKey, message);
	}
	
	/**
	 * Only the first item with a matching key gets the badge.
	 */
	public void setMenuNotify(String tabKey, String message){
		for(TabMenu.MenuItemView menuItemView : tabMenu.items){
			if(tabKey.equals(menuItemView.tabKey)){
				menuItemView.setMenuNotify(message);
				break;
			}
		}
	}
	
	public static String getMenuNotifyStatic(Class<?> activityClass){
		if(instance == null)
			return null;		
		return instance.getMenuNotify(activityClass);
	}
	
	/**
	 * Returns the item's current badge text, or null when no key equals the class name.
	 */
	public String getMenuNotify(Class<?> activityClass){
		for(TabMenu.MenuItemView menuItemView : tabMenu.items){
			if(activityClass.getName().equals(menuItemView.tabKey)){
				return menuItemView.notifyText;
			}
		}
		return null;
	}
	
	@Override
	public void initWithThemes() {
		super.initWithThemes();
		
		// After a theme change each checked-state icon is re-tinted; drawableColor replaces
		// pDrawable, so the new drawable has to be set on pIconView again.
		int len = tabMenu.items.size();
		for(int i=0;i<len;i++){
			TabMenu.MenuItemView menuItemView = tabMenu.items.get(i); 
			menuItemView.drawableColor();
			menuItemView.pIconView.setImageDrawable(menuItemView.pDrawable);
			menuItemView.pTextView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
		}
	}
	
	public static String makeTabKey(String appCode, String appUrl){
		// Example: makeTabKey("a", "u") gives "BT:a:u".
		return "BT:" + appCode + ":" + appUrl;
	}
	
	@Override
	protected boolean onBackPressedIntercept() {
		// Always returns true, so the superclass either handles back itself or exit runs.
		if(!super.onBackPressedIntercept())
			exit();
		return true;
	}
	
	protected boolean isFirstExitClicked = false;
	// A second press within two seconds leaves the app
	public void exit(){
		// The flag is cleared after 2000 ms from a plain background thread; a press while it is
		// still set calls backHome.
		if(!isFirstExitClicked){
			isFirstExitClicked = true;
			Toast.makeText(getActivity(), "再点击一次退出应用", Toast.LENGTH_SHORT).show();
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					isFirstExitClicked = false;
				}
			}.start();
		}else{
			CMBaseApplication.backHome();
		}
	}
	
	/**
	 * Pages map through the shared keys list to fragments in the shared map.
	 */
	class LinkTabFragmentPagerAdapter extends TabFragmentPagerAdapter {
		protected List<String> keys;
		protected boolean triggerFirstTabResume = false;
		protected Map<String,Fragment> fragmentMap;
		
		public LinkTabFragmentPagerAdapter(List<String> keys, Map<String,Fragment> fragmentMap) {
			super(getSupportFragmentManager());
			this.keys = keys;
			this.fragmentMap = fragmentMap;
		}

		@Override
		public Fragment getItem(int position) {
			return fragmentMap.get(keys.get(position));
		}

		@Override
		public int getCount() {
			return keys.size();
		}
		
		public void setCurrent(String tabKey, boolean smoothScroll){
			// Unknown keys return early, and the pager is not moved when it is already on the
			// target page.
			int index = keys.indexOf(tabKey);
			if(index == -1)return;
			if(viewPager.getCurrentItem() != index)
				viewPager.setCurrentItem(index, smoothScroll);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// The first tab's fragment is only added after the first transaction, so resume it once here
			boolean needTriggerFirstTab = false;
			// A pending transaction on the first update pass sets the one-shot flag; the check
			// runs before super.finishUpdate and the resume after it, so the fragment can be
			// attached by the time isAdded is tested.
			if(mCurTransaction != null && !triggerFirstTabResume){
				needTriggerFirstTab = true;
				triggerFirstTabResume = true;
			}	
			super.finishUpdate(container);
			if(needTriggerFirstTab){
				Fragment f = fragmentMap.get(keys.get(0));
				if(f instanceof CMBaseFragment && f.isAdded()){
					CMBaseFragment baseFragment = (CMBaseFragment) f;
					baseFragment.onFragmentResume();
				}
			}
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			int i =0;i++;
			super.destroyItem(container, position, object);
		}
	}
	
	/**
	 * A horizontal RadioGroup used as the tab bar; items mirrors the children in the order they
	 * were added.
	 */
	public class TabMenu extends RadioGroup{
		public List<MenuItemView> items = new ArrayList<MenuItemView>();
		
		public TabMenu(Context context) {
			super(context);
			initialize();
		}
		
		protected void initialize(){
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
		}
		
		/**
		 * Checks only the item at index tab; an out-of-range index unchecks every item.
		 */
		protected void setChecked(int tab){
			int len = items.size();
			for(int i=0;i<len;i++){
				MenuItemView item = items.get(i);
				item.setChecked((tab == i)); 
			}
		}
		
		/**
		 * Removes only the items and their views; tabKeys and fragmentMap are left untouched.
		 */
		public void clear(){
			items.clear();
			removeAllViews();
		}
		
		public MenuItemView addMenuItem(int iconNId, int iconPId, String text, String tabKey, final Method.Action1<MenuItemView> onCheckedListener){
			// The anonymous subclass forwards onChecked to the given listener; weight 1 gives each
			// item an equal share of the width.
			MenuItemView menuItemView = new MenuItemView(menuBarBgResId(items.size(), text), iconNId, iconPId, text, tabKey) {
				@Override
				protected void onChecked() {
					if(onCheckedListener != null)
						onCheckedListener.invoke(this);
				}
			};
			RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			addView(menuItemView, lp);
			items.add(menuItemView);
			return menuItemView;
		}
		
		/**
		 * Two layers of icon and text are cross-faded by setColorAlpha; isChecked is tracked
		 * separately from the faded look.
		 */
		public abstract class MenuItemView extends RelativeLayout{
			protected CheckedTextView bgView;
			protected ImageView nIconView, pIconView, dotView;
			protected TextView nTextView, pTextView, notifyTextView;
			protected Drawable nDrawable, pDrawable;
			protected String tabKey;
			protected boolean isChecked;
			protected String notifyText;
			/**
			 * Id given to the zero-size anchor view that a badge is placed beside.
			 */
			protected static final int DOT_VIEW_ID = 88;
			protected static final int TEXT_COLOR = 0xff999999;
			
			public MenuItemView(int bgResId, int iconResIdN, int iconResIdP, String text, String tabKey) {
				super(TabActivity.this);
				this.tabKey = tabKey;
				initIcon(iconResIdN, iconResIdP);
				
				bgView = new CheckedTextView(getContext());
				setBackgroundColor(0xfff8f8f8);
				// The 50dp background view sets the item's height, and the icon/text column is
				// centred over it.
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) UnitConverter.applyDimension(getContext(), TypedValue.COMPLEX_UNIT_DIP, 50));
				addView(bgView, lp);
				
				LinearLayout linearLayout = new LinearLayout(TabActivity.this);
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				linearLayout.setGravity(Gravity.CENTER);
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				addView(linearLayout, lp);
				
				FrameLayout iconLayout = new FrameLayout(getContext());
				LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				linearLayout.addView(iconLayout, llp);
				
				// Normal and checked icons are stacked and cross-faded
				nIconView = new ImageView(getContext());
				llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				iconLayout.addView(nIconView, llp);
				nIconView.setImageDrawable(nDrawable);
				
				pIconView = new ImageView(getContext());
				llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				iconLayout.addView(pIconView, llp);
				pIconView.setImageDrawable(pDrawable);
				
				FrameLayout textLayout = new FrameLayout(getContext());
				llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				linearLayout.addView(textLayout, llp);
				
				nTextView = new TextView(getContext());
				nTextView.setText(text);
				nTextView.setTextColor(TEXT_COLOR);
				nTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textLayout.addView(nTextView, llp);
				
				pTextView = new TextView(getContext());
				pTextView.setText(text);
				pTextView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
				pTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textLayout.addView(pTextView, llp);
				
				// New items start with the unchecked look.
				setColorAlpha(0);
				
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						clickHandle();
					}
				});
			}
			
			protected abstract void onChecked();
			
			/**
			 * Tapping a checked item broadcasts CLICK_ACTION. Tapping an unchecked one unchecks
			 * its siblings, checks itself, and calls onChecked, which moves the pager.
			 */
			protected void clickHandle(){
				if(isChecked){
					Intent intent = new Intent(CLICK_ACTION);
					intent.putExtra("tabKey", tabKey);
					CMBaseApplication.Instance.sendLocalBroadcast(intent);
				}else{
					List<MenuItemView> menuItemViews = ViewUtil.findViewsByType(TabMenu.this, MenuItemView.class);
					for(MenuItemView menuItemView : menuItemViews){
						if(!this.equals(menuItemView)){
							menuItemView.setChecked(false);
						}
					}
					setChecked(true);
					onChecked();
				}
			}
			
			protected void initIcon(int positiveResId, int negativeResId){
				// Loads both icons; drawableColor then replaces pDrawable with a tinted copy.
				nDrawable = getResources().getDrawable(positiveResId);
				pDrawable = getResources().getDrawable(negativeResId);
				drawableColor();
				StateListDrawable stateListDrawable = new StateListDrawable();
				stateListDrawable.addState(new int[] { -android.R.attr.state_checked }, nDrawable);
				stateListDrawable.addState(new int[] { android.R.attr.state_checked }, pDrawable);
			}
			
			/**
			 * Converts pDrawable to a bitmap, tints it with the theme colour, and wraps it again.
			 * The target density is read from the noncompatDensityDpi field by reflection, falling
			 * back to densityDpi if that fails. Each call tints the previous pDrawable.
			 */
			public void drawableColor(){
				Bitmap bm = GraphicsHelper.drawableToBitmap(pDrawable);
				bm = BGTheme.drawColorForBitmap(bm, ATCompileUtil.ATColor.COMMON_BG);
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bm);
				DisplayMetrics dm = UnitConverter.getDisplayMetrics(getContext());
				
				int density = dm.densityDpi;
				try {
					density = (Integer) Reflector.get(dm, "noncompatDensityDpi");
				} catch (Exception e) {
					e.printStackTrace();
				}
				bitmapDrawable.setTargetDensity(density);
				
				pDrawable = bitmapDrawable;
			}
			
			protected void setChecked(boolean checked){
				// Repeat calls with the same state do nothing, so the alpha set during scrolling
				// is not reset.
				if(isChecked != checked){
					isChecked = checked;
					bgView.setChecked(isChecked);
					if(checked){
						setColorAlpha(1f);
					}else{
						setColorAlpha(0f);
					}
				}
			}
			
			public void setColorAlpha(float alpha){
				// Values outside 0..1 are ignored; for example, 0.25 sets the checked layers to
				// 0.25 and the normal layers to 0.75.
				if(alpha < 0 || alpha > 1)return;
				ViewHelper.setAlpha(pIconView, alpha);
				ViewHelper.setAlpha(pTextView, alpha);
				ViewHelper.setAlpha(nIconView, 1f - alpha);
				ViewHelper.setAlpha(nTextView, 1f - alpha);
			}
			
			// "." shows a dot badge, any other non-empty text a text badge
			protected void setMenuNotify(String text){
				// Both badges are hidden first so at most one shows; null or empty text leaves
				// both hidden. Each badge view is created once and reused.
				notifyText = text;
				if(notifyTextView != null)
					notifyTextView.setVisibility(View.INVISIBLE);
				if(dotView != null)
					dotView.setVisibility(View.INVISIBLE);
				if(!TextUtils.isEmpty(text)){
					View attachView;
					if(text.equals(".")){
						if(dotView == null){
							// A zero-size view pinned to the top centre is the anchor, so the
							// badge sits just right of the item's horizontal centre.
							View view = new View(getContext());
							view.setId(DOT_VIEW_ID);
							LayoutParams vlp = new LayoutParams(0, 0);
							vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							vlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
								addView(view, vlp);
								int dotSize = UnitConverter.dip2px(getContext(), 10);
							dotView = new ImageView(getContext());
							dotView.setImageResource(R.drawable.dc_notify_dot);
							LayoutParams rlp = new LayoutParams(dotSize, dotSize);
							rlp.addRule(RelativeLayout.RIGHT_OF, view.getId());
							rlp.topMargin = (int) UnitConverter.applyDimension(TabActivity.this, TypedValue.COMPLEX_UNIT_DIP, 5);
							rlp.leftMargin = (int) UnitConverter.applyDimension(TabActivity.this, TypedValue.COMPLEX_UNIT_DIP, 4);
							addView(dotView, rlp);
						}
						attachView = dotView;
						dotView.setVisibility(View.VISIBLE);
					}else{
						if(notifyTextView == null){
							View view = new View(getContext());
							view.setId(DOT_VIEW_ID);
							LayoutParams vlp = new LayoutParams(0, 0);
							vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
							vlp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
								addView(view, vlp);
							notifyTextView = new TextView(getContext());
							notifyTextView.setGravity(Gravity.CENTER);
							notifyTextView.setTextColor(0xffffffff);
							notifyTextView.setBackgroundResource(R.drawable.tab_notify_bg);
							notifyTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
							LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							rlp.addRule(RelativeLayout.RIGHT_OF, view.getId());
							rlp.topMargin = (int) UnitConverter.applyDimension(TabActivity.this, TypedValue.COMPLEX_UNIT_DIP, 3);
							rlp.leftMargin = (int) UnitConverter.applyDimension(TabActivity.this, TypedValue.COMPLEX_UNIT_DIP, 6);
								addView(notifyTextView, rlp);
						}
						attachView = notifyTextView;
						notifyTextView.setText(text);
						notifyTextView.setVisibility(View.VISIBLE);
					}
					// Each time a badge is shown it is attached to the drag-to-clear overlay
					// again.
					initBezierBadgeAttach(attachView);
				}
			}
			
			/**
			 * Drag-to-clear is set up only when the tab's fragment is a TabItemFragment that
			 * allows it, the overlay exists, and there is a view to attach. The badge hides when
			 * the drag starts and comes back on cancel; on completion the fragment is told, and
			 * notifyText is left unchanged here.
			 */
			protected void initBezierBadgeAttach(final View attachView){
				Fragment f = fragmentMap.get(tabKey);
				if(f instanceof TabItemFragment){
					final TabItemFragment itemFragment = (TabItemFragment) f;
					if(itemFragment.canClearMenuNotify() && bezierBadgeView != null && attachView != null){			
						bezierBadgeView.attach(attachView, new BezierBadgeView.Listener() {
							@Override
							public void onStart() {
								attachView.setVisibility(View.INVISIBLE);
							}
							
							@Override
							public void onComplete() {
								itemFragment.onMenuNotifyClear();
							}
							
							@Override
							public void onCancel() {
								attachView.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
		}
	}
}
