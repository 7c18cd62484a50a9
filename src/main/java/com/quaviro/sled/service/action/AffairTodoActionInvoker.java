/*
 * Opens the user's own work list, titled "我的工作". When the extra is a MessageModel, it first
 * gathers the taskId of each unread message in that message's conversation.
 */
package com.quaviro.sled.service.action;

import android.content.Context;

import com.activeandroid.query.Select;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.IniReader;

import java.util.ArrayList;
import java.util.List;

public class AffairTodoActionInvoker extends BaseActionInvoker {

	public AffairTodoActionInvoker(Context context) {
		super(context);
	}

	@Override
	public void invoke() throws Exception {
		ArrayList<String> unReadTaskIdList=null;
		if(extra instanceof MessageModel){
			MessageModel msgModel=(MessageModel) extra;
			String talkId = msgModel.getTalkWithId();
			unReadTaskIdList=new ArrayList<String>();
			// Selects messages with is_read=0 that share the talk_with_id. Each message's taskId
			// is read from its AffairTodo section, so a message without that key adds a null
			// entry.
			List<MessageModel> noReadList = new Select().from(MessageModel.class).where("talk_with_id=? and is_read=?",talkId,0).execute();
			for (MessageModel messageModel : noReadList) {
				String actionParamString = messageModel.getActionParam();
				String taskId = new IniReader(actionParamString).getValue("AffairTodo", "taskId");
				unReadTaskIdList.add(taskId);
			}
		}
		// If the extra was not a MessageModel, the list passed here is null rather than empty.
		ModuleApiManager.getTeamWorkApi().startMySelfWork(context,"我的工作",unReadTaskIdList);
	}

}
