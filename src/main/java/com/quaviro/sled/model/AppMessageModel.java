package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

/**
 * The sender of app messages (an app), with the code and icon its messages show. msgId is the id
 * such messages carry as their sender.
 */
@Table(name = "AppMessage")
public class AppMessageModel extends Model implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "msgId")
    protected String msgId;
    @Column(name = "msgCode")
    protected String msgCode;
    @Column(name = "msgIcon")
    protected String msgIcon;

    public static AppMessageModel getAppMsgModel(String msgId) {
        return new Select().from(AppMessageModel.class).where("msgId=?", msgId).executeSingle();
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    public String getMsgIcon() {
        return msgIcon;
    }

    public void setMsgIcon(String msgIcon) {
        this.msgIcon = msgIcon;
    }
}
