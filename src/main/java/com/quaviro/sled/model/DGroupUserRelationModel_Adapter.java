/*
 * Maps DGroupUserRelationModel objects to and from rows of the `Rela_GroupUser` table through
 * DBFlow's ModelAdapter contract. Writes go through bindToInsertValues for ContentValues or
 * bindToInsertStatement for the five-placeholder insert SQL, both using the column order groupId,
 * userId, name, memberRole, lastUpdatedDate. Reads go through loadFromCursor. Dates pass through
 * the DateConverter taken from the DatabaseHolder at construction and are stored as INTEGER. A row
 * is identified by the composite key groupId plus userId, which getPrimaryConditionClause builds
 * and exists relies on.
 */
package com.quaviro.sled.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Date;

public final class DGroupUserRelationModel_Adapter extends ModelAdapter<DGroupUserRelationModel> {
  /**
   * Shared by the write and cursor-read paths to turn lastUpdatedDate into the Long stored in the
   * column and back again.
   */
  private final DateConverter global_typeConverterDateConverter;

  public DGroupUserRelationModel_Adapter(DatabaseHolder holder) {
    // The cast assumes the holder registers a DateConverter for Date, and a different converter
    // type would throw ClassCastException here.
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DGroupUserRelationModel> getModelClass() {
    return DGroupUserRelationModel.class;
  }

  @Override
  public final String getTableName() {
    return "`Rela_GroupUser`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DGroupUserRelationModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DGroupUserRelationModel model) {
    // Every nullable String column gets an explicit putNull, so the key is present and the column
    // is written as SQL NULL rather than left out of the values.
    if (model.getGroupId() != null) {
      values.put(DGroupUserRelationModel_Table.groupId.getCursorKey(), model.getGroupId());
    } else {
      values.putNull(DGroupUserRelationModel_Table.groupId.getCursorKey());
    }

    if (model.getUserId() != null) {
      values.put(DGroupUserRelationModel_Table.userId.getCursorKey(), model.getUserId());
    } else {
      values.putNull(DGroupUserRelationModel_Table.userId.getCursorKey());
    }

    if (model.getName() != null) {
      values.put(DGroupUserRelationModel_Table.name.getCursorKey(), model.getName());
    } else {
      values.putNull(DGroupUserRelationModel_Table.name.getCursorKey());
    }

				// memberRole is written without a null check, unlike the other columns.
				values.put(DGroupUserRelationModel_Table.memberRole.getCursorKey(), model.getMemberRole());

    // A null date and a null converted value both end as putNull, so a missing date is stored as
    // SQL NULL.
    Long refmodel_lastUpdatedDate = null; 
    if (model.getLastUpdatedDate() != null) {
    refmodel_lastUpdatedDate = global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDate());
    }
    if (refmodel_lastUpdatedDate != null) {
      values.put(DGroupUserRelationModel_Table.lastUpdatedDate.getCursorKey(), refmodel_lastUpdatedDate);
    } else {
      values.putNull(DGroupUserRelationModel_Table.lastUpdatedDate.getCursorKey());
    }

  }

  @Override
  public final void bindToContentValues(ContentValues values, DGroupUserRelationModel model) {
    // Updates reuse the insert binding, so all five columns, including both key columns, are
    // written.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DGroupUserRelationModel model, int start) {
    // Indexes are 1-based and shifted by start, so with start 0 groupId binds to 1 and
    // lastUpdatedDate to 5, matching the placeholder order in getInsertStatementQuery. Reordering
    // one side without the other would put values into the wrong columns.
    if (model.getGroupId() != null) {
      statement.bindString(1 + start, model.getGroupId());
    } else {
      statement.bindNull(1 + start);
    }

    if (model.getUserId() != null) {
      statement.bindString(2 + start, model.getUserId());
    } else {
      statement.bindNull(2 + start);
    }

    if (model.getName() != null) {
      statement.bindString(3 + start, model.getName());
    } else {
      statement.bindNull(3 + start);
    }

    statement.bindLong(4 + start, model.getMemberRole());
    Long refmodel_lastUpdatedDate = null; 
    if (model.getLastUpdatedDate() != null) {
      refmodel_lastUpdatedDate = global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDate());
    }
    if (refmodel_lastUpdatedDate != null) {
      statement.bindLong(5 + start, refmodel_lastUpdatedDate);
    } else {
      statement.bindNull(5 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DGroupUserRelationModel model) {
    // The offset is 0 because this statement holds only these five placeholders.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Rela_GroupUser`(`groupId`,`userId`,`name`,`memberRole`,`lastUpdatedDate`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // This is a plain INSERT with no conflict clause, so inserting a (groupId, userId) pair that
    // already exists violates the primary key.
    return "INSERT INTO `Rela_GroupUser`(`groupId`,`userId`,`name`,`memberRole`,`lastUpdatedDate`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // The composite key lets a user belong to many groups and a group hold many users, but each
    // pair can be stored only once.
    return "CREATE TABLE IF NOT EXISTS `Rela_GroupUser`(`groupId` TEXT,`userId` TEXT,`name` TEXT,`memberRole` INTEGER,`lastUpdatedDate` INTEGER, PRIMARY KEY(`groupId`,`userId`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DGroupUserRelationModel model) {
    // Columns are looked up by name, so a cursor that lacks a column still loads. A missing or
    // NULL column resets the field to null, or to 0 for memberRole, and this overwrites any
    // earlier value on a reused model.
    int index_groupId = cursor.getColumnIndex("groupId");
    if (index_groupId != -1 && !cursor.isNull(index_groupId)) {
      model.setGroupId(cursor.getString(index_groupId));
    } else {
      model.setGroupId(null);
    }

    int index_userId = cursor.getColumnIndex("userId");
    if (index_userId != -1 && !cursor.isNull(index_userId)) {
      model.setUserId(cursor.getString(index_userId));
    } else {
      model.setUserId(null);
    }

    int index_name = cursor.getColumnIndex("name");
    if (index_name != -1 && !cursor.isNull(index_name)) {
      model.setName(cursor.getString(index_name));
    } else {
      model.setName(null);
    }

    int index_memberRole = cursor.getColumnIndex("memberRole");
    if (index_memberRole != -1 && !cursor.isNull(index_memberRole)) {
      model.setMemberRole(cursor.getInt(index_memberRole));
    } else {
			model.setMemberRole(0);
    }

    int index_lastUpdatedDate = cursor.getColumnIndex("lastUpdatedDate");
    if (index_lastUpdatedDate != -1 && !cursor.isNull(index_lastUpdatedDate)) {
    // The stored Long is turned back into a Date by the same converter used on write.
    model.setLastUpdatedDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastUpdatedDate)));
    } else {
    model.setLastUpdatedDate(null);
    }
  }

  @Override
  public final boolean exists(DGroupUserRelationModel model, DatabaseWrapper wrapper) {
    // Counts the rows that match the composite key, and the result is true when the count is above
    // zero.
    return new Select(Method.count()).from(DGroupUserRelationModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DGroupUserRelationModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    // Example: groupId "g1" and userId "u1" give the condition groupId = 'g1' AND userId = 'u1'.
    clause.and(DGroupUserRelationModel_Table.groupId.eq(model.getGroupId()));
    clause.and(DGroupUserRelationModel_Table.userId.eq(model.getUserId()));
    return clause;
  }

  @Override
  public final DGroupUserRelationModel newInstance() {
    return new DGroupUserRelationModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Delegates to the table class, which throws IllegalArgumentException for an unknown column
    // name.
    return DGroupUserRelationModel_Table.getProperty(name);
  }
}
