/*
 * Service account entity persisted with DBFlow. Static helpers look rows up by accountId or code,
 * count matches, and build a keyword search ordered by namePinYin, while instance methods
 * interpret msgReceiveType and parse the menu JSON. Lookups by code back the fixed system and blog
 * accounts, and getById backs isNoDisturbing and getGrade, which turn a missing row into false or
 * 0. Because JSONArray is not Serializable, custom writeObject and readObject carry menu as a JSON
 * string, and the two methods must keep the same write and read order.
 */
package com.quaviro.sled.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A service account (公众号) stored in the `NewAccount` table, keyed by accountId. menu holds the
 * account's chat menu. isDeleted marks rows an incremental sync removes.
 */
public class DAccountModel extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Code of the account that sends system notices. */
    public static final String CODE_SYSTEM = "SysMessage";
    /** Code of the account that sends microblog notices. */
    public static final String CODE_BLOG = "BlogMessage";
    /** msgReceiveType of an account whose messages come without notification. */
    public static final int MSG_RECEIVE_TYPE_NO_DISTURBING = 1;

    /**
     * Key used by getById and isExists, and therefore also by isNoDisturbing and getGrade.
     */
    protected String accountId;
    protected String name;
    /**
     * Matched against CODE_SYSTEM and CODE_BLOG through getByCode, which returns a single row, so
     * if two accounts share a code only one of them is returned.
     */
    protected String code;
    protected String icon;
    protected boolean isEnabled;
    protected String description;
    protected String createdBy;
    protected Date createdDate;
    protected String lastUpdatedBy;
    protected Date lastUpdatedDate;
    protected boolean isNotifycation;
    protected int invokeType;
    /**
     * Not Serializable itself, so writeObject moves it aside and writes its text instead.
     */
    protected JSONArray menu;
    protected boolean isFollow;
    /**
     * namePinYin orders the keyword query, and together with name and namePY it is searched by
     * that query.
     */
    protected String namePinYin;
    protected String namePY;
    protected boolean isSystem;
    protected boolean isTerminalShow;
    /**
     * Only MSG_RECEIVE_TYPE_NO_DISTURBING (1) has a meaning in this class; 0, which is the
     * default, and any other value count as notifying.
     */
    protected int msgReceiveType;
    protected int defaultReceiveScope;
    protected boolean isForceReceive;
    protected int grade;
    protected String actionParams;

    protected boolean isDeleted;
    protected boolean isChecked;

    /**
     * Returns the single row with this accountId, or null when no row matches.
     */
    public static DAccountModel getById(String accountId) {
        return new Select().from(DAccountModel.class).where(DAccountModel_Table.accountId.eq(accountId)).querySingle();
    }

    /**
     * Same as getById but matches on code; getSystemAccountModel and getBlogAccountModel return
     * null until their account has been stored.
     */
    public static DAccountModel getByCode(String code) {
        return new Select().from(DAccountModel.class).where(DAccountModel_Table.code.eq(code)).querySingle();
    }

    /**
     * Counts the matching rows instead of loading one, so no model is built; returns true for one
     * or more rows.
     */
    public static boolean isExists(String accountId) {
        return new Select(Method.count()).from(DAccountModel.class).where(DAccountModel_Table.accountId.eq(accountId)).count() > 0;
    }

    public static boolean isExistsWithCode(String code) {
        return new Select(Method.count()).from(DAccountModel.class).where(DAccountModel_Table.code.eq(code)).count() > 0;
    }

    public static DAccountModel getSystemAccountModel() {
        return getByCode(CODE_SYSTEM);
    }

    public static DAccountModel getBlogAccountModel() {
        return getByCode(CODE_BLOG);
    }

    /**
     * All accounts, or those whose name or its pinyin contains the keyword, in pinyin order.
     */
    public static Where<DAccountModel> getDefaultQuery(String keyword) {
        // Starts from an empty where() so that the keyword clause below can be joined with and();
        // without a keyword, the query selects every row.
        Where<DAccountModel> query = new Select().from(DAccountModel.class).where();
        if (!TextUtils.isEmpty(keyword)) {
            // A keyword "zh" becomes "%zh%", so it matches anywhere in the text.
            String like = "%" + keyword + "%";
            // The three ORs are grouped into one clause so they act as a single condition under
            // AND: a row matches when any of name, namePinYin or namePY contains the keyword.
            query.and(ConditionGroup.clause().or(DAccountModel_Table.name.like(like))
                    .or(DAccountModel_Table.namePinYin.like(like)).or(DAccountModel_Table.namePY.like(like)));
        }
        // true means ascending, so accounts are listed from A to Z by pinyin.
        return query.orderBy(DAccountModel_Table.namePinYin, true);
    }

    /**
     * Whether messages of the account come without notification; false for an unknown account.
     */
    public static boolean isNoDisturbing(String accountId) {
        DAccountModel model = getById(accountId);
        return model != null && model.isNoDisturbing();
    }

    /** The grade of the account with this id, 0 for an unknown account. */
    public static int getGrade(String accountId) {
        DAccountModel model = getById(accountId);
        return model == null ? 0 : model.getGrade();
    }

    public boolean isNoDisturbing() {
        // Example: msgReceiveType 1 gives true, while 0 or 2 gives false.
        return msgReceiveType == MSG_RECEIVE_TYPE_NO_DISTURBING;
    }

    /**
     * The menu items, read from the menu JSON by field name; empty without a menu.
     */
    public List<NewAccountMenuModel> getMenuList() {
        // A null menu and an empty array both give a new empty list, so callers can add to the
        // result without a null check.
        if (!hasMenu()) {
            return new ArrayList<>();
        }
        // Parses the array again on each call; the returned list is new and not linked to menu, so
        // editing it leaves menu unchanged.
        return new Gson().fromJson(menu.toString(), new TypeToken<List<NewAccountMenuModel>>() {}.getType());
    }

    public boolean hasMenu() {
        return menu != null && menu.length() > 0;
    }

    /**
     * Checks the fields an account needs before it is created or edited.
     *
     * @throws Exception with the message to show when a field is invalid
     */
    public void validate() throws Exception {
        // Only the name is checked: null or "" throws, and any other field may be empty.
        if (TextUtils.isEmpty(name)) {
            throw new Exception("服务号名称不能为空");
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public void setLastUpdatedBy(String lastUpdatedBy) {
        this.lastUpdatedBy = lastUpdatedBy;
    }

    public Date getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }

    public boolean isNotifycation() {
        return isNotifycation;
    }

    public void setNotifycation(boolean isNotifycation) {
        this.isNotifycation = isNotifycation;
    }

    public int getInvokeType() {
        return invokeType;
    }

    public void setInvokeType(int invokeType) {
        this.invokeType = invokeType;
    }

    public JSONArray getMenu() {
        return menu;
    }

    public void setMenu(JSONArray menu) {
        this.menu = menu;
    }

    /**
     * defaultWriteObject would fail on the JSONArray, so menu is cleared for that call and
     * restored in finally even if writing throws; the menu text, or null, is then written after
     * the default fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        JSONArray m = menu;
        menu = null;
        try {
            out.defaultWriteObject();
        } finally {
            menu = m;
        }
        out.writeObject(m == null ? null : m.toString());
    }

    /**
     * Reads in the same order writeObject wrote: default fields first, then the menu string;
     * swapping the two would misread the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String json = (String) in.readObject();
        try {
            // A null string restores a null menu, so hasMenu stays false for objects that were
            // written without one.
            menu = json == null ? null : new JSONArray(json);
        } catch (JSONException e) {
            // Malformed menu text is turned into an InvalidObjectException, the IOException type
            // that deserialization callers expect.
            throw new InvalidObjectException(e.getMessage());
        }
    }

    public boolean isFollow() {
        return isFollow;
    }

    public void setFollow(boolean isFollow) {
        this.isFollow = isFollow;
    }

    public String getNamePinYin() {
        return namePinYin;
    }

    public void setNamePinYin(String namePinYin) {
        this.namePinYin = namePinYin;
    }

    public String getNamePY() {
        return namePY;
    }

    public void setNamePY(String namePY) {
        this.namePY = namePY;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    public boolean isTerminalShow() {
        return isTerminalShow;
    }

    public void setTerminalShow(boolean isTerminalShow) {
        this.isTerminalShow = isTerminalShow;
    }

    public int getMsgReceiveType() {
        return msgReceiveType;
    }

    public void setMsgReceiveType(int msgReceiveType) {
        this.msgReceiveType = msgReceiveType;
    }

    public int getDefaultReceiveScope() {
        return defaultReceiveScope;
    }

    public void setDefaultReceiveScope(int defaultReceiveScope) {
        this.defaultReceiveScope = defaultReceiveScope;
    }

    public boolean isForceReceive() {
        return isForceReceive;
    }

    public void setForceReceive(boolean isForceReceive) {
        this.isForceReceive = isForceReceive;
    }

    public int getGrade() {
        return grade;
    }

    public void setGrade(int grade) {
        this.grade = grade;
    }

    public String getActionParams() {
        return actionParams;
    }

    public void setActionParams(String actionParams) {
        this.actionParams = actionParams;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
