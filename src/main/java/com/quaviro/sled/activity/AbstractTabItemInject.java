/*
 * Links a host activity to a tab key, adds an exit menu item, and handles back presses with a
 * press-twice rule. onCreate must run first: it reads the tab key from the launch intent and, when
 * TabActivity.instance exists, passes the key to its resetCheckState. A back press calls exit,
 * which opens a two-second window; a second press inside that window calls exitApplication. A
 * static field holds one last-registered instance so other code can read its tab key.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.util.SharedPrefManager;

public class AbstractTabItemInject {
	protected String tabKey;
	protected Activity activity;
	protected boolean isExit = false;
	protected static AbstractTabItemInject lastTabItemInject;
	
	public AbstractTabItemInject(Activity activity){
		this.activity = activity;
	}
	
	public void onCreate(Bundle savedInstanceState){
		tabKey = activity.getIntent().getStringExtra("tabKey");
		// A missing or empty extra becomes "NONE", so getTabKey does not return null after
		// onCreate.
		if(TextUtils.isEmpty(tabKey))tabKey = "NONE";
		
			resetCheckState();
	}
	
	public void resetCheckState(){
		if(TabActivity.instance != null)
			TabActivity.instance.resetCheckState(tabKey);
	}
	
	public void onCreateOptionsMenu(Menu menu){
		MenuItem menuItem = menu.add(0, 0, 1, "退出");
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The exit choice is saved in preferences, then the home screen is shown; the
				// activity itself is not finished.
				SharedPrefManager.getInstance(activity).setMenuExist(true);
				//退回桌面
				Intent intent = new Intent(Intent.ACTION_MAIN); 
				intent.addCategory(Intent.CATEGORY_HOME); 
				activity.startActivity(intent); 

				return true;
			}
		});
		
	}
	
	public void onBackPressed(){
		exit();
	}
	public String getTabKey(){
		return tabKey;
	}
	
	public void exit(){
			if(!isExit){
				isExit = true;
				Toast.makeText(activity, "再点击一次返回首页", Toast.LENGTH_SHORT).show();
				// reset the double-press flag after two seconds
				new Thread(){
					public void run() {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						isExit = false;
					}
				}.start();
			}
			else{
				exitApplication();
			}
	}
	
	public static void exitApplication(){
		SharedPrefManager.getInstance(CMBaseApplication.Instance).setBackTwo(true);
		Intent intent = new Intent(Intent.ACTION_MAIN); 
		// NEW_TASK is needed because the start comes from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME); 
		CMBaseApplication.Instance.startActivity(intent);	
	}
	public static void setLastTabItemInject(AbstractTabItemInject tabItemInject){
		lastTabItemInject = tabItemInject;
	}
	
	public static String getLastTabItemInjectTabKey(){
		// Returns an empty string rather than null when no instance has been registered.
		return lastTabItemInject == null ? "" : lastTabItemInject.getTabKey();
	}
}
