package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.quaviro.sled.model.EmailInboxModel;
import com.quaviro.sled.model.MessageModel;

import java.util.List;

import javax.activation.MimeType;

/**
 * Message centre: chat navigation, unread state and sending. The send* methods share the leading
 * targetId, extra, targetName and targetType parameters, and targetType takes EnumData.ChatType
 * values in each of them.
 */
public interface IMessageCenterApi {
	/**
	 * 跳转到聊天界面
	 * @param activity  来源页面
	 * @param targetId		目标人id
	 * @param targetName	目标人 名称
	 * @param action		具体哪个界面跳入
	 * @param chatType		目标人id类型（EnumData.ChatType）
	 */
	void goToActivityChat(Activity activity, String targetId, String targetName, String action, int chatType);

	/**
	 * 消息未读提示
	 * @param context  来源页面
	 * @param appMsgList		所有未读消息
	 */
	void emailNotify(Context context, List<EmailInboxModel> appMsgList);

	/**
	 * 保持消息
	 * @param message
	 * @return
	 */
	boolean saveMessage(MessageModel message);

	/**
	 * 发送消息（多种类型）
	 * @param activity  来源页面
	 * @param targetId		目标人id
	 * @param extra			额外参数
	 * @param targetType	目标人id类型（EnumData.ChatType）
	 * @param targetName	多个目标人id组合成的字符串
	 * @param messageParam	多个目标人名称组合成的字符串,作为消息的参数
	 * @param translateLans	添加搜索信息时该项才会用到，其余为null
	 * @param mimeType	文件消息 EnumMimeType 类型
	 */
	void sendMsg(final Activity activity,
			final String targetId,
			final String extra,
			final String targetName,
			final int targetType,
			final String messageParam,
			final List<String> translateLans,
			final MimeType
					mimeType);

	/**
	 * 获取消息内容的对象
	 * @param extra			额外参数，如果targetType=ChatType.SINGLE，则填入全体聊天sessionId
	 * @param mMessageType	消息类型，
	 */
	MessageModel generateMsg(String extra, int mMessageType);

	/**
	 * 第一次进入已有的聊天界面 后刷新列表
	 */
	void sendImMsg(Context context, MessageModel message);

	/**
	 *	登录成功后 同步消息列表
	 */
	boolean syncAppMessageData();


	/**
	 * Acts on one message model, while the read-state setters below act on a whole target id or on
	 * every message.
	 */
	void setMessageVisible(MessageModel messageModel, boolean visible);

	/**
	 * 设置对应的圈子消息已读
	 * @param targetId
	 */
	void setTargetTalkWithIdMessageReaded(String targetId);

	/**
	 * 设置对应的圈子消息已读
	 * @param targetId
	 */
	void setTargetTalkWithIdMessageReadedWithTime(String targetId,long time);

	/**
	 * 设置所有消息已读
	 */
	void setMessageReaded();

	/**
	 * 发送文件（图片除外）
	 * @param fileName		文件名（含后缀）
	 * @param extra			额外参数，如果targetType=chatType.SINGLE，则填入全体聊天sessionId
	 * @param targetType	目标人id类型（EnumData.ChatType）
	 * @param targetName	多个目标人id组合成的字符串
	 */
	void sendFileMessage(Activity activity, String targetId, String extra, String targetName, int targetType,
			String fileName, String filePath, String fileType, String fileId, long fileSize);

	/**
	 * 发送文本信息
	 * @param extra			额外参数，如果targetType=chatType.SINGLE，则填入全体聊天sessionId
	 * @param targetType	目标人id类型（EnumData.ChatType）
	 * @param targetName	多个目标人id组合成的字符串
	 * @param text			文本内容
	 */
	void sendTxtMessage(Activity activity, String targetId, String extra, String targetName, int targetType,
			String text);

	/**
	 * 发送图片信息
	 * @param extra			额外参数，如果targetType=chatType.SINGLE，则填入全体聊天sessionId
	 * @param targetType	目标人id类型（EnumData.ChatType）
	 * @param targetName	多个目标人id组合成的字符串
	 * @param icon			图片url
	 */
	void sendImgMessage(Activity activity, String targetId, String extra, String targetName, int targetType,
			String icon);

	/**
	 * 发送消息 发送表情图片
	 *  @param extra			额外参数，如果targetType=chatType.SINGLE，则填入全体聊天sessionId
	 * @param targetType	目标人id类型（EnumData.ChatType）
	 *  @param play			播放内容
	 *  @param filePath		文件路径
	 *  @param fileSize		文件大小
	 */
	void sendDiskMessage(Activity activity, String targetId, String extra, String targetName, int targetType,
			String play, String filePath, String type, long fileSize);

	/**
	 * 发送消息
	 * @param extra			额外参数，如果targetType=chatType.SINGLE，则填入全体聊天sessionId
	 * @param targetType	目标人id类型（EnumData.ChatType）
	 * @param targetName	多个目标人id组合成的字符串
	 * @param text			文本内容
	 * @param contentType	文本类型（EnumData.MessageContentType）
	 */
	void sendMessage(Activity activity, String targetId, String extra, String targetName, int targetType, String text, int contentType);

	/**
	 * 跳转到消息首页
	 * @param context.
	 */
	void gotoMessageMain(Context context);

	/**
	 * 跳转到消息首页
	 * @param context.
	 * @param keepState
	 */
	void gotoMessageMain(Context context, boolean keepState);

	/**
	 * 跳转到群微博主页
	 * @param activity.
	 * @param dprtId.
	 * @param dprtName.
	 * @param from.
	 */
	void gotoGroupBlog(Activity activity, String dprtId, String dprtName,String from);

	/**
	 * 根据appCode设置我的应用头像
	 */
	void setAppMsgIcon(ImageView icon, String appCode);
}
