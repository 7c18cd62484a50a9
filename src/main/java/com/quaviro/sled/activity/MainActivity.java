package com.quaviro.sled.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import bingo.touch.link.BingoTouchLinkTabItemFragment;
import bingo.touch.link.BtTabActivity;

import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.fragment.AppDesktopFragment;
import com.quaviro.sled.fragment.BlogMainTabFragment;
import com.quaviro.sled.fragment.ContactMainFragment;
import com.quaviro.sled.fragment.DcMainFragment;
import com.quaviro.sled.fragment.Disk2MainTabFragment;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.fragment.MySelfFragment;

import java.util.HashMap;

/**
 * The main tab screen, opened by LauncherApi.makeMainActivityIntent after login. It is a
 * BtTabActivity, so a light app can be one of its tabs. The tabs are the modules' tab fragments,
 * each present when its module is switched on in the build settings: 消息, 通讯录, 动态
 * (MICROBLOG_ENABLED), 应用 (APP_ENABLED), 网盘 (DISK_ENABLED with IS_NEW_DISK), then one tab per
 * built-in light app whose ATApp.BUILT_IN_APPS entry names a "tabText" (started at its "tabUrl",
 * or at the app's own start page), and 我 last.
 * The "tabKey" extra (a tab fragment's class name, or TabActivity.makeTabKey for a light app)
 * selects that tab, also when the screen is brought back by a new intent.
 */
public class MainActivity extends BtTabActivity {

	/** the tab asked for by the last intent, selected once the pager has its adapter */
	protected String pendingTabKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			addTabs();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		pendingTabKey = getIntent().getStringExtra("tabKey");
	}

	protected void addTabs() throws IllegalAccessException, InstantiationException {
		addTab(R.drawable.tab_messagecenter_n, R.drawable.tab_messagecenter_p, getString(R.string.MessageCenter), null, MessageCenterFragment.class);
		addTab(R.drawable.tab_contact_n, R.drawable.tab_contact_p, getString(R.string.Contact), null, ContactMainFragment.class);
		addTab(R.drawable.tab_discovery_n, R.drawable.tab_discovery_p, getString(R.string.Discovery), null, DcMainFragment.class);
		if (ATCompileUtil.MICROBLOG_ENABLED)
			addTab(R.drawable.tab_blog_n, R.drawable.tab_blog_p, getString(R.string.MicroBlog), null, BlogMainTabFragment.class);
		if (ATCompileUtil.APP_ENABLED)
			addTab(R.drawable.tab_app_n, R.drawable.tab_app_p, getString(R.string.App), null, AppDesktopFragment.class);
		if (ATCompileUtil.DISK_ENABLED && ATCompileUtil.IS_NEW_DISK)
			addTab(R.drawable.tab_disk_n, R.drawable.tab_disk_p, getString(R.string.Disk), null, Disk2MainTabFragment.class);
		for (HashMap<String, String> appMap : ATCompileUtil.ATApp.BUILT_IN_APPS) {
			String tabText = appMap.get("tabText");
			if (TextUtils.isEmpty(tabText))
				continue;
			String appCode = appMap.get("appCode");
			String appUrl = appMap.get("tabUrl");
			BingoTouchLinkTabItemFragment fragment = new BingoTouchLinkTabItemFragment();
			fragment.init(appCode, appUrl, null);
			addTab(R.drawable.tab_app_n, R.drawable.tab_app_p, tabText, null, makeTabKey(appCode, appUrl), fragment);
		}
		addTab(R.drawable.tab_myself_n, R.drawable.tab_myself_p, getString(R.string.MySelf), null, MySelfFragment.class);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		pendingTabKey = intent.getStringExtra("tabKey");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pendingTabKey != null) {
			setCurrentTab(pendingTabKey);
			pendingTabKey = null;
		}
	}
}
