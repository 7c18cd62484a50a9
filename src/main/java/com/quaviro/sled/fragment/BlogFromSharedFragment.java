/*
 * Lets a signed-in user forward content shared by another app to a contact, group or organization
 * picked in a selector. The content can be text, a link, JSON describing a typed item, or file
 * streams. onViewCreated sends users who are not logged in to the login screen; otherwise it opens
 * the contact selector, whose confirm dialog closes the selector. onActivityResult then reads the
 * chosen target and the launching intent and classifies the payload. It either hands the payload
 * to the message center or builds, saves and sends a message itself, and it finishes the hosting
 * screen once the result is handled.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.tcp.link.LinkMessageClient;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.CommonDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class BlogFromSharedFragment extends CMBaseFragment{
	protected IAuthApi authApi;
	public BlogFromSharedFragment(){
        // Used only for the login check in onViewCreated; the login screen itself is opened
        // through ModuleApiManager directly.
        this.authApi = ModuleApiManager.getAuthApi();
    }

	@Override
	protected View onCreateView2(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		// An empty View: nothing is drawn here, and all interaction happens in the selector and
		// its result.
		return new View(getActivity());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// A user who is not logged in gets a toast naming the app and is sent to login, and this
		// screen closes without opening the selector.
		if(!authApi.isLogin()){
			Toast.makeText(getActivity(), String.format("抱歉，请登录%s完成分享功能。", getResources().getString(R.string._app_name)), Toast.LENGTH_LONG).show();
			ModuleApiManager.getAuthApi().goLoginActivity(getActivity());

			finish();

		} else {

			ModuleApiManager.getContactApi().startContact2SingleSelectorActivity(getActivity(), 0, "分享到", 3,
					new IContactApi.OnSingleSelectedListener() {

						@Override
						public boolean onSelected(final Activity selectorActivity, String id, String name, Object model) {

							// Each pick opens a confirm dialog on top of the selector; confirming
							// closes the selector, and the outcome reaches onActivityResult.
							new CommonDialog(selectorActivity).showCommonDialog(
									"分享",
									false,
									String.format("确定要分享给：%s 吗？", name),
									"确定",
									new Method.Action1<String>() {

										@Override
										public void invoke(String t1) {
											selectorActivity.finish();
										}
									},
									new Method.Action() {

										@Override
										public void invoke() {
											// Cancelling only marks the selector's result as
											// RESULT_CANCELED and leaves it open, so
											// onActivityResult sends nothing unless RESULT_OK
											// comes back.
											selectorActivity.setResult(Activity.RESULT_CANCELED);
										}
									});

							return true;
						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK skips straight to the finish() at the end.
		if(resultCode == Activity.RESULT_OK) {
			try {

				// These extras come from the selector's result; the runtime class of model decides
				// the target type further down.
				String id = data.getStringExtra("id");
				String name = data.getStringExtra("name");
				Serializable model = data.getSerializableExtra("model");

				Intent intent = getIntent();
				String action = intent.getAction();
				String mimeTypeStr = intent.getType();

				MimeType mimeType = null;
				// A type that fails to parse leaves mimeType null, and both stream branches below
				// require it to be non-null.
				try {
					mimeType = new MimeType(mimeTypeStr);
				} catch (MimeTypeParseException e1) {
					e1.printStackTrace();
				}

				String text = intent.getStringExtra(Intent.EXTRA_TEXT);
				List<Uri> uris = new ArrayList<>();
				List<String> paths = new ArrayList<>();

				String title = null;
				String url = null;
				// content starts as the raw shared text; a msgType left null means the plain
				// message-center send path is taken.
				String content = text;
				String icon = null;
				String msgType=null;
				if(!StringUtil.isNullOrWhiteSpace(text)) {
					try {
						JSONObject jsonObject=new JSONObject(text);

						title = jsonObject.optString("title",null);
						url = jsonObject.optString("content",null);
						icon = jsonObject.optString("icon",null);
						msgType=jsonObject.optString("type","").toLowerCase();
					} catch (JSONException e) {
						e.printStackTrace();
						// Not JSON: treat the first visible link in the text as a shared website
						Matcher matcher = PatternUtil.LINK_FOR_VISIBLE_PATTERN.matcher(text);
						if(matcher.find()){
							msgType="website";
							url=matcher.toMatchResult().group();
							title=text.replace(url,"");
							content = title;
							paths.add(url);
						}
					}
				}

				// ACTION_SEND contributes its single EXTRA_STREAM uri if one is present;
				// ACTION_SEND_MULTIPLE contributes every uri in its list.
				if (Intent.ACTION_SEND.equals(action) && mimeType != null) {
					Bundle extras = intent.getExtras();
					if (extras.containsKey(Intent.EXTRA_STREAM)) {
						Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
						uris.add(uri);
					}
				} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && mimeType != null) {
					ArrayList<Uri> streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					uris.addAll(streamUris);
				}
				// Each uri is resolved to a filesystem path, and paths inside this app's own data
				// directory are dropped before forwarding.
				for (Uri uri : uris) {
					String path = getRealPath(uri);
					if (isPrivateAppFile(path)) {
						continue;
					}
					paths.add(path);
				}

				String code = null;
				String toUserId = id;
				String toUserName = name;
				// If model is none of the three types, targetType stays 0 and code stays null; an
				// organization target also leaves code null.
				int targetType = 0;
				if (model instanceof DUserModel) {
					targetType = BaseMessageModel.TALK_WITH_TYPE_PRIVATE;
					DUserModel userModel = (DUserModel) model;
					code = userModel.getECode();
				} else if (model instanceof DGroupModel) {
					targetType = BaseMessageModel.TALK_WITH_TYPE_GROUP;
					DGroupModel groupModel = (DGroupModel) model;
					code = groupModel.getECode();
				} else if (model instanceof DOrganizationModel) {
					targetType = BaseMessageModel.TALK_WITH_TYPE_ORG;
				}

				LogPrint.debug(getClass().getName(), String.format("mimeType:%s ,text:%s ,paths:%s", mimeType, content, paths));
				MessageModel message = null;

				// A null or "" type means no custom message: the message center sends the text,
				// paths and MIME type. The early return skips the save, send and result steps
				// below.
				if(TextUtils.isEmpty(msgType)) {
					// No custom message type: the message center sends the text and shared files
					ModuleApiManager.getMsgCenterApi().sendMsg(getActivity(), code, toUserId, toUserName, targetType, content, paths, mimeType);
					finish();
					return;
				}

				// A website without a url becomes a plain text message; with a url it becomes a
				// shared card carrying url, brief and msg_content.
				if("website".equals(msgType)) {
					if(StringUtil.isNullOrWhiteSpace(url)){
						message= LinkMessageClient.createMsgModelStatic(code, id, toUserName, targetType,BaseMessageModel.MSG_TYPE_TEXT,content);
					} else {
						JSONObject msgContent = new JSONObject();
						msgContent.put("url", url);
						msgContent.put("brief", "分享了一篇文章");
						msgContent.put("msg_content", content);
						message= LinkMessageClient.createMsgModelStatic(code, toUserId, toUserName, targetType,BaseMessageModel.MSG_TYPE_SHARED, msgContent.toString());
					}

				} else if("file".equals(msgType)) {
					// The extension and name are derived from the url; size is passed as 0.
					if(!StringUtil.isNullOrWhiteSpace(url)) {
						String fileExt = FileUtil.getFileExtentions(url);
						String fileName=FileUtil.getFileName(url);
						String fileContent = generateMsgDiskContent(fileExt,url, fileName, 0);

						message = LinkMessageClient.createMsgModelStatic(code, toUserId, toUserName, targetType, BaseMessageModel.MSG_TYPE_FILE, fileContent);
					}
				} else if("action".equals(msgType)) {
					// url is stored as action_params, and title fills both the title and dsec
					// keys.
					JSONObject jsonObject=new JSONObject();
					jsonObject.put("action_params",url);
					jsonObject.put("title",title);
					jsonObject.put("dsec",title);
					jsonObject.put("icon",icon);
					message = LinkMessageClient.createMsgModelStatic(code, toUserId, toUserName, targetType, BaseMessageModel.MSG_TYPE_COMMON_1, jsonObject.toString());
				} else if("picture".equals(msgType)) {
					if(!StringUtil.isNullOrWhiteSpace(icon)) {
						message = LinkMessageClient.createMsgModelStatic(code, toUserId, toUserName, targetType, BaseMessageModel.MSG_TYPE_IMAGE, icon);
					}
				} else if (!TextUtils.isEmpty(url)) {
					JSONObject msgContent = new JSONObject();
					msgContent.put("url", url);
					msgContent.put("brief", "分享了一篇文章");
					message= LinkMessageClient.createMsgModelStatic(code, toUserId, toUserName, targetType,BaseMessageModel.MSG_TYPE_SHARED, msgContent.toString());
				} else if(!StringUtil.isNullOrWhiteSpace(icon)) {
					message= LinkMessageClient.createMsgModelStatic(code, toUserId, toUserName, targetType,BaseMessageModel.MSG_TYPE_IMAGE, icon);
				} else {
					message= LinkMessageClient.createMsgModelStatic(code, toUserId, toUserName, targetType,BaseMessageModel.MSG_TYPE_TEXT,content);
				}
				// The message is saved before sending. Its id is then broadcast under msg_list
				// with ACTION_RECEIVE_ONE_MSG so that local listeners pick it up, and the message
				// goes back to the caller with RESULT_OK.
				message.save();
				MessageService.getClient().sendMessage(message);
				String[] messageIds = new String[]{message.getMsgId()};
				Intent broadcast = new Intent(CommonStatic.ACTION_RECEIVE_ONE_MSG);
				broadcast.putExtra("msg_list", messageIds);
				CMBaseApplication.Instance.sendLocalBroadcast(broadcast);
				BaseApplication.Instance.postToast("消息已发送！", Toast.LENGTH_SHORT);

				Intent retIntent = new Intent();
				retIntent.putExtra("message", message);
				getActivity().setResult(Activity.RESULT_OK, retIntent);
			} catch (Exception e) {
				// Any exception in the block shows a failure toast, and no result is set on the
				// activity.
				BaseApplication.Instance.postToast("分享失败！", Toast.LENGTH_SHORT);
				e.printStackTrace();
			}
		}
		// Reached for every result code, so the hosting screen always closes after the selector
		// returns.
		finish();
	}

	public static String generateMsgDiskContent(String fileExt, String url, String fileName, long size) {
		String fileContent = null;
		try {
			JSONObject jObj = new JSONObject();
			jObj.put("extension", fileExt);
			jObj.put("download_url", url);
			jObj.put("file_name", fileName);
			jObj.put("size", size);
			fileContent = jObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fileContent;
	}

	/**
	 * Both paths are made canonical, so ".." segments and symlinks cannot slip a file under the
	 * data directory unnoticed. Example: with dataDir /data/data/app, /data/data/app/files/x
	 * matches, while /data/data/app2/x does not because the separator is appended. A null path is
	 * kept; a path that cannot be resolved is treated as private and dropped.
	 */
	private boolean isPrivateAppFile(String path) {
		if (path == null) {
			return false;
		}
		try {
			String dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalPath();
			String filePath = new File(path).getCanonicalPath();
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	protected String getRealPath(Uri fileUrl) {
	    String filePath = fileUrl.getPath();
		if (fileUrl != null) {
			if (fileUrl.getScheme().toString().compareTo("content") == 0) {
				Cursor cursor = getContentResolver().query(fileUrl, null, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							int column_index = cursor.getColumnIndex("_data");
							if (column_index >= 0) {
								filePath = cursor.getString(column_index);
							}
						}
					} finally {
						cursor.close();
					}
				}
			} else if (fileUrl.getScheme().compareTo("file") == 0) {
				filePath = fileUrl.toString().replace("file://", "");
			}
		}
		return filePath;
	}
}
