/*
 * Gives each column of DUserModel a static, typed DBFlow property that queries and the model
 * adapter share. The getAllColumnProperties array fixes the column order. getProperty resolves a
 * column name to one of these same instances by normalizing it with QueryBuilder.quoteIfNeeded and
 * switching on the quoted string. PROPERTY_CONVERTER exposes that lookup to a content provider.
 * The name string of each property, the switch labels and the array must list the same columns, or
 * lookups throw and bound indexes drift.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

import org.json.JSONObject;

/**
 * Column properties of the `User` table used to build typed queries against DUserModel.
 */
public class DUserModel_Table {

  /**
   * Each property pairs the model class with a column name, and the string must match its quoted
   * case label in getProperty exactly, including case.
   */
  public static final Property<String> userId = new Property<String>(DUserModel.class, "userId");

  public static final Property<String> loginId = new Property<String>(DUserModel.class, "loginId");

  public static final Property<String> orgId = new Property<String>(DUserModel.class, "orgId");

  public static final Property<String> avatar = new Property<String>(DUserModel.class, "avatar");

  public static final Property<String> name = new Property<String>(DUserModel.class, "name");

  public static final Property<String> telephone = new Property<String>(DUserModel.class, "telephone");

  public static final Property<String> mobile = new Property<String>(DUserModel.class, "mobile");

  public static final Property<String> email = new Property<String>(DUserModel.class, "email");

  public static final Property<Boolean> isEnable = new Property<Boolean>(DUserModel.class, "isEnable");

  /**
   * This is an IntProperty rather than a Property<Integer>, so comparisons on orderNo take
   * primitive int values; secretLevel is declared the same way.
   */
  public static final IntProperty orderNo = new IntProperty(DUserModel.class, "orderNo");

  public static final Property<String> keyword = new Property<String>(DUserModel.class, "keyword");

  /**
   * Typed as JSONObject, so conditions on this column are built with JSONObject values rather than
   * text.
   */
  public static final Property<JSONObject> extraData = new Property<JSONObject>(DUserModel.class, "extraData");

  public static final Property<Date> lastUpdatedDate = new Property<Date>(DUserModel.class, "lastUpdatedDate");

  public static final Property<String> eCode = new Property<String>(DUserModel.class, "eCode");

  public static final Property<Boolean> isFriend = new Property<Boolean>(DUserModel.class, "isFriend");

  public static final IntProperty secretLevel = new IntProperty(DUserModel.class, "secretLevel");

  public static final Property<String> namePinYin = new Property<String>(DUserModel.class, "namePinYin");

  public static final Property<String> eName = new Property<String>(DUserModel.class, "eName");

  public static final Property<String> postDescription = new Property<String>(DUserModel.class, "postDescription");

  /**
   * The order here is the column order that the adapter's bindToInsertStatement indexes assume.
   * Keep both in step.
   */
  public static final IProperty[] getAllColumnProperties() {
    // Builds a new array of all 19 properties on each call, so a caller that changes its array
    // leaves later callers unaffected; the elements are the shared static instances.
    return new IProperty[]{userId,loginId,orgId,avatar,name,telephone,mobile,email,isEnable,orderNo,keyword,extraData,lastUpdatedDate,eCode,isFriend,secretLevel,namePinYin,eName,postDescription};
  }

  /**
   * quoteIfNeeded adds backticks to a bare name, so "name" and "`name`" both resolve. Matching is
   * case-sensitive.
   */
  public static BaseProperty getProperty(String columnName) {
    // A String switch compares with equals after quoting: "eCode" becomes "`eCode`" and returns
    // eCode, while "ecode" becomes "`ecode`", matches no label and reaches the default.
    switch (QueryBuilder.quoteIfNeeded(columnName)) {
      case "`userId`":{
        return userId;
      }
      case "`loginId`":{
        return loginId;
      }
      case "`orgId`":{
        return orgId;
      }
      case "`avatar`":{
        return avatar;
      }
      case "`name`":{
        return name;
      }
      case "`telephone`":{
        return telephone;
      }
      case "`mobile`":{
        return mobile;
      }
      case "`email`":{
        return email;
      }
      case "`isEnable`":{
        return isEnable;
      }
      case "`orderNo`":{
        return orderNo;
      }
      case "`keyword`":{
        return keyword;
      }
      case "`extraData`":{
        return extraData;
      }
      case "`lastUpdatedDate`":{
        return lastUpdatedDate;
      }
      case "`eCode`":{
        return eCode;
      }
      case "`isFriend`":{
        return isFriend;
      }
      case "`secretLevel`":{
        return secretLevel;
      }
      case "`namePinYin`":{
        return namePinYin;
      }
      case "`eName`":{
        return eName;
      }
      case "`postDescription`":{
        return postDescription;
      }
      // Any name not in this table fails fast instead of returning null.
      default:{
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
  /**
   * Lets a content provider turn incoming column names into properties. Unknown names throw
   * IllegalArgumentException from getProperty.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String columnName) {
      // Returns the same static instance that getProperty hands out, so no new property is created
      // per call.
      return DUserModel_Table.getProperty(columnName);
    }
  };
}
