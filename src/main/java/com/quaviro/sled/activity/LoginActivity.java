/*
 * Runs the login screen: onCreate wires the name and password fields, their clear icons, the
 * remember box and extra links from XML config, and handleLogin reads the fields and starts a
 * LoginThread whose callbacks either reset the screen or move on. The static isLoading flag marks
 * an attempt in flight, and the same login control starts an attempt or cancels it. On success,
 * startNewActivity opens the main screen or SyncDataActivity, whose result returns through
 * onActivityResult. onResume shows upgrade alerts and one-shot dialogs held in static fields.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.LoginThread;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.AppUpgradeManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.ScreenUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.view.ResizeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginActivity extends Activity{
	
	protected static final int AUTHENT_CODE = 10;
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_USERNAME = "username";
	/**
	 * Set from outside this class; onResume builds a dialog from it with this activity, shows it,
	 * then nulls the field so each assignment shows at most once.
	 */
	public static Method.Func1<Context, AlertDialog.Builder> alertBuilderCreator;
	protected ImageView logoIv;
	protected EditText userNameView;
	protected EditText passWordView;
	protected ImageView userNameImgView;
	protected ImageView passWordImgView;
	protected ImageView delView;
	protected ImageView inputPasswordDelView;
	protected View loginView;
	protected TextView loginTextView;
	protected TextView forgetTextView;
	protected ProgressBar progressBar;
	protected CheckBox checkBox;
	protected String userName;
	protected String passWord;
	/**
	 * Static, so it is shared by every instance. loading() sets it and unLoading() or
	 * startNewActivity clears it, and its value decides whether the login control starts or
	 * cancels an attempt.
	 */
	public static boolean isLoading = false;
	protected String userId;
	protected SharedPrefManager spm;
	protected View bottomLylt;
	protected View contentLylt;
	protected ResizeLayout layout_2;
	protected static final int SIZE_MODE_BIGGER = 1;
	protected static final int SIZE_MODE_SMALLER = 2;
	/**
	 * Chosen from screen height bands in onCreate; stays 0 when no band matches.
	 */
	protected int paddingSize;
	protected static final int SYNC_DATA_REQUEST = 11;

	/**
	 * Kept by onEditFocusChangeListener; the resize listener reads them to tell a keyboard-driven
	 * shrink from other resizes.
	 */
	protected boolean nameEditFocus = false;
	protected boolean pwdEditFocus = false;
	
	protected View.OnFocusChangeListener onEditFocusChangeListener = new View.OnFocusChangeListener(){
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			int id = v.getId();
			if (id == R.id.user_name_view) {
				if(hasFocus){
					nameEditFocus = true;
				}else{
					nameEditFocus = false;
				}
			} else if (id == R.id.pass_word_view) {
				if(hasFocus){
					pwdEditFocus = true;
				}else{
					pwdEditFocus = false;
				}
			}
			
		}
	};
	
	/**
	 * The icons and login control start disabled; the text watchers enable them once their field
	 * holds text.
	 */
	private void viewSetEnabled(){
		userNameImgView.setEnabled(false);
		passWordImgView.setEnabled(false);
		loginView.setEnabled(false);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		spm = SharedPrefManager.getInstance(this);
		// An optional user name passed under PARAM_USERNAME prefills the name field.
		userName = getIntent().getStringExtra(PARAM_USERNAME);
		setContentView(R.layout.link_login_activity);
		layout_2 = (ResizeLayout) findViewById(R.id.root);
		setRootView();
		userNameView = (EditText) findViewById(R.id.user_name_view);
		passWordView = (EditText) findViewById(R.id.pass_word_view);
		contentLylt = (LinearLayout) findViewById(R.id.content);
		bottomLylt = (LinearLayout) findViewById(R.id.bottom);
		loginView = findViewById(R.id.login_view);
		checkBox = (CheckBox) findViewById(R.id.checked_view);
		logoIv = (ImageView)findViewById(R.id.logo);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		userNameView.setText(userName);
		loginTextView = (TextView) findViewById(R.id.login_text_view);
		forgetTextView = (TextView) findViewById(R.id.forget_text_view);
		delView = (ImageView) findViewById(R.id.search_bar_del_img_view);
		userNameImgView = (ImageView) findViewById(R.id.user_name_img_view);
		passWordImgView = (ImageView) findViewById(R.id.pass_word_img_view);
		inputPasswordDelView = (ImageView) findViewById(R.id.input_password_del_img_view);
		// bindCheckBox runs before the text watchers are attached, so text it restores into the
		// fields does not fire them.
		viewSetEnabled();
		initExtendsLayout();
		bindCheckBox();
		bindLoginBtn();
		if(ATCompileUtil.PROJECT == ATCompileUtil.ATProject.GUIZHOU){
		}
		forgetTextView.setVisibility(ATCompileUtil.ATLogin.HAS_FORGET_PWD ? View.VISIBLE : View.GONE);
		// Padding is picked by height band. For example, 900 falls in 854–959 and gives
		// px2dip(120), and 1080 gives px2dip(40). Heights from 481 to 799 match no band and leave
		// paddingSize at 0.
		int screenHeight = ScreenUtil.getScreenSize(this, SIZE_MODE_BIGGER);
		if(screenHeight <= 480){
			paddingSize = UnitConverter.px2dip(this, 120, 1);
		}else if(screenHeight >= 800 && screenHeight < 854){
			paddingSize = UnitConverter.px2dip(this, 180, 1);
		}else if(screenHeight >= 854 && screenHeight < 960){
			paddingSize = UnitConverter.px2dip(this, 120, 1);
		}else if(screenHeight >= 960){
			paddingSize = UnitConverter.px2dip(this, 40, 1);
		}
		
		userNameView.setOnFocusChangeListener(onEditFocusChangeListener);
		userNameView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows and the name icon is enabled only while the field holds
				// text.
				delView.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
				userNameImgView.setEnabled(!TextUtils.isEmpty(s.toString()) ? true : false);
				isFocus();
			}
		});
		
		passWordView.setOnFocusChangeListener(onEditFocusChangeListener);
		passWordView.addTextChangedListener(new TextWatcher() {
			Toast tipToast;
			String strBefore;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				strBefore = s.toString();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String strAfter = s.toString();
				// Only real edits are handled, because setText(strBefore) below re-enters this
				// watcher with the restored text.
				if(!strAfter.equals(strBefore)){
					// Chinese characters are not allowed in the password: restore the previous text
					if(StringUtil.isCN(strAfter)){
						// The offset puts the cursor back where it was before the insert. With
						// "ab" and a CJK character typed at the end, strAfter has length 3 and the
						// selection is 3, so the offset is 1 and editIndex is 2, which restores
						// "ab" with the cursor at 2.
						int editStart = passWordView.getSelectionStart();
						int offset = strAfter.length() - strBefore.length();
						int editIndex = editStart - offset;
						passWordView.setText(strBefore);
						passWordView.setSelection(editIndex);
						// The toast is created once and reused, so repeated rejections show the
						// same toast instead of stacking new ones.
						if(tipToast == null){
							tipToast = Toast.makeText(LoginActivity.this, "不允许输入中文！", Toast.LENGTH_SHORT);
						}	
						tipToast.show();
					}
					inputPasswordDelView.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
					passWordImgView.setEnabled(!TextUtils.isEmpty(s.toString()) ? true : false);
					isFocus();
				}
			}
		});
		
		TextWatcher checkLoginButtonStatus = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Attached to both fields, so the login control is enabled only while both the
				// name and the password are non-empty.
				loginView.setEnabled(userNameView.getText().length() > 0 && passWordView.getText().length() > 0);
			}
		};
		userNameView.addTextChangedListener(checkLoginButtonStatus);
		passWordView.addTextChangedListener(checkLoginButtonStatus);
		

		layout_2.setOnResizeListener(new ResizeLayout.OnResizeListener() {  
            @Override  
            public void OnResize(int w, int h, int oldw, int oldh) {  
                int change = SIZE_MODE_BIGGER;  
                // Shrinks only when an edit field has focus and the new height is below oldh +
                // 100. With oldh 800, h 500 gives SMALLER and h 950 gives BIGGER; without focus,
                // every resize gives BIGGER.
                if((nameEditFocus || pwdEditFocus) && h < oldh + 100 ) {  
                    change = SIZE_MODE_SMALLER;  
                }  
                resize(change);      
            }  
  
        });
		layout_2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideInputMethod();
			}
		});
		// Registered here and removed in onDestroy.
		ActivityManager.add(this);
		// Under this auth type the screen hands off to LoginWithoutUPActivity and finishes. There
		// is no return, so the rest of onCreate still runs.
		if(ATCompileUtil.AUTH_TYPE == ATCompileUtil.AuthType.WITHOUT_UP){
    		startLoginWithoutUPActivity();
        }
		
		 /**
		  *  忘记密码
		  */
        forgetTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ModuleApiManager.getAuthApi().forgetPwd(LoginActivity.this);
			}
		});
        /**
		 * 清空文本框
		 */
		delView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						userNameView.setText("");
						delView.setVisibility(View.INVISIBLE);
					}
        });
		
		/**
		 * 清空密码文本框
		 */
		inputPasswordDelView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						passWordView.setText("");
						inputPasswordDelView.setVisibility(View.INVISIBLE);
					}
		});
		isFocus();
	}
	/**
	 * Installs focus listeners that first forward to onEditFocusChangeListener, keeping the focus
	 * flags current, and then hide the other field's clear icon. It is called again after text
	 * changes, and each call replaces the single listener a view holds.
	 */
	private void isFocus(){
		
		passWordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				onEditFocusChangeListener.onFocusChange(v, hasFocus);
				// When the password gains focus the name clear icon hides; when it loses focus,
				// the icon shows again only if the name is non-empty.
				if (hasFocus)
					delView.setVisibility(View.INVISIBLE);

				else
					delView
							.setVisibility(TextUtils.isEmpty(userNameView
									.getText().toString()) ? View.INVISIBLE
									: View.VISIBLE);
			}
		});
		userNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				onEditFocusChangeListener.onFocusChange(v, hasFocus);
				if (hasFocus)
					inputPasswordDelView.setVisibility(View.INVISIBLE);
				else
					inputPasswordDelView
							.setVisibility(TextUtils.isEmpty(passWordView
									.getText().toString()) ? View.INVISIBLE
									: View.VISIBLE);
			}
		});
	}
	protected void startLoginWithoutUPActivity(){
		Intent intent = new Intent(this, LoginWithoutUPActivity.class);
    	startActivity(intent);
    	finish();
	}
	
	protected static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	@Override
	protected void onResume() {
		CMBaseApplication.currentActivity = this;
		super.onResume();
		
		// The cached upgrade info is checked at once. The remote info is fetched on a background
		// thread and alerted only when it differs from the cached one; a null cached value differs
		// from any non-null remote value.
		final AppUpgradeManager.UpgradeInfo upgradeInfo = AppUpgradeManager.getLocalUpgradeInfo();
		if(upgradeInfo != null && upgradeInfo.isNeedUpgrade())
			AppUpgradeManager.tryShowAlert(upgradeInfo);
		new Thread(){
			public void run() {
				final AppUpgradeManager.UpgradeInfo remoteUpgradeInfo = AppUpgradeManager.getRemoteUpgradeInfo();
				if(remoteUpgradeInfo != null && !remoteUpgradeInfo.equals(upgradeInfo))
					AppUpgradeManager.tryShowAlert(remoteUpgradeInfo);
			};
		}.start();
		
		
		// Set elsewhere before this screen resumes. It is shown once as a non-cancelable dialog
		// with the time as HH:mm, then cleared so a later resume does not repeat it.
		if(forceLogoutInfo != null){
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			new AlertDialog.Builder(this)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setTitle("提示")
			.setMessage(String.format("您的帐号于%s在另一台%s移动设备登录。如非本人操作，则密码可能已泄露，建议前往电脑端修改密码。", sdf.format(forceLogoutInfo.time), forceLogoutInfo.device))
			.setCancelable(false)
			.create()
			.show();
			
			forceLogoutInfo = null;
		}
		
		// An empty name field is filled from the last login name, and the password is cleared on
		// each resume unless the remember box is checked.
		if(TextUtils.isEmpty(userNameView.getText()))
			userNameView.setText(SharedPrefManager.getInstance(this).getLastLoginName());
		if(!checkBox.isChecked())
			passWordView.setText("");
		if(alertBuilderCreator != null){
			alertBuilderCreator.invoke(this).create().show();
			alertBuilderCreator = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.remove(this);
	}
	
	/**
	 * The box appears only in the one project build checked here and is hidden otherwise. A stored
	 * remember flag checks it and restores the saved password, and the saved name is restored in
	 * either case. The checked and unchecked drawables follow the box state.
	 */
	private void bindCheckBox(){
		if(ATCompileUtil.PROJECT == ATCompileUtil.ATProject.GUIZHOU){
			checkBox.setVisibility(View.VISIBLE);
			boolean isRemember = spm.getIsRemember();
			if(isRemember){
				checkBox.setChecked(true);
				passWordView.setText(spm.getRememberPwd());
				checkBox.setButtonDrawable(R.drawable._check_box_p);
			}else{
				checkBox.setChecked(false);
				checkBox.setButtonDrawable(R.drawable._check_box_n);
			}
			userNameView.setText(spm.getRememberName());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						checkBox.setChecked(true);
						checkBox.setButtonDrawable(R.drawable._check_box_p);
					}else{
						checkBox.setChecked(false);
						checkBox.setButtonDrawable(R.drawable._check_box_n);
					}
				}
			});
		}else{
			checkBox.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called just before a login attempt, with passWord already read from the field.
	 */
	private void saveLoginInfo(){
		if(checkBox.isChecked()){
			spm.setIsRemember(true);
			spm.setRememberPwd(passWord);
		}else{
			spm.setIsRemember(false);
		}
	}
	
	private void bindLoginBtn(){
		loginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delView.setVisibility(View.INVISIBLE);
				inputPasswordDelView.setVisibility(View.INVISIBLE);
				hideInputMethod();
				// The same control starts an attempt when idle and cancels it while loading.
				if(!isLoading){
					HttpRequestClient.isAuthed = false;
					handleLogin();
				}else{
					resetLogin();
				}
			}
		});
	}
	
	private void hideInputMethod(){
		InputMethodManager.getInputMethodManager().hideSoftInputFromWindow(layout_2.getWindowToken(), 0);
	}
	
	/**
	 * Runs from the success callback just before startNewActivity; here it only refreshes the
	 * welcome message content.
	 */
	protected void finishLogin(String userId){
		MessageOperateApi.updateWelcomeMsgContent();
	}

	/**
	 * The contact sync runs on its own thread; failures are printed and do not reach the login
	 * flow.
	 */
	private void syncData(final String userId){
		new Thread(){
			public void run() {
				try {
					ModuleApiManager.getContactApi().syncData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	protected void loading() {
		isLoading = true;
		progressBar.setVisibility(View.VISIBLE);
		loginTextView.setText(getText(R.string.authentication_login_activity_cancel_button));
	}

	/**
	 * Besides restoring the idle UI, it cancels any running LoginThread, so it serves both as
	 * cancel and as reset.
	 */
	protected void unLoading() {
		isLoading = false;
		LoginThread.cancel();
		progressBar.setVisibility(View.GONE);
		loginTextView.setText(getText(R.string.authentication_login_activity_ok_button));
	}
	
	/**
	 * Order matters: the network check comes before the fields are read, and saveLoginInfo and
	 * loading() run only once both fields are non-empty. An empty field only shows a toast and
	 * leaves isLoading false.
	 */
	protected void handleLogin() {
		hideInputMethod();
		if(!isLoading){
			HttpRequestClient.isAuthed = false;
			if (NetworkUtil.getNetworkState(this) == NetworkUtil.NetworkState.UNABLE) {
				CMBaseApplication.Instance.postTopToast("当前网络不可用，请检查你的网络设置。", Toast.LENGTH_SHORT);
				return;
			}
			
			userName = userNameView.getText().toString();
			passWord = passWordView.getText().toString();
			if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passWord)) {
				saveLoginInfo();
				loading();
				new LoginThread(LoginActivity.this, userName, passWord, true) {
					
					@Override
					protected void onCancel() {
						super.onCancel();
						// Both cancel and error call logout, and an error also shows its message
						// and resets the screen through resetLogin.
						ModuleApiManager.getAuthApi().logout();
					}

					@Override
					protected void onError(String errorMsg) {
						super.onError(errorMsg);
						ModuleApiManager.getAuthApi().logout();
						CMBaseApplication.Instance.postTopToast(errorMsg, Toast.LENGTH_SHORT);
						resetLogin();
					}

					@Override
					protected void onSuccess(int loginNum, DUserModel userModel) {
						super.onSuccess(loginNum, userModel);
						// Users with this enterprise code go to the create-or-join screen with a
						// welcome title, and loading ends on the UI thread while this activity
						// stays open. Any other code stores the user id and continues through
						// finishLogin and startNewActivity.
						if("sole.com".equals(userModel.getECode())){
							Intent intent = ModuleApiManager.getContactApi().makeCreateOrJoinCompanyFragmentIntent(LoginActivity.this);
							intent.putExtra("title", "欢迎使用");
							LoginActivity.this.startActivity(intent);
							LoginActivity.this.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									unLoading();
								}
							});
						}else{
							LoginActivity.this.userId = userModel.getUserId();
							finishLogin(LoginActivity.this.userId);
							startNewActivity(LoginActivity.this.userId);
						}
					}
				}.start();
			} else {
				CMBaseApplication.Instance.postTopToast(getText(R.string.login_empty_tip).toString(), Toast.LENGTH_SHORT);
			}
		}else{
			unLoading();
		}
	}

	/**
	 * Clears the stored login info, then runs unLoading on the UI thread, so LoginThread callbacks
	 * can call it safely.
	 */
	private void resetLogin(){
		AuthManager.setLoginInfo(null);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				unLoading();
			}
		});
	}
	
	/**
	 * Acts only if isLoading is still true, so an attempt cancelled before success opens nothing.
	 * With base data it opens the main screen and syncs in the background; without it,
	 * SyncDataActivity loads the data first. It clears isLoading directly rather than through
	 * unLoading.
	 */
	private void startNewActivity(String userId){
		SharedPrefManager.getInstance(CMBaseApplication.Instance).setIsApnsForceLogin(true);
		boolean hasBaseData = AuthManager.hasBaseData(userId);
		if (isLoading){
			if(hasBaseData){
				goMainActivity();
				syncData(userId);
			}else{
				Intent intent = new Intent(this, SyncDataActivity.class);
				intent.putExtra("userId", userId);
				startActivityForResult(intent, SYNC_DATA_REQUEST);
			}
			isLoading = false;
		}
	}
	
	private void setRootView(){
		
	}
	
	private void goMainActivity() {
		Intent intent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(this);
		startActivity(intent);
		finish();
	}
	
	/**
	 * After SyncDataActivity returns OK, the screen finishes if a login is present, with screen
	 * lock turned off; either way, loading ends on the UI thread. Any other result resets the
	 * login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SYNC_DATA_REQUEST:
			if (resultCode == RESULT_OK) {
				if (AuthManager.isLogin()) {
					CMBaseApplication.setNeedStartScreenLock(false);
					finish();
				} 
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						unLoading();
					}
				});
			} else {
				resetLogin();
			}
			break;
		}
	}

	protected void resize(final int sizeMode){
		// Posted 20 ms later on the shared UI handler. BIGGER shows the bottom area and SMALLER
		// hides it while the keyboard is up.
		CMBaseApplication.uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setRootView();
				if (sizeMode == SIZE_MODE_BIGGER){
					bottomLylt.setVisibility(View.VISIBLE);
					if(ATCompileUtil.PROJECT == ATCompileUtil.ATProject.GUIZHOU){
					}
				} else {
					setRootView();
					bottomLylt.setVisibility(View.GONE);
				}
			}
		}, 20);
	}
	
	LinearLayout bottomView;
	/**
	 * Set from outside before this screen resumes; onResume shows time and device in a dialog and
	 * then clears the static reference.
	 */
	public static class ForceLogoutInfo{
		public String device;
		public Date time;
	}
	public static ForceLogoutInfo forceLogoutInfo = null;
	
	/**
	 * Reads the "Login" menu node from XmlConfig. Child elements named "link" become text rows in
	 * the content area, and every other element becomes a button in the more_option row with
	 * 1-pixel grey dividers between buttons. For example, three buttons give button, divider,
	 * button, divider, button. The row is emptied first, so repeat calls do not duplicate buttons.
	 */
	public void initExtendsLayout(){
		bottomView = (LinearLayout) findViewById(R.id.more_option);
		bottomView.removeAllViews();
		Node  node = XmlConfig.getMenuNode("Login");
		if (null != node) {
			List<View> childViews=new ArrayList<View>();
			NodeList grouplist=node.getChildNodes();
			for (int i = 0; i < grouplist.getLength(); i++) {
				Node child=grouplist.item(i);
				if((child.getNodeType()==Node.ELEMENT_NODE)){		
					if("link".equals(child.getNodeName()))
						addTextView(child);
					else 
						childViews.add(createButton(child));
				}
			}
			for(int i = 0, len = childViews.size(); i < len; i++){
				View button = childViews.get(i);
				android.widget.LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				bottomView.addView(button, llp);
				if(i != len - 1){
					TextView splitView = new TextView(this);
					splitView.setBackgroundColor(Color.LTGRAY);
					bottomView.addView(splitView, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
				}
			}
		}
		
	}
	
	/**
	 * Requires text, textColor and actionParams attributes; a missing one makes getNamedItem
	 * return null and the call chain throw. The "_s" and "_e" markers become underline tags
	 * rendered by Html.fromHtml, so "a _sb_e" shows "a" followed by an underlined "b". A click
	 * passes actionParams to the discovery API, and failures are only printed.
	 */
	public void addTextView(Node n){
		NamedNodeMap nm = n.getAttributes();
        String text = nm.getNamedItem("text").getNodeValue().replaceAll("_s", "<u>").replaceAll("_e", "</u>");
        String textColor = nm.getNamedItem("textColor").getNodeValue();
        int colorid = getTextColor(textColor);
        final String actionParams = nm.getNamedItem("actionParams").getNodeValue();
        TextView button = new TextView(this);
        button.setGravity(Gravity.CENTER);
        button.setText(Html.fromHtml(text));
        button.setTextColor(colorid);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        final Context activity=this;
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ModuleApiManager.getDiscoveryApi().invoke(activity, actionParams, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
        int padding = UnitConverter.dip2px(this, 10);
        button.setPadding(padding, padding, padding, padding);
        android.widget.LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout)contentLylt).addView(button, llp);
	}
	
	/**
	 * Uses only the text and actionParams attributes. The button is inflated from
	 * login_bottom_button, and it is given its text through plain setText rather than
	 * Html.fromHtml. A click passes actionParams to the discovery API, and failures are only
	 * printed.
	 */
	public View createButton(Node n){
        NamedNodeMap nm = n.getAttributes();
        String text = nm.getNamedItem("text").getNodeValue().replaceAll("_s", "<u>").replaceAll("_e", "</u>");
        final String actionParams = nm.getNamedItem("actionParams").getNodeValue();
        TextView button = (TextView) getLayoutInflater().inflate(R.layout.login_bottom_button, null);
        button.setText(text);
        final Context activity=this;
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ModuleApiManager.getDiscoveryApi().invoke(activity, actionParams, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
        return button;
	}
	
	/**
	 * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
	 * IllegalArgumentException on an unknown string, which addTextView does not catch.
	 */
	protected int getTextColor(String colorStr){
		return Color.parseColor(colorStr);
	}
}
