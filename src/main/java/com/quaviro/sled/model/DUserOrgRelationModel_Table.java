/*
 * Holds the typed column properties of the UserOrgRelation table and resolves them by name, for
 * queries and for DUserOrgRelationModel_Adapter.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

public class DUserOrgRelationModel_Table {

  /**
   * Lets a content provider turn a column name into a property. It goes through getProperty, so it
   * throws on the same unknown names.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
      @Override
      public IProperty fromName(String propertyName) {
        return getProperty(propertyName);
      }
    };

  public static final Property<String> relaId = new Property<String>(DUserOrgRelationModel.class, "relaId");

  public static final Property<String> userId = new Property<String>(DUserOrgRelationModel.class, "userId");

  public static final Property<String> orgId = new Property<String>(DUserOrgRelationModel.class, "orgId");

  public static final Property<Date> lastUpdatedDate = new Property<Date>(DUserOrgRelationModel.class, "lastUpdatedDate");

  public static final IProperty[] getAllColumnProperties() {
    // Builds a new array on each call, in the same column order as the adapter's INSERT query.
    return new IProperty[]{relaId,userId,orgId,lastUpdatedDate};
  }

  public static BaseProperty getProperty(String columnName) {
    // Quoting first lets both relaId and `relaId` reach the same case. Any other name, including
    // userID with different letter case, falls to default and throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`relaId`": {
        return relaId;
      }
      case "`userId`": {
        return userId;
      }
      case "`orgId`": {
        return orgId;
      }
      case "`lastUpdatedDate`": {
        return lastUpdatedDate;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
