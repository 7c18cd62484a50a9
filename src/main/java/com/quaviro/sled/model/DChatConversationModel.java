/*
 * Stores one chat conversation row and links it to a DMessageModel through msgId. Conversations
 * are queried either alone or joined to their message, and setMessageModel keeps the cached
 * message and msgId in step. compareTo orders conversations by pin time, then by newest message.
 * Tags live as one JSON string in the tag column: each tag method parses it with getTagList, edits
 * the list and writes it back with setTag.
 */
package com.quaviro.sled.model;

import android.database.Cursor;

import com.google.gson.JsonArray;
import com.google.gson.extension.GsonFactory;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DChatConversationModel extends BaseModel implements Serializable,Comparable<DChatConversationModel> {
    private String talkWithId;

    /**
     * Pin time. A null value counts as 0 in compareTo, so an unpinned conversation sorts after any
     * pinned one with a positive time.
     */
    private Date topTime;

    private boolean isNoNotify;

    private String draft;

    private int unreadCount;

    /**
     * Key of the linked message, matched against DMessageModel msg_id in the join and passed to
     * DMessageModel.getById.
     */
    private String msgId;


    /**
     * JSON array of DChatConversationTagModel objects. The tag methods read it through getTagList
     * and replace the whole string through setTag.
     */
    private String tag;

    /**
     * Cached message, filled by the join query, by setMessageModel, or lazily by getMessageModel.
     */
    protected DMessageModel messageModel;


    /**
     * Selects every conversation with an empty where clause, so callers can append their own
     * conditions.
     */
    public static Where<DChatConversationModel> getDefaultQuery() {
        return new Select()
                .from(DChatConversationModel.class)
                .where();
    }

    public static List<DChatConversationModel> getRelaMessageQuery() {
        NameAlias chatConversationAlias = new NameAlias("A");
        NameAlias messageAlias = new NameAlias("B");
        // Inner join on A.msgId = B.msg_id. A conversation whose msgId is null, or matches no
        // message row, is left out of the result.
        Cursor cursor = new Select()
                .from(DChatConversationModel.class).as(chatConversationAlias.getAliasName())
                .innerJoin(DMessageModel.class).as(messageAlias.getAliasName())
                .on(DChatConversationModel_Table.msgId.withTable(chatConversationAlias).eq(
                        DMessageModel_Table.msg_id.withTable(messageAlias)
                )).where().query();
        List<DChatConversationModel> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Both adapters read from the same joined row: one builds the conversation and the
            // other builds its message.
            DChatConversationModel chatConv = FlowManager.getModelAdapter(DChatConversationModel.class).loadFromCursor(cursor);
            DMessageModel msg = FlowManager.getModelAdapter(DMessageModel.class).loadFromCursor(cursor);
            // Setting the message also rewrites msgId from it and fills the cache, so
            // getMessageModel needs no later lookup.
            chatConv.setMessageModel(msg);
            list.add(chatConv);
        }
        cursor.close();
        return list;
    }

    /**
     * The delete targets only this table's rows.
     */
    public static void clear() {
        new Delete().from(DChatConversationModel.class).execute();
    }

    public DMessageModel getMessageModel() {
        // Loads by msgId only while nothing is cached. If the lookup finds nothing, the field
        // stays null and the next call queries again.
        if(messageModel == null)
        {
            messageModel = DMessageModel.getById(msgId);
        }
        return messageModel;
    }

    public void setMessageModel(DMessageModel messageModel)
    {
        this.messageModel = messageModel;

        // Keeps msgId in step with the cached message, so a saved row points at that message.
        // Passing null unlinks it.
        if(messageModel == null)
        {
            msgId = null;
        }else
        {
            msgId = messageModel.getMsgId();
        }
    }

    @Override
    public int compareTo(DChatConversationModel another) {
        // Pins sort in descending time order, with a null pin counted as 0. Example: a pin at 5000
        // against an unpinned conversation gives topA 5000 > topB 0, which returns -1, so the
        // pinned one comes first.
        long topA = getTopTime() == null ? 0 : getTopTime().getTime();
        long topB = another.getTopTime() == null ? 0 : another.getTopTime().getTime();
        if (topA < topB)
            return 1;
        else if (topA > topB)
            return -1;
        // Equal pins fall back to the newer send time first. A missing message or send time
        // counts as 0.
        DMessageModel msgA = getMessageModel();
        DMessageModel msgB = another.getMessageModel();
        // Both messages come from getMessageModel, which may query the database. Sorting uncached
        // conversations can therefore run a lookup for each one.
        long sendA = msgA == null || msgA.getSendTime() == null ? 0 : msgA.getSendTime().getTime();
        long sendB = msgB == null || msgB.getSendTime() == null ? 0 : msgB.getSendTime().getTime();
        // A newer send time sorts first: sendA 200 against sendB 100 returns -1.
        return sendA > sendB ? -1 : (sendA < sendB ? 1 : 0);
    }

    /**
     * Linear scan that compares each element as a string. Returns the first matching index, or -1
     * when the key is absent or the array is empty.
     */
    protected static int indexOfJsonArray(JsonArray tagArray, String key) {
        int size = tagArray.size();
        for(int i = 0; i < size; ++i)
        {
            String tmpTag = tagArray.get(i).getAsString();
            if(tmpTag.equals(key))
                return i;
        }
        return -1;
    }

    public void addTag(DChatConversationTagModel tag)
    {
        List<DChatConversationTagModel> tagList = getTagList();
        // Tags are equal when their keys match, so this drops any tag with the same key before
        // appending. Adding AT_ME to [AT_ME, AT_ALL] gives [AT_ALL, AT_ME], carrying the new tag's
        // value and readType.
        tagList.remove(tag);
        tagList.add(tag);
        // Only the in-memory tag field changes; none of the tag methods calls save.
        String strTagArray = GsonFactory.getGson().toJson(tagList);
        setTag(strTagArray);
    }

    public void removeTag(String key)
    {
        List<DChatConversationTagModel> tagList = getTagList();
        Iterator<DChatConversationTagModel> it = tagList.iterator();
        while (it.hasNext()){
            DChatConversationTagModel tmpTag = it.next();
            // key must not be null. Every tag with that key is removed, and a key that is not
            // present leaves the list unchanged.
            if(key.equals(tmpTag.getKey())) {
                it.remove();
            }
        }
        String strTagArray = GsonFactory.getGson().toJson(tagList);
        setTag(strTagArray);
    }

    public void removeAutoReadTags()
    {
        List<DChatConversationTagModel> tagList = getTagList();
        Iterator<DChatConversationTagModel> it = tagList.iterator();
        while (it.hasNext()){
            DChatConversationTagModel tmpTag = it.next();
            // Only tags with READ_TYPE_AUTO are removed; READ_TYPE_CUSTOM and any other read type
            // stay.
            if(tmpTag.getReadType() ==DChatConversationTagModel.READ_TYPE_AUTO) {
                it.remove();
            }
        }
        String strTagArray = GsonFactory.getGson().toJson(tagList);
        setTag(strTagArray);
    }

    public List<DChatConversationTagModel> getTagList()
    {
        String str = getTag();
        List<DChatConversationTagModel> tagList = null;
        try {
            // A null tag string makes Gson return null, and malformed JSON is caught; both cases
            // end in an empty list. The next tag write then replaces bad JSON with the edited
            // list, for example "[]".
            tagList = GsonFactory.getGson().fromJson(str, new TypeToken<List<DChatConversationTagModel>>(){}.getType());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if(tagList == null)
            tagList = new ArrayList<>();
        return tagList;
    }

    public void reloadMsg()
    {
        // Picks the newest visible message for this conversation by sorting send_time descending
        // and taking one row.
        DMessageModel msg = new Select().from(DMessageModel.class)
                .where(DMessageModel_Table.talk_with_id.eq(talkWithId))
                .and(DMessageModel_Table.is_visible.eq(true))
                .orderBy(DMessageModel_Table.send_time,false)
                .limit(1).querySingle();
        // When no visible message remains the result is null, which clears msgId before the row is
        // saved.
        setMessageModel(msg);
        save();
    }

    public String getTalkWithId() {
        return talkWithId;
    }

    public void setTalkWithId(String talkWithId) {
        this.talkWithId = talkWithId;
    }

    public Date getTopTime() {
        return topTime;
    }

    public void setTopTime(Date topTime) {
        this.topTime = topTime;
    }

    public boolean isNoNotify() {
        return isNoNotify;
    }

    public void setNoNotify(boolean noNotify) {
        isNoNotify = noNotify;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }


    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
