/*
 * Handles one incoming MessageModel. Control messages go to processAccountCtr, which parses the
 * JSON content and acts on "cmd": it saves a friend application or stores a blog message and
 * broadcasts it, then saves the message. When MESSAGE_WITH_CASUAL is set and the message comes
 * from the blog account, onProcess also reads a BlogMessage section from the INI-style action
 * param. It records the blog/message link and sets notifications on two tab menus. Both methods
 * return false on every path.
 */
package com.quaviro.sled.apns.processor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.BlogMessageModel;
import com.quaviro.sled.model.BlogMessageRefModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.util.IniReader;
import com.quaviro.sled.util.JsonUtil;

import java.util.Date;

import org.json.JSONObject;

public class AccountProcessor extends ProcessorBase{
	
	/**
	 * Codes matched against the JSON "cmd" value in processAccountCtr.
	 */
	protected final static int CMD_FRIEND_APPLY = 15;				// 申请添加好友
	protected final static int CMD_FRIEND_APPLY_APPROVE = 16;       // 批准好友申请
	
	public AccountProcessor(Context context){
		super(context);
	}
	
	@Override
	public boolean onProcess(MessageModel msg) {
		super.onProcess(msg);
		
		if(msg.getMsgType() == BaseMessageModel.MSG_TYPE_CTRL) {
			processAccountCtr(mContext, msg, true);
		}
		// Any Throwable in the blog-link step is printed and swallowed, so onProcess still returns
		// normally.
		try {
			if(ATCompileUtil.ATMicroBlog.MESSAGE_WITH_CASUAL) {
				DAccountModel blogAccountModle = DAccountModel.getBlogAccountModel();
				if(blogAccountModle != null){
					// Only messages whose talkWithId equals the blog account id are linked.
					if(blogAccountModle.getAccountId().equals(msg.getTalkWithId())) {
						String actionParamString = msg.getActionParam();
						if(!TextUtils.isEmpty(actionParamString)){
							IniReader iniReader = new IniReader(actionParamString);
							if(iniReader.containSection("BlogMessage")) {
								String blogId = iniReader.getValue("BlogMessage", "blogId");
								String msgId = msg.getMsgId();
								// The existence check means a repeated (blogId, msgId) pair adds
								// no second row and raises no second menu notification.
								if(!BlogMessageRefModel.isExists(blogId, msgId)) {
									BlogMessageRefModel.insert(blogId, msgId);
									TabActivity.setMenuNotifyStatic("com.quaviro.sled.fragment.DcMainFragment", ".");
									TabActivity.setMenuNotifyStatic("com.quaviro.sled.fragment.BlogMainFragment", ".");
								}
							}
						}
					}
				}
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean processAccountCtr(Context context, MessageModel msg, boolean needSendBr) {
		try {
			
	        // Content that is not a JSON object throws here and skips all dispatch, but the
	        // message is still saved at the end.
	        JSONObject json = new JSONObject(msg.getContent());
	        int cmd = JsonUtil.getInteger(json, "cmd"); 
	        JSONObject params = JsonUtil.getJSONObject(json, "params");
	        
	        String brief = JsonUtil.getString(json, "brief");
	        // A non-empty brief replaces the message keyword, and an empty one leaves it as is.
	        if (!TextUtils.isEmpty(brief)) {
	        	msg.setKeyword(brief);
	        }
	        switch (cmd) {
			
			case CMD_FRIEND_APPLY:	//申请添加好友
				{
					// If any of these keys is missing, getString throws, so no application record
					// is saved.
					String applyId = params.getString("applicantId");
					String applyName = params.getString("applicantName");
					String content = params.getString("content");
					
					if(ApplyFriendUserModel.isExists(applyId)) {
					}
					ApplyFriendUserModel applyFriendUserModel = new ApplyFriendUserModel();
					applyFriendUserModel.setTargetUserId(applyId);
					applyFriendUserModel.setTargetUserName(applyName);
					applyFriendUserModel.setContent(content);
					applyFriendUserModel.setReceiver(true);
					// The sender's send time becomes the record's creation date, read as epoch
					// milliseconds.
					applyFriendUserModel.setCreatedDate(new Date(msg.getSendTime()));
					applyFriendUserModel.save();
					}
					break;
				case 98:	// 微博消息
					{
						// Blog messages are deduplicated by msgId, so only the first copy is
						// stored and broadcast.
						From query = new Select().from(BlogMessageModel.class).where("msgId=?", msg.getMsgId());
						if(query.count() <= 0){
							BlogMessageModel blogMessageModel = new BlogMessageModel();
							blogMessageModel.loadFromJSONObject(new JSONObject(msg.getContent()));
							blogMessageModel.setMsgId(msg.getMsgId());
							blogMessageModel.save();
							Intent intent = new Intent(CommonStatic.ACTION_RECEIVE_ONE_BLOG_MSG);
							intent.putExtra("blogMessage", blogMessageModel);
							CMBaseApplication.Instance.sendLocalBroadcast(intent);
						}
					}
					break;
			default:
				break;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		// Placed after the try block, so the message is saved even when parsing or dispatch
		// failed.
		msg.save();
		return false;
	}
}
