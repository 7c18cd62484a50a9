/*
 * Holds one message row and two views derived from it. The first is a MessageContent parsed lazily
 * and cached in messageContent. The second is the conversation fields talk_with_* and is_received,
 * which initTalkWith computes from the sender, the receiver and their types. The cache is tied to
 * content: setContent and refresh drop it, and refreshByMessageContent copies edits made to it
 * back into content. Only the column fields are stored or converted, so edits to the parsed
 * content need copying back before a save or a toAAModel call.
 */
package com.quaviro.sled.model;

import android.database.Cursor;

import com.quaviro.sled.model.message.MessageContent;
import com.quaviro.sled.model.message.MessageContentFactory;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message read and written through DBFlow. It lives in the same `new_message` table as
 * ActiveAndroid's MessageModel, with the same column names, so both see the same rows; toAAModel
 * and MessageModel.toDModel convert between the two.
 */
public class DMessageModel extends BaseModel {

    /**
     * Primary key of the table; getById, refresh and the adapter's exists all match on it.
     */
    protected String msg_id;
    protected String from_id;
    protected String from_name;
    protected int from_type;
    protected String to_id;
    protected String to_name;
    protected int to_type;
    protected int msg_type;
    /**
     * May be null; the adapter stores a missing send time as 0.
     */
    protected Date send_time;
    protected String content;
    /**
     * A plain long, unlike send_time, so it is stored as given.
     */
    protected long created_time;
    /**
     * The talk_with_* fields name the conversation peer and are filled by initTalkWith.
     */
    protected String talk_with_company;
    protected String talk_with_id;
    protected String talk_with_name;
    protected int talk_with_type;
    protected boolean is_read;
    protected int send_status;
    /**
     * Set by initTalkWith: true when the sender is not the given user.
     */
    protected boolean is_received;
    protected String keyword;
    protected String file_path;
    protected String thumbnail_path;
    protected boolean is_voice_played;
    protected int receipt_status;
    protected String from_company;
    protected String to_company;
    protected boolean is_visible;
    protected boolean is_count_unread;

    /** The parsed content, made on first use and kept until the content changes. */
    protected transient MessageContent messageContent;

    public static DMessageModel getById(String msgId) {
        // Returns null when no row has this msgId.
        return new Select().from(DMessageModel.class).where(DMessageModel_Table.msg_id.eq(msgId)).querySingle();
    }

    /**
     * The content parsed by the class registered for the message type (see MessageContentFactory).
     * The same object is returned until setContent, so changes made to it can be written back with
     * refreshByMessageContent.
     */
    public MessageContent getMessageContent() {
        // A null result from the parser is not cached, so parsing is tried again on each call
        // until it returns an object.
        if (messageContent == null) {
            messageContent = MessageContentFactory.parse(this);
        }
        return messageContent;
    }

    /** Writes the (changed) parsed content back into content. */
    public void refreshByMessageContent() {
        // Goes through getMessageContent, so content that was never parsed is parsed here and at
        // once serialized again.
        MessageContent cnt = getMessageContent();
        if (cnt != null) {
            // Only the in-memory field changes and the cache is kept, so the caller's object stays
            // current. The row changes only when the model is saved.
            content = cnt.toContentString();
        }
    }

    /** Reloads the stored row of this message. */
    public void refresh() {
        // Selects all columns, so loadFromCursor overwrites every column field from the row and
        // discards unsaved changes.
        Cursor cursor = new Select().from(DMessageModel.class).where(DMessageModel_Table.msg_id.eq(msg_id)).query();
        try {
            // With no matching row, the model and its cache stay as they were.
            if (cursor.moveToFirst()) {
                FlowManager.getModelAdapter(DMessageModel.class).loadFromCursor(cursor, this);
                // The next getMessageContent then parses the reloaded content.
                messageContent = null;
            }
        } finally {
            // Closed on every path, including when loading throws.
            cursor.close();
        }
    }

    /**
     * Fills the received flag and the conversation peer relative to the login user, as
     * BaseMessageModel.initWithCurrUser does.
     */
    public void initTalkWith(String currUserId) {
        // from_id must be set, or this line throws NullPointerException. A null currUserId equals
        // no sender, so the message counts as received.
        is_received = !from_id.equals(currUserId);
        // The receiver type decides first; only a receiver type of 1 also looks at the sender
        // type. Combinations not listed, such as to_type 1 with from_type 2, or to_type 3, leave
        // talk_with_type at its current value.
        if (to_type == 2) {
            talk_with_type = BaseMessageModel.TALK_WITH_TYPE_GROUP;
        } else if (to_type == 1) {
            if (from_type == 1) {
                talk_with_type = BaseMessageModel.TALK_WITH_TYPE_PRIVATE;
            } else if (from_type == 5) {
                talk_with_type = BaseMessageModel.TALK_WITH_TYPE_ACCOUNT;
            }
        } else if (to_type == 5) {
            talk_with_type = BaseMessageModel.TALK_WITH_TYPE_ACCOUNT;
        } else if (to_type == 4) {
            talk_with_type = BaseMessageModel.TALK_WITH_TYPE_ORG;
        }
        // Groups and organizations are keyed by the receiver; other chats by the other party.
        if (talk_with_type == BaseMessageModel.TALK_WITH_TYPE_GROUP || talk_with_type == BaseMessageModel.TALK_WITH_TYPE_ORG
                || from_id.equals(currUserId)) {
            // For a private message from "u2" to "u1": with currUserId "u1" the else branch makes
            // u2 the peer, and with "u2" this branch makes u1 the peer. Group and organization
            // messages always get the receiver as peer.
            talk_with_company = to_company;
            talk_with_id = to_id;
            talk_with_name = to_name;
        } else {
            talk_with_company = from_company;
            talk_with_id = from_id;
            talk_with_name = from_name;
        }
    }

    /**
     * The same message as an ActiveAndroid MessageModel, through the column-named JSON both
     * models read (flags as 1/0, the send time as milliseconds).
     */
    public MessageModel toAAModel() {
        // Every column field is carried over, but messageContent is not, so edits not yet copied
        // back by refreshByMessageContent are missing from the copy. A null string or send time is
        // left out of the JSON entirely, because put with null removes the key.
        JSONObject json = new JSONObject();
        MessageModel model = new MessageModel();
        try {
            json.put("msg_id", msg_id);
            json.put("from_id", from_id);
            json.put("from_name", from_name);
            json.put("from_type", from_type);
            json.put("to_id", to_id);
            json.put("to_name", to_name);
            json.put("to_type", to_type);
            json.put("msg_type", msg_type);
            json.put("send_time", send_time == null ? null : send_time.getTime());
            json.put("content", content);
            json.put("created_time", created_time);
            json.put("talk_with_company", talk_with_company);
            json.put("talk_with_id", talk_with_id);
            json.put("talk_with_name", talk_with_name);
            json.put("talk_with_type", talk_with_type);
            json.put("is_read", is_read ? 1 : 0);
            json.put("send_status", send_status);
            json.put("is_received", is_received ? 1 : 0);
            json.put("keyword", keyword);
            json.put("file_path", file_path);
            json.put("thumbnail_path", thumbnail_path);
            json.put("is_voice_played", is_voice_played ? 1 : 0);
            json.put("receipt_status", receipt_status);
            json.put("from_company", from_company);
            json.put("to_company", to_company);
            json.put("is_visible", is_visible ? 1 : 0);
            json.put("is_count_unread", is_count_unread ? 1 : 0);
            model.loadFromJSONObject(json);
        } catch (JSONException e) {
            // Any JSONException raised while building or loading the JSON is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return model;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        // Dropping the cache makes the next getMessageContent parse the new text. An object
        // obtained earlier no longer belongs to this model, and refreshByMessageContent will not
        // read it.
        this.content = content;
        messageContent = null;
    }

    public String getMsgId() {
        return msg_id;
    }

    public void setMsgId(String msg_id) {
        this.msg_id = msg_id;
    }

    public String getFromId() {
        return from_id;
    }

    public void setFromId(String from_id) {
        this.from_id = from_id;
    }

    public String getFromName() {
        return from_name;
    }

    public void setFromName(String from_name) {
        this.from_name = from_name;
    }

    public int getFromType() {
        return from_type;
    }

    public void setFromType(int from_type) {
        this.from_type = from_type;
    }

    public String getToId() {
        return to_id;
    }

    public void setToId(String to_id) {
        this.to_id = to_id;
    }

    public String getToName() {
        return to_name;
    }

    public void setToName(String to_name) {
        this.to_name = to_name;
    }

    public int getToType() {
        return to_type;
    }

    public void setToType(int to_type) {
        this.to_type = to_type;
    }

    public int getMsgType() {
        return msg_type;
    }

    public void setMsgType(int msg_type) {
        this.msg_type = msg_type;
    }

    public Date getSendTime() {
        return send_time;
    }

    public void setSendTime(Date send_time) {
        this.send_time = send_time;
    }

    public long getCreatedTime() {
        return created_time;
    }

    public void setCreatedTime(long created_time) {
        this.created_time = created_time;
    }

    public String getTalkWithCompany() {
        return talk_with_company;
    }

    public void setTalkWithCompany(String talk_with_company) {
        this.talk_with_company = talk_with_company;
    }

    public String getTalkWithId() {
        return talk_with_id;
    }

    public void setTalkWithId(String talk_with_id) {
        this.talk_with_id = talk_with_id;
    }

    public String getTalkWithName() {
        return talk_with_name;
    }

    public void setTalkWithName(String talk_with_name) {
        this.talk_with_name = talk_with_name;
    }

    public int getTalkWithType() {
        return talk_with_type;
    }

    public void setTalkWithType(int talk_with_type) {
        this.talk_with_type = talk_with_type;
    }

    public boolean isRead() {
        return is_read;
    }

    public void setRead(boolean is_read) {
        this.is_read = is_read;
    }

    public int getSendStatus() {
        return send_status;
    }

    public void setSendStatus(int send_status) {
        this.send_status = send_status;
    }

    public boolean isReceived() {
        return is_received;
    }

    public void setReceived(boolean is_received) {
        this.is_received = is_received;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getFilePath() {
        return file_path;
    }

    public void setFilePath(String file_path) {
        this.file_path = file_path;
    }

    public String getThumbnailPath() {
        return thumbnail_path;
    }

    public void setThumbnailPath(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    public boolean isVoicePlayed() {
        return is_voice_played;
    }

    public void setVoicePlayed(boolean is_voice_played) {
        this.is_voice_played = is_voice_played;
    }

    public int getReceiptStatus() {
        return receipt_status;
    }

    public void setReceiptStatus(int receipt_status) {
        this.receipt_status = receipt_status;
    }

    public String getFromCompany() {
        return from_company;
    }

    public void setFromCompany(String from_company) {
        this.from_company = from_company;
    }

    public String getToCompany() {
        return to_company;
    }

    public void setToCompany(String to_company) {
        this.to_company = to_company;
    }

    public boolean isVisible() {
        return is_visible;
    }

    public void setVisible(boolean is_visible) {
        this.is_visible = is_visible;
    }

    public boolean isCountUnread() {
        return is_count_unread;
    }

    public void setCountUnread(boolean is_count_unread) {
        this.is_count_unread = is_count_unread;
    }
}
