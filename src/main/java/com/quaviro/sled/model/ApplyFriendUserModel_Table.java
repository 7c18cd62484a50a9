/*
 * Holds the static DBFlow Property descriptors for the five ApplyFriendUser columns, so queries
 * and the adapter can refer to columns by object rather than by string. getProperty maps a column
 * name, quoted with backticks if it is not already, to its descriptor, and the static
 * PROPERTY_CONVERTER exposes the same lookup to content-provider code.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

public class ApplyFriendUserModel_Table {
  /**
   * The converter only forwards to getProperty, so an unknown name throws here too instead of
   * returning null.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {
    @Override
    public IProperty fromName(String name) {
      return ApplyFriendUserModel_Table.getProperty(name);
    }
  };	

	/**
	 * Each descriptor's name must equal the column name in the adapter's CREATE and INSERT
	 * statements for generated queries to hit real columns.
	 */
	public final static Property<String> targetUserId = new Property<>(ApplyFriendUserModel.class, "targetUserId");
	public final static Property<Boolean> isReceiver = new Property<>(ApplyFriendUserModel.class, "isReceiver");
	public final static Property<String> targetUserName = new Property<>(ApplyFriendUserModel.class, "targetUserName");
	public final static Property<String> content = new Property<>(ApplyFriendUserModel.class, "content");
	public final static Property<Date> createdDate = new Property<>(ApplyFriendUserModel.class, "createdDate");

	public static final IProperty[] getAllColumnProperties() {
		// A new array is built on each call, in the same order as the adapter's INSERT column
		// list.
		return new IProperty[]{targetUserId,isReceiver,targetUserName,content,createdDate};
	}

	public static BaseProperty getProperty(String columnName) {
		// quoteIfNeeded adds backticks only when they are missing, so both content and `content`
		// reach the same case. Matching is case-sensitive, so Content falls through to the
		// exception.
		switch (QueryBuilder.quoteIfNeeded(columnName)) {
			case "`targetUserId`":{
				return targetUserId;
			}
			case "`isReceiver`":{
				return isReceiver;
			}
			case "`targetUserName`":{
				return targetUserName;
			}
			case "`content`":{
				return content;
			}
			case "`createdDate`":{
				return createdDate;
			}
			default:{
				throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
			}
		}
	}
}
