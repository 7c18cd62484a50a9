/*
 * Maps the seven columns of the DChatConversationModel table to typed DBFlow properties used to
 * build queries. getAllColumnProperties lists them, and getProperty turns a column name back into
 * its property. PROPERTY_CONVERTER hands names to getProperty on behalf of a content provider.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

public class DChatConversationModel_Table {
    public static final Property<String> talkWithId = new Property<String>(DChatConversationModel.class, "talkWithId");

    public static final Property<Date> topTime = new Property<Date>(DChatConversationModel.class, "topTime");

    public static final Property<Boolean> isNoNotify = new Property<Boolean>(DChatConversationModel.class, "isNoNotify");

    public static final Property<String> draft = new Property<String>(DChatConversationModel.class, "draft");

    public static final IntProperty unreadCount = new IntProperty(DChatConversationModel.class, "unreadCount");

    /**
     * This column is the left side of DChatConversationModel's join, matched against
     * DMessageModel_Table.msg_id.
     */
    public static final Property<String> msgId = new Property<String>(DChatConversationModel.class, "msgId");

    public static final Property<String> tag = new Property<String>(DChatConversationModel.class, "tag");

    public static final IProperty[] getAllColumnProperties() {
        // Returns a new array on each call, holding the seven columns in declaration order.
        return new IProperty[] {talkWithId, topTime, isNoNotify, draft, unreadCount,msgId,tag};
    }

    public final static BaseProperty getProperty(String columnName) {
        // Adds backticks only if they are absent, so "msgId" and "`msgId`" both return msgId. Any
        // other name, including one in a different case, falls through to the exception.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`talkWithId`":
                return talkWithId;
            case "`topTime`":
                return topTime;
            case "`isNoNotify`":
                return isNoNotify;
            case "`draft`":
                return draft;
            case "`unreadCount`":
                return unreadCount;
            case "`msgId`":
                return msgId;
            case "`tag`":
                return tag;
            default:
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    /**
     * Delegates to getProperty, so an unknown name throws there.
     */
    public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
        @Override
        public IProperty fromName(String name) {
            return getProperty(name);
        }
    };
}
