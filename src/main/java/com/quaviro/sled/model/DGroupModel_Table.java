/*
 * Holds one typed property per column of the group table, and these properties are used to build
 * queries and to map column names back to properties. getAllColumnProperties lists the seventeen
 * columns in the order that DGroupModel_Container binds them. getProperty resolves a column name
 * to its property, and PROPERTY_CONVERTER exposes that lookup to a content provider.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

public class DGroupModel_Table {

  public static final Property<String> groupId = new Property<String>(DGroupModel.class, "groupId");

  public static final Property<String> name = new Property<String>(DGroupModel.class, "name");

  public static final Property<String> avatar = new Property<String>(DGroupModel.class, "avatar");

  /**
   * Integer columns use IntProperty, while string, boolean and date columns use the generic
   * Property typed with the column's Java type.
   */
  public static final IntProperty type = new IntProperty(DGroupModel.class, "type");

  public static final Property<Boolean> isPublic = new Property<Boolean>(DGroupModel.class, "isPublic");

  public static final Property<String> ownerId = new Property<String>(DGroupModel.class, "ownerId");

  public static final Property<String> notes = new Property<String>(DGroupModel.class, "notes");

  public static final Property<Date> lastUpdatedDate = new Property<Date>(DGroupModel.class, "lastUpdatedDate");

  public static final Property<Boolean> isThirdGroup = new Property<Boolean>(DGroupModel.class, "isThirdGroup");

  public static final IntProperty maxMemberCount = new IntProperty(DGroupModel.class, "maxMemberCount");

  public static final Property<String> eCode = new Property<String>(DGroupModel.class, "eCode");

  public static final Property<Boolean> isForceReceive = new Property<Boolean>(DGroupModel.class, "isForceReceive");

  public static final IntProperty bulletinCount = new IntProperty(DGroupModel.class, "bulletinCount");

  public static final IntProperty bulletinShowType = new IntProperty(DGroupModel.class, "bulletinShowType");

  public static final IntProperty msgReceiveType = new IntProperty(DGroupModel.class, "msgReceiveType");

  public static final Property<String> keyword = new Property<String>(DGroupModel.class, "keyword");

  public static final Property<String> actionParams = new Property<String>(DGroupModel.class, "actionParams");

  /**
   * A new array is built on every call, so a caller can change it without affecting later calls.
   * Its order, with groupId first and actionParams last, matches positions 1 to 17 in
   * DGroupModel_Container.bindToInsertStatement.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{groupId,name,avatar,type,isPublic,ownerId,notes,lastUpdatedDate,isThirdGroup,maxMemberCount,eCode,isForceReceive,bulletinCount,bulletinShowType,msgReceiveType,keyword,actionParams};
  }

  public static BaseProperty getProperty(String columnName) {
    // The name is quoted with backticks when needed before it is matched, so both "name" and
    // "`name`" reach the name case. Any other string, including a column name from a different
    // table, falls to the default case and throws IllegalArgumentException.
    switch (QueryBuilder.quoteIfNeeded(columnName)) {
      case "`groupId`":{
        return groupId;
      }
      case "`name`":{
        return name;
      }
      case "`avatar`":{
        return avatar;
      }
      case "`type`":{
        return type;
      }
      case "`isPublic`":{
        return isPublic;
      }
      case "`ownerId`":{
        return ownerId;
      }
      case "`notes`":{
        return notes;
      }
      case "`lastUpdatedDate`":{
        return lastUpdatedDate;
      }
      case "`isThirdGroup`":{
        return isThirdGroup;
      }
      case "`maxMemberCount`":{
        return maxMemberCount;
      }
      case "`eCode`":{
        return eCode;
      }
      case "`isForceReceive`":{
        return isForceReceive;
      }
      case "`bulletinCount`":{
        return bulletinCount;
      }
      case "`bulletinShowType`":{
        return bulletinShowType;
      }
      case "`msgReceiveType`":{
        return msgReceiveType;
      }
      case "`keyword`":{
        return keyword;
      }
      case "`actionParams`":{
        return actionParams;
      }
      default:{
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
  /**
   * Lets a content provider turn column names into properties, with the same matching rules and
   * the same exception as getProperty.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String columnName) {
      return DGroupModel_Table.getProperty(columnName);
    }
  };
}
