/*
 * Static helpers for the contact module. They fill avatar ImageViews for users, groups,
 * organizations and accounts, build avatar URLs, send profile updates as HTTP PUTs to an odata
 * User endpoint, and run follow/unfollow and friend approval. The avatar setters that take an id
 * look the model up locally and pass it to an overload that hands a non-null model to the contact
 * API's setAvatar and otherwise shows a default drawable. Friend approval chains an Rx server call
 * with local message inserts and a user sync. Many helpers read the logged-in user from the auth
 * API, so a login must exist before they are called.
 */
package com.quaviro.sled.contact;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.FontBitmap;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.RandomGUID;
import com.quaviro.sled.view.ProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.util.Iterator;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class ContactHelper
{
	public final static String CONTACT_TAG = "CONTACT_TAG";
	
    /**
     * The preferences file is per login: its name is "CONTACT_FIRST_" plus the current login id,
     * so two accounts on one device keep separate values. The login info is dereferenced without a
     * check, so a login is required.
     */
    public static SharedPreferences getContactFirstSharedPreferences(Context context)
    {
    	LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
    	String spName = "CONTACT_FIRST_" + loginInfo.getLoginId();
        return context.getSharedPreferences(spName , Context.MODE_PRIVATE);
    }
	
	
	/**
	 * Looks the user up in the local store; an unknown id gives a null model, which ends up
	 * showing the default user photo.
	 */
	public static void setUserPhoto(final ImageView imageView, String userId, int round)
	{
		setUserPhoto(imageView, DUserModel.getUserById(userId), round);
	}
	
	public static void setUserPhoto(final ImageView imageView, String userId)
	{
		setUserPhoto(imageView, DUserModel.getUserById(userId));
	}
	
	public static void setUserPhoto(final ImageView imageView, DUserModel model)
	{
		setUserPhoto(imageView, model, CommonStatic.ROUND_SIZE);
	}
	
	/**
	 * A non-null model is handed to the contact API with type code 1, its id and its name; a null
	 * model gets the default user drawable through FontBitmap.
	 */
	public static void setUserPhoto(final ImageView imageView, DUserModel model, int round)
	{
		if (model != null)
		{
			ModuleApiManager.getContactApi().setAvatar(imageView, 1, model.getUserId(), model.getName());
		}
		else if (model == null)
		{
			FontBitmap.setDefaultCornerBitmap(imageView, R.drawable.contact_default_user_photo);
		}
		else
		{
			UserPhotoLoader.getInstance().setImageView(imageView, model.getName(), getUserPhotoUrl(model), round);
		}
	}
	
	public static void setGroupPhoto(final ImageView imageView, String groupId)
	{
		setGroupPhoto(imageView, DGroupModel.getById(groupId));
	}

	public static void setGroupPhoto(final ImageView imageView, DGroupModel model)
	{
		setGroupPhoto(imageView, model, CommonStatic.ROUND_SIZE);
	}
	
	/**
	 * A non-null group goes to the contact API with type code 2; a null group gets the gray group
	 * icon.
	 */
	public static void setGroupPhoto(final ImageView imageView, DGroupModel model, int roundSize)
	{
		if (model != null)
		{
			ModuleApiManager.getContactApi().setAvatar(imageView, 2, model.getGroupId(), model.getName());
		}
		else 
		{
			FontBitmap.setDefaultCornerBitmap(imageView, R.drawable.contact_group_icon_gray);
			if (model != null && !TextUtils.isEmpty(model.getAvatar()))
			{
				ImageLoader.getInstance().displayImage(getGroupPhotoUrl(model), imageView, CommonStatic.genDisplayImageOptions(roundSize), new EmptyImageLoadingListener()
				{
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						FontBitmap.setDefaultCornerBitmap(imageView, R.drawable.contact_group_icon_gray);
					}
				});
			}
		}
	}
	
	public static String getGroupPhotoUrl(DGroupModel model)
	{
		return getGroupPhotoUrl(model, true);
	}
	
	/**
	 * Returns null for a null model; otherwise the stored avatar path goes through wrapPhotoUrl,
	 * so an empty avatar comes back unchanged rather than as a URL.
	 */
	public static String getGroupPhotoUrl(DGroupModel model, boolean withCompress)
	{
		if (model == null)
		{
			return null;
		}
		else
		{
			String remotePictureUrl = model.getAvatar();
			return wrapPhotoUrl(remotePictureUrl, withCompress);
		}
	}

	public static void setOrganizationPhoto(final ImageView imageView, String orgId)
	{
		setOrganizationPhoto(imageView, DOrganizationModel.getById(orgId));
	}
	
	/**
	 * A non-null organization goes to the contact API with type code 4; a null one gets the deep
	 * organization icon.
	 */
	public static void setOrganizationPhoto(final ImageView imageView, DOrganizationModel model)
	{
		if (model != null)
		{
			ModuleApiManager.getContactApi().setAvatar(imageView, 4, model.getOrgId(), model.getName());
		}
		else if (model != null && !TextUtils.isEmpty(model.getParentId()))
		{
			imageView.setImageResource(R.drawable.contact_organization_child_icon);
		}
		else
		{
			imageView.setImageResource(R.drawable.contact_organization_icon_deep);
		}
	}

	public static void setAccountPhoto(final ImageView imageView, String accountId)
	{
		setAccountPhoto(imageView, DAccountModel.getById(accountId));
	}
	
	public static void setAccountPhoto(final ImageView imageView, DAccountModel model)
	{
		setAccountPhoto(imageView, model, CommonStatic.ROUND_SIZE);
	}
	
	/**
	 * A non-null account goes to the contact API with type code 5; a null one gets the light
	 * account icon.
	 */
	public static void setAccountPhoto(final ImageView imageView, DAccountModel model, int roundSize)
	{
		if (model != null)
		{
			ModuleApiManager.getContactApi().setAvatar(imageView, 5, model.getAccountId(), model.getName());
		}
		else
		{
			FontBitmap.setDefaultCornerBitmap(imageView, R.drawable.contact_account_icon_light);
			if (model != null && !TextUtils.isEmpty(model.getIcon()))
			{
				ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getIcon()), imageView, CommonStatic.genDisplayImageOptions(roundSize), new EmptyImageLoadingListener()
				{
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						FontBitmap.setDefaultCornerBitmap(imageView, R.drawable.contact_account_icon_light);
					}
				});
			}
		}
	}
	
	public static String getUserPhotoUrl(DUserModel model)
	{
		return getUserPhotoUrl(model, true);
	}
	
	public static String getUserPhotoUrl(DUserModel model, boolean withCompress)
	{
		if (model == null)
		{
			return null;
		}
		else
		{
			String remotePictureUrl = model.getAvatar();
			return wrapPhotoUrl(remotePictureUrl, withCompress);
		}
	}
	
	/**
	 * Null or empty input is returned as is. Otherwise the path is turned into a full file URL by
	 * HttpRequestClient, and with compression the query parameters width=150 and then height=150
	 * are appended, asking the server for a 150 by 150 image.
	 */
	public static String wrapPhotoUrl(String photoUrl, boolean withCompress)
	{
		if(!TextUtils.isEmpty(photoUrl)){
			photoUrl = HttpRequestClient.getFileUrl(photoUrl);
			if(withCompress){
				photoUrl = RequestContext.appendQueryParam(photoUrl, "width", "150");
				photoUrl = RequestContext.appendQueryParam(photoUrl, "height", "150");
			}
		}
		
		return photoUrl;
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, then runs the follow or unfollow call on a
	 * new thread so the network request stays off the caller's thread. The dialog reports the
	 * outcome: success runs successAction, which may be null, through the dialog's callback, and
	 * any exception from the business call goes to the error message with no callback.
	 */
	public static void attentAccountUI(Context context, final String accountId, final boolean isAttent, final Method.Action successAction)
	{
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(isAttent ? "关注..." : "取消关注...");
		progressDialog.setCancelable(false);
		progressDialog.show(); 
		
		new Thread()
		{
			public void run() 
			{
				try {
					if(isAttent)
						ContactBusiness.attentAccount(accountId);
					else
						ContactBusiness.unAttentAccount(accountId);
					progressDialog.success("操作成功！", new Method.Action()
					{
						@Override
						public void invoke()
						{
							if(successAction != null)
								successAction.invoke();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					progressDialog.error("操作失败！", null);
				}
			}
		}.start();
	}
	
	/**
	 * The body starts with picture and secretLevel from the model, then every key of
	 * extendChangedData is copied over it. An extra key named "picture" or "secretLevel" therefore
	 * replaces the model's value. JSON and request exceptions propagate to the caller.
	 */
	public static JSONObject postUser(DUserModel userModel, JSONObject extendChangedData)throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("picture", userModel.getAvatar());
		jsonObject.put("secretLevel", userModel.getSecretLevel());
		if(extendChangedData != null)
		{
			Iterator<String> keyIterator = extendChangedData.keys();
			while (keyIterator.hasNext())
			{
				String key = keyIterator.next();
				Object val = extendChangedData.get(key);
				jsonObject.put(key, val);
			}
		}
		// The user id is placed inside User('...') in the odata path, and the response is
		// requested as JSON.
		String url = String.format("odata/User('%s')?$format=json", userModel.getUserId());
		return HttpRequestClient.doRequest(url, HttpRequest.HttpType.PUT, jsonObject, null);
	}
	
	/**
	 * Sends the same kind of PUT, but always for the logged-in user's id, carrying only the
	 * password and the hasInitPassword flag.
	 */
	public static JSONObject initPassword(String passWord, int hasInitPassword)throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("password", passWord);
		jsonObject.put("hasInitPassword", hasInitPassword);
		String url = String.format("odata/User('%s')?$format=json", ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
		return HttpRequestClient.doRequest(url, HttpRequest.HttpType.PUT, jsonObject, null);
	}
	
	/**
	 * Only linkSetting is sent, so the other user fields are left out of this update.
	 */
	public static JSONObject initSettings(DUserModel userModel, String linkSetting)throws Exception
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("linkSetting", linkSetting);
		String url = String.format("odata/User('%s')?$format=json", userModel.getUserId());
		return HttpRequestClient.doRequest(url, HttpRequest.HttpType.PUT, jsonObject, null);
	}

	/**
	 * True only when the logged-in user's org id equals the org id of the locally stored user for
	 * userId; equals is called on the logged-in user's org id.
	 */
	public static boolean isGzmtrExternalSameOrg(String userId)
	{
		DUserModel compareUserModel = DUserModel.getUserById(userId);
		return ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId().equals(compareUserModel.getOrgId());
	}

	/**
	 * The lookup is deferred until subscription. A local hit emits that user once and completes. A
	 * miss subscribes the same subscriber directly to ContactService.getUserById, so that stream's
	 * items, errors and completion reach the caller.
	 */
	public static Observable<DUserModel> rxGetUserById(final String userId)
	{
		return Observable.create(new Observable.OnSubscribe<DUserModel>()
		{
			@Override
			public void call(Subscriber<? super DUserModel> subscriber)
			{
				DUserModel userModel = DUserModel.getUserById(userId);
				if (userModel == null)
				{
					ContactService.getUserById(userId).subscribe(subscriber);
				}
				else
				{
					subscriber.onNext(userModel);
					subscriber.onCompleted();
				}
			}
		});
	}

	public static Observable<Object> approveFriend(final ApplyFriendUserModel applyFriendUserModel)
	{
		// After the server approves, the map step writes three messages, already marked read, into
		// the local private chat with the target. These are the applicant's own text, then two
		// notices. Their send times are createdDate, +1 ms and +2 ms so they sort in that order: a
		// createdDate of 1000 gives 1000, 1001 and 1002.
		return ContactService.Instance.approveFriend(applyFriendUserModel.getTargetUserId(), true, null).map(new Func1<DataResult<Object>, Object>()
		{
			public Object call(DataResult<Object> dataResult)
			{
				try {
					MessageModel msgModel = createOtherApplyContentMsg(applyFriendUserModel);
					msgModel.setSendTime(applyFriendUserModel.getCreatedDate().getTime());
					msgModel.setCreatedTime(applyFriendUserModel.getCreatedDate().getTime());
                    msgModel.setIsRead(1);
					MessageService.getClient().receiveMessage(msgModel);
					msgModel = LinkMessageClient.createMsgModelStatic(null, applyFriendUserModel.getTargetUserId(),
							applyFriendUserModel.getTargetUserName(), 1, 0, String.format("以上是%s的留言",applyFriendUserModel.getTargetUserName()));
					msgModel.setSendTime(applyFriendUserModel.getCreatedDate().getTime() +1);
					msgModel.setCreatedTime(applyFriendUserModel.getCreatedDate().getTime());
					msgModel.setKeyword(msgModel.getContent());
                    msgModel.setIsRead(1);
					MessageService.getClient().receiveMessage(msgModel);
					msgModel = LinkMessageClient.createMsgModelStatic(null, applyFriendUserModel.getTargetUserId(),
							applyFriendUserModel.getTargetUserName(), 1, 0, String.format("你已同意了%s的好友请求，现在可以开始聊天了",applyFriendUserModel.getTargetUserName()));
					msgModel.setKeyword(msgModel.getContent());
					msgModel.setSendTime(applyFriendUserModel.getCreatedDate().getTime() +2);
					msgModel.setCreatedTime(applyFriendUserModel.getCreatedDate().getTime());
                    msgModel.setIsRead(1);
					MessageService.getClient().receiveMessage(msgModel);
					// The local user is marked as a friend only if already stored; a missing
					// record is left to the sync that follows.
					DUserModel userModel = DUserModel.getUserById(applyFriendUserModel.getTargetUserId());
					if (userModel != null)
					{
						userModel.setFriend(true);
						userModel.save();
					}
					// The server result is returned only when the sync succeeds. A failed sync, or
					// any exception above, is rethrown as a RuntimeException, which Rx delivers to
					// the subscriber as onError.
					if (ModuleApiManager.getContactApi().syncUserData()) {
						return dataResult.getR();
					} else {
						throw new RuntimeException("同步失败");
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Builds an incoming private text message from the target to the logged-in user, already sent
	 * and read, with a fresh id from RandomGUID. The keyword is generated last because
	 * generateKeyword reads the filled-in message.
	 */
	protected static MessageModel createOtherApplyContentMsg(ApplyFriendUserModel applyFriendUserModel)
	{
		MessageModel msg = new MessageModel();
		RandomGUID randomGUID = new RandomGUID();
		msg.setMsgId(randomGUID.valueAfterMD5);
		msg.setSendTime(applyFriendUserModel.getCreatedDate().getTime());
		msg.setCreatedTime(applyFriendUserModel.getCreatedDate().getTime());
		msg.setIsReceived(1);
		msg.setSendStatus(BaseMessageModel.MSG_SEND_STATUS_SUCCESS);
		msg.setIsRead(1);
		msg.setToId(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId());
		msg.setToName(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
		msg.setToType(1);
		msg.setFromId(applyFriendUserModel.getTargetUserId());
		msg.setFromName(applyFriendUserModel.getTargetUserName());
		msg.setFromType(1);
		msg.setTalkWithId(applyFriendUserModel.getTargetUserId());
		msg.setTalkWithName(applyFriendUserModel.getTargetUserName());
		msg.setTalkWithType(BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
		msg.setMsgType(BaseMessageModel.MSG_TYPE_TEXT);
		msg.setContent(applyFriendUserModel.getContent());
		msg.setKeyword(BaseMessageModel.generateKeyword(msg, ModuleApiManager.getAuthApi().getLoginInfo().getUserId()));
		return msg;
	}

	public static void AccountClickHandle(Activity activity,DAccountModel accountModel)
	{
		//已关注且type=2，进入聊天界面
		//否则直接打开对应应用
		if (accountModel.isFollow() && accountModel.getInvokeType() == 2) {
			// The chat is opened with the account id, the account name and type code 5.
			ModuleApiManager.getMsgCenterApi().goToActivityChat(activity,null, accountModel.getAccountId(), accountModel.getName(),5);
		} else {
			// Empty action parameters and an exception from the discovery invoke both end in the
			// same toast, so the user sees one error for either cause.
			if (TextUtils.isEmpty(accountModel.getActionParams())) {
				CMBaseApplication.Instance.postToast("打开出错，请检查服务号配置!", Toast.LENGTH_SHORT);
			} else {
				try {
					ModuleApiManager.getDiscoveryApi().invoke(activity, accountModel.getActionParams(), null);
				} catch (Exception e) {
					e.printStackTrace();
					CMBaseApplication.Instance.postToast("打开出错，请检查服务号配置!", Toast.LENGTH_SHORT);
				}
			}
		}
	}
}
