/*
 * Shows a server picker in a window sized to 85% of the screen: it downloads a JSON server list,
 * lists the server names, and saves the chosen server's addresses. onCreate posts INIT_CODE to
 * myHandler, whose initLayout starts ConfigurationThread when the network is up. That thread fills
 * the shared models list and posts a success or failure code back. On success the handler builds
 * the list adapter from the model names; on failure a message and a refresh button appear, which
 * repeat the cycle through REFRESH_CODE. The static selectId holds the chosen row, with -1 meaning
 * none; OK saves it, and back is blocked until a row is chosen.
 */
package com.quaviro.sled.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.adapter.ConfigurationAdapter;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.authentication.model.ConfigurationModel;
import com.quaviro.sled.setting.ServerSetting;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPrefManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceConfigurationActivity extends CMBaseActivity {

	/**
	 * Message codes for myHandler: REFRESH_CODE and INIT_CODE start a load, INIT_DATA_SUCCESS and
	 * INIT_DATA_FAIL report its outcome from the worker thread.
	 */
	private static final int REFRESH_CODE = 10;
	private static final int INIT_CODE = 15;
	private final static int INIT_DATA_SUCCESS = 11;
	private final static int INIT_DATA_FAIL = 12;
	private final static int REFRESH_DATA_SUCCESS = 13;
	private final static int REFRESH_DATA_FAIL = 14;
	
	private ListView listview;
	private ConfigurationAdapter adapter;
	/**
	 * Assigned by ConfigurationThread off the UI thread and read on the UI thread after the
	 * success message; list rows share its indexes, which is how selectId maps to a model.
	 */
	private List<ConfigurationModel> models;
	/**
	 * Loaded from saved preferences in onCreate; as a static it outlives any single instance of
	 * the activity.
	 */
	public static int selectId = -1;
	
	private ProgressBar progress;
	
	private TextView tipTv;
	private Button okBtn;
	private Button cancelBtn;
	private LinearLayout contentLlyt;
	private RelativeLayout mainRlyt;
	
	/**
	 * Created with the activity on the UI thread, so every message, including those from
	 * ConfigurationThread, is handled there and may touch views.
	 */
	Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_DATA_SUCCESS:
				showSuccess();
				List<HashMap<String,String>> data = initTitleData(models);
				if(adapter != null){
					adapter = null;
				}
				adapter = new ConfigurationAdapter(ServiceConfigurationActivity.this, data);
				listview.setAdapter(adapter);
				break;
			case INIT_DATA_FAIL:
				showFail("获取数据失败，请刷新重试！");
				break;
			case REFRESH_CODE:
				initLayout("刷新数据中，请稍候！");
				break;
			case INIT_CODE:
				initLayout("数据加载中，请稍候！");
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		selectId = SharedPrefManager.getInstance(ServiceConfigurationActivity.this).getConfigurationId();
		setContentView(R.layout.ui_service_configuration_layout);
		myHandler.sendEmptyMessage(INIT_CODE);
	}
	
	private void initLayout(String title) {
		// Without network no thread starts, and the fail view offers the refresh button instead.
		if(NetworkUtil.checkNetwork(ServiceConfigurationActivity.this)){
			showLoading(title);
			new ConfigurationThread().start();
		}else{
			showFail("当前网络不可用，请检查后刷新!");
		}
	}
	
	private class ConfigurationThread extends Thread{

		@Override
		public void run() {
			models = initData();
			// An empty list, as left by a failed request or an unreadable reply, counts as
			// failure.
			if(models != null && models.size() > 0){
				myHandler.sendEmptyMessage(INIT_DATA_SUCCESS);
			}else{
				myHandler.sendEmptyMessage(INIT_DATA_FAIL);
			}
		}
	}
	
	private void showLoading(String loading){
		listview.setVisibility(View.GONE);
		contentLlyt.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		tipTv.setText(loading);
	}
	
	private void showFail(String result){
		listview.setVisibility(View.GONE);
		contentLlyt.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.VISIBLE);
		tipTv.setText(result);
	}
	
	private void showSuccess(){
		contentLlyt.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
		listview.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		listview = (ListView) findViewById(R.id.listview);
		okBtn = (Button) findViewById(R.id.ok_btn);
		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		contentLlyt = (LinearLayout) findViewById(R.id.content);
		mainRlyt = (RelativeLayout) findViewById(R.id.main_rlyt);
		tipTv = (TextView) findViewById(R.id.tip);
		progress = (ProgressBar) findViewById(R.id.progress);
		
        //获取屏幕宽、高 重新设置宽、高
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // Example: a 1080 x 1920 display gives a 918 x 1632 panel.
        mainRlyt.setLayoutParams(new FrameLayout.LayoutParams((int)(display.getWidth()*0.85), (int)(display.getHeight() * 0.85))); //设置宽高
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectId != -1){  //存储配置好的相应的数据
					saveConfiguration(selectId); 
					ServiceConfigurationActivity.this.finish();
				}else{
					Toast.makeText(ServiceConfigurationActivity.this, "请选择相应的服务器！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myHandler.sendEmptyMessage(REFRESH_CODE);
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only rows currently laid out are children of the list, so only their boxes are
				// cleared.
				for(int i=0; i < parent.getChildCount(); i++){
					View v = parent.getChildAt(i);
					CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
					checkbox.setChecked(false);//冲掉以前的选择
				}
				
				LinearLayout ll = (LinearLayout) view;
				// Assumes each row is a LinearLayout whose second child is the checkbox.
				CheckBox check = (CheckBox) ll.getChildAt(1);
				if(check.isChecked()){
					check.setChecked(false);
					selectId = -1;
				}else{
					check.setChecked(true);
					selectId = position;
				}
			}
		});
	}
	
	/**
	 * 保存配置的数据
	 * @param position
	 */
	private void saveConfiguration(int position){
		// position indexes models directly, so it must be valid for the current list; the port
		// string goes through Integer.valueOf, which throws on a non-numeric port.
		if(models != null && models.size() > 0){
			ConfigurationModel model = models.get(position);
			SharedPrefManager.getInstance(ServiceConfigurationActivity.this).saveServerSetting(model.getBPNSServerIP(), 
					Integer.valueOf(model.getBPNSServerPort()), model.getDiskOneApiUrl(), 
					model.getDownloadApkUrl(), model.getSSOServerUrl(), 
					model.getUAMServerUrl(), model.getUpdateUrl(), true, position);
			
			//初始化静态配置数据
			ServerSetting.init();
		}
	}
	
	private List<HashMap<String, String>> initTitleData(List<ConfigurationModel> list){
		// One map per model, holding only the server name under "title", so rows keep the same
		// order and indexes as models.
		List<HashMap<String, String>> d = new ArrayList<HashMap<String,String>>();
		if(list != null){
			for(int i=0; i < list.size(); i++){
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("title", list.get(i).getServerName()); 
				d.add(map);
			}
		}
		return d;
	}
	
    public JSONObject doGet(String url){
        JSONObject object = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet get = new HttpGet(url);
            HttpResponse response = httpClient.execute(get);
            
            // The stream closes in its own finally and the connection manager shuts down in the
            // outer one, so both are released even when parsing fails; any error yields null.
            InputStream is = response.getEntity().getContent();
            try {
                String result = inputStream2String(is);
                object = new JSONObject(result);
            } finally {
                is.close();
            }
        } catch (Exception e) {
 
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        
        return object;
    }
    
    public static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
    
        // Copies one byte at a time and decodes only at the end, so multibyte UTF-8 characters are
        // never split.
        for (int i = -1; (i = is.read()) != -1;) {
            baos.write(i);
        }
        return baos.toString("utf-8");
    }
    
	private List<ConfigurationModel> initData(){
		final List<ConfigurationModel> listModel = new ArrayList<ConfigurationModel>();
		// 在调用线程中同步执行，返回时列表已填充完毕
		new Thread(){

			@Override
			public void run() {
				super.run();
				
				try {
					String url = "https://serverlist.example/go/serverlist.json";
					JSONObject object = doGet(url);
					if(object != null){
						// Expects an object "d" holding an array "results"; a missing key throws,
						// and the outer catch leaves the list empty.
						object = object.getJSONObject("d");
						if(object != null){
							JSONArray array = object.getJSONArray("results");
							JSONObject JB = null;
							for(int i=0; i < array.length(); i++){
								// Each entry has its own try, so a malformed entry is skipped
								// without losing the others.
								try {
								JB = array.getJSONObject(i);
								ConfigurationModel model = new ConfigurationModel();
								
								model.setServerName(JB.getString("name"));
								model.setSSOServerUrl(JB.getString("ssoUrl"));
								
								String messageUrl = JB.getString("messageServiceUrl");
								// Splits "host:port", e.g. "host:5222" gives "host" and "5222";
								// without a colon, index 1 throws and the entry is dropped.
								String messageIp = messageUrl.split(":")[0];
								String messageSport = messageUrl.split(":")[1];
								
								model.setBPNSServerIP(messageIp);
								model.setBPNSServerPort(messageSport);
								model.setDiskOneApiUrl(JB.getString("diskServiceUrl"));
								String downloadApk = JB.getString("fileServiceUrl");
								// Ensures a trailing slash before the update path is appended,
								// e.g. "files/app" becomes "files/app/" and the update URL becomes
								// "files/app/BingoLink/update_android.xml".
								if(!downloadApk.endsWith("/")){
									downloadApk += "/";
								}
								model.setDownloadApkUrl(downloadApk);
								model.setUpdateUrl(downloadApk + "BingoLink/update_android.xml");
								model.setUAMServerUrl(JB.getString("dataPlatformUrl"));
								
								listModel.add(model);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}}.run();
		
		return listModel;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			// While no server is chosen, back is consumed; the toast shows only on key down, so
			// each press shows it once.
			if(selectId == -1){
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					Toast.makeText(this, "请选择相应的服务器！", Toast.LENGTH_SHORT).show();
				}
				return true;
			}else{
				finish();
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
