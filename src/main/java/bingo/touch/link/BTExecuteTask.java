/*
 * Opens an installed local app in BingoTouchLinkActivity. execute moves the work onto the main
 * thread, where the start URL is built from the stored app info. It optionally hands over a
 * screenshot of the current activity through a static field. It then starts the activity with the
 * URL, saved access token, debug flag and extra parameters as extras.
 */
package bingo.touch.link;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.SharedPrefManager;

public class BTExecuteTask {
	TaskObject _taskObject;
	Context _context;
	boolean takeScreenShot;
	public BTExecuteTask(Context context,TaskObject taskObject,boolean takeScreenShot) {
		_taskObject = taskObject;
		_context = context;
		this.takeScreenShot = takeScreenShot;
	}
	/**
	 * 执行任务
	 */
	public void execute() {
		// From any other thread, the work is posted to the application's UI handler, so execute
		// returns before the activity starts.
		if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
			executeOnMainThread();
		} else {
			BaseApplication.Instance.uiHandler.post(new Runnable(){
				@Override
				public void run() {
					executeOnMainThread();
				}});
		}
	}
	
	protected void executeOnMainThread() {
		try {
			// This sleep runs on the main thread and blocks it for 200 ms.
			Thread.sleep(200);
	    	
	    	String startUrl = getRunPath(_context, _taskObject.getAppId(), _taskObject.getStartPage());
	    	Intent intent = new Intent(_context, BingoTouchLinkActivity.class);
	    	if(takeScreenShot) {
	    		Bitmap bm = takeScreenShot();
		    	Rect appSizeRect = new Rect();     
	            CMBaseApplication.currentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(appSizeRect);     
	            // Usable height is the display height minus the top of the visible frame: for
	            // example, 1920 − 72 = 1848.
	            int height = CMBaseApplication.currentActivity.getWindowManager().getDefaultDisplay().getHeight() - appSizeRect.top; 
	            int width = appSizeRect.width();
	            // A smaller screenshot is drawn at the top-left of an opaque black bitmap of
	            // window size, and the original is recycled. For example, a 1080×1800 image on a
	            // 1080×1848 canvas leaves 48 black rows at the bottom.
	            if(bm.getHeight() < height || bm.getWidth() < width) {
		    		Bitmap newBm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    		Canvas canvas = new Canvas(newBm); 
		    		canvas.drawColor(0xFF000000);
		    		canvas.drawBitmap(bm, 0, 0, null);
		    		bm.recycle();
		    		bm = newBm;
	    		} 
		    	BingoTouchLinkActivity.startImage = bm;
	    	} else {
	    		// Cleared so that an image left from an earlier launch is not shown.
	    		BingoTouchLinkActivity.startImage = null;
	    	}
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	intent.putExtra("startUrl", startUrl);
	    	intent.putExtra("accessToken", SharedPrefManager.getInstance(CMBaseApplication.Instance).getAccessToken().token);
	    	intent.putExtra("IsDebugMode", _taskObject.isDebug());
	    	intent.putExtra("extraParams", _taskObject.getParam());
	    	_context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static String getRunPath(Context context, String appCode, String appUrl) {
		SharedPreferences sp = BTSharedPreferences.getAppInfoSharedPreferences(context, appCode);
	    String appPath = sp.getString("appPath", "");
	    String startPage = sp.getString("startPage", "");
	    
	    if(!TextUtils.isEmpty(appUrl))
	    	startPage = appUrl;
	    
	    String startUrl = null;
	    
		if(TextUtils.isEmpty(appPath) || TextUtils.isEmpty(startPage) || startPage.startsWith("file://")){
			startUrl = startPage;
		} else if(!startPage.startsWith("file://")){
			startUrl = "file://"+appPath+"/"+startPage;
			if(startPage.startsWith("/")){
				startUrl = "file://"+appPath+startPage;
			}
		}
		return startUrl;
	}
	
	protected static Bitmap takeScreenShot() {
		return GraphicsHelper.takeScreenShot(CMBaseApplication.currentActivity);
	}
}
