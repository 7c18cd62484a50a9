/*
 * Turns a named built-in action plus string parameters into a screen launch, a background request
 * or a callback. invoke first normalizes the parameters through tryInitEnvData, then reaches the
 * method whose name matches the "key" parameter. Each method reads the inherited params, context
 * and extra fields, where extra may be a CallbackContext, a Method.Action1 or a Method.Action3
 * that receives the outcome. Most actions hand off to module APIs from ModuleApiManager. Actions
 * that wait for a result cast the context to CMBaseActivity and register an ActivityResultAction,
 * so they must be invoked from such an activity. Network calls run on plain threads and report
 * back through dialogs, toasts or runOnUiThread.
 */
package com.quaviro.sled.service.action;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import bingo.touch.link.BingoTouchLinkActivity;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.ResizeNormalFragmentActivity;
import com.quaviro.sled.activity.VideoRecordStartActivity;
import com.quaviro.sled.analytic.Event;
import com.quaviro.sled.analytic.EventLogHelper;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.DcDiskMainFragment;
import com.quaviro.sled.fragment.LogNetworkInfoFragment;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.FriendCompanyModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ISettingApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.service.MapLocationService;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.AppUpgradeManager;
import com.quaviro.sled.util.DialogUtil;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ProgressDialog;
import com.exo.player.PlayerActivity;
import com.google.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONObject;

public class BuiltInActionInvoker extends BaseActionInvoker {
	
	/**
	 * Scanned text that starts with this prefix, compared in lower case, is treated as a login QR
	 * code by ScanCode rather than as a URL or an action.
	 */
	public static final String LOGINKEY = "link://cgi-bin/login/qrcode";
	
	public BuiltInActionInvoker(Context context) {
		super(context);
	}

	// Dispatches to the method named by the "key" parameter.
	@Override
	public void invoke() throws Exception {
		// This runs before dispatch so that every action sees groupId already derived from
		// targetType and targetId. Because method names double as key values, renaming any method
		// below changes the key that reaches it.
		tryInitEnvData();
		Reflector.tryGet(this, params.getProperty("key") + "()");
	}
	
	protected void StartNewDisk() throws Exception
	{
		Intent intent = ModuleApiManager.getDisk2Api().makeMainIntent(context);
		context.startActivity(intent);
	}
	
	protected void VideoCapture() {
		Intent intent = new Intent(context, VideoRecordStartActivity.class);
		context.startActivity(intent);
	}
	
	protected void FriendUserList() {
		ModuleApiManager.getContactApi().startFriendUsersActivity(context, params.getProperty("text"));
	}
	
	protected final static int INVITE_REQUEST_CODE = 0;
	protected void Invite() {
		ModuleApiManager.getContactApi().startContactInviteActivity(context);
	}
	
	/**
	 * A targetType that is not numeric throws NumberFormatException here, and that exception
	 * propagates out of invoke before any action runs. For a group target, any groupId already
	 * present is overwritten with targetId.
	 */
	protected void tryInitEnvData() {
		if(params.containsKey("targetType")) {
			int targetType = Integer.parseInt(params.getProperty("targetType"));
			String currTalkWithId=params.getProperty("targetId");
			// target type 2 denotes a group
			if(targetType==2){
				params.setProperty("groupId", currTalkWithId);
			}
		}
	}
	
	protected void MicroFavorBlog() {
			Intent intent = ModuleApiManager.getMicroblogApi().getFavorBlogMainActivityIntent(context);
			context.startActivity(intent);
	}
	
	protected void DcMicroBlog() {
		Intent  intent = ModuleApiManager.getMicroblogApi().getBlogMainActivityIntent(context);
		// displayType is optional, but when it is present it must parse as an int, or the launch
		// is aborted with NumberFormatException.
		if(params.containsKey("displayType")) {
			int displayType = Integer.parseInt(params.getProperty("displayType"));
			intent.putExtra("displayType", displayType);
		}
		context.startActivity(intent);
		// The event is logged after the screen is started and records the raw displayType string,
		// which is null when the parameter is absent.
		EventLogHelper.onEvent(Event.ModuleCategory.MicroBlog, "动态主页", "进入主页",
				"发现", params.getProperty("displayType"), "", "");
	}
	
	protected void BlogSquare() {
		ModuleApiManager.getMicroblogApi().startBlogSquare(context);
	}
	
	protected void TopicBlogList() {
		ModuleApiManager.getMicroblogApi().goBlogTopicListActivity(context, params.getProperty("topic"));
	}
	
	
	protected void DcService() {
		Intent intent = ModuleApiManager.getContactApi().makeServiceCategoryActivityIntent(context, "发现服务");
		// The default is "1", so a missing hideButton parameter hides the button; only an explicit
		// value other than "1" shows it.
		intent.putExtra("hideButton", "1".equals(params.getProperty("hideButton", "1")));
		context.startActivity(intent);
	}
	
	protected void DcApp() {
		ModuleApiManager.getAppApi().startDesktopActivity(context);
	}
	
	protected void DcDocument() {
		startNewActivity(DcDiskMainFragment.class);
	}
	
	protected void MyWork() {
		ModuleApiManager.getTeamWorkApi().startMySelfWork(context);
	}
	
	protected void MyMicroBlog() {
		ModuleApiManager.getSettingApi().goMyDynamicActivity(context);
	}
	
	protected void MyCheckIn() {
    	ModuleApiManager.getSignInApi().startSignInList(context);
	}
	
	protected void MyApp() {
		ModuleApiManager.getAppApi().startDesktopActivity(context);
	}
	
	protected void MyDisk() {
		// The compile-time flag selects between two disk modules. Only the older path checks
		// connectivity first, showing a toast instead of browsing when the device is offline.
		if (ATCompileUtil.IS_NEW_DISK) {
			Intent intent = ModuleApiManager.getDisk2Api().makeMainIntent(context);
			context.startActivity(intent);
		} 
		else {
			boolean isConnect = NetworkUtil.checkNetwork(context);
			if (isConnect) {
				ModuleApiManager.getDiskApi().goDiskBrowse(context, 0);
			} else {
				Toast.makeText(context, "当前网络不可用，请检查你的网络设置",Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	protected void MyAbout() {
		ModuleApiManager.getSettingApi().goAboutActivity(context);
	}
	
	protected void MyDeveloper() {
		ModuleApiManager.getBingoTouchApi().startBTDevelopActivity(context);
	}
	
	protected void StNotification() {
        ModuleApiManager.getSettingApi().goMessageAlertSettingActivity(context);
	}
	
	protected void StGestureLock() {
		ModuleApiManager.getSettingApi().goLockScreenSettingsActivity(context);
	}
	
	/**
	 * Chooses between three paths. When the lock is enabled and a password exists, turning it off
	 * requires passing the lock-check screen. When it is disabled and no password has ever been
	 * stored, the user is first sent to set one. In every other case the flag is toggled directly;
	 * for example, enabled with an empty password simply becomes disabled. An Action1 in extra
	 * receives the final enabled state on the first two paths only.
	 */
	protected void EnableGestureLock() {
		final ISettingApi api = ModuleApiManager.getSettingApi();
		final boolean isEnable = api.isEnableGestureLock(context);
		if(isEnable!=false && !TextUtils.isEmpty(api.getLockScreenPwd(context))) {
			Intent intent = api.makeCheckLockScreenIntent(context, true);
			// This cast means the action fails with ClassCastException unless it is invoked from a
			// CMBaseActivity.
			CMBaseActivity activity = (CMBaseActivity)context;
			activity.startActivityForResult(intent, activity.new ActivityResultAction() {
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					if(resultCode==Activity.RESULT_OK) {
						// The lock is disabled only after a successful check. A cancelled check
						// leaves it enabled, and the callback below then reports true.
						ModuleApiManager.getSettingApi().setEnableGestureLock(context, false);
					}
					if(extra instanceof Method.Action1) {
						((Method.Action1<Boolean>)extra).invoke(ModuleApiManager.getSettingApi().isEnableGestureLock(context));
					}
				}
			});
		} 
		else if(!isEnable && api.getLockScreenPwd(context)==null) {
			// The confirm handler opens password setup and enables the lock only if setup returns
			// RESULT_OK. The cancel handler just reports the unchanged state to extra.
			new CommonDialog((Activity)context).showCommonDialog("安全提示", false, "请先设置您的手势锁屏密码", "", new Method.Action1<String>() {
				@Override
				public void invoke(String p) {
					Intent intent = ModuleApiManager.getSettingApi().makeLockScreenSettingsIntent(context);
					CMBaseActivity activity = (CMBaseActivity)context;
					activity.startActivityForResult(intent, activity.new ActivityResultAction() {
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if(resultCode==Activity.RESULT_OK) {
								ModuleApiManager.getSettingApi().setEnableGestureLock(context, true);
							}
							if(extra instanceof Method.Action1) {
								((Method.Action1<Boolean>)extra).invoke(ModuleApiManager.getSettingApi().isEnableGestureLock(context));
							}
						}
					});
				}
			}, new Method.Action(){
				@Override
				public void invoke() {
					if(extra instanceof Method.Action1) {
						((Method.Action1<Boolean>)extra).invoke(ModuleApiManager.getSettingApi().isEnableGestureLock(context));
					}
				}
			});
		}
		else {
			// This direct toggle does not notify extra, unlike the two result-driven branches
			// above.
			api.setEnableGestureLock(context, !isEnable);
		}
	}
	
	protected void StDevice() {
        ModuleApiManager.getSettingApi().goBindDevicesActivity(context);
	}
	
	protected void StSync() {
        ModuleApiManager.getSettingApi().goSyncActivity(context);
	}
	
	protected void StCleanCache() {
        ModuleApiManager.getSettingApi().goClearCacheActivity(context);
	}
	
	protected void StQrcode() {
        ModuleApiManager.getSettingApi().goScanActivity(context);
	}
	
	protected void StInvite() {
		// Opens the multi-selector titled for inviting friends. All trailing selector options are
		// null here; the shown code does not reveal their meaning.
		Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(context, "邀请好友",
				1, null, null, null, null, null, null, null, null, null);
		((CMBaseActivity)context).startActivityForResult(intent, CMBaseActivity.currentActivity.new ActivityResultAction() {
			@Override
			public void run(Integer requestCode, Integer resultCode, Intent data) {
				if(resultCode==Activity.RESULT_OK) {
					List<DUserModel> userData = new ArrayList<DUserModel>();
					// Each selected SelectorModel carries its DUserModel as the raw object. The
					// cast assumes the selector returns only users.
					List<SelectorModel> result = (List<SelectorModel>)data.getSerializableExtra("user");
					for(SelectorModel selectorModel : result) {
						userData.add((DUserModel)selectorModel.getRaw());
					}
					String inviteStr= context.getResources().getString(R.string._str_link_invite_msg);
					String appLink=ATCompileUtil.APP_UPGRADE;
					// The invite text is a string resource whose format arguments are the
					// logged-in user's name and the upgrade link constant, in that order.
					String content=String.format(inviteStr, ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName(),appLink);
					sendMsg(content,userData);
				}
			}
		});
	}
	
	protected void StReplace() {
        ModuleApiManager.getSettingApi().goReplacePhoneActivity(context);
	}
	
	protected void StFont() {
        ModuleApiManager.getSettingApi().goTextSizeSettingActivity(context);
	}
	
	protected void StLogout() {
        // The event is logged before cancellation because it reads the user id and name from the
        // login info, which may no longer be available afterwards.
        EventLogHelper.onEvent(Event.ModuleCategory.Login, "登录", "登录", "设置", ModuleApiManager.getAuthApi()
				.getLoginInfo().getUserId(), ModuleApiManager.getAuthApi()
				.getLoginInfo().getUserModel().getName());
        ModuleApiManager.getAuthApi().cancellation(context);
	}
	
	protected void StModifyPassword() {
        ModuleApiManager.getSettingApi().goChanagePwdActivity(context);
	}
	
	protected void ThemeColor()
	{
	}
	
	protected void ChangeStatu()
	{
		
	}
	
	/**
	 * Wraps a fragment class in NormalFragmentActivity, so a fragment-based screen can be started
	 * like any activity.
	 */
	protected void startNewActivity(Class<? extends CMBaseFragment> clazz)
	{
		Intent intent =NormalFragmentActivity.makeIntent(context, clazz);
		context.startActivity(intent);
	}
	
	protected void MessageCenter()
	{
		if(params.containsKey("isShowService")) {
			// Only the exact value "1" counts as true; any other value calls the overload with
			// false, and an absent key calls the overload that takes no flag.
			ModuleApiManager.getMsgCenterApi().gotoMessageMain(context, params.getProperty("isShowService").equals("1"));
		}
		else {
			ModuleApiManager.getMsgCenterApi().gotoMessageMain(context);
		}
	}
	
	/**
	 * Builds one smsto URI that holds every usable number, each followed by ";". Users with a
	 * blank mobile, or a masked one containing "*", are skipped, and a single toast reports the
	 * skip. For example, mobiles "5551", "55**" and null give "smsto:5551;" plus the toast. If no
	 * number survives, the method returns after that toast without opening the SMS app.
	 */
	protected void sendMsg(String content,List<DUserModel> data) {
		if(null!=data && data.size()>0) {
		try {
			StringBuffer numberEvery = new StringBuffer();
			boolean hasHidden = false;
			for (int i = 0; i < data.size(); i++) {
				DUserModel user=data.get(i);
				if (!StringUtil.isNullOrWhiteSpace(user.getMobile())
						&& !user.getMobile().contains("*")) {
					numberEvery = numberEvery.append(user.getMobile().toString()+ ";");
				} else {
					hasHidden = true;
				}
			}
			if (hasHidden) {
				Toast.makeText(context,"部分联系人信息不可见，不能接受邀请！",Toast.LENGTH_SHORT).show();
			}
			if (numberEvery.length() == 0) {
				return;
			}
			Uri uri = Uri.parse("smsto:" + numberEvery.toString());
			// ACTION_SENDTO with a smsto URI asks a messaging app to compose a message. If none is
			// installed, startActivity throws ActivityNotFoundException, which is caught below.
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", content);
			context.startActivity(intent);

		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "该设备无法发送短信", Toast.LENGTH_LONG).show();
		}
	}else{
		Toast.makeText(context, "请选择邀请的联系人！", Toast.LENGTH_SHORT).show();
	}
}
	
	protected void PublishMicroBlog() {
		Intent intent = ModuleApiManager.getMicroblogApi().getTweetActivityIntent(context);
		// The parameters are copied into a HashMap so that the composer receives a serializable
		// snapshot of them.
		intent.putExtra("blogParams", new HashMap<Object, Object>(params));
		// The same three-way pattern recurs in CreateGroup and CheckIn. A CallbackContext is
		// completed only on RESULT_OK, with the returned JSON when present. An Action3 is
		// forwarded the raw result, again only on RESULT_OK. With no callback, the screen is
		// simply started. Cancelled results produce no callback at all.
		if(extra instanceof CallbackContext) {
			ModuleApiManager.getBingoTouchApi().startActivityForResult(context, intent, new Method.Action3<Integer,Integer,Intent>() {
				@Override
				public void invoke(Integer requestCode, Integer resultCode, Intent data) {
					if(resultCode== Activity.RESULT_OK) {
						if(data.hasExtra("blogJson")) {
							((CallbackContext)extra).success(data.getStringExtra("blogJson"));
						}
						else {
							((CallbackContext)extra).success();
						}
					}
				}
			});
		}
		else if(extra instanceof Method.Action3) {
			CMBaseActivity activity = (CMBaseActivity)context;
			activity.startActivityForResult(intent, activity.new ActivityResultAction() {
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					if(resultCode==Activity.RESULT_OK) {
						((Method.Action3<Integer,Integer,Intent>)extra).invoke(requestCode, resultCode, data);
					}
				}
			});
		}
		else {
			context.startActivity(intent);
		}
	}
	
	protected void BlogDetail() {
		 ModuleApiManager.getMicroblogApi().startBlogDetail(context, params.getProperty("blogId"));
	}
	
	protected void ProjectDetail() {
		String projectId = params.getProperty("projectId");
		ModuleApiManager.getMicroblogApi().goProjectDetailActivity(context, projectId);
	}
	
	protected void BlogCard()
	{
		String accountTypeStr = params.getProperty("accountType");
		// -1 stands for "no account type" when the parameter is missing or blank. A non-numeric
		// value throws NumberFormatException.
		int accountType = -1;
		if(!StringUtil.isNullOrWhiteSpace(accountTypeStr)) {
			accountType = Integer.parseInt(accountTypeStr);
		}
		ModuleApiManager.getMicroblogApi().goMicroblogCardActivity(context, 
				params.getProperty("accountName"), 
				params.getProperty("accountId"), 
				accountType);
	}
	
	protected void MyBlogCard()
	{
		LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		ModuleApiManager.getMicroblogApi().startMicroblogCardActivity((Activity)context, 
				loginInfo.getUserModel().getName(), 
				loginInfo.getBlogAccountModel(), 
				0);
	}
	
	protected void GroupBlogList()
	{
		String groupId = params.getProperty("groupId");
		// The group is looked up by id through DGroupModel.getById; a null result shows a toast
		// instead of opening the list.
		DGroupModel model = DGroupModel.getById(groupId);
		if(model!=null) {
			ModuleApiManager.getMicroblogApi().startGroupBlogListActivity(context, model);
		}
		else {
			Toast.makeText(context, "该群组不存在", Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void CreateGroup(){
		// pickUsers defaults to "1", so the member-picking screen is used unless the caller passes
		// "0" explicitly.
		if("0".equals(params.getProperty("pickUsers","1")))
		{
			CreateGroupDirectly();
		}
		else
		{
			Intent intent=ModuleApiManager.getContactApi().makeCreateGroupIntent(context,params);
			if(extra instanceof CallbackContext) {
				ModuleApiManager.getBingoTouchApi().startActivityForResult(context, intent, new Method.Action3<Integer,Integer,Intent>(){
					@Override
					public void invoke(Integer requestCode, Integer resultCode, Intent data) {
						if(resultCode==Activity.RESULT_OK) {
							if(data.hasExtra("groupJson")) {
								((CallbackContext)extra).success(data.getStringExtra("groupJson"));
							}
							else {
								((CallbackContext)extra).success();
							}
						}
					}
				});
			}
			else if(extra instanceof Method.Action3) {
				CMBaseActivity activity = (CMBaseActivity)context;
				activity.startActivityForResult(intent, activity.new ActivityResultAction() {
					@Override
					public void run(Integer requestCode, Integer resultCode, Intent data) {
						if(resultCode == Activity.RESULT_OK) {
							((Method.Action3<Integer,Integer,Intent>)extra).invoke(requestCode, resultCode, data);
						}
					}
				});
			}
			else {
				context.startActivity(intent);
			}
		}
	}
	
	
	
	protected void CreateGroupDirectly()
	{
		// isThirdGroup defaults to "0", meaning false. Only a CallbackContext in extra receives
		// the created group's JSON; other kinds of extra get nothing.
		ModuleApiManager.getContactApi().createGroup(context, params.getProperty("isThirdGroup", "0").equals("1"), params, new Method.Action1<JSONObject>() {
			@Override
			public void invoke(JSONObject p) {
				if(extra instanceof CallbackContext) {
					((CallbackContext)extra).success(p);
				}
			}
		});
	}
	
	protected void Contact()
	{
		ModuleApiManager.getContactApi().startContactMainActivity(context);
	}
	
	protected void GroupCard()
	{
		ModuleApiManager.getContactApi().startContactGroupCardActivity(context, params.getProperty("groupId"));
	}
	
	protected void GroupList() {
		Intent intent=ModuleApiManager.getContactApi().makeContactGroupListIntent(context);
		// With an sCode, the plain group-list intent is replaced by the company group-list intent,
		// which carries the matching company model. The extras added after this block go onto
		// whichever intent was chosen.
		if(params.containsKey("sCode"))
		{
			FriendCompanyModel companyModel = FriendCompanyModel.getFriendCompanyModelByEcode(params.getProperty("sCode"));
			intent=ModuleApiManager.getContactApi().makeContactCompanyGroupListIntent(context);
			intent.putExtra("model",companyModel);
		}
		intent.putExtra("isThirdGroup", "1".equals(params.getProperty("isThirdGroup", "0")));
		intent.putExtra("title", params.getProperty("text","群组"));
		context.startActivity(intent);
	}
	
	protected void JoinGroup()
	{
		ModuleApiManager.getContactApi().startContactGroupJoinActivity(context);
	}
	
	protected void JoinGroupDirectly() {
		if(params.containsKey("groupId")) {
			// sCode defaults to null when absent, while groupId is required. A missing groupId
			// only produces a toast posted through the application instance.
			ModuleApiManager.getContactApi().joinGroup(context, params.getProperty("sCode",null), params.getProperty("groupId"));
		}
		else {
			BaseApplication.Instance.postToast("群组Id不能为空！", Toast.LENGTH_SHORT);
		}
	}
	
	protected void OrganizationList()
	{
		Intent intent = ModuleApiManager.getContactApi().makeContactOrganizationListIntent(context);
		if(params.containsKey("orgId")) {
			DOrganizationModel organizationModel = DOrganizationModel.getById(params.getProperty("orgId"));
			intent.putExtra("model", organizationModel);
		}
		context.startActivity(intent);
	}
	
	protected void MyOrganizationList()
	{
		// Resolves the organization of the logged-in user by its org id. The result goes out as
		// the "model" extra exactly as OrganizationList does for an explicit orgId.
		DOrganizationModel myOrganModel = DOrganizationModel.getById(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId());
		Intent intent = ModuleApiManager.getContactApi().makeContactOrganizationListIntent(context);
		intent.putExtra("model", myOrganModel);
		context.startActivity(intent);
	}
	
	protected void OrganizationCard()
	{
		ModuleApiManager.getContactApi().startContactOrganizationCardActivity(context, params.getProperty("orgId"));
	}
	
	protected void UserCard()
	{
		ModuleApiManager.getContactApi().startContactUserCardActivity(context, params.getProperty("id"));
	}
	
	protected void ServiceAccountCard()
	{
		final String accountId=params.getProperty("accountId");
		final DAccountModel accountModel = DAccountModel.getById(accountId);
		if(accountModel!=null) {
			ModuleApiManager.getContactApi().startContactAccountCardActivity(context, accountId);
		}
		else {
			// Not cached locally: fetch the account in the background before opening its card
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("正在获取服务号信息..");
			progressDialog.show();
			new Thread() {
				@Override
				public void run() {
					try {
						// The network fetch runs on this worker thread, so the dialog shows
						// progress while it runs. success opens the card with the id of the
						// fetched account, and any exception is shown through error using its
						// message.
						final DAccountModel account=DataInvoker.getAccountById(accountId);
						progressDialog.success("正在打开名片..。", new Method.Action(){
							@Override
							public void invoke() {
								ModuleApiManager.getContactApi().startContactAccountCardActivity(context, account.getAccountId());
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						progressDialog.error(e.getMessage(), null);
					}
				}
			}.start();
		}
	}
	
	protected void ServiceAccountList()
	{
		ModuleApiManager.getContactApi().startContactAccountListActivity(context);
	}
	
	protected void AddServiceAccount()
	{
		ModuleApiManager.getContactApi().startContactAccountAddActivity(context);
	}
	
	protected void GroupAnnouncementList()
	{
		ModuleApiManager.getContactApi().startBulletinListActivity(context, params.getProperty("groupId"));
	}
	
	protected void PublishGroupAnnouncement()
	{
		ModuleApiManager.getContactApi().startBulletinSendActivity(context, params.getProperty("groupId"), null);
	}
	
	protected void SendBulletin() {
		String accountId = params.getProperty("accountId");
		// Maps bulletinType to an editor: 1 opens text, 2 voice, 3 picture. Every other value
		// opens the type selector, including -1 for a missing parameter; for example, "4" falls to
		// the selector. A non-numeric value throws before any screen opens.
		int bulletinType = -1;
		if(params.containsKey("bulletinType")) {
			bulletinType = Integer.parseInt(params.getProperty("bulletinType"));
		}
		switch (bulletinType) {
		case 1:
			ModuleApiManager.getContactApi().startBulletinEditActivity(context, accountId);
			break;
		case 2:
			ModuleApiManager.getContactApi().startBulletinVoiceActivity(context, accountId, -1);
			break;
		case 3:
			ModuleApiManager.getContactApi().startBulletinPicActivity(context, accountId);
			break;
		default:
			ModuleApiManager.getContactApi().startBulletinSelectorActivity(context, accountId);
			break;
		}
	}
	
	protected void AppMarket()
	{
		ModuleApiManager.getAppApi().startAppMarketActivity(context);
	}
	
	protected void AppDesktop() { 
		ModuleApiManager.getAppApi().startDesktopActivity(context);
	}
	
	protected void AppDetail() { 
		ModuleApiManager.getAppApi().gotoAppDetail(context, params.getProperty("AppCode"));
	}
	
	protected void CheckIn()
	{
		Intent intent=ModuleApiManager.getSignInApi().makeSignInIntent(context);
    	// false here keeps the sign-in screen from jumping to the list after a send; the result
    	// handling follows the same pattern as PublishMicroBlog.
    	intent.putExtra("gotoListAfterSendSuccess", false);
    	if(extra instanceof CallbackContext) {
    		ModuleApiManager.getBingoTouchApi().startActivityForResult(context, intent, new Method.Action3<Integer,Integer,Intent>(){
				@Override
				public void invoke(Integer requestCode, Integer resultCode,Intent data) {
					if(resultCode==Activity.RESULT_OK) {
						if(data.hasExtra("signinJson")) {
							((CallbackContext)extra).success(data.getStringExtra("signinJson"));
						}
						else {
							((CallbackContext)extra).success();
						}
					}
				}
			});
    	}
    	else if(extra instanceof Method.Action3) {
    		CMBaseActivity activity = (CMBaseActivity)context;
			activity.startActivityForResult(intent, activity.new ActivityResultAction() {
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					if(resultCode == Activity.RESULT_OK) {
						((Method.Action3<Integer,Integer,Intent>)extra).invoke(requestCode, resultCode, data);
					}
				}
			});
    	}
    	else {
    		context.startActivity(intent);
    	}
	}
	
	protected void CheckInList()
	{
		// A groupId selects the group-scoped list. Otherwise the general list opens, with an
		// optional displayType that must be numeric if present.
		if(params.containsKey("groupId")){
			ModuleApiManager.getSignInApi().startSignInList(context, params.getProperty("groupId"));
		}else {
			Intent intent = ModuleApiManager.getSignInApi().makeSignInListIntent(context);
			if (params.containsKey("displayType")) {
				intent.putExtra("displayType", Integer.parseInt(params.getProperty("displayType")));
			}
			context.startActivity(intent);
		}
	}
	
	protected void CheckinDetail()
	{
        ModuleApiManager.getSignInApi().startSignInDetail(context, params.getProperty("checkinId"));
		EventLogHelper.onEvent(Event.ModuleCategory.SignIn, "签到", "查看签到", 
				"签到列表", params.getProperty("checkinId"), "");
	}
	
	protected void EditPersonInfo()
	{
		ModuleApiManager.getSettingApi().goPersonalInfoActivity(context);
	}

	protected void OpenApp() { 
		
		String appCode = params.getProperty("appCode");
		String appUrl =params.getProperty("appUrl");
		HashMap<String,String> appParam = new HashMap<String,String>();
		// Every parameter is first copied as a string, including key and param themselves, so the
		// app receives all caller values.
		for(Map.Entry<Object,Object> entry : params.entrySet())
		{
			appParam.put(entry.getKey().toString(), entry.getValue().toString());
		}
		// Values from the INI-formatted "param" entry are merged over the plain parameters
		try {
			String appParamString=params.getProperty("param");
			// Each INI section is flattened into the same map, and section names are dropped, so
			// its keys overwrite the plain parameters. For example, appCode=X with param
			// "[s]\nappCode=Y" leaves appCode=Y in appParam, while the appCode argument passed
			// below is still X. A parse failure is only logged, and the app still starts with the
			// plain parameters.
			IniReader iniReader = new IniReader(appParamString);
			for(Map.Entry<String, Properties> sectionEntry : iniReader.getSections().entrySet())
			{
				for(Map.Entry<Object,Object> entry : sectionEntry.getValue().entrySet())
				{
					appParam.put(entry.getKey().toString(), entry.getValue().toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ModuleApiManager.getAppApi().startBingoTouchApp
				(context,appCode,appUrl,appParam );
	}
	
	protected void updateTabBadge() {
		Activity activity = (Activity)context;
		String message = params.getProperty("badgeValue");
		// Casts context to Activity. The boolean from the API decides whether a CallbackContext
		// gets success or an error message.
		boolean result = ModuleApiManager.getBingoTouchApi().updateTabBadge(activity, message);
		if(extra instanceof CallbackContext) {
			if(result) {
				((CallbackContext)extra).success();
			}
			else {
				((CallbackContext)extra).error("更新失败！");
			}
		}
	}
	
	protected void ShareContentTest()
	{
		try {
			// Loads a sharing demo activity by class name. If that class is absent from the build,
			// ClassNotFoundException is only logged and nothing opens.
			Class clz = Class.forName("com.quaviro.sdk.share.demo.MainActivity");
			if(clz!=null) {
				context.startActivity(new Intent(context, clz));
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	protected void startContactSelector() {

		// isSingle defaults to "0", which means multi-select, and dataType defaults to 1. The
		// local variable named context shadows the field, which is why the Android context is
		// reached as this.context or BuiltInActionInvoker.this.context.
		boolean isSingle = params.getProperty("isSingle","0").equals("1");
		int dataType = Integer.parseInt(params.getProperty("dataType","1"));

		IContactApi.SelectorParamContext context = new IContactApi.SelectorParamContext();

		// When no title parameter is given, the selector keeps the default title that
		// SelectorParamContext already holds.
		context.setTitle(params.getProperty("title", context.getTitle()));
		context.setDataType(dataType);

		Intent intent;
		if(isSingle) {
			intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(this.context, context, new IContactApi.OnSingleSelectedListener(){
				@Override
				public boolean onSelected(Activity selectorActivity, String id, String name, Object model) {
					// Shows the picked name as a toast, then defers to the base listener for its
					// result value.
					Toast.makeText(BuiltInActionInvoker.this.context, name, Toast.LENGTH_SHORT).show();
					return super.onSelected(selectorActivity, id, name, model);
				}
			});
			this.context.startActivity(intent);
		} else {
			intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(this.context, context, new IContactApi.OnMulitSelectedListener(){
				@Override
				public boolean onSelected(Activity selectorActivity,
						IContactApi.MulitSelectedResultContext resultContext) {
					return super.onSelected(selectorActivity, resultContext);
				}
			});
			this.context.startActivity(intent);
		}
	}
	
	protected void getDeptInfoByOrgId() throws Exception
	{
		// This request runs synchronously on the calling thread. Its result is shown raw via
		// toString, and any failure propagates out of invoke.
		String result = DataInvoker.getDeptInfoByOrgId(params.getProperty("orgId")).toString();
		android.widget.Toast.makeText(context, result, android.widget.Toast.LENGTH_SHORT).show();
	}
	
	
	protected void getChildListByOrgId() throws Exception
	{
		String orgId = params.getProperty("orgId");
		// pageNum defaults to 0 and pageSize to -1 when absent. Both must parse as ints, or
		// NumberFormatException propagates.
		int pageNum = Integer.parseInt(params.getProperty("pageNum", "0"));
		int pageSize = Integer.parseInt(params.getProperty("pageSize","-1"));
		String result;
		result=DataInvoker.getChildListByOrgId(orgId, pageNum, pageSize).toString();
		android.widget.Toast.makeText(context, result, android.widget.Toast.LENGTH_SHORT).show();
	}
	
	protected void getUserListByOrgId() throws Exception
	{
		String orgId = params.getProperty("orgId");
		// Only "1" includes child organizations; the paging defaults match getChildListByOrgId.
		boolean isChildInclude = params.getProperty("isChildInclude", "0").equals("1");
		int pageNum = Integer.parseInt(params.getProperty("pageNum", "0"));
		int pageSize = Integer.parseInt(params.getProperty("pageSize","-1"));
		String result=DataInvoker.getUserListByOrgId(orgId, isChildInclude, pageNum, pageSize).toString();
		android.widget.Toast.makeText(context, result, android.widget.Toast.LENGTH_SHORT).show();
	}
	
	protected void GetFavoriteService(){
		// The favorite-service data is fetched only when a CallbackContext can receive it as a
		// string.
		if(extra instanceof CallbackContext) {
			((CallbackContext)extra).success(DataInvoker.getFavoriteService().toString());
		}
	}
	
	protected void FollowServiceAccount(){
		String accountId = params.getProperty("serviceAccountId");
			// Whether the follow succeeded arrives asynchronously through the Action1. Only a
			// CallbackContext in extra is told the outcome.
			ModuleApiManager.getMicroblogApi().attentAccount(context, accountId, new Method.Action1<Boolean>() {
				@Override
				public void invoke(Boolean isSuccess) {
					if(extra instanceof CallbackContext) {
						if(isSuccess) {
							((CallbackContext)extra).success();
						}
						else {
							((CallbackContext)extra).error("关注失败");
						}
					}
				}
			});
	}
	
	protected void AddService(){
		Intent intent = ModuleApiManager.getContactApi().makeServiceCategoryActivityIntent(context, "添加服务");
		// Unlike most actions, this starts from CMBaseActivity.currentActivity rather than from
		// context.
		CMBaseActivity.currentActivity.startActivityForResult(intent, CMBaseActivity.currentActivity.new ActivityResultAction(){
			@Override
			public void run(Integer requestCode, Integer resultCode, Intent data) {
				if(resultCode==Activity.RESULT_OK)
				{
					ServiceModel serviceModel=(ServiceModel) data.getSerializableExtra("model");
					// The remote favorite call runs on its own thread after a 200 ms pause, while
					// the local save below happens at once on the callback thread. So the local
					// order is written regardless of whether the remote call later fails.
					new Thread(){
						public void run() {
							try {
								Thread.sleep(200);
								ModuleApiManager.getDiscoveryApi().favoriteService(serviceModel, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
					// Puts the new service last: with a current maximum order of 5, it gets 6.
					serviceModel.setLocalOrder(ServiceModel.getMaxOrder() + 1);
					serviceModel.save();
				}
				// The CallbackContext is completed with success on every result code, cancelled
				// results included.
				if(extra instanceof CallbackContext)
				{
					((CallbackContext)extra).success();
				}
			}});
	}
	
	protected void FriendsList(){
		ModuleApiManager.getContactApi().startFriendUsersActivity(context, params.getProperty("text"));
	}
	
	protected void ForgetPW()
	{
		ModuleApiManager.getAuthApi().forgetPwd(context);
	}
	
	// Toggles the location recording service; the cached flag holds the current state
	protected void RecordLocation()
	{
		boolean isRecord;
		// The cache key includes the dispatch key, so for this action it is
		// "OpenBuiltIn->RecordLocation". A cached "1" means the service was last started here, so
		// this call stops it. Any other value, including none, starts it. The flag records what
		// this method last did, not whether the service is actually running.
		String tag="OpenBuiltIn->"+params.getProperty("key");
		isRecord="1".equals(ACache.get(context).getAsString(tag))?false:true;
		if(isRecord)
		{
			((Activity)context).startService(new Intent(context,MapLocationService.class));
			ACache.get(context).put(tag, "1");
		}else{
			((Activity)context).stopService(new Intent(context,MapLocationService.class));
			ACache.get(context).put(tag, "0");
		}
	}
	
	protected void Feedback()
	{
        ModuleApiManager.getSettingApi().goAdvicesActivity(context);
	}

	protected void CheckVersion()
	{
		// Offline devices get a dialog and no thread is started. Otherwise the upgrade info is
		// fetched on a worker thread and handled on the UI thread; a null result counts as a
		// failed check.
		boolean isConnect = NetworkUtil.checkNetwork(context);
		if(!isConnect) {
			DialogUtil.showDialog(context, "提示", "当前网络不可用，请检查你的网络设置。", "确定");
		}
		else {
			new Thread(){
				@Override
				public void run() {
					final AppUpgradeManager.UpgradeInfo upgradeInfo = AppUpgradeManager.getRemoteUpgradeInfo();
					((Activity)context).runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(upgradeInfo!=null) {
								if(upgradeInfo.isNeedUpgrade()){
									AppUpgradeManager.showAlert(upgradeInfo);
								} else {
									Toast.makeText(context, R.string.soft_update_no, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(context, "检查失败！", Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}.start();
		}
	}
	
	protected void ScanCode()
	{
		// isCallBack defaults to "0". In that mode the scan result is routed by content below,
		// instead of being handed to extra.
		final boolean isCallBack = "1".equals(params.getProperty("isCallBack", "0"));
		Intent intent = new Intent(context, CaptureActivity.class);
		intent.setAction("com.google.zxing.client.android.SCAN");
		// The scan window is a 200 dp square converted to pixels for the current screen density.
		int size = UnitConverter.dip2px(context, 200);
		intent.putExtra("SCAN_HEIGHT", size);
		intent.putExtra("SCAN_WIDTH", size);
		CMBaseActivity activity = (CMBaseActivity)context;
		activity.startActivityForResult(intent, 
				activity.new ActivityResultAction() {
					@Override
					public void run(Integer requestCode, Integer resultCode,
							Intent data) {
						if(resultCode==Activity.RESULT_OK) {
							String result = data.getExtras().getString("result");
							if(TextUtils.isEmpty(result)) {
								Toast.makeText(context, "抱歉,什么都没扫描到!", Toast.LENGTH_LONG).show();
							}
							else {
								if(isCallBack) {
									if(extra instanceof Method.Action1) {
										((Method.Action1<String>)extra).invoke(result);
									}
								}
								else {
									try {
										if(result.toLowerCase().startsWith("http://") || result.toLowerCase().startsWith("https://"))
										{
											// Wraps the URL in a one-section INI action string, so
											// that the discovery API opens it as an OpenUrl
											// action.
											String actionParams = "[OpenUrl]\nurl="+result;
											 ModuleApiManager.getDiscoveryApi().invoke(context,actionParams, null);
										}
										else if(ActionInvokerManager.isAction(result))
										{
											// Nested actions receive a copy of this action's
											// params and the same extra, so the caller's callback
											// still applies.
											ActionInvokerManager.invoke(context,result, new HashMap(params), extra, null);
										}
										else if (result.toLowerCase().startsWith(LOGINKEY)) {
											// The login key comes from the "key" query parameter
											// of the scanned link.
											String key = RequestContext.getUrlParams(result).get("key");
											ModuleApiManager.getAuthApi().loginByQcode(context, key);
										}
				        			
										else
										{
											Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} 
								
							}
						}
					}
			
		});
	}
	
	protected void showNetworkErrorLog()
	{
		android.content.Intent intent = com.quaviro.sled.activity.NormalFragmentActivity.makeIntent(
				context, LogNetworkInfoFragment.class);
		context.startActivity(intent);
	}
	
	protected void ShareToMessage()
	{
		ShareActionInvoker actionInvoker = new ShareActionInvoker(context);
		// init must run before the share call so that the helper receives this action's params and
		// extra under the name "Share".
		actionInvoker.init("Share", params, extra);
		actionInvoker.ShareToMessage();
	}
	
	protected void ShareToBlog()
	{
		ShareActionInvoker actionInvoker = new ShareActionInvoker(context);
		actionInvoker.init("Share", params, extra);
		actionInvoker.ShareToBlog();
	}

	protected void ShareContent()
	{
		ShareActionInvoker actionInvoker = new ShareActionInvoker(context);
		actionInvoker.init("Share", params, extra);
		actionInvoker.share();
	}
	

	protected void PlayVideo() {
		// The player is used only on API level 17 and above. On older devices, and when the url is
		// empty, the action does nothing.
		if (android.os.Build.VERSION.SDK_INT > 16) {
			String url = params.getProperty("url");
			if(!TextUtils.isEmpty(url))
			{
				// The single URL is passed as a one-element array under "uri_array".
				Intent mpdIntent=new Intent(context, PlayerActivity.class)
		        .putExtra("uri_array", new String[]{url.toString()})
		        .putExtra("content_id", "video");
		        
		        context.startActivity(mpdIntent);
			}
		}
	}
	
	private void startBusinessCenter()
	{
		ModuleApiManager.getBusinessCenterApi().startBusinessCenter(context);
	}
	
	private void startFragmentActivity() {
		try {
			// The class name comes from the caller. It is loaded without static initialization,
			// and asSubclass rejects anything that is not a CMBaseFragment. Every failure,
			// including a missing class, is only logged.
			String clazzName = params.getProperty("class");
			String title = params.getProperty("title");
			Class<? extends CMBaseFragment> clazz = Class.forName(clazzName, false, context.getClassLoader())
					.asSubclass(CMBaseFragment.class);
			Intent intent = ResizeNormalFragmentActivity.makeIntent(context, clazz );
			if(!TextUtils.isEmpty(title)) {
				intent.putExtra("title", title);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void ShowBusinessMap()
	{
		ModuleApiManager.getAppApi().startBingoTouchApp(context, "BusinessMap", null,null,false,false,null);
        ((Activity)context).overridePendingTransition(R.anim.scale_in, R.anim.scale_none);
		BingoTouchLinkActivity.onFinishListenerStack.add(new Method.Action1<Activity>() {
			@Override
			public void invoke(Activity activity) {
				activity.overridePendingTransition(R.anim.scale_none, R.anim.scale_out);
			}
		});
	}
	
	private void OnlineServicer(){
		ModuleApiManager.getContactApi().goOnlineServicerChat(context);
	}
	
	private void newUser()
	{
		ModuleApiManager.getAuthApi().startRegisteUserActivity(context);
		
	}
	
	private void simulationExperience() {
		ModuleApiManager.getAuthApi().startSimulateExperienceActivity(context);
	}
}
