/*
 * Maps DUserOrgRelationModel objects to rows of the UserOrgRelation table for DBFlow, and back
 * again. Writes go through bindToInsertValues or bindToInsertStatement, which both push relaId,
 * userId, orgId and lastUpdatedDate in that one column order and turn the date into a long with
 * the shared DateConverter. loadFromCursor reverses this mapping. relaId is the primary key, and
 * getPrimaryConditionClause builds the lookup that exists uses. Column names and SQL text here
 * must stay in step with DUserOrgRelationModel_Table.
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

public final class DUserOrgRelationModel_Adapter extends ModelAdapter<DUserOrgRelationModel> {

  /**
   * Fetched once in the constructor from the holder's converter for java.util.Date, then reused by
   * every date read and write in this adapter.
   */
  private final DateConverter global_typeConverterDateConverter;

  public DUserOrgRelationModel_Adapter(DatabaseHolder holder) {
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DUserOrgRelationModel> getModelClass() {
    return DUserOrgRelationModel.class;
  }

  @Override
  public final String getTableName() {
    // Backticks quote the name the same way as in the SQL strings below.
    return "`UserOrgRelation`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DUserOrgRelationModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DUserOrgRelationModel model) {
    // Stays null when the model date is null, which sends the code to the NULL branch below.
    Long global_typeConverterDateConverterrefValue = null;
    // Each string column is put either as its value or as NULL, so after the call values holds all
    // four keys, even when fields are empty.
    if (model.getRelaId() != null) {
      values.put(DUserOrgRelationModel_Table.relaId.getCursorKey(), model.getRelaId());
    } else {
      values.putNull(DUserOrgRelationModel_Table.relaId.getCursorKey());
    }

    if (model.getUserId() != null) {
      values.put(DUserOrgRelationModel_Table.userId.getCursorKey(), model.getUserId());
    } else {
      values.putNull(DUserOrgRelationModel_Table.userId.getCursorKey());
    }

    if (model.getOrgId() != null) {
      values.put(DUserOrgRelationModel_Table.orgId.getCursorKey(), model.getOrgId());
    } else {
      values.putNull(DUserOrgRelationModel_Table.orgId.getCursorKey());
    }

    if (model.getLastUpdatedDate() != null) {
      global_typeConverterDateConverterrefValue = global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDate());
    }
    if (global_typeConverterDateConverterrefValue != null) {
      values.put(DUserOrgRelationModel_Table.lastUpdatedDate.getCursorKey(), global_typeConverterDateConverterrefValue);
    } else {
      // A missing date is written as NULL, so it loads back as a null date.
      values.putNull(DUserOrgRelationModel_Table.lastUpdatedDate.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, DUserOrgRelationModel model) {
    // Updates use the same four keys as inserts, including relaId.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DUserOrgRelationModel model, int start) {
    Long global_typeConverterDateConverterrefValue = null;
    // Parameters are 1-based and offset by start. With start 0, relaId goes to ?1 and
    // lastUpdatedDate to ?4, which matches the column order of the INSERT text.
    if (model.getRelaId() != null) {
      statement.bindString(start + 1, model.getRelaId());
    } else {
      statement.bindNull(start + 1);
    }

    if (model.getUserId() != null) {
      statement.bindString(start + 2, model.getUserId());
    } else {
      statement.bindNull(start + 2);
    }

    if (model.getOrgId() != null) {
      statement.bindString(start + 3, model.getOrgId());
    } else {
      statement.bindNull(start + 3);
    }

    if (model.getLastUpdatedDate() != null) {
      global_typeConverterDateConverterrefValue = global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDate());
    }
    if (global_typeConverterDateConverterrefValue != null) {
      statement.bindLong(start + 4, global_typeConverterDateConverterrefValue);
    } else {
      // Same rule as the ContentValues path: a null date is bound as NULL.
      statement.bindNull(start + 4);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DUserOrgRelationModel model) {
    // A start of 0 gives indices 1 to 4, which is the full placeholder list of
    // getInsertStatementQuery.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `UserOrgRelation`(`relaId`,`userId`,`orgId`,`lastUpdatedDate`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `UserOrgRelation`(`relaId`,`userId`,`orgId`,`lastUpdatedDate`) VALUES (?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // relaId is the only key, so a second row with the same relaId conflicts on insert. The date
    // is an INTEGER because the converter produces a long.
    return "CREATE TABLE IF NOT EXISTS `UserOrgRelation`(`relaId` TEXT,`userId` TEXT,`orgId` TEXT,`lastUpdatedDate` INTEGER, PRIMARY KEY(`relaId`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DUserOrgRelationModel model) {

    // Columns are found by name, so the cursor may list them in any order or lack some. A missing
    // column (-1) or a NULL value sets the field to null rather than keeping its old value.
    int index_relaId = cursor.getColumnIndex("relaId");
    if (index_relaId != -1 && !cursor.isNull(index_relaId)) {
      model.setRelaId(cursor.getString(index_relaId));
    } else {
      model.setRelaId(null);
    }

    int index_userId = cursor.getColumnIndex("userId");
    if (index_userId != -1 && !cursor.isNull(index_userId)) {
      model.setUserId(cursor.getString(index_userId));
    } else {
      model.setUserId(null);
    }

    int index_orgId = cursor.getColumnIndex("orgId");
    if (index_orgId != -1 && !cursor.isNull(index_orgId)) {
      model.setOrgId(cursor.getString(index_orgId));
    } else {
      model.setOrgId(null);
    }

    int index_lastUpdatedDate = cursor.getColumnIndex("lastUpdatedDate");
    if (index_lastUpdatedDate != -1 && !cursor.isNull(index_lastUpdatedDate)) {
      // Turns the long written by the bind methods back into a Date.
      model.setLastUpdatedDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastUpdatedDate)));
    } else {
      model.setLastUpdatedDate(null);
    }
  }

  @Override
  public final boolean exists(DUserOrgRelationModel model, DatabaseWrapper wrapper) {
    // Counts rows whose relaId equals the model's relaId; any count above zero means the row
    // exists.
    return new Select(Method.count()).from(DUserOrgRelationModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DUserOrgRelationModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    // Only relaId is compared, so two models with the same relaId but different other fields count
    // as the same row.
    clause.and(DUserOrgRelationModel_Table.relaId.eq(model.getRelaId()));
    return clause;
  }

  @Override
  public final DUserOrgRelationModel newInstance() {
    return new DUserOrgRelationModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    return DUserOrgRelationModel_Table.getProperty(name);
  }
}
