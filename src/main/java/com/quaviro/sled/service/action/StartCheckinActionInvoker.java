/*
 * Starts the sign-in module, optionally pushing the result to one user or one group chosen by the
 * targetType and targetId parameters.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.StringUtil;

import java.util.ArrayList;

public class StartCheckinActionInvoker extends BaseActionInvoker {

	public StartCheckinActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() {
		boolean pushToListOnComplete = StringUtil.toBoolean(params.getProperty("pushToListOnComplete"));// 签到后是否直接跳转到签到列表
		
		//targetType = 1 推送到个人
		//targetType = 2 推送到群组
		//targetId 如果targetType = 1， targetId= "accountId"
		//targetId 如果targetType = 2， targetId= "groupId"
		int targetType = -1;
		String targetId = "";
		if (params.containsKey("targetType")) {
			// A present but non-numeric targetType throws NumberFormatException. targetId is read
			// only when targetType is present, so it stays "" otherwise.
			targetType = Integer.parseInt(params.getProperty("targetType"));
			targetId = params.getProperty("targetId");
		}
		
		if( targetType == -1){
			// pushToListOnComplete takes effect only in this untargeted call; both targeted calls
			// always pass false.
			ModuleApiManager.getSignInApi().startSignIn(context, null, pushToListOnComplete, null, null);
		}else{
			
			ArrayList<String> pushToUserIds = null; 
			ArrayList<String> pushToGroupIds = null;
			// A targetType other than -1, 1 or 2, for example 3, matches no branch and starts
			// nothing.
			if( targetType == 1){ //targetType = 1，则推送到个人
				pushToUserIds = new ArrayList<String>();
				pushToUserIds.add(targetId);
				ModuleApiManager.getSignInApi().startSignIn(context, null, false, pushToUserIds, pushToGroupIds);
			}else if( targetType == 2){ //targetType = 2则推送到群组
				pushToGroupIds = new ArrayList<String>();
				pushToGroupIds.add(targetId);
				// For a group, targetId is passed both as the second argument and as the only
				// group id, while the user list stays null.
				ModuleApiManager.getSignInApi().startSignIn(context, targetId, false, pushToUserIds, pushToGroupIds);
			}
		}		
	}
}
