/*
 * Holds one conversation tag: a key, a text value and a read type. Tags are stored as JSON inside
 * DChatConversationModel's tag column.
 */
package com.quaviro.sled.model;

import java.io.Serializable;

public class DChatConversationTagModel implements Serializable{

    public static final String KEY_AT_ME = "AT_ME";
    public static final String KEY_AT_ALL = "AT_ALL";
    public static final String KEY_WAIT_APPROVAL = "WAIT_APPROVAL";
    public static final String KEY_NEW_BULLETIN = "NEW_BULLETIN";

    public static final String VALUE_AT_ME = "[有人@我]";
    public static final String VALUE_AT_ALL = "[有全体消息]";
    public static final String VALUE_WAIT_APPROVAL = "[待审核]";
    public static final String VALUE_NEW_BULLETIN = "[最新公告]";

    /**
     * removeAutoReadTags in DChatConversationModel drops tags marked READ_TYPE_AUTO, which is also
     * the default read type for a new tag.
     */
    public static final int READ_TYPE_AUTO = 0;
    public static final int READ_TYPE_CUSTOM = 1;


    protected String key;
    protected String value;
    protected int readType = READ_TYPE_AUTO;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getReadType() {
        return readType;
    }

    public void setReadType(int readType) {
        this.readType = readType;
    }

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof DChatConversationTagModel)) {
            return false;
        }

        DChatConversationTagModel tagModel = (DChatConversationTagModel)o;
        // Equality uses the key alone, which lets List.remove in addTag replace a tag that has the
        // same key. This side's key must not be null.
        return getKey().equals(tagModel.getKey());
    }
}
