/*
 * A chat message record, mapped by ActiveAndroid to the "new_message" table and made Parcelable so
 * it can pass between components. Identity is the message id joined with the received flag.
 * equals, hashCode and getMsgLoadId all use that key, so the sent and received copies of one
 * message stay distinct. initWithCurrUser works out direction and conversation partner from the
 * sender and recipient fields, and generateKeyword turns a message into preview text. Most typed
 * getters re-parse the JSON held in mContent on every call and fall back to a fixed value when
 * parsing fails. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.quaviro.sled.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Key;
import com.activeandroid.annotation.Table;
import com.quaviro.sdk.message.R;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "new_message")
public class BaseMessageModel extends Model implements Parcelable {
	/**
	 * Top-level message type codes stored in mMsgType. The values are not contiguous (for example
	 * 14, 66, 96 to 99, 501), so code must switch on the named constants, not on ranges.
	 */
	public final static int MSG_TYPE_UNKONW = -1;

	public final static int MSG_TYPE_CTRL = 0;
	public final static int MSG_TYPE_TEXT = 1;
	public final static int MSG_TYPE_IMAGE = 2;
	public final static int MSG_TYPE_FILE = 3;			// 文件
	public final static int MSG_TYPE_AUDIO = 4;			// 音频
	public final static int MSG_TYPE_VIDEO = 5;			// 视频
	public final static int MSG_TYPE_VOICE = 6;			// 语音
	public final static int MSG_TYPE_LOCATION = 7;		// 地理位置
	public final static int MSG_TYPE_EVENT = 8;			// 事件
	public final static int MSG_TYPE_SHARED = 10;		// 网盘分享
	public final static int MSG_TYPE_COMMON_1 = 11;		// 公共应用1，即存在模板数据的消息
	public final static int MSG_TYPE_BULLETIN = 12;		// 通知公告
	public final static int MSG_TYPE_EVENT_WITH_UI = 13;	// 带有界面的事件
	public final static int MSG_TYPE_RPT = 97;			// 应用单向事件消息
	public final static int MSG_TYPE_MIX = 96;			// 混合消息
	public final static int MSG_TYPE_COMPLEX = 99; 		// 复杂消息：APP消息格式名称
	public final static int MSG_TYPE_ERROR = 98;		// 错误消息
	public final static int MSG_TYPE_CANCEL = 66;		// 撤回消息
	public final static int MSG_TYPE_NEW_DISK_SHARE = 14; //新网盘分享

	// 同步消息类型
	public final static int MSG_TYPE_PULL_LOAD_DATA = 501;
	// 消息同步结束
	public final static int MSG_TYPE_PULL_LOAD_DATA_END = 502;

	/**
	 * App subtype codes read from the "type" key of the content JSON by getAppMsgType. They reuse
	 * small numbers that clash with MSG_TYPE_* values, so compare them only with getAppMsgType,
	 * never with mMsgType.
	 */
	public final static int MSG_TYPE_APP_TXT = 0;// 文本
	public final static int MSG_TYPE_APP_HTML = 1;// HTML
	public final static int MSG_TYPE_APP_FORMAT = 2;// 格式化短文本
	public final static int MSG_TYPE_APP_LINEAR = 3;// 线性化格式化文本
	public final static int MSG_TYPE_APP_DISK_SHARED = 4;// 网盘分享
	public final static int MSG_TYPE_APP_RICHTTXT = 5;// HTML+JSON
	public final static int MSG_TYPE_APP_AUTO_ANSWER = 6;// 自动应答消息

	/**
	 * Values for mReceiptStatus; a new record starts at RECEIPT_STATUS_NORMAL.
	 */
	public final static int RECEIPT_STATUS_NORMAL = 0;// 正常消息
	public final static int RECEIPT_STATUS_REQUIRE = 1;// 回执消息 需要回执
	public final static int RECEIPT_STATUS_SENDING = 2;// 回执消息 回执中
	public final static int RECEIPT_STATUS_SENDED = 3;// 回执消息 回执完毕

	/**
	 * Conversation kinds stored in mTalkWithType; 3 is not defined. getTalkWithTypeByFromAndToType
	 * maps raw to/from type codes onto these.
	 */
	public final static int TALK_WITH_TYPE_SYS = 0;// 系统消息
	public final static int TALK_WITH_TYPE_PRIVATE = 1;// 私有会话
	public final static int TALK_WITH_TYPE_GROUP = 2;// 群组会话
	public final static int TALK_WITH_TYPE_ORG = 4;// 组织机构
	public final static int TALK_WITH_TYPE_ACCOUNT = 5;// 公众号

	/**
	 * Values for mSendStatus, which starts at SENDING for a new record.
	 */
	public final static int MSG_SEND_STATUS_SENDING = 1;// 发送中
	public final static int MSG_SEND_STATUS_FAIL = 2;// 发送失败
	public final static int MSG_SEND_STATUS_SUCCESS = 3;// 发送成功

	/**
	 * Integer flags used in place of booleans for columns such as is_read, is_received and
	 * is_voice_played, whose column default is "0".
	 */
	public final static int FALSE = 0;
	public final static int TRUE = 1;

	/**
	 * Two messages are equal when their id plus received flag, joined as strings, match. For
	 * example, id "m7" received (1) gives "m7 1" without the space, "m71", and the sender's copy
	 * gives "m70", so they are not equal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = false;
		if (obj == null)
			return isEqual;

		String thisLoadId = mMsgId + mIsReceived;
		String srcLoadId = ((BaseMessageModel)obj).getMsgId() + ((BaseMessageModel)obj).getIsReceived();
		isEqual = thisLoadId.equals(srcLoadId);
		return isEqual;
	}

	/**
	 * Same key string as equals and getMsgLoadId, which keeps hashing consistent with equality in
	 * sets and maps.
	 */
	@Override
	public int hashCode() {
		return (mMsgId + mIsReceived).hashCode();
	}

	/**
	 * Used for new records; every field starts at its declared default (send status SENDING,
	 * visible and counted as unread).
	 */
	public BaseMessageModel() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
	 * one place without the other shifts every later value. The two booleans come back from bytes,
	 * where 1 means true.
	 */
	public BaseMessageModel(Parcel in) {
		mMsgId = in.readString();
		mFromId = in.readString();
		mFromName = in.readString();
		mFromType = in.readInt();
		mToId= in.readString();
		mToName = in.readString();
		mToType = in.readInt();
		mMsgType = in.readInt();
		mSendTime = in.readLong();
		mContent = in.readString();
		mCreatedTime = in.readLong();
		mTalkWithId = in.readString();
		mTalkWithName = in.readString();
		mTalkWithType = in.readInt();
		mIsRead = in.readInt();
		mSendStatus = in.readInt();
		mFilePath = in.readString();
		mIsReceived = in.readInt();
		mKeyword = in.readString();
		mThumbnailPath = in.readString();
		mIsSyncMsg = in.readInt();
		mIsVoicePlayed = in.readInt();
		mLoadProg = in.readInt();
		mReceiptStatus = in.readInt();
		mFromCompany = in.readString();
		mToCompany = in.readString();
		mIsVisible = in.readByte() == 1;
		mIsCountUnread = in.readByte() == 1;
	}

	/**
	 * Short debug form with id, content and type only.
	 */
	public String toString() {
		String retStr = "MsgId: " + mMsgId + "; Content: " +mContent + "; MsgType: " + mMsgType;
		return retStr;
	}

	/**
	 * Builds the outbound wire JSON from sender, recipient, type and content only; local state
	 * such as read or send status is left out. With org.json, putting a null value removes the
	 * key, so null fields are simply absent. A JSONException is printed and the object built so
	 * far is still returned.
	 */
	public String getSendJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("msg_id", mMsgId);
			json.put("msg_type", mMsgType);
			json.put("from_company", mFromCompany);
			json.put("from_id", mFromId);
			json.put("from_name", mFromName);
			json.put("from_type", mFromType);
			json.put("to_company", mToCompany);
			json.put("to_id", mToId);
			json.put("to_name", mToName);
			json.put("to_type", mToType);
			json.put("content", mContent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * Builds the preview text for a conversation list. Report messages (MSG_TYPE_RPT) return null.
	 * Only private, group, org and account conversations get a body; any other talk type keeps "".
	 * For example, a group text "hi" from another member named Alex gives "Alex: hi", and the same
	 * text sent by the current user gives "我: hi".
	 */
	public static String generateKeyword(BaseMessageModel msg, String currLoginUserId) {
		if (msg.getMsgType() == MSG_TYPE_RPT) {
			return null;
		}

		String kw = "";
		switch(msg.getTalkWithType()) {
			case BaseMessageModel.TALK_WITH_TYPE_PRIVATE:
			case BaseMessageModel.TALK_WITH_TYPE_GROUP:
			case BaseMessageModel.TALK_WITH_TYPE_ORG:
			case BaseMessageModel.TALK_WITH_TYPE_ACCOUNT:
				// Chooses the body by message type; cases that set nothing leave kw as "".
				switch (msg.getMsgType()) {
					case BaseMessageModel.MSG_TYPE_AUDIO:// 音频
						kw = "[音频]";
						break;
					// Control and event messages get no body text.
					case BaseMessageModel.MSG_TYPE_CTRL:// 控制信息
					case BaseMessageModel.MSG_TYPE_EVENT:// 事件
						// 暂不处理这两种消息类型的关键字
						break;
					case BaseMessageModel.MSG_TYPE_FILE:// 文件
						kw = "[文件]";
						break;
					case BaseMessageModel.MSG_TYPE_IMAGE:// 图片
						kw = "[图片]";
						break;
					case BaseMessageModel.MSG_TYPE_TEXT:// 文本
					// Text and error messages show their raw content.
					case BaseMessageModel.MSG_TYPE_ERROR:// 错误消息
						kw = msg.getContent();
						break;
					case BaseMessageModel.MSG_TYPE_VIDEO:// 视频
						kw = "[视频]";
						break;
					case BaseMessageModel.MSG_TYPE_VOICE:// 语音
						kw = "[语音]";
						break;
					case BaseMessageModel.MSG_TYPE_LOCATION:// 位置信息
						kw = "[位置信息]";
						break;
					// Disk-share content is parsed as JSON and its "brief" value used; any parse
					// failure is printed and kw stays "".
					case BaseMessageModel.MSG_TYPE_SHARED:// 网盘分享
						try {
							String content = msg.getContent();
							JSONObject json = new JSONObject(content);
							kw = JsonUtil.getString(json, "brief");
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case BaseMessageModel.MSG_TYPE_BULLETIN:// 通知公告
						kw = msg.getTitle();
						break;
					// getAppBrief returns null when content has no "brief" or does not parse, so
					// kw can be null here and in the default branch.
					case BaseMessageModel.MSG_TYPE_COMMON_1:// 公共应用1，即存在模板数据的消息
						kw = msg.getAppBrief();
						break;
					// 新网盘分享消息
					case BaseMessageModel.MSG_TYPE_NEW_DISK_SHARE:
						// Reads a string resource through BaseApplication.Instance, so the
						// application instance must exist when this runs.
						kw = "[" + BaseApplication.Instance.getString(R.string._str_disk_name)+"文件]";
						break;
					// Mixed content is a JSON array of parts. Text parts add their content, image
					// parts add "[图片]", and other part types add nothing. For example,
					// [{"msg_type":1,"content":"hi"},{"msg_type":2}] gives "hi[图片]". kw is
					// assigned only after the loop, so an error in any part leaves kw at "".
					case BaseMessageModel.MSG_TYPE_MIX:// 混合消息
						try {
							StringBuilder sb = new StringBuilder();
							JSONArray jsonArray = new JSONArray(msg.getContent());
							int len = jsonArray.length();
							for (int i = 0; i < len; i++) {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								int msgType = jsonObject.getInt("msg_type");
								switch (msgType) {
									case BaseMessageModel.MSG_TYPE_TEXT:
										String content = jsonObject.getString("content");
										sb.append(content);
										break;
									case BaseMessageModel.MSG_TYPE_IMAGE:
										sb.append("[图片]");
										break;
								}
							}
							kw = sb.toString();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						kw = msg.getAppBrief();
						break;
				}
				break;
			default:
				break;
		}

		// Group and org previews are prefixed with the speaker; getFromId must be non-null here
		// because equals is called on it.
		if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP
				|| msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ORG) {
			if (msg.getFromId().equals(currLoginUserId)) {
				kw = "我: " + kw;
			} else {
				kw = msg.getFromName() + ": " + kw;
			}
		}

		// For account conversations, image and voice previews are replaced by the content's
		// msgTitle when it is non-empty; getMsgTitle returns "" otherwise, so the type label
		// stays.
		if (msg.getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {
			if (msg.getMsgType() == BaseMessageModel.MSG_TYPE_IMAGE || msg.getMsgType() == BaseMessageModel.MSG_TYPE_VOICE) {
				String msgTitle = msg.getMsgTitle();
				if (!TextUtils.isEmpty(msgTitle)) {
					kw = msgTitle;
				}
			}
		}

		return kw;
	}

	/**
	 * Same id-plus-received key used by equals and hashCode, usable as a lookup key.
	 */
	public String getMsgLoadId() {
		return mMsgId+mIsReceived;
	}

	public String getMsgId() {
		return mMsgId;
	}

	public void setMsgId(String mMsgId) {
		this.mMsgId = mMsgId;
	}

	public String getFromId() {
		return mFromId;
	}

	public void setFromId(String mFromId) {
		this.mFromId = mFromId;
	}

	public String getFromName() {
		return mFromName;
	}

	public void setFromName(String mFromName) {
		this.mFromName = mFromName;
	}

	public int getFromType() {
		return mFromType;
	}

	public void setFromType(int mFromType) {
		this.mFromType = mFromType;
	}

	public String getToId() {
		return mToId;
	}

	public void setToId(String mToId) {
		this.mToId = mToId;
	}

	public String getToName() {
		return mToName;
	}

	public void setToName(String mToName) {
		this.mToName = mToName;
	}

	public int getToType() {
		return mToType;
	}

	public void setToType(int mToType) {
		this.mToType = mToType;
	}

	public int getMsgType() {
		return mMsgType;
	}

	/**
	 * Parses content and returns its integer "type" (an APP_* subtype), or -1 when content is not
	 * JSON or lacks the key.
	 */
	public int getAppMsgType() {
		int type = -1;
		try {
			JSONObject json = new JSONObject(mContent);
			type = json.getInt("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return type;
	}

	public void setMsgType(int mMsgType) {
		this.mMsgType = mMsgType;
	}

	public long getSendTime() {
		return mSendTime;
	}

	public void setSendTime(long mSendTime) {
		this.mSendTime = mSendTime;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String mContent) {
		this.mContent = mContent;
	}

	public long getCreatedTime() {
		return mCreatedTime;
	}

	public void setCreatedTime(long mCreatedTime) {
		this.mCreatedTime = mCreatedTime;
	}

	public String getTalkWithCompany() {
		return mTalkWithCompany;
	}

	public void setTalkWithCompany(String mTalkWithCompany) {
		this.mTalkWithCompany = mTalkWithCompany;
	}

	public String getTalkWithId() {
		return mTalkWithId;
	}

	public void setTalkWithId(String mTalkWithId) {
		this.mTalkWithId = mTalkWithId;
	}

	public String getTalkWithName() {
		return mTalkWithName;
	}

	public void setTalkWithName(String mTalkWithName) {
		this.mTalkWithName = mTalkWithName;
	}

	public int getTalkWithType() {
		return mTalkWithType;
	}

	public void setTalkWithType(int mTalkWithType) {
		this.mTalkWithType = mTalkWithType;
	}

	// 根据发送者类型和接收者类型推算会话类型
	public int getTalkWithTypeByFromAndToType() {
		if (mToType == 2) {
			mTalkWithType = BaseMessageModel.TALK_WITH_TYPE_GROUP;
		}else if(mToType == 1) {
			if (mFromType == 1) {
				mTalkWithType = BaseMessageModel.TALK_WITH_TYPE_PRIVATE;
			}else if (mFromType == 5) {
				mTalkWithType = BaseMessageModel.TALK_WITH_TYPE_ACCOUNT;
			}
		}else if(mToType == 5) {
			mTalkWithType = BaseMessageModel.TALK_WITH_TYPE_ACCOUNT;
		} else if(mToType == 4) {
			mTalkWithType = BaseMessageModel.TALK_WITH_TYPE_ORG;
		}
		
		return mTalkWithType;
	}

	/**
	 * Derives direction and partner for the given user; from/to ids and types must already be set,
	 * and the from id must be non-null. For example, a private message sent by u1 to u2,
	 * initialised with u1, gets received FALSE and partner u2. A group message from u3 to g1,
	 * initialised with u1, gets received TRUE and partner g1.
	 */
	public void initWithCurrUser(String currUserId) {
		this.setIsReceived(getFromId().equals(currUserId) ? BaseMessageModel.FALSE : BaseMessageModel.TRUE);

		int talkWithType = getTalkWithTypeByFromAndToType();
		this.setTalkWithType(talkWithType);

		String talkWithCompany = getFromCompany();
		String talkWithId = getFromId();
		String talkWithName = getFromName();
		if (talkWithId.equals(currUserId)) {
			talkWithCompany = getToCompany();
			talkWithId = getToId();
			talkWithName = getToName();
		}
		this.setTalkWithCompany(talkWithCompany);
		this.setTalkWithId(talkWithId);
		this.setTalkWithName(talkWithName);
		// In group and org conversations the partner is always the recipient (the group or
		// organisation), even when the current user sent the message, overriding the choice made
		// above.
		switch(getTalkWithType()) {
			case BaseMessageModel.TALK_WITH_TYPE_GROUP:
				setTalkWithCompany(getToCompany());
				setTalkWithId(getToId());
				setTalkWithName(getToName());
				break;
			case BaseMessageModel.TALK_WITH_TYPE_ORG:
				setTalkWithCompany(getToCompany());
				setTalkWithId(getToId());
				setTalkWithName(getToName());
				break;
			default:
				break;
		}
	}

	public int getIsRead() {
		return mIsRead;
	}

	public void setIsRead(int mIsRead) {
		this.mIsRead = mIsRead;
	}

	public int getSendStatus() {
		return mSendStatus;
	}

	public void setSendStatus(int mSendStatus) {
		this.mSendStatus = mSendStatus;
	}

	public int getIsReceived() {
		return mIsReceived;
	}

	public void setIsReceived(int mIsReceived) {
		this.mIsReceived = mIsReceived;
	}

	public String getKeyword() {
		return mKeyword;
	}

	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public void setFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public String getThumbnailPath() {
		return mThumbnailPath;
	}

	public void setThumbnailPath(String mThumbNailPath) {
		this.mThumbnailPath = mThumbNailPath;
	}

	/**
	 * Not stored on the record: read from shared preferences keyed by mTalkWithId on each call, so
	 * it reflects pinning changes made elsewhere.
	 */
	public long getTopOrder() {
		return SharedPrefManager.getInstance(BaseApplication.Instance).getTalkWithIdTopOrder(mTalkWithId);
	}

	/**
	 * Messages this user sent (received flag 0) always report played, so only incoming voice
	 * messages can show as unplayed.
	 */
	public int getIsVoicePlayed() {
		return mIsReceived == 0 ? 1 : mIsVoicePlayed;
	}

	public void setIsVoicePlayed(int mIsVoicePlayed) {
		this.mIsVoicePlayed = mIsVoicePlayed;
	}

	public int getReceiptStatus() {
		return mReceiptStatus;
	}

	public void setReceiptStatus(int receiptStatus) {
		mReceiptStatus = receiptStatus;
	}

	public String getFromCompany() {
		return mFromCompany;
	}

	public void setFromCompany(String fromCompany) {
		mFromCompany = fromCompany;
	}

	public String getToCompany() {
		return mToCompany;
	}

	public void setToCompany(String toCompany) {
		mToCompany = toCompany;
	}

	public boolean getIsVisible() {
		return mIsVisible;
	}

	public void setIsVisible(boolean isVisible) {
		mIsVisible = isVisible;
	}

	public boolean isCountUnread() {
		return mIsCountUnread;
	}

	public void setCountUnread(boolean countUnread) {
		mIsCountUnread = countUnread;
	}

	public int getIsSyncMsg() {
		return mIsSyncMsg;
	}

	public void setIsSyncMsg(int mIsSyncMsg) {
		this.mIsSyncMsg = mIsSyncMsg;
	}

	public int getLoadProg() {
		return mLoadProg;
	}
	public void setLoadProg(int prog) {
		mLoadProg = prog;
	}

	public boolean isNeedShowTime() {
		return mNeedShowTime;
	}

	public void setNeedShowTime(boolean needShowTime) {
		this.mNeedShowTime = needShowTime;
	}

	public int getFileStatus() {
		return mFileStatus;
	}

	public void setFileStatus(int status) {
		mFileStatus = status;
	}

	/**
	 * Transfer progress; carried through the parcel but not a table column.
	 */
	private int mLoadProg = 0;

	/**
	 * 是否为同步消息
	 */
	private int mIsSyncMsg;

	/**
	 * 关联的ThumbNail Path
	 */
	@Column(name = "thumbnail_path")
	private String mThumbnailPath;
	
	/**
	 * 会话标识符
	 */
	@Column(name = "talk_with_id")
	private String mTalkWithId;

	/**
	 * 关键字
	 * 
	 */
	@Column(name = "keyword")
	private String mKeyword;

	/**
	 * 消息发送状态
	 */
	@Column(name = "send_status")
	private int mSendStatus = MSG_SEND_STATUS_SENDING;

	/**
	 * 文件状态
	 */
	public static final int FILE_STATUS_NULL = 1;// 默认状态，未下载
	/**
	 * File status codes, not declared in numeric order; COMPLETED, DOWNLOADING and UPLOADING are
	 * the ones marked for the chat view.
	 */
	public static final int FILE_STATUS_DESTROY = 2;// 文件已销毁
	public static final int FILE_STATUS_DOWNLOAD_FAILED = 6;// 下载失败
	public static final int FILE_STATUS_UPLOAD_FAILED = 7;// 上传失败
	public static final int FILE_STATUS_COMPLETED = 3;// 会话框用，完成
	public static final int FILE_STATUS_DOWNLOADING = 4;// 会话框用，下载中
	public static final int FILE_STATUS_UPLOADING = 5;// 会话框用，上传中
	/**
	 * No column and not written to the parcel, so a reloaded or unparcelled record starts again at
	 * FILE_STATUS_NULL.
	 */
	private int mFileStatus = FILE_STATUS_NULL;

	/**
	 * 当前同一页消息列表是否需要显示消息时间
	 */
	private boolean mNeedShowTime = true;

	/**
	 * 是否是接受方
	 */
	@Column(defalut = "0", name = "is_received")
	private int mIsReceived = FALSE;

	/**
	 * 文件路径
	 */
	@Column(name = "file_path")
	private String mFilePath = null;

	/**
	 * 是否已读
	 */
	@Column(defalut = "0", name = "is_read")
	private int mIsRead = FALSE;

	/**
	 * 是否已播放（语音消息）
	 */
	@Column(defalut = "0", name = "is_voice_played")
	private int mIsVoicePlayed = FALSE;

	/**
	 * 消息回执状态
	 */
	@Column(defalut = "0", name = "receipt_status")
	private int mReceiptStatus = RECEIPT_STATUS_NORMAL;

	/**
	 * 发送者所在公司
	 */
	@Column(name = "from_company")
	private String mFromCompany;

	/**
	 * 接收者所在公司
	 */
	@Column(name = "to_company")
	private String mToCompany;

	/**
	 * 会话对方（播报号）所在公司
	 */
	@Column(name = "talk_with_company")
	private String mTalkWithCompany;

	/**
	 * 是否显示在会话消息列表中
	 */
	@Column(defalut = "1", name = "is_visible")
	private boolean mIsVisible = true;

	/**
	 * 是否计算未读信息
	 */
	@Column(defalut = "1", name = "is_count_unread")
	private boolean mIsCountUnread = true;

	/**
	 * 消息Id
	 */
	@Column(name = "msg_id")
	@Key
	private String mMsgId;

	/**
	 * 消息类型
	 */
	@Column(name = "msg_type")
	private int mMsgType;

	/**
	 * 消息发送者Id
	 */
	@Column(name = "from_id")
	private String mFromId;

	/**
	 * 消息接收者Id
	 */
	@Column(name = "to_id")
	private String mToId;

	/**
	 * 消息发送时间
	 */
	@Column(defalut = "0", name = "send_time")
	private long mSendTime;

	/**
	 * 消息内容
	 */
	@Column(name = "content")
	private String mContent;

	/**
	 * 消息创建时间
	 */
	@Column(defalut = "0", name = "created_time")
	private long mCreatedTime;

	/**
	 * 消息发送者姓名
	 */
	@Column(name = "from_name")
	private String mFromName;

	/**
	 * 消息发送者类型
	 */
	@Column(name = "from_type")
	private int mFromType;

	/**
	 * 消息接收者姓名
	 */
	@Column(name = "to_name")
	private String mToName;

	/**
	 * 消息接收者类型
	 */
	@Column(name = "to_type")
	private int mToType;

	/**
	 * 会话对方（播报号）名称
	 */
	@Column(name = "talk_with_name")
	private String mTalkWithName;

	/**
	 * 消息会话类型
	 */
	@Column(name = "talk_with_type")
	private int mTalkWithType;

	/**
	 * No file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * mTalkWithCompany, mFileStatus and mNeedShowTime are not written, so the receiving side gets
	 * null, FILE_STATUS_NULL and true for them. The order here must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mMsgId);
		dest.writeString(mFromId);
		dest.writeString(mFromName);
		dest.writeInt(mFromType);
		dest.writeString(mToId);
		dest.writeString(mToName);
		dest.writeInt(mToType);
		dest.writeInt(mMsgType);
		dest.writeLong(mSendTime);
		dest.writeString(mContent);
		dest.writeLong(mCreatedTime);
		dest.writeString(mTalkWithId);
		dest.writeString(mTalkWithName);
		dest.writeInt(mTalkWithType);
		dest.writeInt(mIsRead);
		dest.writeInt(mSendStatus);
		dest.writeString(mFilePath);
		dest.writeInt(mIsReceived);
		dest.writeString(mKeyword);
		dest.writeString(mThumbnailPath);
		dest.writeInt(mIsSyncMsg);
		dest.writeInt(mIsVoicePlayed);
		dest.writeInt(mLoadProg);
		dest.writeInt(mReceiptStatus);
		dest.writeString(mFromCompany);
		dest.writeString(mToCompany);
		// Booleans travel as single bytes, 1 or 0, matching the == 1 checks on read.
		dest.writeByte((byte) (mIsVisible ? 1 : 0));
		dest.writeByte((byte) (mIsCountUnread ? 1 : 0));
	}

	/**
	 * Required by the Parcelable contract; each element is rebuilt through the Parcel constructor.
	 */
	public static final Parcelable.Creator<BaseMessageModel> CREATOR = new Parcelable.Creator<BaseMessageModel>() {
		public BaseMessageModel createFromParcel(Parcel in) {
			return new BaseMessageModel(in);
		}

		public BaseMessageModel[] newArray(int size) {
			return new BaseMessageModel[size];
		}
	};
	
	//########################################BEGIN 文件消息如下属性进行公共封装########
	public String getMsgTitle() {
		try {
			JSONObject object = new JSONObject(getContent());
			if(object.has("msgTitle")) {
				LogPrint.debug(object.getString("msgTitle"));
				return object.getString("msgTitle");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 获取文件消息文件名
	 */
	public String getFileName() {
		// Complex messages of disk-share subtype keep the file at contents[0].content; all others
		// keep it at top level. The subtype check parses content a second time. Any missing key or
		// parse error gives null.
		String fileName = null;
		
		try {
			if(mMsgType == BaseMessageModel.MSG_TYPE_COMPLEX && getAppMsgType() == MSG_TYPE_APP_DISK_SHARED) {
				JSONObject jsonObject = new JSONObject(mContent);
				JSONArray array = jsonObject.getJSONArray("contents");
				JSONObject data = array.getJSONObject(0);
				JSONObject parame = data.getJSONObject("content");
				fileName = parame.getString("file_name");
			} else {
				JSONObject json = new JSONObject(mContent);
				fileName = json.getString("file_name");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fileName;
	}
	
	/**
	 * Same two layouts as getFileName, reading "size"; returns -1 on any failure, with nothing
	 * logged.
	 */
	public long getFileLength() {
		long size = -1;
		try {
			if(mMsgType == BaseMessageModel.MSG_TYPE_COMPLEX && getAppMsgType() == MSG_TYPE_APP_DISK_SHARED) {
				JSONObject jsonObject = new JSONObject(mContent);
				JSONArray array = jsonObject.getJSONArray("contents");
				JSONObject data = array.getJSONObject(0);
				JSONObject parame = data.getJSONObject("content");
				size = parame.getLong("size");
			} else {
				JSONObject json = new JSONObject(mContent);
				size = json.getLong("size");
			}
		} catch (Exception e) {
			
		}
		return size;
	}

	/**
	 * Same two layouts, reading "thumbnail"; null on failure.
	 */
	public String getThumbDiskId() {
		String diskId = null;
		
		try {
			if(mMsgType == BaseMessageModel.MSG_TYPE_COMPLEX && getAppMsgType() == MSG_TYPE_APP_DISK_SHARED) {
				JSONObject jsonObject = new JSONObject(mContent);
				JSONArray array = jsonObject.getJSONArray("contents");
				JSONObject data = array.getJSONObject(0);
				JSONObject parame = data.getJSONObject("content");
				diskId = parame.getString("thumbnail");
			} else {
				JSONObject json = new JSONObject(mContent);
				diskId = json.getString("thumbnail");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return diskId;
	}
	
	/**
	 * Same two layouts, reading "download_url"; null on failure.
	 */
	public String getDiskId() {
		String diskId = null;
		
		try {
			if(mMsgType == BaseMessageModel.MSG_TYPE_COMPLEX && getAppMsgType() == MSG_TYPE_APP_DISK_SHARED) {
				JSONObject jsonObject = new JSONObject(mContent);
				JSONArray array = jsonObject.getJSONArray("contents");
				JSONObject data = array.getJSONObject(0);
				JSONObject parame = data.getJSONObject("content");
				diskId = parame.getString("download_url");
			} else {
				JSONObject json = new JSONObject(mContent);
				diskId = json.getString("download_url");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return diskId;
	}
	
	/**
	 * Writes only the top-level key, the one the second branch of getThumbDiskId reads; if content
	 * is not a JSON object, mContent is left as it was.
	 */
	public void setThumbDiskId(String id) {
		try {
			JSONObject json = new JSONObject(mContent);
			json.put("thumbnail", id);
			mContent = json.toString();
		} catch (JSONException e) {
		}
	}
	
	/**
	 * Writes top-level "download_url" into mContent; mContent is unchanged if it does not parse.
	 */
	public void setDiskId(String id) {
		try {
			JSONObject json = new JSONObject(mContent);
			json.put("download_url", id);
			mContent = json.toString();
		} catch (JSONException e) {
		}
	}

	/**
	 * Writes top-level "size" into mContent; mContent is unchanged if it does not parse.
	 */
	public void setFileLength(long size) {
		try {
			JSONObject json = new JSONObject(mContent);
			json.put("size", size);
			mContent = json.toString();
		} catch (JSONException e) {
		}
	}
	
	//########################################END##########################################
	
	//########################################BEGIN 位置消息如下属性进行公共封装##########
	public String getLocAddr() {
		// Returns the trimmed "addr", or null when the key is missing, the value is blank, or
		// content does not parse.
		String string = null;
		try {
			JSONObject json = new JSONObject(mContent);
			if (json.has("addr")) {
				string = json.getString("addr");
				string = string.trim();
			}
			if (string == null || string.equals("")) {
				string = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return string;
	}
	
	/**
	 * Does not change mContent; it returns the updated JSON text, or null on a parse error, and
	 * the caller must store it with setContent.
	 */
	public String setLocAddr(String addr) {
		String string = null;
		try {
			JSONObject json = new JSONObject(mContent);
			json.put("addr", addr);
			string = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return string;
	}

	/**
	 * Returns "latitude", or -1.0 when the key is missing or content does not parse.
	 */
	public double getLocLatitude() {
		double locLatitude = -1.0d;
		try {
			JSONObject json = new JSONObject(mContent);
			locLatitude = json.getDouble("latitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return locLatitude;
	}

	/**
	 * Returns "longitude", or -1.0 when the key is missing or content does not parse.
	 */
	public double getLocLongitude() {
		double locLongitude = -1.0d;
		try {
			JSONObject json = new JSONObject(mContent);
			locLongitude = json.getDouble("longitude");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return locLongitude;
	}
	
	/**
	 * Starts from "location", which is returned if content does not parse and is passed to
	 * JsonUtil.getString as its fallback argument.
	 */
	public String getLocFrom() {
		String from = "location";
		try {
			JSONObject json = new JSONObject(mContent);
			from = JsonUtil.getString(json, "from", from);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return from;
	}
	
	//############################ END ##############################################

	//########################################BEGIN 事件消息 如下属性进行公共封装##########
	public int getActionType() {
		// Reads contents[0].action_type; returns 0 on any missing level or parse error.
		int actionType = 0;
		try {
			JSONObject json = new JSONObject(mContent);
			JSONArray jsonArray = json.getJSONArray("contents");
			JSONObject dataJson = jsonArray.getJSONObject(0);
			actionType = dataJson.getInt("action_type");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return actionType;
	}
	/**
	 * A top-level "action_param" wins; otherwise it reads contents[0].action_param. Returns null
	 * on failure.
	 */
	public String getActionParam() {
		String paramString = null;
		try {
			JSONObject json = new JSONObject(mContent);
			JSONArray jsonArray = null;
			if(json.has("action_param")) {
				paramString = json.getString("action_param");
			} else {
				jsonArray = json.getJSONArray("contents");
				JSONObject dataJson = jsonArray.getJSONObject(0);
				paramString = dataJson.getString("action_param");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paramString;
	}
	
	//############################ END ##############################################
	
	//########################################BEGIN App专属 如下属性进行公共封装########
	public int getAppInvokeType() {
		// invokeType is stored as text, trimmed and then parsed, so " 3 " gives 3. A missing key
		// (logged) or a non-numeric value gives -1.
		int invokeType = -1;
		try {// 参考App消息结构体
			JSONObject json = new JSONObject(mContent);
			if (json.has("invokeType")) {
				String tmp = json.getString("invokeType");
				tmp = tmp.trim();
				invokeType = Integer.valueOf(tmp);
			} else {
				LogPrint.debug("没有invokeType这个字段");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return invokeType;
	}

	/**
	 * Returns content's "brief", or null when missing or unparseable; generateKeyword relies on
	 * this for app previews.
	 */
	public String getAppBrief() {
		String brief = null;
		try {// 参考App消息结构体
			JSONObject json = new JSONObject(mContent);
			brief = json.getString("brief");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return brief;
	}
	/**
	 * Returns content's "title", or null when missing or unparseable; used for bulletin previews.
	 */
	public String getTitle() {
		String title = null;
		try {// 参考App消息结构体
			JSONObject json = new JSONObject(mContent);
			title = json.getString("title");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return title;
	}

	//############################ END ##############################################

	public static final String LOCAL_SYS_MSG_ID = "MSG_CTR_LOCAL_SYS_MSG";// 固定本地系统消息Id

	public static final String GRADE_MSG_ID_KEY = "GRADE_MSG_ID_KEY";
}
