/*
 * Creates groups, joins groups and changes group membership for the contact module. Creation
 * starts in one of two ways: from a multi-select contact picker intent, whose listener enforces
 * the member cap through maxPass and then calls the activity-based createGroup, or directly from
 * parameters. Both creation paths put the logged-in user first and run ContactBusiness.createGroup
 * on a worker thread behind a non-cancelable progress dialog. Joining takes the internal or
 * external path depending on whether ecode is empty; the internal path reuses updateGroup, then
 * resyncs group data and notifies observers. updateGroup builds a JSON body of add and del
 * actions, PUTs it, and throws CustomException when the server result fails.
 */
package com.quaviro.sled.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.content.ContentProvider;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroupHelper {

	/**
	 * 读取默认选中的用户列表
	 * @param params
	 * @return
	 */
	protected static ArrayList<String> getSelectedList(Properties params)
	{
		// Returns an empty list when params is null, lacks "userSelected" or holds malformed JSON;
		// on a parse error, ids added before the failing element are kept. Example: ["a","b"]
		// where only "a" exists locally yields ["a"].
		ArrayList<String> userSelectedList = new ArrayList<>();
		// 处理默认加载的用户
		if (params != null && params.containsKey("userSelected")) {
			try {
				JSONArray array = new JSONArray(params.getProperty("userSelected"));
				for (int i = 0; i < array.length(); i++) {
					// 这里校验用户在本公司，才选中
					if(DUserModel.getUserById(array.getString(i)) != null){
						userSelectedList.add(array.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return userSelectedList;
	}
	
	/**
	 * 创建群组，使用联系人选择器选择
	 * @param context
	 * @param params
	 * @return
	 */
	public static Intent makeCreateGroupIntent(final Context context, final Properties params) {
		// The logged-in user is hidden from the picker, so the creator cannot be toggled;
		// createGroup re-adds them at the front.
		ArrayList<String> userIgnoreList = new ArrayList<String>();
		userIgnoreList.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());

		IContactApi.SelectorParamContext param = new IContactApi.SelectorParamContext();
		param.setTitle("创建群组");
		param.setUserIgnoreList(userIgnoreList);
		param.setUserSelectedList(getSelectedList(params));
		param.setDataType(IContactApi.DATATYPE_USER);
		Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(context, param, new IContactApi.OnMulitSelectedListener() {
			@Override
			public boolean onSelectBefore(int selectCount, Object selectObj) {
				// isChecked is read reflectively from selectObj. The result is true only when the
				// item is currently unchecked and maxPass accepts selectCount, so an
				// already-checked item yields false.
				boolean unchecked = Reflector.get(selectObj, "isChecked").equals(false);
				return unchecked && !maxPass(context, selectCount);
			}
			@Override
			public boolean onSelected(Activity activity, IContactApi.MulitSelectedResultContext selectResult) {
				// Only starts the asynchronous creation; the selector activity is finished later
				// by the success action, not here.
				createGroup(activity, selectResult);
				return true;
			}
		});
		return intent;
	}

	/***
	 * 创建群组
	 * @param selectorActivity
	 * @param selectResult
	 */
	protected static void createGroup(final Activity selectorActivity, IContactApi.MulitSelectedResultContext selectResult) {
		try {
			final DUserModel loginUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
			final ArrayList<SelectorModel> selectedList = selectResult.getUserList();
			// 会自动将登录用户加上，所以这里先去掉，然后添加到第一个
			selectedList.remove(new SelectorModel(loginUserModel));
			// If the creator was the only member, nothing is created and a toast asks for more
			// members.
			if (selectedList.size() == 0) {
				Toast.makeText(selectorActivity, selectorActivity.getResources().getString(R.string.contact_group_create_please_select), Toast.LENGTH_LONG).show();
			} else {
				selectedList.add(0, new SelectorModel(loginUserModel));

				final ProgressDialog progressDialog = new ProgressDialog(selectorActivity);
				progressDialog.setMessage(selectorActivity.getResources().getString(R.string.contact_data_posting));
				progressDialog.setCancelable(false);
				progressDialog.show();

				// ContactBusiness.createGroup runs on this worker thread. The success action
				// returns the new group's JSON under groupJson with RESULT_OK and finishes the
				// selector.
				new Thread() {
					public void run() {
						try {
							final DGroupModel groupModel = ContactBusiness.createGroup(selectedList);

							progressDialog.success("创建成功！", new Method.Action() {
								public void invoke() {
									Intent intent = new Intent();
									intent.putExtra("groupJson", groupModel.toJSON().toString());
									selectorActivity.setResult(Activity.RESULT_OK, intent);
									selectorActivity.finish();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// The message comes from CustomException.formatMessage with a
							// fallback, and the selector stays open.
							progressDialog.error(CustomException.formatMessage(e, "操作失败！"),null);
						}
					}
				}.start();
			}
		}catch (Exception e)
		{
			// Failures during setup, such as the login-info lookup, are only logged and no dialog
			// is shown.
			e.printStackTrace();
		}

	}

	/**
	 * 创建群
	 * @param context
	 * @param isThirdGroup
	 * @param params
	 * @param callback
	 */
	public static void createGroup(final Context context, boolean isThirdGroup, Properties params, Method.Action1<JSONObject> callback) {
		try {
			final DUserModel loginUserModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
			// Unlike the selector path, the list passed on holds only the logged-in user, together
			// with params and isThirdGroup.
			final ArrayList<SelectorModel> selectedList = new ArrayList<>();
			// 登录用户作为第一个成员
			selectedList.add(0, new SelectorModel(loginUserModel));

			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getResources().getString(R.string.contact_data_posting));
			progressDialog.setCancelable(false);
			progressDialog.show();

			new Thread() {
				public void run() {
					try {
						final DGroupModel groupModel = ContactBusiness.createGroup(selectedList, params, isThirdGroup);
						progressDialog.success("创建成功！", new Method.Action() {
							public void invoke() {
								// The callback receives the group JSON only after the dialog
								// reports success; on failure it is never invoked.
								callback.invoke(groupModel.toJSON());
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
						progressDialog.error(CustomException.formatMessage(e, "操作失败！"),null);
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断群组人数上限。
	 * @param context
	 * @param selectCount
	 * @return
	 */
	public static boolean maxPass(Context context, int selectCount){
		boolean result = true;
		// A cap of zero or less disables the limit. Example: with a cap of 50, a selectCount of 51
		// shows a toast and returns false, while 50 returns true.
		final int max_group_count = ATCompileUtil.ATContact.MAX_GROUP_USER_COUNT;
		if (max_group_count > 0 && selectCount > max_group_count){
			Toast.makeText(context,
					String.format("群组最大限制人数%s人", max_group_count), Toast.LENGTH_LONG).show();
			result = false;
		}

		return result;
	}
	
	/**
	 * 加入群
	 * @param context
	 * @param guid
	 * @param uId
	 */
	public static void joinGroup(Context context, String guid, String uId){
		// A null ecode routes the call to the internal-company path.
		joinGroup(context, null, guid, uId);
	}
	
	/**
	 * 加入群
	 * @param context
	 * @param ecode
	 * @param guid
	 * @param uId
	 */
	public static void joinGroup(Context context,  String ecode,String guid, String uId){
		// A null or empty ecode means the group belongs to the current company.
		if(TextUtils.isEmpty(ecode)){
			joinInternalCompanyGroup(context, guid, uId);
		}else{
			joinExtarnalCompanyGroup(context, ecode, guid);
		}
	}
	
	/**
	 * 加入本企业群
	 */
	protected static void joinInternalCompanyGroup(Context context, final String groupId, final String uId) {
		try {
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.contact_data_posting));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			new Thread(){
				// ex carries any worker-thread failure over to the UI runnable; null means
				// success.
				Exception ex;
				public void run() {
					try {
						String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
						List<String> addUsers = new ArrayList<String>();
						// When uId is null or whitespace, the logged-in user joins the group
						// themselves.
						if(!StringUtil.isNullOrWhiteSpace(uId))
							addUsers.add(uId);
						else
							addUsers.add(userId);
						// updateGroup throws on a server failure, which skips the sync, the
						// notifications and the invalid-id cleanup.
						updateGroup(groupId, addUsers, null, null, null);
						// Local group data is resynced before the change notifications, so
						// observers read the new membership.
						if(!ModuleApiManager.getContactApi().syncGroupData()){
							throw new CustomException("同步群组失败！");
						}
						
						Model.notifyDChange(DGroupModel.class);
						Model.notifyDChange(DGroupUserRelationModel.class);
						
						Cache.getContext().getContentResolver().notifyChange(ContentProvider.createDUri(DGroupModel.class, null), null);
						// The invalid-group mark for groupId is cleared only after the whole join
						// succeeds.
						SharedPrefManager.getInstance(CMBaseApplication.Instance).removeInvalidGroupId(groupId);
					} catch (Exception e) {
						ex = e;
						e.printStackTrace();
					}
					
					// The outcome is posted to the UI handler in every case, so the dialog always
					// ends in either success or error.
					BaseApplication.uiHandler.post(new Runnable() {
						public void run() {
							if(ex == null){
								progressDialog.success("提交成功！", null);
							}else{
								progressDialog.error(CustomException.formatMessage(ex, "提交失败！"),null);
							}
						}
					});
				};
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加入外企业群
	 */
	protected static void joinExtarnalCompanyGroup(Context context, final String sCode, final String groupId) {
		try {
			final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.contact_data_posting));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			new Thread(){
				Exception ex;
				public void run() {
					try {
						// Posts eCode and groupId; the response field joinPublishedGroup is parsed
						// into a DataResult.
						String urlEM = "odata/joinPublishedGroup?$format=json";
						JSONObject param = new JSONObject();
						param.put("eCode", sCode);
						param.put("groupId", groupId);
						JSONObject json = HttpRequestClient.doRequest(urlEM, HttpRequest.HttpType.POST, param, null);
						DataResult<JSONObject> result = new DataResult<JSONObject>();			
						result.init(json.getString("joinPublishedGroup"));
						if(result.isS()){
							//同步外部企业组织后，再同步群组成员
							if(!ModuleApiManager.getContactApi().syncUserData()){
								throw new Exception("同步用户数据失败！");
							}
							if(!ModuleApiManager.getContactApi().syncGroupData()){
								throw new Exception("同步群组数据失败！");
							}
							
							Cache.getContext().getContentResolver().notifyChange(ContentProvider.createDUri(DGroupModel.class, null), null);
						} else {
							// A failed result reports its server message as the error.
							throw new Exception(result.getM());
						}
					} catch (Exception e) {
						ex = e;
						e.printStackTrace();
					}
					
					BaseApplication.uiHandler.post(new Runnable() {
						public void run() {
							if(ex == null){
								progressDialog.success("提交成功！", null);
							}else{
								// Unlike the internal path, this shows the raw exception message
								// with no fallback text.
								progressDialog.error(ex.getMessage(), null);
							}
						}
					});
				};
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 修改群组
	 * @param groupId 群ID
	 * @param addUsers 添加的用户ID
	 * @param delUsers 移除的用户ID
	 * @throws Exception
	 */
	public static JSONObject updateGroup(String groupId, List<String> addUsers, List<String> delUsers, List<SelectorModel> addUErnalUsers, List<SelectorModel> delUErnalUsers) throws Exception{
		DataResult<String> result = new DataResult<>();
		// The preset message remains only if init does not replace it.
		result.setM("操作失败！");
		String url = "odata/updateGroup?$format=json";
		JSONObject param = new JSONObject();
		JSONObject groupJSON = new JSONObject();
		JSONObject groupObject = new JSONObject();
		JSONArray usersArray = new JSONArray();
		// The inner object is serialized to a string and nested under "group". Example: addUsers
		// ["u1"] and delUsers ["u2"] give users
		// [{"userId":"u1","action":"add"},{"userId":"u2","action":"del"}].
		groupJSON.put("group", groupObject);
		groupJSON.put("users", usersArray);
		groupObject.put("groupId", groupId);
		// Null lists are skipped, and adds are placed before deletes in the array.
		if(addUsers != null){
			for (String id : addUsers) {
				JSONObject userJSON = new JSONObject();
				userJSON.put("userId", id);
				userJSON.put("action", "add");
				usersArray.put(userJSON);
			}
		}
		if(delUsers != null){
			for (String id : delUsers) {
				JSONObject userJSON = new JSONObject();
				userJSON.put("userId", id);
				userJSON.put("action", "del");
				usersArray.put(userJSON);
			}
		}
		param.put("group", groupJSON.toString());
		// The whole param is sent as a string in a PUT request; the response's updateGroup field
		// holds the result.
		JSONObject json = HttpRequestClient.doRequest(url, HttpRequest.HttpType.PUT, param.toString(), null);
		result.init(json.getString("updateGroup"));
		if(result.isS()){
			// On success a change broadcast goes out for groupId, and the result payload from getR
			// is parsed and returned as JSON.
			DGroupModel.sendGroupChangedBroadcast(groupId);
			
			return new JSONObject(result.getR());
		}else{
			throw new CustomException(result.getM());
		}
	}
}
