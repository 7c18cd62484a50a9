/*
 * Wraps Android SharedPreferences as one access point for persisted app state: login credentials
 * and flags, account tokens, notification and cleanup settings, server endpoints, and per-user
 * counters and pin times. Most methods open a named preferences file through the stored Context. A
 * getter reads a key with a default for when it is absent, and a setter writes through an Editor
 * followed by a synchronous commit. Values are spread over several files ("login", "Login",
 * "account", "settings", "server_setting" and others), some with names or keys built from a user
 * or account id, so a getter only sees what its matching setter wrote to the same file and key.
 * The invalid-group, top-order and login-flag methods depend on the id stored by setLoginUserId,
 * so that id must be set before their keys point at the intended user.
 */
package com.quaviro.sled.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds nothing but the Context: every call reopens its preferences file by name, so no values are
 * cached in this object itself.
 */
public class SharedPrefManager {
	
	/**
	 * Keys inside the "settings" file used by the notification, sound, vibrate and clear-state
	 * methods below; being public, other code can use the same names to read that file directly.
	 */
	public static final String KEY_SYS_NOTIFY_STATE = "system";
	public static final String KEY_MESSAGE_NOTIFY_STATE = "message";
	public static final String KEY_EMAIL_NOTIFY_STATE = "email";
	public static final String KEY_SOUND_STATE = "sound";
	public static final String KEY_VIBRATE_STATE = "vibrate";
	public static final String KEY_CLEAR_SYS = "clear_system";
	public static final String KEY_CLEAR_MESSAGE = "clear_message";
	public static final String KEY_CLEAR_CHAT = "clear_chat";
	public static final String KEY_CLEAR_DESKTOP = "clear_desktop";
	public static final String KEY_TEXT_SIZE = "text_size";
	/**
	 * Candidate values for setTextSize; getTextSize falls back to TEXT_SIZE_MIDDLE (16) when no
	 * size was stored for an account.
	 */
	public static final int TEXT_SIZE_SMALL = 13;
	public static final int TEXT_SIZE_MIDDLE = 16;
	public static final int TEXT_SIZE_BIG = 20;
	/**
	 * Lazily created shared instance; once set, it keeps the Context passed on the first
	 * getInstance call.
	 */
	private static SharedPrefManager instance;
	private Context context;
	/**
	 * The constructor is public, so callers can also build separate instances with their own
	 * Context besides the one getInstance hands out.
	 */
	public SharedPrefManager(Context context) {
		this.context = context;
	}
	/**
	 * Only the first call uses its context argument; every later call returns the existing
	 * instance and ignores the context it was given.
	 */
	public static SharedPrefManager getInstance(Context context) {
		if(instance == null)
			instance = new SharedPrefManager(context);
		return instance;
	}

	/**
	 * Defaults to true, so a device that never called setIsFirstLogin reports a first login. Reads
	 * the lowercase "login" file, not the "Login" file used by setLoginName and the related
	 * methods.
	 */
	public boolean getIsFirstLogin() {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("login_first_login", true);
	}
	
	/**
	 * commit writes to storage synchronously and returns whether it succeeded; every setter in
	 * this class discards that boolean.
	 */
	public void setIsFirstLogin(boolean isRemember) {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("login_first_login", isRemember);
		editor.commit();
	}
	
	/**
	 * Defaults to false, so remembered credentials stay off until setIsRemember(true) is called.
	 */
	public boolean getIsRemember() {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("login_remember", false);
	}
	
	public void setIsRemember(boolean isRemember) {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("login_remember", isRemember);
		editor.commit();
	}
	
	/**
	 * Returns the string exactly as stored, with no Base64Util step, unlike getLoginPwd, which
	 * reads the "Login" file; an absent value gives "".
	 */
	public String getRememberPwd() {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Activity.MODE_PRIVATE);
		return sharedPref.getString("login_pwd", "");
	}

	public void setRememberPwd(String pwd) {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("login_pwd", pwd);
		editor.commit();
	}

	/**
	 * Uses the same key "login_name" as getLoginName, but in the "login" file, so the two methods
	 * read separate values.
	 */
	public String getRememberName() {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Activity.MODE_PRIVATE);
		return sharedPref.getString("login_name", "");
	}

	public void setRememberName(String name) {
		SharedPreferences sharedPref = context.getSharedPreferences("login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("login_name", name);
		editor.commit();
	}
	
	/**
	 * The key is the userId joined directly to the suffix with no separator, e.g. userId "u7"
	 * gives "u7has_appear_settings_pwd_dialog"; an absent key means false.
	 */
	public boolean getHasAppearSettingsPwdDialog(String userId) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings_pwd_dialog", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(userId + "has_appear_settings_pwd_dialog", false);
	}

	public void setHasAppearSettingsPwdDialog(String userId, boolean hasAppear) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings_pwd_dialog", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(userId + "has_appear_settings_pwd_dialog", hasAppear);
		editor.commit();
	}
	
	/**
	 * The time is kept as an opaque string, under a key such as "u7update_dialog"; null comes back
	 * when nothing was saved for this userId.
	 */
	public String getUpdateDialogTime(String userId) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings_update_dialog", Activity.MODE_PRIVATE);
		return sharedPref.getString(userId + "update_dialog", null);
	}
	
	public void setUpdateDialogTime(String userId, String time) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings_update_dialog", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(userId + "update_dialog", time);
		editor.commit();
	}

	/**
	 * The desktop flag defaults to false, unlike the system, message and chat clear flags below,
	 * which default to true.
	 */
	public boolean getClearDesktopState(){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_CLEAR_DESKTOP, false);
	}

	public void setClearDesktopState(boolean state){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_CLEAR_DESKTOP, state);
		editor.commit();
	}
	
	/**
	 * Default true: system items count as cleared-on until setClearSystemState(false) is stored.
	 */
	public boolean getClearSystemState(){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_CLEAR_SYS, true);
	}

	public void setClearSystemState(boolean state){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_CLEAR_SYS, state);
		editor.commit();
	}
	
	public boolean getClearMsgState(){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_CLEAR_MESSAGE, true);
	}

	public void setClearMsgState(boolean state){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_CLEAR_MESSAGE, state);
		editor.commit();
	}
	
	public boolean getClearChatState(){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_CLEAR_CHAT, true);
	}

	public void setClearChatState(boolean state){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_CLEAR_CHAT, state);
		editor.commit();
	}
	
	/**
	 * The sound, vibrate and notification toggles from here down all default to true when unset.
	 */
	public boolean getSoundState(){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_SOUND_STATE, true);
	}

	public void setSoundState(boolean state){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_SOUND_STATE, state);
		editor.commit();
	}
	public boolean getVibrateState(){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_VIBRATE_STATE, true);
	}

	public void setVibrateState(boolean state){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_VIBRATE_STATE, state);
		editor.commit();
	}

	public boolean getSysNotifyState(){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_SYS_NOTIFY_STATE, true);
	}

	public void setSysNotifyState(boolean state){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_SYS_NOTIFY_STATE, state);
		editor.commit();
	}
	
	/**
	 * Stored under KEY_MESSAGE_NOTIFY_STATE ("message"), so this is the same flag other code reads
	 * through that public constant.
	 */
	public boolean getChatMsgState(){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_MESSAGE_NOTIFY_STATE, true);
	}

	public void setChatMsgState(boolean state){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_MESSAGE_NOTIFY_STATE, state);
		editor.commit();
	}
	
	public boolean getEmailNotifyState(){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_EMAIL_NOTIFY_STATE, true);
	}

	public void setEmailNotifyState(boolean state){
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_EMAIL_NOTIFY_STATE, state);
		editor.commit();
	}
	
	/**
	 * Key read only by checkOldLockScreenPwd and removed only by removeOldLockScreenPwd;
	 * setLockScreenPwd and getLockScreenPwd use "lockScreenPwd" instead, so the two keys hold
	 * independent values.
	 */
	public static final String KEY_SCREEN_PWD = "lock_screen_pwd";
	
	/**
	 * The value passes through Base64Util.estswc before it is stored, and getLockScreenPwd applies
	 * Base64Util.dstswc on read, so the two calls must stay paired.
	 */
	public void setLockScreenPwd(String pwd) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("lockScreenPwd", Base64Util.estswc(pwd));
		editor.commit();
	}
	
	public String getLockScreenPwd() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		// An absent key yields null, which is passed straight to dstswc; what comes back in that
		// case depends on that method.
		String pwd = sharedPref.getString("lockScreenPwd", null);		
		return Base64Util.dstswc(pwd);
	}
	
	/**
	 * Reads the KEY_SCREEN_PWD entry through the same dstswc step; a caller can inspect the value
	 * here and then call removeOldLockScreenPwd to drop it.
	 */
	public String checkOldLockScreenPwd() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		String pwd = sharedPref.getString(KEY_SCREEN_PWD, null);
		return Base64Util.dstswc(pwd);
	}
	
	public void removeOldLockScreenPwd() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(KEY_SCREEN_PWD);
		editor.commit();
	}
	
	/**
	 * Gesture lock flag kept in the "account" file; isEnableGestureLock returns false until true
	 * is stored.
	 */
	public void setEnableGestureLock(boolean enableGestureLock) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("EnableGestureLock", enableGestureLock);
		editor.commit();
	}
	
	public boolean isEnableGestureLock() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("EnableGestureLock", false);
	}
	
	/**
	 * Passing null to putString removes a key, so user_id, user_name, refresh_token, access_token
	 * and service_ticket are deleted, and rt_invalid is set so isRefreshTokenInvalid reports true
	 * afterwards. The expiry and save-time longs, tgt_token, eCode and eName are not touched by
	 * this method.
	 */
	public void logout() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("user_id", null);
		editor.putString("user_name", null);
		editor.putString("refresh_token", null);
		editor.putString("access_token", null);
		editor.putString("service_ticket", null);
		editor.putBoolean("rt_invalid", true);
		editor.commit();
	}

	public String getUserName() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		return sharedPref.getString("user_name", null);		
	}
	
	public void setUserName(String userName) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("user_name", userName);
		editor.commit();
	}
	
	/**
	 * Returns false when the flag was never stored.
	 */
	public boolean getIsApnsForceLogin() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("is_apns_force_login", false);
	}

	public void setIsApnsForceLogin(boolean isApnsForceLogin) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("is_apns_force_login", isApnsForceLogin);
		editor.commit();
	}
	
	/**
	 * The token passes through Base64Util.estswc, while expires is stored as given and the save
	 * time is System.currentTimeMillis() at the call, so a reader can tell when the token was
	 * written.
	 */
	public void saveRefreshToken(String token, long expires) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("refresh_token", Base64Util.estswc(token));
		editor.putLong("refresh_token_expires", expires);
		editor.putLong("refresh_token_save_time", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Builds a fresh LinkToken. The token runs through dstswc, and expires and saveTime are -1
	 * when nothing was saved, which lets callers detect a missing token.
	 */
	public LinkToken getRefreshToken() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		LinkToken linkToken = new LinkToken();
		linkToken.token = Base64Util.dstswc(sharedPref.getString("refresh_token", null));
		linkToken.expires = sharedPref.getLong("refresh_token_expires", -1);
		linkToken.saveTime = sharedPref.getLong("refresh_token_save_time", -1);
		return linkToken;
	}
	
	
	/**
	 * Stored as given, with no Base64Util step and no expiry or save-time fields, unlike the
	 * refresh token.
	 */
	public void saveTgtToken(String token) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("tgt_token", token);
		editor.commit();
	}
	
	public String getTgtToken() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		return sharedPref.getString("tgt_token", null);
	}
	
	
	/**
	 * Same three-key layout as saveRefreshToken, but the token string is stored as given.
	 */
	public void saveAccessToken(String token, long expires) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("access_token", token);
		editor.putLong("access_token_expires", expires);
		editor.putLong("access_token_save_time", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Missing values give a null token and -1 for both longs.
	 */
	public LinkToken getAccessToken() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		LinkToken linkToken = new LinkToken();
		linkToken.token = sharedPref.getString("access_token", null);
		linkToken.expires = sharedPref.getLong("access_token_expires", -1);
		linkToken.saveTime = sharedPref.getLong("access_token_save_time", -1);
		return linkToken;
	}
	
	public void saveECode(String eCode) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("eCode", eCode);
		editor.commit();
	}
	
	public String getECode() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		return sharedPref.getString("eCode", null);
	}	
	
	public void saveEName(String eName) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("eName", eName);
		editor.commit();
	}
	
	public String getEName() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		return sharedPref.getString("eName", null);
	}	
		
	/**
	 * Same three-key layout as saveAccessToken, under "service_ticket" keys; logout deletes the
	 * ticket string but leaves the two longs.
	 */
	public void saveServiceTicket(String srvTicket, long expires) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("service_ticket", srvTicket);
		editor.putLong("service_ticket_expires", expires);
		editor.putLong("service_ticket_save_time", System.currentTimeMillis());
		editor.commit();
	}
	
	public LinkToken getServiceTicket() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		LinkToken linkToken = new LinkToken();
		linkToken.token = sharedPref.getString("service_ticket", null);
		linkToken.expires = sharedPref.getLong("service_ticket_expires", -1);
		linkToken.saveTime = sharedPref.getLong("service_ticket_save_time", -1);
		return linkToken;
	}
	
	/**
	 * logout also sets this flag to true; isRefreshTokenInvalid returns false until it is stored.
	 */
	public void setRefreshTokenInvalid(boolean isInvalid) {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("rt_invalid", isInvalid);
		editor.commit();
	}
	
	public boolean isRefreshTokenInvalid() {
		SharedPreferences sharedPref = context.getSharedPreferences("account", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("rt_invalid", false);
	}
	
	/**
	 * Keys are "<login user id>_<id>", e.g. user "u1" and group "g9" give "u1_g9". The same string
	 * is stored as the value, so isGroupIdInvalid only has to test for presence.
	 */
	public void saveInvalidGroupId(String id) {
		SharedPreferences sharedPref = context.getSharedPreferences("invalid_data", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		String userId = getLoginUserId();
		if(userId == null) {
			userId = "";
		}
		String s = userId + "_" + id;
		editor.putString(s, s);
		editor.commit();
	}
	
	/**
	 * putString with null deletes the key, so isGroupIdInvalid then returns false for this user
	 * and id.
	 */
	public void removeInvalidGroupId(String id) {
		SharedPreferences sharedPref = context.getSharedPreferences("invalid_data", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		String userId = getLoginUserId();
		if(userId == null) {
			userId = "";
		}
		editor.putString(userId + "_" + id, null);
		editor.commit();
	}
	
	/**
	 * Builds the same key as saveInvalidGroupId from the currently stored login user id, so a
	 * group marked under one user is not reported as invalid after setLoginUserId switches to
	 * another. The local named userName just holds the stored copy of the key.
	 */
	public boolean isGroupIdInvalid(String id) {
		String userId = getLoginUserId();
		if(userId == null) {
			userId = "";
		}
		String s = userId + "_" + id;
		SharedPreferences sharedPref = context.getSharedPreferences("invalid_data", Activity.MODE_PRIVATE);
		String userName = sharedPref.getString(s, null);
		if(userName != null)
			return true;
		return false;
	}
	
	/**
	 * The flag lives in its own "cjwq" file; hasCJWQ returns false until true is stored here.
	 */
	public void setCJWQ(boolean isValid) {
		SharedPreferences sharedPref = context.getSharedPreferences("cjwq", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("hascjwq", isValid);
		editor.commit();
	}
	
	public boolean hasCJWQ() {
		SharedPreferences sharedPref = context.getSharedPreferences("cjwq", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("hascjwq", false);
	}
		
    /**
     * Returns the same file that saveServerSetting writes, for callers that need raw access to its
     * keys.
     */
    public SharedPreferences getServerSettingPref(){
        return context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
    }
    
    /**
     * All nine values go into one Editor and a single commit, which applies them together. diskUrl
     * is stored as "disk", downloadApkUrl as "app_upgrade" and updateUrl as "update_xml";
     * getDiskOneApiUrl, getDownloadApkUrl and getUpdateUrl read those keys back.
     */
    public void saveServerSetting(String serverIp, int serverPort,
    		String diskUrl,
    		String downloadApkUrl,
    		String ssoUrl,
    		String uamUrl,
    		String updateUrl,
    		boolean isFirst,
    		int configurationId) {
    	SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("apns_ip", serverIp);
		editor.putInt("apns_port", serverPort);
		editor.putString("disk", diskUrl);
		editor.putString("app_upgrade", downloadApkUrl);
		editor.putString("sso", ssoUrl);
		editor.putString("uam", uamUrl);
		editor.putString("update_xml", updateUrl);
		editor.putBoolean("first_time", isFirst);
		editor.putInt("configurationId", configurationId);
		editor.commit();
    }

	/**
	 * The navigation and menu flags from here to getMenuExist live in "settings" and are all false
	 * when unset.
	 */
	public void setBackTwo(boolean backTwo) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("back_two", backTwo);
		editor.commit();
	}

	public boolean getBackTwo() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("back_two", false);
	}
	
	public void setBackHome(boolean backhome) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("back_home", backhome);
		editor.commit();
	}

	public boolean getBackHome() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("back_home", false);
	}
	
	public void setMenuExist(boolean exist) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("menu_exist", exist);
		editor.commit();
	}
	
	public boolean getMenuExist() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("menu_exist", false);
	}

	/**
	 * The key is suffixed with the account id, e.g. account "a1" gives "text_size_a1", so each
	 * account keeps its own size. Any int is stored, not only the TEXT_SIZE constants.
	 */
	public void setTextSize(String accountId, int textSize) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(KEY_TEXT_SIZE + "_" + accountId, textSize);
		editor.commit();
	}
	
	public int getTextSize(String accountId) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getInt(KEY_TEXT_SIZE + "_" + accountId, TEXT_SIZE_MIDDLE);
	}
	
	/**
	 * Sync flag in "settings"; getIsSync returns false until true is stored.
	 */
	private static final String KEY_IS_SYNC = "isSync";
	
	public void setIsSync(boolean backhome) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_IS_SYNC, backhome);
		editor.commit();
	}

	public boolean getIsSync() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_IS_SYNC, false);
	}
	
	/**
	 * The data flags from here through KEY_COMPANY_DATA all default to true when unset.
	 */
	private static final String KEY_USER_DATA = "user_data";
	
	public void setUserData(boolean userData) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_USER_DATA, userData);
		editor.commit();
	}
	
	public boolean getUserData() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_USER_DATA, true);
	}
	
	private static final String KEY_GROUP_DATA = "group_data";
	
	public void setGroupData(boolean groupData) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_GROUP_DATA, groupData);
		editor.commit();
	}
	
	public boolean getGroupData() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_GROUP_DATA, true);
	}
	
	private static final String KEY_ORG_DATA = "org_data";
	
	public void setOrgData(boolean orgData) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_ORG_DATA, orgData);
		editor.commit();
	}
	
	public boolean getOrgData() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_ORG_DATA, true);
	}
	
	private static final String KEY_SERVICE_DATA = "service_data";
	
	public void setServiceData(boolean serviceData) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_SERVICE_DATA, serviceData);
		editor.commit();
	}
	
	public boolean getServiceData() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_SERVICE_DATA, true);
	}
	
	private static final String KEY_APP_DATA = "app_data";
	
	public void setAppData(boolean appData) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_APP_DATA, appData);
		editor.commit();
	}
	
	public boolean getAppData() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_APP_DATA, true);
	}
	
	private static final String KEY_COMPANY_DATA = "company_data";
	
	public void setCompanyData(boolean companyData) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(KEY_COMPANY_DATA, companyData);
		editor.commit();
	}
	
	public boolean getCompanyData() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean(KEY_COMPANY_DATA, true);
	}
	
	/**
	 * Written only by saveServerSetting in this class, so it is false before any server settings
	 * are saved.
	 */
	public boolean isFirstTime() {
		SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("first_time", false);
	}
	
	/**
	 * Returns -1 when no configuration has been saved.
	 */
	public int getConfigurationId() {
		SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
		return sharedPref.getInt("configurationId", -1);
	}
	
    public String getAPNSServerIP() {
    	SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
    	return sharedPref.getString("apns_ip", null);
    }
    
    /**
     * Returns 0 when no port has been saved; the URL getters below return null in the same case.
     */
    public int getAPNSServerPort() {
    	SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
    	return sharedPref.getInt("apns_port", 0);
    }
    
    public String getSSOServerUrl() {
    	SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
    	return sharedPref.getString("sso", null);
    }
    
    public String getUAMServerUrl() {
    	SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
    	return sharedPref.getString("uam", null);
    }
    
    public String getDiskOneApiUrl() {
    	SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
    	return sharedPref.getString("disk", null);
    }
 
    public String getUpdateUrl() {
    	SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
    	return sharedPref.getString("update_xml", null);
    }
    
    public String getDownloadApkUrl() {
    	SharedPreferences sharedPref = context.getSharedPreferences("server_setting", Activity.MODE_PRIVATE);
    	return sharedPref.getString("app_upgrade", null);
    }
    
    /**
     * Both the file name and the key are built from the account id, e.g. "a1" gives the file
     * "a1_mention" holding the key "a1_mention", so each account's count lives in its own file.
     * The default is 0.
     */
    public void setDynamicMentionNum(String accountId,int num){
    	SharedPreferences sharedPref1 = context.getSharedPreferences(accountId+"_mention", Activity.MODE_PRIVATE);
    	SharedPreferences.Editor editor1 = sharedPref1.edit();
    	editor1.putInt(accountId+"_mention", num);
    	editor1.commit();
    }
    
    public int getDynamicMentionNum(String accountId){
    	SharedPreferences sharedPref1 = context.getSharedPreferences(accountId+"_mention", Activity.MODE_PRIVATE);
    	return sharedPref1.getInt(accountId+"_mention", 0);
    }

    /**
     * Same per-account layout with "_comment", e.g. the file and key "a1_comment"; the default is
     * 0.
     */
    public void setDynamicCommentNum(String accountId,int num){
    	SharedPreferences sharedPref1 = context.getSharedPreferences(accountId+"_comment", Activity.MODE_PRIVATE);
    	SharedPreferences.Editor editor1 = sharedPref1.edit();
    	editor1.putInt(accountId+"_comment", num);
    	editor1.commit();
    }
    
    public int getDynamicCommentNum(String accountId){
    	SharedPreferences sharedPref1 = context.getSharedPreferences(accountId+"_comment", Activity.MODE_PRIVATE);
    	return sharedPref1.getInt(accountId+"_comment", 0);
    }
    
	/**
	 * Both reminder flags, "dynamic_remind" and "remind_people", default to true when unset.
	 */
	public void setDynamicRemind(boolean result) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("dynamic_remind", result);
		editor.commit();
	}
	
	public boolean getDynamicRemind() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("dynamic_remind", true);
	}
	
	public void setaPeople(boolean result) {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("remind_people", result);
		editor.commit();
	}
	
	public boolean getaPeople() {
		SharedPreferences sharedPref = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
		return sharedPref.getBoolean("remind_people", true);
	}
	
	/**
	 * Uses the capitalised "Login" file; getLoginName returns "" when unset.
	 */
	public void setLoginName(String name) {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("login_name", name);
		editor.commit();
	}
	
	public String getLoginName() {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		return sharedPref.getString("login_name", "");
	}
	
	/**
	 * The password goes through Base64Util.estswc before it is stored, and getLoginPwd applies
	 * dstswc, so both sides must use the same pair.
	 */
	public void setLoginPwd(String password) {
        String encryptedPwd = Base64Util.estswc(password);
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("login_pwd", encryptedPwd);
		editor.commit();
	}
	
	public String getLoginPwd() {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		String pwd = sharedPref.getString("login_pwd", "");
        String decryptedPwd = Base64Util.dstswc(pwd);
		return decryptedPwd;
	}
	
	/**
	 * Stores "1" or "0" through estswc as a string, not a boolean, so isAdmin has to decode before
	 * comparing.
	 */
	public void setIsAdmin(boolean isAdmin) {
        String encrypted = Base64Util.estswc(isAdmin?"1":"0");
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("isAdmin", encrypted);
		editor.commit();
	}
	
	public boolean isAdmin() {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		// Calling equals on the literal "1" also copes with a null result from dstswc, so any
		// value other than exactly "1", including a missing one, gives false.
		boolean isAdmin = "1".equals(Base64Util.dstswc(sharedPref.getString("isAdmin", "")));
		return isAdmin;
	}
	
	/**
	 * Read by getLoginUserId, and through it by getLoginFlag and the invalid-group methods, and
	 * read directly by the top-order methods, to scope their keys to the current user.
	 */
	public void setLoginUserId(String userId) {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("login_userId", userId);
		editor.commit();
	}
	
	/**
	 * Returns "" when no id is stored.
	 */
	public String getLoginUserId() {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		return sharedPref.getString("login_userId", "");
	}
	
	/**
	 * The date is kept as an opaque string; getLoginLastDate returns "" when unset.
	 */
	public void setLoginLastDate(String lastDate) {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("login_last_date", lastDate);
		editor.commit();
	}
	
	public String getLoginLastDate() {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		return sharedPref.getString("login_last_date", "");
	}
	/**
	 * Stored as a string rather than a boolean, so readers and writers must agree on its values;
	 * "" is returned when unset.
	 */
	public void setLoginAutoLogin(String autoLogin) {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("login_auto_login", autoLogin);
		editor.commit();
	}
	
	public String getLoginAutoLogin() {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		return sharedPref.getString("login_auto_login", "");
	}
	
	/**
	 * Reads the login user id straight from the "Login" file (the same value getLoginUserId
	 * returns) and uses a per-user file such as "u1_msg_top_order". The value is the current time
	 * in millis, so pinning the same talkWithId again overwrites it with a larger number.
	 */
	public void setTalkWithIdToTop(String talkWithId) {
		String currUserId = context.getSharedPreferences("Login", Activity.MODE_PRIVATE).getString("login_userId", "");
		SharedPreferences sp = context.getSharedPreferences(currUserId + "_msg_top_order", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(talkWithId, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Returns 0 for a talkWithId that was never pinned or was cancelled, and its pin time
	 * otherwise.
	 */
	public long getTalkWithIdTopOrder(String talkWithId) {
		String currUserId = context.getSharedPreferences("Login", Activity.MODE_PRIVATE).getString("login_userId", "");
		SharedPreferences sp = context.getSharedPreferences(currUserId + "_msg_top_order", Activity.MODE_PRIVATE);	
		return sp.getLong(talkWithId, 0);
	}
	
	/**
	 * Removing the key makes getTalkWithIdTopOrder fall back to 0.
	 */
	public void cancelTalkWithIdTop(String talkWithId) {
		String currUserId = context.getSharedPreferences("Login", Activity.MODE_PRIVATE).getString("login_userId", "");
		SharedPreferences sp = context.getSharedPreferences(currUserId + "_msg_top_order", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(talkWithId);		
		editor.commit();
	}
	
	/**
	 * The file is per user, e.g. "LoginFlag_u1". Here it is chosen by the userId argument, but
	 * getLoginFlag chooses it by getLoginUserId, so a flag set for "u1" is read back only while
	 * the stored login user id is "u1".
	 */
	public void setLoginFlag(String userId, String loginFlag) {
        SharedPreferences sp = context.getSharedPreferences("LoginFlag_" + userId, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("loginFlag", loginFlag);
        editor.commit();        
	}
	
	/**
	 * Returns null when no flag is stored for the current login user id.
	 */
	public String getLoginFlag() {
		SharedPreferences sp = context.getSharedPreferences("LoginFlag_" + getLoginUserId(), Activity.MODE_PRIVATE);
        return sp.getString("loginFlag", null);		
	}
	
	public void setDeviceUniqueId(String deviceId) {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("device_id", deviceId);
		editor.commit();
	}
	
	/**
	 * Returns null when unset, unlike most "Login" getters, which default to "".
	 */
	public String getDeviceUniqueId() {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		return sharedPref.getString("device_id", null);
	}
	
	/**
	 * Edit and commit are chained here, with the same effect as the two-step form in the other
	 * setters.
	 */
	public void setLastLoginName(String loginName) {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		sharedPref.edit().putString("last_login_name", loginName).commit();
	}
	
	/**
	 * Returns null when no last login name has been stored.
	 */
	public String getLastLoginName() {
		SharedPreferences sharedPref = context.getSharedPreferences("Login", Activity.MODE_PRIVATE);
		return sharedPref.getString("last_login_name", null);
	}
	
	/**
	 * Plain holder for a token string and its two longs. As a non-static inner class, each
	 * instance belongs to a SharedPrefManager, which is how getRefreshToken, getAccessToken and
	 * getServiceTicket create it; the longs are -1 when the values were never saved.
	 */
	public class LinkToken {
		public String token;
		public long expires;
		public long saveTime;
	}
}
