/*
 * Keeps one row per pending read instruction, identified by message id and the conversation it
 * belongs to, with a flag recording whether it has been sent. listForSend collects the unsent
 * rows, sended marks rows by message id once they are delivered, and find looks up a row for a
 * conversation.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

@Table(name = "MessageReadedInstruct")
public class MessageReadedInstructModel extends Model {
    @Column(name="msgId")
    protected String msgId;
    /**
     * Rows inserted without a type get 1 in this column.
     */
    @Column(defalut="1", name="talkWithType")
    protected int talkWithType ;
    @Column(name="talkWithId")
    protected String talkWithId ;
    @Column(defalut="0", name="lastSendTime")
    protected long lastSendTime ;
    @Column(defalut="0", name="isSended")
    protected boolean isSended ;

    /**
     * Returns every row whose isSended column is 0, in table order.
     */
    public static List<MessageReadedInstructModel> listForSend() {

        List<MessageReadedInstructModel> list = new Select()
                .from(MessageReadedInstructModel.class)
                .where("isSended=0")
                .execute();

        return list;
    }

    /**
     * Flags every row with this msgId as sent; if no row matches, nothing changes.
     */
    public static void sended(String msgId) {

        new Update(MessageReadedInstructModel.class)
                .set("isSended=1")
                .where("msgId=?", msgId)
                .execute();
    }

    /**
     * Matches on both conversation type and id; gives the first match or null.
     */
    public static MessageReadedInstructModel find(int talkWithType, String talkWithId) {

        return new Select()
                .from(MessageReadedInstructModel.class)
                .where(
                        "talkWithType=? and talkWithId=?",
                        talkWithType,
                        talkWithId
                )
                .executeSingle();
    }

    /**
     * Compares only conversation type and id, ignoring msgId and send state. This row's talkWithId
     * must not be null.
     */
    public boolean equalsTalkWith(MessageReadedInstructModel value) {

        return getTalkWithType() == value.getTalkWithType() && getTalkWithId().equals(value.getTalkWithId());
    }


    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getTalkWithType() {
        return talkWithType;
    }

    public void setTalkWithType(int talkWithType) {
        this.talkWithType = talkWithType;
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public boolean isSended() {
        return isSended;
    }

    public void setIsSended(boolean isSended) {
        this.isSended = isSended;
    }
}
