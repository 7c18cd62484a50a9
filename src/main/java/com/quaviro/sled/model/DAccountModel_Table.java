/*
 * Maps each column of the DAccountModel table to a typed DBFlow property that queries use to name
 * that column. The static fields are the columns. getAllColumnProperties lists them, and
 * getProperty turns a column name string back into its field. PROPERTY_CONVERTER exposes that same
 * lookup to a content provider. Integer columns use IntProperty, and the rest use the generic
 * Property with their Java type.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

import org.json.JSONArray;

public class DAccountModel_Table {
    /**
     * Each property binds a column name to DAccountModel.class. The string must match the column
     * exactly, because getProperty finds the property by that same text.
     */
    public static final Property<String> accountId = new Property<String>(DAccountModel.class, "accountId");

    public static final Property<String> name = new Property<String>(DAccountModel.class, "name");

    public static final Property<String> code = new Property<String>(DAccountModel.class, "code");

    public static final Property<String> icon = new Property<String>(DAccountModel.class, "icon");

    public static final Property<Boolean> isEnabled = new Property<Boolean>(DAccountModel.class, "isEnabled");

    public static final Property<String> description = new Property<String>(DAccountModel.class, "description");

    public static final Property<String> createdBy = new Property<String>(DAccountModel.class, "createdBy");

    public static final Property<Date> createdDate = new Property<Date>(DAccountModel.class, "createdDate");

    public static final Property<String> lastUpdatedBy = new Property<String>(DAccountModel.class, "lastUpdatedBy");

    public static final Property<Date> lastUpdatedDate = new Property<Date>(DAccountModel.class, "lastUpdatedDate");

    public static final Property<Boolean> isNotifycation = new Property<Boolean>(DAccountModel.class, "isNotifycation");

    /**
     * IntProperty rather than Property<Integer>, so queries on this column get int-typed
     * comparisons.
     */
    public static final IntProperty invokeType = new IntProperty(DAccountModel.class, "invokeType");

    /**
     * Typed as an org.json JSONArray rather than a String, unlike the other text columns.
     */
    public static final Property<JSONArray> menu = new Property<JSONArray>(DAccountModel.class, "menu");

    public static final Property<Boolean> isFollow = new Property<Boolean>(DAccountModel.class, "isFollow");

    public static final Property<String> namePinYin = new Property<String>(DAccountModel.class, "namePinYin");

    public static final Property<String> namePY = new Property<String>(DAccountModel.class, "namePY");

    public static final Property<Boolean> isSystem = new Property<Boolean>(DAccountModel.class, "isSystem");

    public static final Property<Boolean> isTerminalShow = new Property<Boolean>(DAccountModel.class, "isTerminalShow");

    public static final IntProperty msgReceiveType = new IntProperty(DAccountModel.class, "msgReceiveType");

    public static final IntProperty defaultReceiveScope = new IntProperty(DAccountModel.class, "defaultReceiveScope");

    public static final Property<Boolean> isForceReceive = new Property<Boolean>(DAccountModel.class, "isForceReceive");

    public static final IntProperty grade = new IntProperty(DAccountModel.class, "grade");

    public static final Property<String> actionParams = new Property<String>(DAccountModel.class, "actionParams");

    /**
     * Builds a new array on each call, so a caller that changes it does not affect later callers.
     * It holds all 23 columns in declaration order.
     */
    public static final IProperty[] getAllColumnProperties() {
        return new IProperty[] {accountId, name, code, icon, isEnabled, description, createdBy, createdDate, lastUpdatedBy, lastUpdatedDate, isNotifycation, invokeType, menu, isFollow, namePinYin, namePY, isSystem, isTerminalShow, msgReceiveType, defaultReceiveScope, isForceReceive, grade, actionParams};
    }

    public final static BaseProperty getProperty(String columnName) {
        // quoteIfNeeded adds backticks only when they are missing, so both name and `name` reach
        // the same case. For example, "grade" becomes "`grade`" and returns the grade IntProperty.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`accountId`":
                return accountId;
            case "`name`":
                return name;
            case "`code`":
                return code;
            case "`icon`":
                return icon;
            case "`isEnabled`":
                return isEnabled;
            case "`description`":
                return description;
            case "`createdBy`":
                return createdBy;
            case "`createdDate`":
                return createdDate;
            case "`lastUpdatedBy`":
                return lastUpdatedBy;
            case "`lastUpdatedDate`":
                return lastUpdatedDate;
            case "`isNotifycation`":
                return isNotifycation;
            case "`invokeType`":
                return invokeType;
            case "`menu`":
                return menu;
            case "`isFollow`":
                return isFollow;
            case "`namePinYin`":
                return namePinYin;
            case "`namePY`":
                return namePY;
            case "`isSystem`":
                return isSystem;
            case "`isTerminalShow`":
                return isTerminalShow;
            case "`msgReceiveType`":
                return msgReceiveType;
            case "`defaultReceiveScope`":
                return defaultReceiveScope;
            case "`isForceReceive`":
                return isForceReceive;
            case "`grade`":
                return grade;
            case "`actionParams`":
                return actionParams;
            // Any name that is not one of this table's columns throws rather than returning null.
            // That includes another table's column and a name in a different case, since the
            // switch is case-sensitive.
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    /**
     * Lets a DBFlow content provider turn column names into properties. It delegates to
     * getProperty, so an unknown name throws the same exception.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return getProperty(name);
        }
    };
}
