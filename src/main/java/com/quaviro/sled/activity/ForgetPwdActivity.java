/*
 * Email-based password recovery. The user enters a user name and an email address, and after a
 * network check and an empty-field check, the request runs on a plain background thread. That
 * thread parses the JSON reply and posts a Message to mHandler. The handler runs on the main
 * thread: it closes the progress dialog and either shows an error toast or opens SubmitPwdActivity
 * with the name and email. The name and email fields are written before the thread starts, and the
 * thread and the handler read them later.
 */
package com.quaviro.sled.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.authentication.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPwdActivity extends CMBaseActivity {

	private View submitView;
	private EditText nameEt;
	private EditText emailEt;
	private Button backBtn;
	private TextView tipTv;
	private ProgressDialog mProgressDialog;
	/**
	 * A static handle to the live instance. onDestroy clears it only while it still points to this
	 * instance, so destroying an older instance does not wipe a newer one.
	 */
	public static ForgetPwdActivity activity;
	private String name;
	private String email;
	/**
	 * These codes mirror the server's "s" status: 1 takes the success branch, and any other value,
	 * including the default 0, takes the failure branch.
	 */
	private static final int REQUEST_FAIL_CODE = 0;
	private static final int REQUEST_SUCCESS_CODE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd_layout);
		activity = this;
	}
	@Override
	protected void onDestroy() {
		if(activity == this)
			activity = null;
		super.onDestroy();
	}
	@Override
	protected void initViews() {
		super.initViews();
		nameEt = (EditText) findViewById(R.id.name_et);
		emailEt = (EditText) findViewById(R.id.email_et);
		submitView = findViewById(R.id.submit_view);
		backBtn = (Button) findViewById(R.id.back_btn);
		tipTv = (TextView) findViewById(R.id.tip_tv);
		tipTv.setText(getTextValue());
		// Prefills the user name with the last login name only when the field is empty, so
		// existing text is kept.
		if(TextUtils.isEmpty(nameEt.getText()))
			nameEt.setText(SharedPrefManager.getInstance(this).getLastLoginName());
	}
	/**
	 * 初始化TextView
	 */
	private SpannableStringBuilder getTextValue(){
		// Builds the tip text: a one-character "." placeholder at index 0 is drawn as the tip
		// icon, and the tip string follows it.
		SpannableStringBuilder sb = new SpannableStringBuilder();
        ImageSpan imgSpan = new ImageSpan(this, R.drawable.tip_icon);  
        SpannableString spanString = new SpannableString(".");         
        spanString.setSpan(imgSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);  
        SpannableString spanString1 = new SpannableString(getText(R.string.activity_forget_pwd_tip_tv).toString());
        sb.append(spanString);
        sb.append(spanString1);
        return sb;
	}

	private void bindProgressDialog(String message)
	{
		// The dialog is created once and reused; later calls only change its message and show it
		// again.
		if(mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setTitle("请稍候");
		mProgressDialog.setMessage(message);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}
	
	private void isPass(){
		// Stored in fields rather than locals because the background thread sends them and the
		// success handler forwards them as extras.
		name = nameEt.getText().toString().trim();
		email = emailEt.getText().toString().trim();
		if(TextUtils.isEmpty(name)){
			Toast.makeText(this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		if(TextUtils.isEmpty(email)){
			Toast.makeText(this, "邮箱不能为空！", Toast.LENGTH_SHORT).show();
			return;
		}
		bindProgressDialog("正在请求数据...");
		submitDataThread();
	}
	
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and can
	 * touch the dialog and views.
	 */
	Handler mHandler  = new Handler(){  
        public void handleMessage(Message msg) {     
        	switch (msg.what) {  
            case REQUEST_FAIL_CODE:  
            	mProgressDialog.dismiss();
            	String result = (String)msg.obj;
            	// Replaces an empty message with a generic retry text. For example, if parsing
            	// fails before "s" is read, result stays 0 and resultMsg stays "", so this
            	// fallback is shown.
            	if(TextUtils.isEmpty(result))
            		result = "请求失败，请重试！";
            	Toast.makeText(ForgetPwdActivity.this, result, Toast.LENGTH_SHORT).show();
                break;  
            case REQUEST_SUCCESS_CODE:  
            	mProgressDialog.dismiss();
            	String result1 = (String)msg.obj;
        		Toast.makeText(ForgetPwdActivity.this, result1, Toast.LENGTH_SHORT).show();
        		// On success, the name and email are handed to SubmitPwdActivity, and this screen
        		// finishes so Back does not return to it.
        		Intent intent = new Intent(ForgetPwdActivity.this, SubmitPwdActivity.class);
        		intent.putExtra("name", name);
        		intent.putExtra("email", email);
        		startActivity(intent);
        		finish();
                break;  
            default:  
                break;  
            }       
        };  
    };  

	private void submitDataThread(){
		new Thread(){
			public void run(){
				try {
					// The blocking network call runs on this worker thread, never on the main
					// thread.
					JSONObject jObject = HttpRequestClient.getNewPwd(name, email);
					int result = 0;
					String resultMsg = "";
					try {
						if(jObject != null){
							// The "getpassword" member is itself a JSON string, so it is parsed a
							// second time to reach the s, r and m fields.
							JSONObject jsonObj = new JSONObject(jObject.getString("getpassword"));
							result = Integer.parseInt(jsonObj.getInt("s") + "");
							// With s == 1 the message comes from "r"; otherwise it comes from "m".
							if(result == 1){
								resultMsg = jsonObj.getString("r");
							}else{
								resultMsg = jsonObj.getString("m");
							}
						}else{
							resultMsg = "请求失败，请重试！";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Message msg = new Message();
					msg.obj = resultMsg;
					if(result == 1){
						msg.what = REQUEST_SUCCESS_CODE;
					}else{
						msg.what = REQUEST_FAIL_CODE;
					}
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	protected void initListeners() {
		super.initListeners();
		submitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The network check comes before the field validation, so with no network the user
				// sees the offline toast even when the fields are empty.
				if(NetworkUtil.checkNetwork(ForgetPwdActivity.this))
					isPass();
				else Toast.makeText(ForgetPwdActivity.this, "无网络提交失败！", Toast.LENGTH_SHORT).show();
			}
		});
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
}
