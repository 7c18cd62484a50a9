package bingo.touch.newcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import java.util.Stack;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaPlugin;

/**
 * Hosts a single BTFragment and forwards plugin, lifecycle and message calls to ImplCordova.
 */
public class MainActivity extends FragmentActivity implements ExCordovaInterface { 
	//Fragment 缓存
	public BTFragment fragment = null;
	
	//android 实现级
	public ImplCordova  cordovaContext;
	
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The title feature is dropped before setContentView, because Android rejects
		// requestFeature once content has been added.
		super.onCreate(savedInstanceState); 
		
		//去掉标题栏
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		//初始化activity基本配置
		setContentView(R.layout.main);
		
		//初始化cordova 对象
		cordovaContext=new ImplCordova(this, new BTListener());
		cordovaContext.onCreate(savedInstanceState);

		
		//加入 Fragment 实现
		FragmentManager manager = getSupportFragmentManager();
		// The fragment comes from cordovaContext, so cordovaContext must be built and created
		// before this point.
		FragmentTransaction transaction = manager.beginTransaction();
		
		//初始化fragment 对象
		fragment = cordovaContext.getBtFragment();
		
		fragment.loadUrl("",null);
		
		// 加入fragment
		transaction.add(R.id.fragment_container, fragment);  
		//加入备份队列
		transaction.addToBackStack("fragment1");
		//提交
		transaction.commit();
    }
	
	@Override
    /**
     * 把 plugin activity 请求 转到cordova
     * @param command The plugin that is requesting the start of the activity
     * @param intent The intent to start
     * @param requestCode The requestcode that we receive when the activity is finished
     */
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		cordovaContext.startActivityForResult(command, intent, requestCode);
    }
    
	/**
	 * 设置start 回调函数
	 */
    public void setActivityResultCallback(CordovaPlugin plugin) {
    	cordovaContext.setActivityResultCallback(plugin);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
       super.onActivityResult(requestCode, resultCode, intent);
       cordovaContext.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
	public Activity getActivity() {
		return this;
	}

    /**
     * cordova message 消息通知 接口
     *
     * @param id The message id
     * @param data The message data
     * @return Message response
     */
	@Override
	public Object onMessage(String id, Object data) {
		return cordovaContext.onMessage(id, data);
	}

	@Override
	public ExecutorService getThreadPool() {
		return cordovaContext.getThreadPool();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		cordovaContext.onNewIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	public BTFragment getBTFragment() {
		return cordovaContext.getBtFragment();
	}
 
	@Override
	public ImplCordova getImplCordova() {
		return cordovaContext.getImplCordova();
	}    
	 
	@Override
	public void refreshSSOToken() {
		
	}
	
	public class  BTListener  implements BTFragmentListener{

		@Override
		public void onAppStart() { 
			// The splash uses the splash drawable and is shown for 3000 ms.
			fragment.showSplashScreen(R.drawable.splash,3000);
		}

		@Override
		public void onAppStarted(CordovaWebView webview) {
			
		}
		 
	}
	 
	
	
	private int backFlag=0;
	private static long lastClickTime;
    /**
     * Returns true for a call within 1000 ms of the last accepted one. Only accepted calls move
     * lastClickTime, so at 5000 ms accepted, 5800 is rejected and 6000 is accepted. It is static,
     * so every instance shares the timestamp.
     */
    public static boolean isFastDoubleClick() {
    	  long time = System.currentTimeMillis();
    	  long timeD = time - lastClickTime;
    	  if ( 0 < timeD && timeD < 1000) {
    	      return true;
    	  }
    	  lastClickTime = time;
    	  return false;
    	}
	
	/**
	 * Order matters. Keys other than back go straight to cordova. For back, an open spinner
	 * dialog takes the key first, then rapid repeats are dropped.
	 * With one page or fewer, the first press only shows a toast and the second within 3000 ms
	 * finishes. Otherwise cordova handles the key.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode!=KeyEvent.KEYCODE_BACK){
			return cordovaContext.onKeyUp(keyCode, event);
		}
		//判断popdialog
		if(fragment.spinnerDialog!=null){
			fragment.spinnerDialog.dismiss();
			fragment.spinnerDialog=null;
			return true;
		}else{
		 	//快速连点会 引起闪退
		    if(isFastDoubleClick()) {
		    	return false;
		    }
	    	Stack<PageInfo> pages=fragment.webviewManager.pageStack;
	    	//判断 webview的个数
	    	if(pages.size()<=1){
	    		//提示 退出
	    		if(backFlag==0){
	    			Toast.makeText(getActivity(), "再按一次将退出应用!", Toast.LENGTH_SHORT).show();
	    			backFlag++;
	    			// Disarms the exit after 3000 ms, so a later single press shows the toast
	    			// again.
	    			fragment.root.postDelayed(new Runnable() {
					 	public void run() {
					 		backFlag=0;
						}
	    			}, 3000);
	    			return false;
	    		}
	    		//退出应用
	    		cordovaContext.finishActivity();
	    		return false;
	    	}else{
	    		return cordovaContext.onKeyUp(keyCode, event);	
	    	}
		}
	}
 
	
	@Override protected void onPause() {
        super.onPause();
        cordovaContext.onPause();
    }
	
	@Override protected void onResume() {
		super.onResume(); 
		cordovaContext.onResume();
    } 
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cordovaContext.onDestroy();
	} 
 
}
