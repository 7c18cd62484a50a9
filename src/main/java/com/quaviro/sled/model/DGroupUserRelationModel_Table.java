/*
 * Declares the column properties used to build queries against `Rela_GroupUser` and maps column
 * names back to those properties. getProperty quotes the name before matching it, so both "name"
 * and "`name`" resolve to the same property, while unknown names throw IllegalArgumentException.
 * The adapter's getProperty and PROPERTY_CONVERTER both delegate their lookups here.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

public class DGroupUserRelationModel_Table {
  public static final Property<String> groupId = new Property<String>(DGroupUserRelationModel.class, "groupId");

  public static final Property<String> userId = new Property<String>(DGroupUserRelationModel.class, "userId");

  public static final Property<String> name = new Property<String>(DGroupUserRelationModel.class, "name");

  public static final IntProperty memberRole = new IntProperty(DGroupUserRelationModel.class, "memberRole");

  public static final Property<Date> lastUpdatedDate = new Property<Date>(DGroupUserRelationModel.class, "lastUpdatedDate");

  public static final IProperty[] getAllColumnProperties() {
    // The order matches the insert column order, and a new array is built on each call.
    return new IProperty[]{groupId, userId, name, memberRole, lastUpdatedDate};
  }

  public static BaseProperty getProperty(String columnName) {
    // quoteIfNeeded adds backticks when they are absent, which is why every case label below is
    // written in quoted form.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`groupId`": {
        return groupId;
      }
      case "`userId`": {
        return userId;
      }
      case "`name`": {
        return name;
      }
      case "`memberRole`": {
        return memberRole;
      }
      case "`lastUpdatedDate`": {
        return lastUpdatedDate;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  public final static BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    // Lets a BaseContentProvider resolve incoming property names to this table's properties, with
    // the same exception for unknown names.
    @Override
    public IProperty fromName(String propertyName) {
      return DGroupUserRelationModel_Table.getProperty(propertyName);
    }
  };
}
