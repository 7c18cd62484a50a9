/*
 * Declares the mail entry points: two screens that need only a Context, a compose screen given a
 * subject and recipient lists, and an unseen-mail count.
 */
package com.quaviro.sled.module;

import android.content.Context;

import com.quaviro.sled.model.EmailCcModel;
import com.quaviro.sled.model.EmailToModel;

import java.util.ArrayList;

public interface IEMailApi {

	void startEMail(Context context);

	void startGzEMail(Context context);
	/**
	 * 启动邮件信息发送
	 * @param oneToList
	 * @param ccList
	 */
	void startEMailSendActivity(Context context, String subject, String oneToList, ArrayList<EmailToModel> allToList,
			ArrayList<EmailCcModel> ccList);
	
	/**
	 * eMail未读消息数
	 */
	int checkUnseenEMail();
}
