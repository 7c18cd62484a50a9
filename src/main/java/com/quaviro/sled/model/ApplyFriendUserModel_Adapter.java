/*
 * Maps ApplyFriendUserModel objects to and from the DBFlow table ApplyFriendUser, whose rows are
 * keyed by the pair (targetUserId, isReceiver). Writes go through either ContentValues or a
 * prepared statement, and both paths emit the five columns in the same fixed order as the INSERT
 * text. Reads copy each column back from a Cursor, resetting a field to null or false when its
 * column is absent or NULL. The only shared state is the Date converter taken from the
 * DatabaseHolder at construction, which turns createdDate into a Long for storage and back into a
 * Date on load.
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

public final class ApplyFriendUserModel_Adapter extends
        ModelAdapter<ApplyFriendUserModel> {
 
  /**
   * One converter instance serves every write and read, so stored dates and loaded dates always
   * use the same Long encoding.
   */
  private final DateConverter global_typeConverterDateConverter;
 
  public ApplyFriendUserModel_Adapter(DatabaseHolder holder) {
    
    // The cast expects the holder to have registered a DateConverter for Date; any other converter
    // type makes construction throw ClassCastException.
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }
 
  @Override
  public final Class<ApplyFriendUserModel> getModelClass() {
    return ApplyFriendUserModel.class;
  }
 
  @Override
  public final String getTableName() {
    // The backticks quote the table name for SQL and match the name used in the INSERT and CREATE
    // strings.
    return "`ApplyFriendUser`";
  }
 
  @Override
  public final IProperty[] getAllColumnProperties() {
    return ApplyFriendUserModel_Table.getAllColumnProperties();
  }
 
  @Override
  public final void bindToInsertValues(ContentValues contentValues,
      ApplyFriendUserModel model) {
    if (model.targetUserId != null) {
      contentValues.put(ApplyFriendUserModel_Table.targetUserId.getCursorKey(), model.targetUserId);
    } else {
      contentValues.putNull(ApplyFriendUserModel_Table.targetUserId.getCursorKey());
    }
    // SQLite has no boolean type, so true is written as 1 and false as 0; loadFromCursor reads
    // only the value 1 back as true.
    contentValues.put(ApplyFriendUserModel_Table.isReceiver.getCursorKey(), model.isReceiver ? 1 : 0);
    if (model.targetUserName != null) {
      contentValues.put(ApplyFriendUserModel_Table.targetUserName.getCursorKey(), model.targetUserName);
    } else {
      contentValues.putNull(ApplyFriendUserModel_Table.targetUserName.getCursorKey());
    }
    if (model.content != null) {
      contentValues.put(ApplyFriendUserModel_Table.content.getCursorKey(), model.content);
    } else {
      contentValues.putNull(ApplyFriendUserModel_Table.content.getCursorKey());
    }
    // A null createdDate is stored as NULL. It therefore reads back as null.
    Long refcreatedDate = model.createdDate != null ? global_typeConverterDateConverter.getDBValue(model.createdDate) : null;
    if (refcreatedDate != null) {
      contentValues.put(ApplyFriendUserModel_Table.createdDate.getCursorKey(), refcreatedDate);
    } else {
      contentValues.putNull(ApplyFriendUserModel_Table.createdDate.getCursorKey());
    }
  }
 
  @Override
  public final void bindToContentValues(ContentValues contentValues,
      ApplyFriendUserModel model) {
    // Updates reuse the insert mapping, so the ContentValues for an update also carry both primary
    // key columns.
    bindToInsertValues(contentValues, model);
  }
 
  /**
   * Parameter positions are 1-based and offset by start, so with start 0 targetUserId binds at 1
   * and createdDate at 5. They must stay in the column order of getInsertStatementQuery, or values
   * land in the wrong columns.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement,
      ApplyFriendUserModel model, int start) {
    if (model.targetUserId != null) {
      statement.bindString(start + 1, model.targetUserId);
    } else {
      statement.bindNull(start + 1);
    }
    statement.bindLong(start + 2, model.isReceiver ? 1 : 0);
    if (model.targetUserName != null) {
      statement.bindString(start + 3, model.targetUserName);
    } else {
      statement.bindNull(start + 3);
    }
    if (model.content != null) {
      statement.bindString(start + 4, model.content);
    } else {
      statement.bindNull(start + 4);
    }
    // As on the ContentValues path, a null date binds NULL instead of calling the converter.
    Long refcreatedDate = model.createdDate != null ? global_typeConverterDateConverter.getDBValue(model.createdDate) : null;
    if (refcreatedDate != null) {
      statement.bindLong(start + 5, refcreatedDate);
    } else {
      statement.bindNull(start + 5);
    }
  }
 
  @Override
  public final void bindToStatement(DatabaseStatement statement,
      ApplyFriendUserModel model) {
    // Offset 0 places the five values at positions 1 to 5 of the compiled query.
    bindToInsertStatement(statement, model, 0);
  }
 
  @Override
  public final String getInsertStatementQuery() {
    // This is a plain INSERT with no conflict clause, so inserting a second row with an existing
    // (targetUserId, isReceiver) pair violates the primary key.
    return "INSERT INTO `ApplyFriendUser`(`targetUserId`,`isReceiver`,`targetUserName`,`content`,`createdDate`) VALUES (?,?,?,?,?)";
  }
 
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ApplyFriendUser`(`targetUserId`,`isReceiver`,`targetUserName`,`content`,`createdDate`) VALUES (?,?,?,?,?)";
  }
 
  @Override
  public final String getCreationQuery() {
    // The composite key allows one row per user in each direction. For example, the same
    // targetUserId can appear twice, once with isReceiver 1 and once with 0. createdDate is an
    // INTEGER because the converter stores dates as longs.
    return "CREATE TABLE IF NOT EXISTS `ApplyFriendUser`(`targetUserId` TEXT,`isReceiver` INTEGER,`targetUserName` TEXT,`content` TEXT,`createdDate` INTEGER, PRIMARY KEY(`targetUserId`,`isReceiver`));";
  }
 
  @Override
  public final void loadFromCursor(Cursor cursor, ApplyFriendUserModel model) {
    // getColumnIndex returns -1 when the cursor's projection lacks the column. In that case the
    // field is reset rather than left alone, so a reused model instance does not keep values from
    // an earlier row.
    int index_targetUserId = cursor.getColumnIndex("targetUserId");
    if(index_targetUserId != -1 && !cursor.isNull(index_targetUserId)) {
      model.targetUserId = cursor.getString(index_targetUserId);
    } else {
      model.targetUserId = null;
    }
    int index_isReceiver = cursor.getColumnIndex("isReceiver");
    if(index_isReceiver != -1 && !cursor.isNull(index_isReceiver)) {
      // Only an exact 1 becomes true, so a stored 2 would load as false.
      model.isReceiver = cursor.getInt(index_isReceiver) == 1;
    } else {
      model.isReceiver = false;
    }
    int index_targetUserName = cursor.getColumnIndex("targetUserName");
    if(index_targetUserName != -1 && !cursor.isNull(index_targetUserName)) {
      model.targetUserName = cursor.getString(index_targetUserName);
    } else {
      model.targetUserName = null;
    }
    int index_content = cursor.getColumnIndex("content");
    if(index_content != -1 && !cursor.isNull(index_content)) {
      model.content = cursor.getString(index_content);
    } else {
      model.content = null;
    }
    int index_createdDate = cursor.getColumnIndex("createdDate");
    if(index_createdDate != -1 && !cursor.isNull(index_createdDate)) {
      // The stored long goes back through the same converter that produced it on insert.
      model.createdDate = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_createdDate));
    } else {
      model.createdDate = null;
    }
  }
 
  @Override
  public final boolean exists(ApplyFriendUserModel model,
      DatabaseWrapper wrapper) {
    // The existence check is a COUNT over the two key columns, so it is true when at least one row
    // has this model's targetUserId and isReceiver.
    return new Select(Method.count()).from(ApplyFriendUserModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }
 
  @Override
  public final ConditionGroup getPrimaryConditionClause(
      ApplyFriendUserModel model) {
    // Both key columns are ANDed, matching the composite PRIMARY KEY in getCreationQuery.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(ApplyFriendUserModel_Table.targetUserId.eq(model.targetUserId));
    clause.and(ApplyFriendUserModel_Table.isReceiver.eq(model.isReceiver));
    return clause;
  }
 
  @Override
  public final ApplyFriendUserModel newInstance() {
    // Loading creates rows through the no-argument constructor, so ApplyFriendUserModel must keep
    // one.
    return new ApplyFriendUserModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // This delegates to the table class, which throws IllegalArgumentException for names that are
    // not among its five columns.
    return ApplyFriendUserModel_Table.getProperty(name);
  }
}
