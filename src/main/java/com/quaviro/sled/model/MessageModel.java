/*
 * Holds one conversation-list entry, stored in the new_message table, on top of BaseMessageModel's
 * message fields. It adds four display-only fields that updateForUI fills from the unread count,
 * the input draft, stored hints and the group or account mute setting. parseJsonToMessage builds
 * an entry from a JSON string and then calls initVisible to set visibility. compareTo sorts
 * entries by top order, then by the later of send time and draft save time, both newest first. The
 * Parcelable support delegates to the BaseMessageModel parcel constructor, and toDModel converts
 * through the model's JSON form.
 */
package com.quaviro.sled.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.activeandroid.annotation.Table;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.dao.ChatMsgDraftManager;
import com.quaviro.sled.dao.ChatMsgHintBusinessCenterAccountManager;
import com.quaviro.sled.dao.ChatMsgHintManager;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.dao.R;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.raizlabs.android.dbflow.structure.container.CompatJSONModel;

import org.json.JSONObject;

@Table(name="new_message")
public class MessageModel  extends BaseMessageModel implements Parcelable, Comparable<BaseMessageModel> {
    /**
     * Filled only by updateForUI; when the conversation is muted it is also written into the
     * content as a prefix.
     */
    private int unreadCountForUI;
    /**
     * Label chosen by updateForUI from the draft, the stored hint or the business-account hint,
     * whichever has the newest save time.
     */
    private String hintForUI;
    private String contentForUI;
    private boolean isNoDisturbingForUI;

    /**
     * Converts by serializing this model with toJsonObject and letting CompatJSONModel build a
     * DMessageModel from that JSON, so both types depend on the same JSON keys.
     */
    public DMessageModel toDModel() {
        CompatJSONModel<DMessageModel> compatDModel = new CompatJSONModel<DMessageModel>(toJsonObject(), DMessageModel.class);
        return compatDModel.toModel();
    }

    public MessageModel() {

    }
    /**
     * Used by CREATOR; all field reading is done in BaseMessageModel.
     */
    public MessageModel(Parcel parcel) {
        super(parcel);
    }

    public int getUnreadCountForUI() {
        return unreadCountForUI;
    }

    public void setUnreadCountForUI(int unreadCountForUI) {
        this.unreadCountForUI = unreadCountForUI;
    }

    public String getHintForUI() {
        return hintForUI;
    }

    public void setHintForUI(String hintForUI) {
        this.hintForUI = hintForUI;
    }

    public String getContentForUI() {
        return contentForUI;
    }

    public void setContentForUI(String contentForUI) {
        this.contentForUI = contentForUI;
    }

    public boolean isNoDisturbingForUI() {
        return isNoDisturbingForUI;
    }

    public void setNoDisturbingForUI(boolean isNoDisturbingForUI) {
        this.isNoDisturbingForUI = isNoDisturbingForUI;
    }

    /**
     * Recomputes all four display fields from current stored state, so call it before reading
     * them. Each field is reset first so a previous call's hint or mute flag cannot linger.
     */
    public void updateForUI() {
        unreadCountForUI = MessageOperateApi.getUnreadByTalkWithId(getTalkWithId());
        hintForUI = null;
        isNoDisturbingForUI = false;

        // The system tip text is kept only for the local system message id; every other message
        // shows its keyword.
        contentForUI = BaseApplication.Instance.getString(R.string._msgctr_system_tip_text);
        if(!getMsgId().equals("MSG_CTR_LOCAL_SYS_MSG"))
            contentForUI = getKeyword();

        // Save time of the hint chosen so far; a later source replaces the hint only if it is
        // strictly newer. Example: draft saved at 100 and hint saved at 150 gives the hint and
        // hintTime 150; a hint saved at 80 would leave the draft label.
        long hintTime = 0;
        ChatMsgDraftModel inputDraft = ChatMsgDraftManager.getDraft(getTalkWithId());
        if(inputDraft != null) {
            String text = inputDraft.getText();
            if(!TextUtils.isEmpty(text)) {
                hintForUI = "[草稿]";
                hintTime = inputDraft.getSaveTime();

                // Draft text replaces the shown content only when the draft was saved after the
                // last message was sent.
                if(inputDraft.getSaveTime() > getSendTime())
                    contentForUI = inputDraft.getText();
            }
        }

        ChatMsgHintModel messageHint = ChatMsgHintManager.getMsgHint(getTalkWithId());
        if (messageHint != null && messageHint.getSaveTime() > hintTime) {
            hintForUI = messageHint.getHint();
            hintTime = messageHint.getSaveTime();
        }

        // 2: group chat
        if(getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_GROUP) {
            // For groups the mute flag and the display name come from the group record; with no
            // record both keep their reset or existing values.
            DGroupModel dgroup = DGroupModel.getById(getTalkWithId());
            if (dgroup != null) {
                isNoDisturbingForUI = dgroup.getMsgReceiveType() == DGroupModel.MSG_RECEIVE_TYPE_NO_DISTURBING;
                setTalkWithName(dgroup.getName());
            }
        }
        // 5: business center account
        else if(getTalkWithType() == BaseMessageModel.TALK_WITH_TYPE_ACCOUNT) {

            // The business-account hint competes with the earlier hints on the same hintTime rule.
            ChatMsgHintModel msgHint = ChatMsgHintBusinessCenterAccountManager.getMsgHint(getTalkWithId());
            if (msgHint != null && msgHint.getSaveTime() > hintTime) {
                hintForUI = msgHint.getHint();
                hintTime = msgHint.getSaveTime();
            }

            DAccountModel dAccountModel = DAccountModel.getById(getTalkWithId());
            if (dAccountModel != null) {
                isNoDisturbingForUI = dAccountModel.getMsgReceiveType() == DAccountModel.MSG_RECEIVE_TYPE_NO_DISTURBING;
            }
        }

        // For a muted conversation whose last message is newer than any hint and has unread items,
        // the hint is dropped and the count is prefixed. Example: 3 unread and content "hi" gives
        // "[3条]hi".
        if(isNoDisturbingForUI && getSendTime() > hintTime && unreadCountForUI > 0) {

            hintForUI = null;
            contentForUI = "[" + unreadCountForUI + "条]" + contentForUI;
        }
    }


    @SuppressWarnings("unchecked")
    public <T> T getContentAttr(String name) {
        try {
            JSONObject contentObj = new JSONObject(getContent());
            if(contentObj.has(name)) {
                Object obj = contentObj.get(name);
                if(obj != null) {

                    System.out.printf("type:" + obj.getClass());
                    return (T)obj;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public int compareTo(BaseMessageModel another) {
        long selfOrder = getTopOrder();
        long anotherOrder = another.getTopOrder();
        if(selfOrder > anotherOrder)
            return -1;
        else if(selfOrder < anotherOrder)
            return 1;
        else {
            long time1 = getSendTime();
            long time2 = another.getSendTime();

            ChatMsgDraftModel draft1 = ChatMsgDraftManager.getDraft(getTalkWithId());
            ChatMsgDraftModel draft2 = ChatMsgDraftManager.getDraft(another.getTalkWithId());
            if(draft1 != null)
                time1 = Math.max(time1, draft1.getSaveTime());
            if(draft2 != null)
                time2 = Math.max(time2, draft2.getSaveTime());

            if(time1 > time2)
                return -1;
            else if(time1 < time2)
                return 1;
            else
                return 0;
        }
    }

    /**
     * Returns null if any of the eleven required keys is missing, or if parsing or a typed getter
     * throws. rec_receipt (default false, stored as 1/0), from_company, to_company and
     * is_count_unread (default true) are optional.
     */
    public static MessageModel parseJsonToMessage(String messageString) {
        MessageModel messageModel = null;
        try {
            // Created before parsing so the catch block can reset it to null on failure.
            messageModel = new MessageModel();
            JSONObject messageObject = new JSONObject(messageString);
            if (!messageObject.has("content")) {
                LogPrint.debug("消息缺少content");
                return null;
            } else if (!messageObject.has("msg_id")) {
                LogPrint.debug("消息缺少msg_id");
                return null;
            } else if (!messageObject.has("from_id")) {
                LogPrint.debug("消息缺少from_id");
                return null;
            } else if (!messageObject.has("from_name")) {
                LogPrint.debug("消息缺少from_name");
                return null;
            } else if (!messageObject.has("from_type")) {
                LogPrint.debug("消息缺少from_type");
                return null;
            } else if (!messageObject.has("to_id")) {
                LogPrint.debug("消息缺少to_id");
                return null;
            } else if (!messageObject.has("to_name")) {
                LogPrint.debug("消息缺少to_name");
                return null;
            } else if (!messageObject.has("to_type")) {
                LogPrint.debug("消息缺少to_type");
                return null;
            } else if (!messageObject.has("msg_type")) {
                LogPrint.debug("消息缺少msg_type");
                return null;
            } else if (!messageObject.has("send_time")) {
                LogPrint.debug("消息缺少send_time");
                return null;
            } else if (!messageObject.has("is_read")) {
                LogPrint.debug("消息缺少is_read");
                return null;
            }
            messageModel.setContent(messageObject.getString("content"));
            messageModel.setMsgId(messageObject.getString("msg_id"));
            messageModel.setFromId(messageObject.getString("from_id"));
            messageModel.setFromName(messageObject.getString("from_name"));
            messageModel.setFromType(messageObject.getInt("from_type"));
            messageModel.setToId(messageObject.getString("to_id"));
            messageModel.setToName(messageObject.getString("to_name"));
            messageModel.setToType(messageObject.getInt("to_type"));
            messageModel.setMsgType(messageObject.getInt("msg_type"));
            messageModel.setSendTime(messageObject.getLong("send_time"));
            messageModel.setIsSyncMsg(messageObject.getInt("is_read"));
            messageModel.setIsRead(messageObject.getInt("is_read"));
            messageModel.setReceiptStatus(JsonUtil.getBoolean(messageObject, "rec_receipt", false) ? 1 : 0);
            messageModel.setFromCompany(JsonUtil.getString(messageObject, "from_company"));
            messageModel.setToCompany(JsonUtil.getString(messageObject, "to_company"));
            messageModel.setCountUnread(JsonUtil.getBoolean(messageObject, "is_count_unread", true));

            // Runs last because initVisible reads the message type and the from and to ids set
            // above.
            messageModel.initVisible();
        } catch (Exception e) {
            messageModel = null;
        }
        return messageModel;
    }

    /**
     * Later rules override earlier ones. Visibility starts as the count-unread flag, report-type
     * messages are hidden, and a message whose sender equals its receiver is always shown, even if
     * it is a report.
     */
    public void initVisible() {
        setIsVisible(isCountUnread());

        if(getMsgType() == BaseMessageModel.MSG_TYPE_RPT) {
            setIsVisible(false);
        }

        //只收不发 也直接显示
        if(getFromId().equals(getToId()))
            setIsVisible(true);
    }

    /**
     * Rebuilds entries through the parcel constructor; newArray only allocates the array.
     */
    public static final Creator<MessageModel> CREATOR = new Creator<MessageModel>() {

        @Override
        public MessageModel createFromParcel(Parcel parcel) {
            return new MessageModel(parcel);
        }

        @Override
        public MessageModel[] newArray(int size) {
            return new MessageModel[size];
        }

    };
}
