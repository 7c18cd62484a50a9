/*
 * Holds app-wide constants: broadcast action names built from the package name, numeric codes for
 * file, request, disk, account and conversation types, and a few mutable static fields shared
 * across the app. Its only logic converts between conversation types and account types through a
 * lazily built pair list, and builds image display options for Universal Image Loader. Most action
 * constants read CMBaseApplication.Instance or BaseApplication.Instance while the class
 * initializes. The class therefore must not be loaded before the application's onCreate has set
 * those fields, because a null there makes class initialization fail.
 */
package com.quaviro.sled;

import android.text.TextUtils;
import android.util.Pair;

import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.DictModel;
import com.quaviro.sled.util.UnitConverter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommonStatic {

	/**
	 * AppGlobal.packageName is read once at class load and fixed into the constant, while most
	 * other actions call getPackageName on the application instance.
	 */
	public static final String ACTION_TEXT_CHANGED = AppGlobal.packageName + ".action_text_changed";
	/**
	 * Same value as ACTION_CLEAR_NOTIFICATION, so a filter for either action matches both.
	 */
	public static final String ACTION_APNS_CLEAR_NOTIFICATION =  CMBaseApplication.Instance.getPackageName() + ".action.CLEAR_NOTIFICATION";
	public static final String ACTION_RECEIVE_NEW_MESSAGE = CMBaseApplication.Instance.getPackageName() + ".action.ACTION_RECEIVE_NEW_MESSAGE";
	public static final String ACTION_MESSAGE_SEND_RESULT = CMBaseApplication.Instance.getPackageName() + ".action.ACTION_MESSAGE_SEND_RESULT";
	public static final String ACTION_MESSAGE_CENTER_UPDATE = CMBaseApplication.Instance.getPackageName() + ".action.MESSAGE_CENTER_UPDATE";
	public static final String ACTION_CONTACT_DATA_CHANGED = CMBaseApplication.Instance.getPackageName() + ".action.CONTACT_DATA_CHANGED";

	/**
	 * No dot comes before apns here: with package a.b the action is a.bapns.connect.changed.
	 */
	public static final String	ACTION_APNS_CONNECT_CHANGED = AppGlobal.packageName + "apns.connect.changed";

	public static final String ACTION_APNS_SEND_MSG = CMBaseApplication.Instance.getPackageName() + ".action.APNS_SEND_MSG";

	public static final String ACTION_APNS_STOP_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_STOP_SERVICE";
	public static final String ACTION_APNS_START_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_START_SERVICE";
	public static final String ACTION_APNS_HEARTBEAT_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_HEARTBEAT_SERVICE";
	public static final String ACTION_APNS_KEEP_ALIVE_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_KEEP_ALIVE_SERVICE";
	public static final String ACTION_APNS_RECONNECT_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_RECONNECT_SERVICE";
	public static final String ACTION_APNS_SEND_RPNTF_SERVICE = CMBaseApplication.Instance.getPackageName() + ".action.APNS_SEND_RPNTF_SERVICE";
	public static final String ACTION_START_RECEIVE_OFF_LINE_MSG = CMBaseApplication.Instance.getPackageName() +".action.START_RECEIVE_OFF_LINE_MSG";
	public static final String ACTION_END_RECEIVE_OFF_LINE_MSG = CMBaseApplication.Instance.getPackageName() +".action.END_RECEIVE_OFF_LINE_MSG";
	public static final String ACTION_CLEAR_NOTIFICATION = CMBaseApplication.Instance.getPackageName() + ".action.CLEAR_NOTIFICATION";
	public static final String ACTION_CHAT_TARGET_OFF_LINE = CMBaseApplication.Instance.getPackageName() + ".action.CHAT_TARGET_OFF_LINE_END";
	public static final String ACTION_BT_BROADCAST = CMBaseApplication.Instance.getPackageName() + ".action.BT_BROADCAST";

	public static final int APNS_CONNECT_CHANGED_RECONTENT = 0;
	public static final int APNS_CONNECT_CHANGED_CONTENTED = 1;
	public static final String APNS_CONNECT_CHANGED_INTENT_FLAG = "flag";

	/**
	 * IM file types take 0 to 5 and WB types take 6 to 11, so each code is unique across both
	 * groups.
	 */
	public static final int FILE_TYPE_IM_FILE = 0;
	public static final int FILE_TYPE_IM_VOICE = 1;
	public static final int FILE_TYPE_IM_VIDEO = 2;
	public static final int FILE_TYPE_IM_AUDIO = 3;
	public static final int FILE_TYPE_IM_ORIG_IMG = 4;
	public static final int FILE_TYPE_IM_THUMBNAIL_IMG = 5;
	public static final int FILE_TYPE_WB_FILE = 6;
	public static final int FILE_TYPE_WB_VOICE = 7;
	public static final int FILE_TYPE_WB_AUDIO = 8;
	public static final int FILE_TYPE_WB_VIDEO = 9;
	public static final int FILE_TYPE_WB_ORIG_IMG = 10;
	public static final int FILE_TYPE_WB_THUMBNAIL_IMG = 11;



	public static final String ACTION_LOGIN_SUCCESS = AppGlobal.packageName + ".action.login_success";
	public static final String ACTION_LOGOUT = AppGlobal.packageName + ".action.logout";
	public static final String ACTION_UPDATE_TOKEN = AppGlobal.packageName + ".action.update_token_success";
	public static final String ACTION_INVOKE_TIMER_TASK = AppGlobal.packageName + ".action.invoke_timer_task";
	public static final String ACTION_SINGLE_DEVICE = AppGlobal.packageName + ".action.single_device";

	public static final String ACTION_BULLETIN_DELETE = AppGlobal.packageName + ".action.bulletin_delete";
	public static final String ACTION_BULLETIN_READED = AppGlobal.packageName + ".action.bulletin_readed";

	public static final String ACTION_REFRESH_ONE_MSG = AppGlobal.packageName + ".action.refresh_one_msg";

	public static final String ACTION_SEND_MSG_RESPONSE = AppGlobal.packageName + ".com.apns.processor.SEND_MSG_RESPONSE";
	public static final String ACTION_RECEIVE_ONE_MSG = AppGlobal.packageName + ".com.apns.processor.RECEIVE_ONE_MSG";

	/**
	 * Uses BaseApplication.Instance rather than the CMBaseApplication field, so that field must
	 * also be set at class load; the same applies to ACTION_DISK_SORT_NAME.
	 */
	public static final String ACTION_MESSAGE_READED = BaseApplication.Instance.getPackageName() + ".action.MESSAGE_READED";
	public static final String ACTION_RECEIVE_ONE_BLOG_MSG = AppGlobal.packageName + ".com.apns.processor.RECEIVE_ONE_BLOG_MSG";

	/**
	 * Unlike the other actions, these four have no package prefix, so they are the same string in
	 * any package.
	 */
	public static final String ACTION_USER_CONTEXT_CHANGE = "action_user_context_change";
	public static final String ACTION_FORBID_LOAD_TOAST = "action_forbid_load_toast";
	public static final String ACTION_UNBIND_TOAST = "action_unbind_toast";
	public static final String ACTION_DEVICE_LOST_TOAST = "action_device_lost_toast";

	public static final String ACTION_MICROBLOG_TWEET = "com.quaviro.sled.intent.action.MicroblogEditActivity";


	/**
	 * Request codes run from 0 to 10 without repeats, so a result handler can tell them apart by
	 * value alone.
	 */
	public static final int REQUEST_CODE_GET_PIC = 0;
	public static final int REQUEST_CODE_GET_TOPIC = 1;
	public static final int REQUEST_CODE_TAKE_PHOTO = 2;
	public static final int REQUEST_CODE_GET_PROJECT = 3;
	public static final int REQUEST_CODE_BROWSER_PIC = 4;
	public static final int REQUEST_CODE_GET_LOCATON = 5; // 获取位置
	public static final int REQUEST_CODE_SELECT_USER = 6; // 选取用户
	public static final int REQUEST_CODE_GET_AT_TARGET = 7; // 选取@的用户
	public static final int REQUEST_CODE_SELECT_DISK_URL = 8; // 选取云盘文件url
	public static final int REQUEST_CODE_SELECT_LOCAL_FILE = 9; // 选取本地文件
	public static final int REQUEST_CODE_GET_LONG_WB = 10;
	/**
	 * Disk types and disk operation types both reuse values from 0 upward, so a value only has
	 * meaning together with the group it came from.
	 */
	public static final int DISK_DOCUMENT_TYPE = 0;
	public static final int DISK_DEPARTMENT_TYPE = 1;
	public static final int DISK_GOUP_TYPE = 2;
	public static final int DISK_SHARE_TYPE = 3; // 分享
	public static final int DISK_OPERATE_BROWSE_TYPE = 0; // 浏览
	public static final int DISK_OPERATE_SEND_MSG_TYPE = 1; // 发送聊天消息
	public static final int DISK_OPERATE_SAVE_TYPE = 2; // 保存文件
	public static final int DISK_OPERATE_LOOK_TYPE = 3; // 查看云盘
	public static final int DISK_OPERATE_CHOICE_TYPE = 4; // 选取
	public static final int DISK_OPERATE_UPLOAD_TYPE = 5; // 上传
	public static final int IMAGE_DEFINITION_ORIGINAL = 0; // 原图
	public static final int IMAGE_DEFINITION_HIGH = 1; // 高清
	public static final int IMAGE_DEFINITION_STANDARD = 2; // 标准

	/**
	 * Standard definition, value 2.
	 */
	public static final int IMAGE_DEFINITION_DEFAULT = IMAGE_DEFINITION_STANDARD; // 默认清晰度
	public static final int DISK_SAVE_LOCAL_TYPE = 0;
	public static final int DISK_SAVE_NET_TYPE = 1;
	public static final int DISK_SAVE_ID_TYPE = 2;

	/**
	 * Declared out of numeric order; the values are 0, 1 and 3 to 8.
	 */
	public static final int OPERATE_SAVE_LOCAL_FILE = 5; // 保存文件到本地
	public static final int OPERATE_SEND_CHOOSE_DISK_FILE = 4; // 发送选取网盘文件
	public static final int OPERATE_SEND_CHOOSE_LOCAL_FILE = 3; // 发送选取本地文件
	public static final int OPERATE_UPLOAD_CHOOSE_LOCAL_FILE = 1;// 文件上传选取本地文件
	public static final int OPERATE_EAMIL_CHOOSE_LOCAL_FILE = 0; // 邮箱选取本地文件
	public static final int OPERATE_BROWSE_DISK_FILE = 6; // 浏览文件
	public static final int OPERATE_EDIT_DISK_FILE = 7; // 编辑文件
	public static final int OPERATE_MOVE_DISK_FILE = 8; // 移动文件
	public static final String DISK_TARGET_TYPE_USER = "user";
	public static final String DISK_TARGET_TYPE_GROUP = "group";


	public static final String BROWSE_LOCAL_TYPE = "local";
	public static final String BROWSE_DISK_TYPE = "disk";

	/**
	 * Account types run from 0 to 3, while talk-with types are 1, 2, 4, 5 and 101. The two codes
	 * for the same kind differ and must be converted with the methods below.
	 */
	public static final int ACCOUNT_TYPE_USER = 0;// 用户类型
	public static final int ACCOUNT_TYPE_GROUP = 1;// 讨论组类型
	public static final int ACCOUNT_TYPE_ORG = 2;// 部门
	public static final int ACCOUNT_TYPE_PUBLIC = 3;// 公共号
	public static final int TALK_WITH_TYPE_USER = 1;// 用户类型
	public static final int TALK_WITH_TYPE_GROUP = 2;// 讨论组类型
	/**
	 * Shares the value 5 with TALK_WITH_TYPE_PUBLIC, so the conversion methods treat a 5 as the
	 * public account type.
	 */
	public static final int TALK_WITH_TYPE_COMPANY = 5;// 单位类型
	public static final int TALK_WITH_TYPE_ORG = 4;// 部门
	public static final int TALK_WITH_TYPE_PUBLIC = 5;// 公共号
	public static final int TALK_WITH_TYPE_ENTERPRISE = 101;

	public static long first = 0;

	public static BlogAccountModel currBlogAccount = null;

	public static final String BUSINESS_MAP_APP_CODE = "BusinessMap";

	/**
	 * Stays null until getContactTypeMap first builds it.
	 */
	protected static List<Pair<Integer, Integer>> CONTACT_TYPE_MAP;

	public static final String UNKONW_ECODE = "sole.com";

	public static boolean isRequestEnterpriseChanging = false;
	public static final String ACTION_TIME_INTERVAL_HTTPREQUEST="ACTION_TIME_INTERVAL_HTTPREQUEST";

	public static final String CHAT_AT_ALL = "全体成员";

	public static JSONObject currUserJson = null;

	public static final String ACTION_DISK_SORT_NAME = BaseApplication.Instance.getPackageName() + ".action.disk_sort_name";

	/**
	 * Falls back to a fixed id when the dictionary entry is empty, null or the literal string
	 * "null".
	 */
	public static String getDiskPublicGroupId(){
		String diskGroupId = DictModel.getValue("DISK_GROUP_ID");
		if(TextUtils.isEmpty(diskGroupId) || "null".equals(diskGroupId))
			diskGroupId = "a40de9d9-64d1-4e07-8866-f6dd265bdc5b";

		return diskGroupId;
	}


	/**
	 * Built on first use with four pairs of talk-with type and account type.
	 * TALK_WITH_TYPE_COMPANY and TALK_WITH_TYPE_ENTERPRISE get no pair of their own.
	 */
	protected static List<Pair<Integer, Integer>> getContactTypeMap() {
		if(CONTACT_TYPE_MAP == null) {
			CONTACT_TYPE_MAP = new ArrayList<Pair<Integer, Integer>>();
			CONTACT_TYPE_MAP.add(new Pair<Integer, Integer>(CommonStatic.TALK_WITH_TYPE_USER, CommonStatic.ACCOUNT_TYPE_USER));
			CONTACT_TYPE_MAP.add(new Pair<Integer, Integer>(CommonStatic.TALK_WITH_TYPE_GROUP, CommonStatic.ACCOUNT_TYPE_GROUP));
			CONTACT_TYPE_MAP.add(new Pair<Integer, Integer>(CommonStatic.TALK_WITH_TYPE_ORG, CommonStatic.ACCOUNT_TYPE_ORG));
			CONTACT_TYPE_MAP.add(new Pair<Integer, Integer>(CommonStatic.TALK_WITH_TYPE_PUBLIC, CommonStatic.ACCOUNT_TYPE_PUBLIC));
		}
		return CONTACT_TYPE_MAP;
	}

	/**
	 * Scans the pairs in order and stops at the first one whose talk-with type matches; if none
	 * matches, the result is ACCOUNT_TYPE_USER. Example: 4 gives 2, 5 gives 3, and 101 gives 0.
	 */
	public static int talkWithTypeToAccountType(int talkWithType) {
		int accountType = ACCOUNT_TYPE_USER;
		for(Pair<Integer, Integer> pair : getContactTypeMap()) {
			// The Integer is unboxed for this comparison, so values compare numerically.
			if(pair.first == talkWithType) {
				accountType = pair.second;
				break;
			}
		}
		return accountType;
	}

	/**
	 * Reverse lookup with TALK_WITH_TYPE_USER as the default: 2 gives 4, 3 gives 5, and an
	 * unmatched 9 gives 1.
	 */
	public static int accountTypeToTalkWithType(int accountType) {
		int tallWithType = TALK_WITH_TYPE_USER;
		for(Pair<Integer, Integer> pair : getContactTypeMap()) {
			if(pair.second == accountType) {
				tallWithType = pair.first;
				break;
			}
		}
		return tallWithType;
	}


	/**
	 * Computed once during class initialization from the application context. It is a non-final
	 * static, so other code can overwrite it.
	 */
	public static int ROUND_SIZE = (int) UnitConverter.applyDimension(CMBaseApplication.Instance, 1, 300) ;
	/**
	 * Each call builds a new options object that caches images in memory and on disk and draws
	 * them with corners rounded by roundSize pixels.
	 */
	public static DisplayImageOptions genDisplayImageOptions(int roundSize) {
		return new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
					.displayer(new RoundedBitmapDisplayer(roundSize))
					.build();
	}
}
