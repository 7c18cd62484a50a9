/*
 * Describes each column of the Organization table as a DBFlow property used to build queries, and
 * maps a column name back to its property. getProperty performs that lookup, and
 * PROPERTY_CONVERTER exposes it to content-provider code. getAllColumnProperties lists the columns
 * in the order in which the container binds statement parameters.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

public class DOrganizationModel_Table {

  /**
   * Delegates to getProperty, so an unknown name throws the same IllegalArgumentException.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public com.raizlabs.android.dbflow.sql.language.property.IProperty fromName(String name) {
      return getProperty(name);
    }
  };

  public static final Property<String> orgId = new Property<String>(DOrganizationModel.class, "orgId");
  public static final Property<String> name = new Property<String>(DOrganizationModel.class, "name");
  public static final Property<String> fullName = new Property<String>(DOrganizationModel.class, "fullName");
  public static final Property<String> keyword = new Property<String>(DOrganizationModel.class, "keyword");
  public static final Property<String> parentId = new Property<String>(DOrganizationModel.class, "parentId");
  public static final Property<String> code = new Property<String>(DOrganizationModel.class, "code");
  public static final Property<String> fullcode = new Property<String>(DOrganizationModel.class, "fullcode");
  public static final Property<String> telephone = new Property<String>(DOrganizationModel.class, "telephone");
  public static final Property<String> email = new Property<String>(DOrganizationModel.class, "email");
  /**
   * orderNo is the only column declared with the int-specific property type; the others use the
   * generic Property.
   */
  public static final IntProperty orderNo = new IntProperty(DOrganizationModel.class, "orderNo");
  public static final Property<String> notes = new Property<String>(DOrganizationModel.class, "notes");
  public static final Property<Boolean> enableChat = new Property<Boolean>(DOrganizationModel.class, "enableChat");
  public static final Property<Date> lastUpdatedDate = new Property<Date>(DOrganizationModel.class, "lastUpdatedDate");

  public static final IProperty[] getAllColumnProperties() {
    // Builds a new array on each call, so a caller can change it without affecting others. Its
    // order matches positions 1 to 13 as bound by the container.
    return new IProperty[]{orgId,name,fullName,keyword,parentId,code,fullcode,telephone,email,orderNo,notes,enableChat,lastUpdatedDate};
  }

  public static BaseProperty getProperty(String columnName) {
    // A bare name such as name becomes `name` before the switch. Matching is case-sensitive, so
    // Name reaches the default branch.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`orgId`": {
        return orgId;
      }
      case "`name`": {
        return name;
      }
      case "`fullName`": {
        return fullName;
      }
      case "`keyword`": {
        return keyword;
      }
      case "`parentId`": {
        return parentId;
      }
      case "`code`": {
        return code;
      }
      case "`fullcode`": {
        return fullcode;
      }
      case "`telephone`": {
        return telephone;
      }
      case "`email`": {
        return email;
      }
      case "`orderNo`": {
        return orderNo;
      }
      case "`notes`": {
        return notes;
      }
      case "`enableChat`": {
        return enableChat;
      }
      case "`lastUpdatedDate`": {
        return lastUpdatedDate;
      }
      default: {
        // Any name outside the thirteen columns throws here instead of returning null.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
}
