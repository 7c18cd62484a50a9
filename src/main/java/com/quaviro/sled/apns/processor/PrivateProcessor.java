/*
 * Handles private control messages by reading a numeric "cmd" from the message's JSON content and
 * starting the matching work, mostly on new background threads. onProcess first lets the base
 * class apply recall commands, then passes control messages to processPrivateCtr. That method runs
 * a first switch only when the recipient is the current user, and a second switch for friend
 * approval and removal whatever the recipient. It then saves the message and returns its
 * visibility flag, which the first switch clears for commands it does not list.
 */
package com.quaviro.sled.apns.processor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.authentication.LoginThread;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DEnterpriseModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.AppUpgradeManager;
import com.quaviro.sled.util.DeviceUniqueIdFactory;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.raizlabs.android.dbflow.sql.language.Update;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivateProcessor extends ProcessorBase {
    Context mContext;
	/**
	 * Command codes matched against the "cmd" value; other codes appear as bare literals in the
	 * switches below.
	 */
	protected static final int CMD_SYNC_SELF = 14;
	protected static final int CMD_FRIEND_APPLY_APPROVE = 16;
	protected static final int CMD_FRIEND_REMOVE = 17;
	protected static final int CMD_CHANGE_ECODE = 18;
	protected static final int CMD_DISABLED = 19;
	public PrivateProcessor(Context context) {
		super(context);
        mContext = context;
	}
	@Override
	public boolean onProcess(MessageModel msg) {
		// Base handling runs first, so a recall (cmd 99) is applied before the private commands;
		// its result is ignored.
		super.onProcess(msg);
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL){
			processPrivateCtr(this.mContext, msg, true);
		}
		// Returning false lets ProcessorBase.process go on to call the finish listener.
		return false;
	}


	/**
	 * needSendBr gates only the device commands 2 to 4. A JSON parse failure or a missing "cmd" is
	 * caught at the end, so the message is then neither handled nor saved and its current
	 * visibility is returned.
	 */
	public static boolean processPrivateCtr(final Context context, MessageModel msg, final boolean needSendBr){
		try {
			final JSONObject json = new JSONObject(msg.getContent());
			int cmd = json.getInt("cmd");
			LogPrint.debug("cmd->" + cmd);
			// Account-level commands act only when the current user is the recipient; otherwise
			// this switch is skipped and the message keeps its visibility.
			if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msg.getToId())){
				switch (cmd) {
					case 6://同步好友企业
						new Thread(){
							public void run() {
								try {
									ModuleApiManager.getContactApi().syncFriendCompanyData();
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						}.start();
						break;
					case CMD_SYNC_SELF://同步企业
						SharedPrefManager spm = SharedPrefManager.getInstance(BaseApplication.Instance);
						// Logs in again with the stored name and password on its own thread; the
						// enterprise refresh in run() starts only after super.run() has finished
						// the login.
						new LoginThread(CMBaseApplication.Instance, spm.getLoginName(), spm.getLoginPwd(), true){
							@Override
							public void run() {
								super.run();
								try {
									DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
									// The enterprise is fetched only when the login info holds a
									// user.
									DEnterpriseModel enterpriseModel = userModel == null ? null : ModuleApiManager.getContactApi().getSelfEnterpriseSync(userModel.getECode());
									if(enterpriseModel!=null && userModel!=null){
										// The stored row for this eCode is deleted and the fetched
										// record saved under the same eCode, so the fresh data
										// takes the old row's place.
										DEnterpriseModel.delEnterpriseByECode(userModel.getECode());
										enterpriseModel.setECode(userModel.getECode());
										enterpriseModel.save();
										
										if(!TextUtils.isEmpty(userModel.getECode()) && !TextUtils.isEmpty(enterpriseModel.getName())) {
											// Copies the new enterprise name onto every stored
											// user row whose eCode matches.
											new Update<DUserModel>(DUserModel.class).set(DUserModel_Table.eName.eq(enterpriseModel.getName())).where(DUserModel_Table.eCode.eq(userModel.getECode())).execute();
										}
										
										EnterpriseUtil.reloadDiskUrl();
									}
									
									// Sent even when no enterprise was fetched, so screens reload
									// in either case.
									com.quaviro.sled.BaseApplication.Instance.sendLocalBroadcast(new Intent("action_user_context_change"));//通知界面重新加载
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
						break;
					
					case CMD_CHANGE_ECODE: //切换企业编码
						try {
							// Skipped entirely while CommonStatic.isRequestEnterpriseChanging is
							// set.
							if(!CommonStatic.isRequestEnterpriseChanging 
									&& ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msg.getToId())) {
								new Thread(){
									public void run() {
										super.run();
										try {
											JSONObject params = JsonUtil.getJSONObject(json , "params");
											String targetECode = JsonUtil.getString(params, "targetECode");
											String sourceECode = JsonUtil.getString(params, "sourceECode");
											String sourceEptName = JsonUtil.getString(params, "sourceEptName");
											String eCode = SharedPrefManager.getInstance(CMBaseApplication.Instance).getECode();
											// Switches only when the message's sourceECode matches
											// the locally stored eCode under
											// StringUtil.isEqualsNoCaseEmptyOrNull, so a message
											// about another enterprise does nothing.
											if(StringUtil.isEqualsNoCaseEmptyOrNull(sourceECode, eCode)) {
												EnterpriseUtil.changeEnterpriseAndLogout(targetECode, null, sourceEptName);
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									};
								}.start();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
						
					case CMD_DISABLED: //账号禁用
						try {
							// The auth API receives a factory that builds the dialog for whatever
							// context it supplies; logout follows straight after, inside the same
							// try.
							ModuleApiManager.getAuthApi().showLoginAlertDialog(new Method.Func1<Context, AlertDialog.Builder>() {

								@Override
								public AlertDialog.Builder invoke(Context param) {
									return new AlertDialog.Builder(param)
							        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
							            @Override
							            public void onClick(DialogInterface dialog, int which) {
							                dialog.dismiss();
							            }
							        })
							        .setTitle("提示")
							        .setMessage("账号已被禁用，请联系管理员");
								}
							});
							ModuleApiManager.getAuthApi().logout();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					
					case 7:// 同步指定类型的数据
						// params is a string holding a JSON array of data kinds; e.g.
						// ["user","group"] starts two independent sync threads, unknown keys are
						// skipped and a repeated key starts another thread.
						JSONArray jsonArray = new JSONArray(json.getString("params"));
						int len = jsonArray.length();

						for (int i = 0; i < len; i++) {
							String key = jsonArray.getString(i);
							if("user".equals(key)){
								new Thread(){
									public void run() {
										try {
											ModuleApiManager.getContactApi().syncUserData();
										} catch (Exception e) {
											e.printStackTrace();
										}
									};
								}.start();
							} else if("group".equals(key)){
								new Thread(){
									public void run() {
										try {
											ModuleApiManager.getContactApi().syncGroupData();
										} catch (Exception e) {
											e.printStackTrace();
										}
									};
								}.start();
							} else if("organization".equals(key)){
								new Thread(){
									public void run() {
										try {
											ModuleApiManager.getContactApi().syncOrganizationData();
										} catch (Exception e) {
											e.printStackTrace();
										}
									};
								}.start();
							} else if("account".equals(key) || "serviceNo".equals(key)){
								new Thread(){
									public void run() {
										try {
											ModuleApiManager.getContactApi().syncAccountData();
										} catch (Exception e) {
											e.printStackTrace();
										}
									};
								}.start();
							} else if("service".equals(key)){
								new Thread(){
									public void run() {
										try {
											ModuleApiManager.getDiscoveryApi().syncFavoritedService();
										} catch (Exception e) {
											e.printStackTrace();
										}
									};
								}.start();
							}
						}
					
						break;
					case 1://检测版本
						// Unlike most commands, the upgrade check runs on the calling thread.
						AppUpgradeManager.UpgradeInfo upgradeInfo = AppUpgradeManager.getRemoteUpgradeInfo();
						if (upgradeInfo == null){
				    		// A null result means no newer version, so the last check time is
				    		// reset to 0; otherwise it is set to now before the alert is tried.
				    		CMBaseActivity.setLastCheckUpgradeTime(0);
				    		break;//没有新版本
				    	}else {
				    		CMBaseActivity.setLastCheckUpgradeTime(System.currentTimeMillis());
				    			AppUpgradeManager.tryShowAlert(upgradeInfo);
						}
						break;
					// cmd 0 does nothing but, unlike the default branch, leaves the message
					// visible.
					case 0:
						break;
					case 2: //解绑
					case 3: //锁定
					case 4: //挂失
						JSONObject params = JsonUtil.getJSONObject(json, "params");
						String deviceId = params.getString("deviceId");
						LogPrint.debug("deviceId->" + deviceId);
						// Acts only when the deviceId in params equals this device's id and the
						// caller asked for broadcasts.
						if(DeviceUniqueIdFactory.generateDeviceUniqueId(context).equals(deviceId) && needSendBr){
							new Thread(){
								public void run() {
									super.run();
									try {
										// The toast is broadcast only if the server status equals
										// the command: cmd 3 with status 3 sends
										// action_forbid_load_toast, while cmd 3 with status 2
										// sends nothing.
										int bindStatus = HttpRequestClient.getDeviceStatus();
										if(cmd == 2) {
											if(bindStatus == 2)
												CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_unbind_toast"));
										}else if(cmd ==3) {
											if(bindStatus == 3)
												CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_forbid_load_toast"));
										}else if(cmd== 4) {
											if(bindStatus == 4)
												CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_device_lost_toast"));
										}
									} catch (Throwable e) {
										// If the status query fails, the broadcast for cmd is sent
										// anyway, unconfirmed.
										e.printStackTrace();
										if(cmd == 2)
											CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_unbind_toast"));
										else if(cmd ==3) 
											CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_forbid_load_toast"));
										else if(cmd== 4) 
											CMBaseApplication.Instance.sendLocalBroadcast(new Intent("action_device_lost_toast"));
									}
								};
							}.start();
						}
						break;

				default:
					// Unlisted commands, including 16 and 17 handled below, are marked invisible,
					// which also becomes the return value.
					msg.setIsVisible(false);
					break;
				}
			}
			
			// Friend commands run whatever the recipient; the recipient check inside approval
			// limits only the local record and the generated chat message.
			switch (cmd) {
			case CMD_FRIEND_APPLY_APPROVE:
				JSONObject params = JsonUtil.getJSONObject(json, "params");
				final String id = params.getString("approverId");
                final String name = params.getString("approverName");
                // The user sync and then the change notification for the approver's URI run off
                // the calling thread, so observers are notified after the sync.
                new Thread(){
                    public void run() {
                        super.run();
                        ModuleApiManager.getContactApi().syncUserData();
                        com.quaviro.sled.BaseApplication.Instance.getContentResolver().notifyChange(ContentProvider.createDUri(DUserModel.class, id), null);
                    }
                }.start();
                // The approval control message itself is hidden.
                ModuleApiManager.getMsgCenterApi().setMessageVisible(msg, false);
                if(ModuleApiManager.getAuthApi().getLoginInfo().getUserId().equals(msg.getToId())) {
                    // Keeps one acceptance record per approver; an existing record for the same id
                    // is left as is.
                    if(!ApplyFriendUserModel.isExists(id)){
                        ApplyFriendUserModel applyFriendUserModel = new ApplyFriendUserModel();
                        applyFriendUserModel.setTargetUserId(id);
                        applyFriendUserModel.setTargetUserName(name);
                        applyFriendUserModel.setContent(name+"接受了你的好友邀请");
                        applyFriendUserModel.setReceiver(false);
                        applyFriendUserModel.setCreatedDate(new Date(msg.getSendTime()));
                        applyFriendUserModel.save();
                    }
                    DUserModel userModel = DUserModel.getUserById(id);
                    if(userModel!=null){
                        userModel.setFriend(true);
                        userModel.save();
                    }

                    // Builds a text message from the approver to the current user and hands it to
                    // the message client as received, read and already sent.
                    MessageModel autoMsg = new MessageModel();
                    RandomGUID randomGUID = new RandomGUID();
                    autoMsg.setMsgId(randomGUID.valueAfterMD5);
                    // Times are one millisecond after the control message's send time, e.g. 1000
                    // becomes 1001, so the greeting carries a later time.
                    autoMsg.setSendTime(msg.getSendTime() + 1);
                    autoMsg.setCreatedTime(msg.getSendTime() + 1);
                    autoMsg.setIsReceived(1);
                    autoMsg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);//设置消息已经发送成功
                    autoMsg.setIsRead(1);

                    autoMsg.setToId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
                    autoMsg.setToName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
                    autoMsg.setToType(1);
                    autoMsg.setFromId(id);
                    autoMsg.setFromName(name);
                    autoMsg.setFromType(1);

                    autoMsg.setTalkWithId(id);
                    autoMsg.setTalkWithName(name);
                    autoMsg.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);

                    autoMsg.setMsgType(BaseMessageModel.MSG_TYPE_TEXT);
                    autoMsg.setContent("我已经同意了你的好友请求，现在我们可以开始聊天了");
                    autoMsg.setKeyword(BaseMessageModel.generateKeyword(autoMsg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));

                    MessageService.getClient().receiveMessage(autoMsg);
                }
                
				break;
			case CMD_FRIEND_REMOVE:
                // The removed friend's id comes from the talk-with id, not from params.
                String friendId = msg.getTalkWithId();
                ApplyFriendUserModel.remove(friendId);
                DUserModel userModel = DUserModel.getUserById(friendId);
                if(userModel != null) {
                    userModel.setFriend(false);
                    userModel.save();
                    Uri uri = userModel.createContentProviderUri();
                    com.quaviro.sled.BaseApplication.Instance.getContentResolver().notifyChange(uri, null);
                }
                new Thread(){
                    public void run() {
                        super.run();
                        try {
                            ModuleApiManager.getContactApi().syncUserData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                }.start();
				break;
			default:
				break;
			}
			// Saved for every command once parsing succeeds, hidden ones included; an exception
			// above skips the save.
			msg.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
        return msg.getIsVisible();
	}
}
