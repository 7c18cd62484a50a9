/*
 * Implements the settings API as a thin layer over stored preferences and screen launches. The
 * getters and setters forward one value each to SharedPrefManager for the given context; the
 * gesture lock setter also mirrors its flag into ACache, and the old-password migration reuses
 * both setters. The go* methods build an intent that hosts a fragment and start it, while make*
 * methods return the intent unstarted. syncSystemConfigData pulls all system configs over HTTP
 * into local models, and clearData wipes image caches, cache directories and the root directory.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.link.business.DataCleanManagerUtil;
import com.quaviro.sled.activity.LockScreenActivityNormal;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.ResizeNormalFragmentActivity;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.AboutFragment;
import com.quaviro.sled.fragment.AdviceFragment;
import com.quaviro.sled.fragment.BindDevicesFragment;
import com.quaviro.sled.fragment.ChangePwdFragment;
import com.quaviro.sled.fragment.ClearCacheFragment;
import com.quaviro.sled.fragment.FunctionFragment;
import com.quaviro.sled.fragment.LockScreenFragment;
import com.quaviro.sled.fragment.LockScreenSettingsFragment;
import com.quaviro.sled.fragment.MessageAlertSettingFragment;
import com.quaviro.sled.fragment.MyDynamicFragment;
import com.quaviro.sled.fragment.PersonalInfoFragment;
import com.quaviro.sled.fragment.ReplcePhoneFragment;
import com.quaviro.sled.fragment.ScanFragment;
import com.quaviro.sled.fragment.SyncFragment;
import com.quaviro.sled.fragment.TextSizeSettingFragment;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.SystemConfigModel;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingApi implements ISettingApi {

	@Override
	public boolean getSoundState(Context context) {
		return SharedPrefManager.getInstance(context).getSoundState();
	}

	@Override
	public void setSoundState(Context context, boolean value) {
		SharedPrefManager.getInstance(context).setSoundState(value);
	}

	@Override
	public boolean getVibrateState(Context context) {
		return SharedPrefManager.getInstance(context).getVibrateState();
	}

	@Override
	public void setVibrateState(Context context, boolean value) {
		SharedPrefManager.getInstance(context).setVibrateState(value);
	}

	@Override
	public boolean getSysNotifyState(Context context) {
		return SharedPrefManager.getInstance(context).getSysNotifyState();
	}

	@Override
	public void setSysNotifyState(Context context, boolean value) {
		SharedPrefManager.getInstance(context).setSysNotifyState(value);
	}

	@Override
	public boolean getChatMsgState(Context context) {
		return SharedPrefManager.getInstance(context).getChatMsgState();
	}

	@Override
	public void setChatMsgState(Context context, boolean value) {
		SharedPrefManager.getInstance(context).setChatMsgState(value);
	}

	@Override
	public String getLockScreenPwd(Context context) {
		return SharedPrefManager.getInstance(context).getLockScreenPwd();
	}

	@Override
	public void setLockScreenPwd(Context context, String pwd) {
		SharedPrefManager.getInstance(context).setLockScreenPwd(pwd);
	}

	@Override
	public boolean isEnableGestureLock(Context context) {
		return SharedPrefManager.getInstance(context).isEnableGestureLock();
	}

	@Override
	public void setEnableGestureLock(Context context, boolean enableGestureLock) {
		// The preference is written first, then ACache stores the same flag as "1" or "0" under
		// "OpenBuiltIn->EnableGestureLock", so readers of either store see the same value;
		// updating only one would leave them out of step.
		SharedPrefManager.getInstance(context).setEnableGestureLock(
				enableGestureLock);
		ACache.get(context).put("OpenBuiltIn->EnableGestureLock",
				enableGestureLock ? "1" : "0");
	}

	@Override
	public void goChanagePwdActivity(Context context, Activity activity,
			boolean isFirstForward) {
		// The intent is built from the activity but started from context, and isFirstForward rides
		// along as the "is_first_forward" extra.
		Intent intent = NormalFragmentActivity.makeIntent(activity,
				ChangePwdFragment.class);
		intent.putExtra("is_first_forward", isFirstForward);
		context.startActivity(intent);
	}

	@Override
	public void clearData(Context context) {
		// Clears the image loader's memory and disc caches first, then the external and internal
		// cache directories, and last asks FileUtil to delete the root directory returned by
		// DirectoryUtil.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		DataCleanManagerUtil.cleanExternalCache(context);
		DataCleanManagerUtil.cleanInternalCache(context);
		FileUtil.deleteFile(context, new File(DirectoryUtil.getRootDirectory()));
	}

	@Override
	public void setDynamicRemindState(Context context, boolean checked) {
		SharedPrefManager.getInstance(context).setDynamicRemind(checked);
	}

	@Override
	public boolean getDynamicRemindState(Context context) {
		return SharedPrefManager.getInstance(context).getDynamicRemind();
	}

	@Override
	public void setaPeopleState(Context context, boolean checked) {
		SharedPrefManager.getInstance(context).setaPeople(checked);
	}

	@Override
	public boolean getaPeopleState(Context context) {
		return SharedPrefManager.getInstance(context).getaPeople();
	}

	@Override
	public int getTextSize() {
		// Text size is stored per account, keyed by the current user's id, so a user must be
		// logged in because the chained calls dereference the login info and its user model; the
		// application instance serves as context since none is passed in.
		String accountId = ModuleApiManager.getAuthApi().getLoginInfo()
				.getUserModel().getUserId();
		return SharedPrefManager.getInstance(BaseApplication.Instance)
				.getTextSize(accountId);
	}

	@Override
	public void checkOldScreenPwd(Context context) {
		// Moves a lock password from the older storage: a non-blank value becomes the current
		// password and turns gesture lock on, which also updates the ACache flag. The old entry is
		// removed last, so later calls find nothing and change nothing; a null or whitespace-only
		// value leaves every setting untouched.
		String oldPwd = SharedPrefManager.getInstance(context).checkOldLockScreenPwd();
		if(!StringUtil.isNullOrWhiteSpace(oldPwd)){
			setLockScreenPwd(context, oldPwd);
			setEnableGestureLock(context, true);
			SharedPrefManager.getInstance(context).removeOldLockScreenPwd();
		}
	}

	@Override
	public void goLockScreenActivity(Context context) {
		goLockScreenActivity(context, false);
	}

	@Override
	public void goLockScreenActivity(Context context, boolean canBack) {
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such as
		// the application context.
		Intent i = new Intent(context, LockScreenActivityNormal.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("canBack", canBack);
		context.startActivity(i);
	}

	@Override
	public Intent makeCheckLockScreenIntent(Context context, boolean canBack) {
		// Unlike makeLockScreenIntent, this hosts LockScreenFragment inside NormalFragmentActivity
		// instead of opening LockScreenActivityNormal; both carry the same "canBack" extra.
		Intent i = NormalFragmentActivity.makeIntent(context, LockScreenFragment.class);
		i.putExtra("canBack", canBack);
		return i;
	}

	@Override
	public Intent makeLockScreenIntent(Context context, boolean canBack) {
		// No FLAG_ACTIVITY_NEW_TASK is added here, so a caller starting this intent from a
		// non-Activity context has to add it, unlike goLockScreenActivity.
		Intent i = new Intent(context, LockScreenActivityNormal.class);
		i.putExtra("canBack", canBack);
		return i;
	}

	@Override
	public void goMyDynamicActivity(Context context) {
		Intent intent=getMyDynamicActivityintent(context);
		context.startActivity(intent);
		
		
	}

	@Override
	public void goAboutActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				AboutFragment.class);
		context.startActivity(intent);
	}

	@Override
	public void goPersonalInfoActivity(Context context) {
		// Personal info is the only screen in this class hosted in ResizeNormalFragmentActivity
		// instead of NormalFragmentActivity.
		Intent intent = ResizeNormalFragmentActivity.makeIntent(context,
				PersonalInfoFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public void goScanActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				ScanFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public void goMessageAlertSettingActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				MessageAlertSettingFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public void goSyncActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				SyncFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public void goClearCacheActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				ClearCacheFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public void goFunctionActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				FunctionFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public void goLockScreenSettingsActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				LockScreenSettingsFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public Intent makeLockScreenSettingsIntent(Context context) {
		return NormalFragmentActivity.makeIntent(context,
				LockScreenSettingsFragment.class);
	}

	@Override
	public void goChanagePwdActivity(Context context) {
		// Casting context to Activity means this overload needs an Activity context, otherwise a
		// ClassCastException is thrown; it always passes isFirstForward as false.
		goChanagePwdActivity(context, (Activity) context, false);
		
	}

	@Override
	public void goTextSizeSettingActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				TextSizeSettingFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public Intent getMyDynamicActivityintent(Context context) {
		// Both the blog account model under "model" and the user's name under "name" come from the
		// current login info, so a logged-in user is required; "account_type" is fixed at 0.
		Intent intent = NormalFragmentActivity.makeIntent(context,
				MyDynamicFragment.class);
		intent.putExtra("model",
				ModuleApiManager.getAuthApi().getLoginInfo()
						.getBlogAccountModel());
		intent.putExtra("name", ModuleApiManager.getAuthApi().getLoginInfo()
				.getUserModel().getName());
		intent.putExtra("account_type", 0);
		return intent;
	}

	@Override
	public void goBindDevicesActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				BindDevicesFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public void goAdvicesActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				AdviceFragment.class);
		context.startActivity(intent);
		
	}

	@Override
	public void syncSystemConfigData() throws Exception{
		JSONObject d = HttpRequestClient.doRequest("odata/allconfigs?$format=json");

		// A failed or unparsable request throws out of the method. When isS() is false it throws
		// CustomException with getM() as the message before any model is touched, so a failed
		// response changes no saved config.
		DataResult<JSONArray> dataResult = new DataResult<JSONArray>(d.getString("allconfigs"));
		if(!dataResult.isS())
			throw new CustomException(dataResult.getM());
		
		JSONArray jsonArray = dataResult.getR();
		int len = jsonArray.length();
		// Upserts each entry by its "code": a stored SystemConfigModel with that code is reloaded
		// from the JSON and saved, otherwise a new one is created and saved. For codes A and B
		// with only A stored, A is updated and B inserted. Stored configs missing from the
		// response stay as they are, and entries saved before an exception partway through remain
		// saved.
		for (int i = 0; i < len; i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String code = JsonUtil.getString(jsonObject, "code");
			SystemConfigModel m = SystemConfigModel.getByCode(code);
			if(m == null)
				m = new SystemConfigModel();
			
			m.loadFromJSONObject(jsonObject);
			m.save();
		}
	}

	@Override
	public void goReplacePhoneActivity(Context context) {
		Intent intent = NormalFragmentActivity.makeIntent(context,
				ReplcePhoneFragment.class);
		context.startActivity(intent);

	}


}
