/*
 * Turns a scripted share request into one of several share flows. invoke dispatches on the "key"
 * parameter. share shows an action sheet that routes to in-app chat or microblog sharing, opening
 * a link elsewhere, or copying it. The Share* methods hand a ShareContentBean built by
 * generateBean to the share SDK. params, context and extra are inherited. Every flow reports back
 * through extra when it is a Cordova CallbackContext, and the SDK-based flows share the callback
 * field, which posts a toast instead when there is none.
 */
package com.quaviro.sled.service.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.quaviro.sdk.share.Share;
import com.quaviro.sdk.share.ShareUI;
import com.quaviro.sdk.share.bean.ShareContentBean;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.tcp.link.MessageService;
import com.quaviro.sled.util.BingoUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ProgressDialog;

import java.util.Properties;

import org.apache.cordova.api.CallbackContext;

public class ShareActionInvoker extends BaseActionInvoker {

	public ShareActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() throws Exception {
		// Builds a call expression from the key parameter and passes it to Reflector.tryGet with
		// this invoker as the target; for example, key "ShareMore" gives "ShareMore()".
		Reflector.tryGet(this, params.getProperty("key") + "()");
		
	}
	
	public void share() {
		final ActionSheet actionSheet = new ActionSheet(context);
		// type is lower-cased, so "Website" and "website" both get the four-entry menu. Any other
		// value gets only the first two entries, so positions 2 and 3 can only come from a website
		// share.
		String type = params.getProperty("type").toLowerCase();
		String[] action;
		if ("website".equals(type)) {
			action = new String[] {"分享到聊天", "分享到动态", "在其他浏览器打开", "复制链接"};
		} else {
			action = new String[] {"分享到聊天", "分享到动态"};
		}
		actionSheet.show(action, new Method.Action1<Integer>() {
			
			@Override
			public void invoke(Integer pos) {
				actionSheet.hide();
				String title = params.getProperty("title");
				String content = params.getProperty("content");
				String icon = params.getProperty("icon");
				String command = params.getProperty("command");
				boolean isIntentShare = false;
				Intent intent = null;
				// Positions 0 and 1 return at once because their methods start their own
				// activities and report to extra themselves. Positions 2 and 3 act directly on
				// content, treating it as the link.
				switch (pos) {
				case 0:
					ShareToMessage();
					return;
				case 1:
					ShareToBlog();
					return;
				case 2:
					BingoUtil.openUrlWithOtherApp(context, content);
					break;
				case 3:
					ClipboardManager clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(content + " ");
					Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
					break;
				}
				if (isIntentShare) {
					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_TEXT, params.getProperty("json"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					((BaseActivity)context).startActivityForResult(intent, ((BaseActivity)context).new ActivityResultAction() {
						
						@Override
						public void run(Integer requestCode, Integer resultCode, Intent data) {
							if (extra instanceof CallbackContext) {
								if (resultCode == Activity.RESULT_OK) {
									((CallbackContext)extra).success();
								} else {
									((CallbackContext)extra).error("分享失败");
								}
							}
						}
					});
				}
			}
		});
	}
	
	public void ShareToMessage() {
		try {
			// The target activity is looked up by name at run time. If the class is absent, the
			// ClassNotFoundException is caught below and extra receives the failure message.
			Intent intent = new Intent(context, Class.forName("com.quaviro.sled.activity.BlogFromSharedActivityNormal"));
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			intent.putExtra(Intent.EXTRA_TEXT, params.getProperty("json"));
			((BaseActivity)context).startActivityForResult(intent, ((BaseActivity)context).new ActivityResultAction() {
				
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					// Any result other than OK, or a missing "message" extra, reports "分享失败".
					if (resultCode == Activity.RESULT_OK) { //选择好联系人发送消息
						// The result Intent's "message" extra carries the MessageModel to send. It
						// is saved before sendMessage is called, and the progress dialog stays up
						// until one of the two send actions fires.
						MessageModel message = data.getParcelableExtra("message");
						if (message != null) {
							message.save();
							final ProgressDialog progressDialog = new ProgressDialog(context);
							progressDialog.setMessage("正在发送消息..");
							progressDialog.show();
							// sendMessage takes a success action, then a failure action. Each
							// shows its result in the dialog first and resolves extra only from
							// the dialog's completion action, so the script callback waits until
							// the dialog finishes.
							MessageService.getClient().sendMessage(message, new Method.Action() {
								
								@Override
								public void invoke() {
									progressDialog.success("发送成功!", new Method.Action() {
										
										@Override
										public void invoke() {
											if (extra instanceof CallbackContext) {
												((CallbackContext)extra).success();
											}
										}
									});
								}
							}, new Method.Action() {
								
								@Override
								public void invoke() {
									progressDialog.error("发送失败!", new Method.Action() {
										
										@Override
										public void invoke() {
											if (extra instanceof CallbackContext) {
												((CallbackContext)extra).error("分享失败");
											}
										}
									});
								}
							});
						} else {
							if (extra instanceof CallbackContext) {
								((CallbackContext)extra).error("分享失败");
							}
						}
					} else {
						if (extra instanceof CallbackContext) {
							((CallbackContext)extra).error("分享失败");
						}
					}
				}
			});
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			if (extra instanceof CallbackContext) {
				((CallbackContext)extra).error("分享失败");
			}
		}
	}
	
	public void ShareToBlog() {
		try {
			// Uses the same launch pattern as ShareToMessage, but here only the result code
			// decides success or failure; no data is read from the result.
			Intent intent = new Intent(context, Class.forName("com.quaviro.sled.microblog.tweet.SharedToWbActivity"));
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
			intent.putExtra(Intent.EXTRA_TEXT, params.getProperty("json"));
			((BaseActivity)context).startActivityForResult(intent, ((BaseActivity)context).new ActivityResultAction() {
				
				@Override
				public void run(Integer requestCode, Integer resultCode, Intent data) {
					if (extra instanceof CallbackContext) {
						if (resultCode == Activity.RESULT_OK) {
							((CallbackContext)extra).success();
						} else {
							((CallbackContext)extra).error("分享失败");
						}
					}
				}
			});
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			if (extra instanceof CallbackContext) {
				((CallbackContext)extra).error("分享失败");
			}
		}
	}
	
	public void ShareMore() {
		ShareContentBean shareContentBean = generateBean(params);
		// ShareUI receives the bean's type, for example "Webpage" for a website share, along with
		// the bean; the outcome goes to callback.
		ShareUI shareUI = new ShareUI((BaseActivity) context);
		shareUI.share(shareContentBean.getType(), shareContentBean,callback);
	}
	
	protected void ShareWxFriend(){
		Share shareUI = new Share((BaseActivity) context);
		// Each of these five methods names one fixed channel string for Share instead of going
		// through ShareUI; they differ only in that string.
		shareUI.share("WXSceneSession", generateBean(params),callback);
	}
	protected void ShareWxSquar(){
		Share shareUI = new Share((BaseActivity) context);
		shareUI.share("WXSceneTimeline", generateBean(params),callback);
	}
	protected void ShareQZone(){
		Share shareUI = new Share((BaseActivity) context);
		shareUI.share("QZone", generateBean(params),callback);
	}
	protected void ShareQQFriend(){
		Share shareUI = new Share((BaseActivity) context);
		shareUI.share("QQ", generateBean(params),callback);
	}
	protected void ShareSina(){
		Share shareUI = new Share((BaseActivity) context);
		shareUI.share("weibo", generateBean(params),callback);
	}
	protected static ShareContentBean generateBean(Properties params){
		ShareContentBean contentBean = new ShareContentBean();
		// A missing type defaults to "text", and missing title, content, command and desc become
		// empty strings. icon stays null until the fallback below.
		String type = params.getProperty("type","text").toLowerCase();
		String title = params.getProperty("title","");
		String content = params.getProperty("content","");
		String icon = params.getProperty("icon");
		String command = params.getProperty("command","");
		String desc = params.getProperty("desc","");
		
		// A null or blank icon is replaced by the fixed logo URL, which becomes the thumbnail for
		// webpage and picture shares.
		if(StringUtil.isNullOrWhiteSpace(icon)){
			icon = "http://www.vendor.example/images/logo.png";
		}
		//网页类型
		if("website".equals(type)){
			contentBean.setType("Webpage");  
			contentBean.setTitle(title); 
			contentBean.setDesc(desc);
			contentBean.setThumbUrl(icon); 
			// If content does not pass isStartWithHTTP, the toast is posted but the bean is still
			// returned, with no jump or target URL set.
			if(HttpRequestClient.isStartWithHTTP(content)){
				contentBean.setJumpUrl(content); 
				contentBean.setTargetUrl(content);
			}else{
				BaseApplication.Instance.postToast("缺少目标url,请添加有效的content字段！", Toast.LENGTH_SHORT);
			}
			
		}
		//文件
		else if("file".equals(type)){
			contentBean.setType("File");  
			contentBean.setTitle(title); 
			contentBean.setDesc(desc);
			contentBean.setThumbUrl(content); //没有icon，设置为同content值
			contentBean.setFilePath(content); //文件取content值
			contentBean.setTargetUrl(content);
		}
		//图片类型
		else if("picture".equals(type)){
			contentBean.setType("ImageText");  
			contentBean.setTitle(title); 
			contentBean.setDesc(desc);
			contentBean.setThumbUrl(icon); 
			contentBean.setTargetUrl(content);
		}
		//文字
		else if("text".equals(type)){
			contentBean.setType("Text");  
			contentBean.setTitle(title); 
			// For text, the shared description is content; the desc parameter is ignored in this
			// branch.
			contentBean.setDesc(content);
			contentBean.setTargetUrl(content);
		}
		// A type outside the four handled values returns a bean with no type or fields set.
		return contentBean;
	}
	
	/**
	 * Shared by ShareMore and the five channel methods. Each outcome goes to the CallbackContext
	 * when extra is one, and otherwise becomes a toast; a cancel is reported to the script as an
	 * error.
	 */
	protected Share.Callback callback = new Share.Callback(){

		@Override
		public void onCancel() {
			if (extra instanceof CallbackContext) {
				((CallbackContext)extra).error("分享已取消");
			} else {
				showInfo("分享已取消");
			}
		}

		@Override
		public void onSuccess() {
			if (extra instanceof CallbackContext) {
				((CallbackContext)extra).success();
			} else {
				showInfo("分享成功");
			}
		}

		@Override
		public void onFail(String result) {
			if (extra instanceof CallbackContext) {
				((CallbackContext)extra).error(result);
			} else {
				showInfo(result);
			}
		}
		
		public void showInfo(String msg) {
			BaseApplication.Instance.postToast(msg,Toast.LENGTH_SHORT);
		}
	};
}
