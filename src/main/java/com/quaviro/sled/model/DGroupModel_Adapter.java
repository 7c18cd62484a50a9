/*
 * Maps DGroupModel objects to and from rows of the `Groups` SQLite table through DBFlow's
 * ModelAdapter contract. Writes go one of two ways: into ContentValues keyed by each column's
 * cursor key, or into a prepared statement whose placeholders follow the column order of the
 * INSERT query. Reads walk a Cursor by column name and set each field, falling back to null, 0 or
 * false when a column is absent or holds NULL. One Date converter, fetched in the constructor, is
 * shared by the write and read paths so lastUpdatedDate is stored and restored as a long. Identity
 * rests on groupId alone, which drives both the primary-key clause and the existence check.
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

public final class DGroupModel_Adapter extends ModelAdapter<DGroupModel> {
  /**
   * Held for lastUpdatedDate, the only Date column, and used by both binding methods and by
   * loadFromCursor.
   */
  private final DateConverter dateConverter;

  public DGroupModel_Adapter(DatabaseHolder holder) {
    // Requires the holder to have a converter registered for Date; the cast means a converter of
    // another class fails here in the constructor rather than on the first save.
    dateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DGroupModel> getModelClass() {
    return DGroupModel.class;
  }

  @Override
  public final String getTableName() {
    // Backquoted the same way as the table name inside the INSERT and CREATE strings below, so all
    // of them refer to one table.
    return "`Groups`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DGroupModel_Table.getAllColumnProperties();
  }

  /**
   * Puts exactly one entry per column, 17 in all. Reference-typed fields that are null go in
   * through putNull, so the key is still present with an SQL NULL. Primitive fields such as type
   * and the counts are put unconditionally because they cannot be null.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, DGroupModel model) {
    if (model.getGroupId() != null) {
      values.put(DGroupModel_Table.groupId.getCursorKey(), model.getGroupId());
    } else {
      values.putNull(DGroupModel_Table.groupId.getCursorKey());
    }

    if (model.getName() != null) {
      values.put(DGroupModel_Table.name.getCursorKey(), model.getName());
    } else {
      values.putNull(DGroupModel_Table.name.getCursorKey());
    }

    if (model.getAvatar() != null) {
      values.put(DGroupModel_Table.avatar.getCursorKey(), model.getAvatar());
    } else {
      values.putNull(DGroupModel_Table.avatar.getCursorKey());
    }

    // An unset type is written as 0, which loadFromCursor also uses as the default for a NULL
    // column, so the two cases look the same after a reload.
    values.put(DGroupModel_Table.type.getCursorKey(), model.getType());

    // Booleans are stored as 1 or 0 in an INTEGER column; the read side treats only exactly 1 as
    // true.
    values.put(DGroupModel_Table.isPublic.getCursorKey(), model.isPublic() ? 1 : 0);

    if (model.getOwnerId() != null) {
      values.put(DGroupModel_Table.ownerId.getCursorKey(), model.getOwnerId());
    } else {
      values.putNull(DGroupModel_Table.ownerId.getCursorKey());
    }

    if (model.getNotes() != null) {
      values.put(DGroupModel_Table.notes.getCursorKey(), model.getNotes());
    } else {
      values.putNull(DGroupModel_Table.notes.getCursorKey());
    }

    // A null date is stored as SQL NULL, so it reads back as null.
    Long refLastUpdatedDate = null;
    if (model.getLastUpdatedDate() != null) {
      refLastUpdatedDate = dateConverter.getDBValue(model.getLastUpdatedDate());
    }
    if (refLastUpdatedDate != null) {
      values.put(DGroupModel_Table.lastUpdatedDate.getCursorKey(), refLastUpdatedDate);
    } else {
      values.putNull(DGroupModel_Table.lastUpdatedDate.getCursorKey());
    }

    // Same 1/0 encoding as isPublic; this keeps the flag readable by the `== 1` check in
    // loadFromCursor.
    values.put(DGroupModel_Table.isThirdGroup.getCursorKey(), model.isThirdGroup() ? 1 : 0);

    values.put(DGroupModel_Table.maxMemberCount.getCursorKey(), model.getMaxMemberCount());

    if (model.getECode() != null) {
      values.put(DGroupModel_Table.eCode.getCursorKey(), model.getECode());
    } else {
      values.putNull(DGroupModel_Table.eCode.getCursorKey());
    }

    values.put(DGroupModel_Table.isForceReceive.getCursorKey(), model.isForceReceive() ? 1 : 0);

    values.put(DGroupModel_Table.bulletinCount.getCursorKey(), model.getBulletinCount());

    values.put(DGroupModel_Table.bulletinShowType.getCursorKey(), model.getBulletinShowType());

    values.put(DGroupModel_Table.msgReceiveType.getCursorKey(), model.getMsgReceiveType());

    if (model.getKeyword() != null) {
      values.put(DGroupModel_Table.keyword.getCursorKey(), model.getKeyword());
    } else {
      values.putNull(DGroupModel_Table.keyword.getCursorKey());
    }

    if (model.getActionParams() != null) {
      values.put(DGroupModel_Table.actionParams.getCursorKey(), model.getActionParams());
    } else {
      values.putNull(DGroupModel_Table.actionParams.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values, DGroupModel model) {
    // Updates use the same values as inserts, so groupId is written again too; the row to change
    // is chosen separately by getPrimaryConditionClause.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DGroupModel model, int start) {
    if (model.getGroupId() != null) {
      statement.bindString(start + 1, model.getGroupId());
    } else {
      statement.bindNull(start + 1);
    }

    if (model.getName() != null) {
      statement.bindString(start + 2, model.getName());
    } else {
      statement.bindNull(start + 2);
    }

    if (model.getAvatar() != null) {
      statement.bindString(start + 3, model.getAvatar());
    } else {
      statement.bindNull(start + 3);
    }

    // The int getters widen to long for bindLong; SQLite keeps them as INTEGER either way.
    statement.bindLong(start + 4, model.getType());

    statement.bindLong(start + 5, model.isPublic() ? 1 : 0);

    if (model.getOwnerId() != null) {
      statement.bindString(start + 6, model.getOwnerId());
    } else {
      statement.bindNull(start + 6);
    }

    if (model.getNotes() != null) {
      statement.bindString(start + 7, model.getNotes());
    } else {
      statement.bindNull(start + 7);
    }

    // This matches bindToInsertValues: a null date binds as NULL.
    Long refLastUpdatedDate = null;
    if (model.getLastUpdatedDate() != null) {
      refLastUpdatedDate = dateConverter.getDBValue(model.getLastUpdatedDate());
    }
    if (refLastUpdatedDate != null) {
      statement.bindLong(start + 8, refLastUpdatedDate);
    } else {
      statement.bindNull(start + 8);
    }

    // Placeholder 9 pairs with `isThirdGroup`, the ninth column in the INSERT list; the boolean
    // becomes 1 or 0 as in bindToInsertValues.
    statement.bindLong(start + 9, model.isThirdGroup() ? 1 : 0);

    statement.bindLong(start + 10, model.getMaxMemberCount());

    if (model.getECode() != null) {
      statement.bindString(start + 11, model.getECode());
    } else {
      statement.bindNull(start + 11);
    }

    statement.bindLong(start + 12, model.isForceReceive() ? 1 : 0);

    statement.bindLong(start + 13, model.getBulletinCount());

    statement.bindLong(start + 14, model.getBulletinShowType());

    statement.bindLong(start + 15, model.getMsgReceiveType());

    if (model.getKeyword() != null) {
      statement.bindString(start + 16, model.getKeyword());
    } else {
      statement.bindNull(start + 16);
    }

    if (model.getActionParams() != null) {
      statement.bindString(start + 17, model.getActionParams());
    } else {
      statement.bindNull(start + 17);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DGroupModel model) {
    // A start of 0 makes the placeholders 1 through 17, matching the 17 question marks of the
    // insert query.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Seventeen columns and seventeen placeholders; this text and getCompiledStatementQuery must
    // stay identical to each other and in step with the bind order above.
    return "INSERT INTO `Groups`(`groupId`,`name`,`avatar`,`type`,`isPublic`,`ownerId`,`notes`,`lastUpdatedDate`,`isThirdGroup`,`maxMemberCount`,`eCode`,`isForceReceive`,`bulletinCount`,`bulletinShowType`,`msgReceiveType`,`keyword`,`actionParams`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Groups`(`groupId`,`name`,`avatar`,`type`,`isPublic`,`ownerId`,`notes`,`lastUpdatedDate`,`isThirdGroup`,`maxMemberCount`,`eCode`,`isForceReceive`,`bulletinCount`,`bulletinShowType`,`msgReceiveType`,`keyword`,`actionParams`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // INTEGER columns hold the booleans, the int fields and the date's long value; the PRIMARY KEY
    // on groupId is the column that getPrimaryConditionClause and exists match on.
    return "CREATE TABLE IF NOT EXISTS `Groups`(`groupId` TEXT,`name` TEXT,`avatar` TEXT,`type` INTEGER,`isPublic` INTEGER,`ownerId` TEXT,`notes` TEXT,`lastUpdatedDate` INTEGER,`isThirdGroup` INTEGER,`maxMemberCount` INTEGER,`eCode` TEXT,`isForceReceive` INTEGER,`bulletinCount` INTEGER,`bulletinShowType` INTEGER,`msgReceiveType` INTEGER,`keyword` TEXT,`actionParams` TEXT, PRIMARY KEY(`groupId`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DGroupModel model) {
    // Columns are found by name, not by position, so a cursor from a narrower or reordered
    // projection still loads; a missing column gives -1 and the field falls back to its default
    // instead of throwing.
    int index_groupId = cursor.getColumnIndex("groupId");
    if (index_groupId != -1 && !cursor.isNull(index_groupId)) {
      model.setGroupId(cursor.getString(index_groupId));
    } else {
      model.setGroupId(null);
    }

    int index_name = cursor.getColumnIndex("name");
    if (index_name != -1 && !cursor.isNull(index_name)) {
      model.setName(cursor.getString(index_name));
    } else {
      model.setName(null);
    }

    int index_avatar = cursor.getColumnIndex("avatar");
    if (index_avatar != -1 && !cursor.isNull(index_avatar)) {
      model.setAvatar(cursor.getString(index_avatar));
    } else {
      model.setAvatar(null);
    }

    int index_type = cursor.getColumnIndex("type");
    if (index_type != -1 && !cursor.isNull(index_type)) {
      // For example, a row whose type is NULL loads as type 0, the same as a stored 0.
      model.setType(cursor.getInt(index_type));
    } else {
      model.setType(0);
    }

    int index_isPublic = cursor.getColumnIndex("isPublic");
    if (index_isPublic != -1 && !cursor.isNull(index_isPublic)) {
      // Only 1 counts as true, so a stored 2 or -1 loads as false.
      model.setPublic(cursor.getInt(index_isPublic) == 1);
    } else {
      model.setPublic(false);
    }

    int index_ownerId = cursor.getColumnIndex("ownerId");
    if (index_ownerId != -1 && !cursor.isNull(index_ownerId)) {
      model.setOwnerId(cursor.getString(index_ownerId));
    } else {
      model.setOwnerId(null);
    }

    int index_notes = cursor.getColumnIndex("notes");
    if (index_notes != -1 && !cursor.isNull(index_notes)) {
      model.setNotes(cursor.getString(index_notes));
    } else {
      model.setNotes(null);
    }

    int index_lastUpdatedDate = cursor.getColumnIndex("lastUpdatedDate");
    if (index_lastUpdatedDate != -1 && !cursor.isNull(index_lastUpdatedDate)) {
      // The stored long goes back through the same converter that produced it, so a date saved by
      // either binding method reloads as an equal Date.
      model.setLastUpdatedDate(dateConverter.getModelValue(cursor.getLong(index_lastUpdatedDate)));
    } else {
      model.setLastUpdatedDate(null);
    }

    int index_isThirdGroup = cursor.getColumnIndex("isThirdGroup");
    if (index_isThirdGroup != -1 && !cursor.isNull(index_isThirdGroup)) {
      // A NULL or absent isThirdGroup column loads as false, matching the value a
      // default-constructed boolean would have.
      model.setThirdGroup(cursor.getInt(index_isThirdGroup) == 1);
    } else {
      model.setThirdGroup(false);
    }

    int index_maxMemberCount = cursor.getColumnIndex("maxMemberCount");
    if (index_maxMemberCount != -1 && !cursor.isNull(index_maxMemberCount)) {
      // Every int field in this method defaults to 0 on NULL, so callers cannot tell an unset
      // count from a real zero.
      model.setMaxMemberCount(cursor.getInt(index_maxMemberCount));
    } else {
      model.setMaxMemberCount(0);
    }

    int index_eCode = cursor.getColumnIndex("eCode");
    if (index_eCode != -1 && !cursor.isNull(index_eCode)) {
      model.setECode(cursor.getString(index_eCode));
    } else {
      model.setECode(null);
    }

    int index_isForceReceive = cursor.getColumnIndex("isForceReceive");
    if (index_isForceReceive != -1 && !cursor.isNull(index_isForceReceive)) {
      // As with the other flags, anything other than 1 in the column gives false.
      model.setForceReceive(cursor.getInt(index_isForceReceive) == 1);
    } else {
      model.setForceReceive(false);
    }

    int index_bulletinCount = cursor.getColumnIndex("bulletinCount");
    if (index_bulletinCount != -1 && !cursor.isNull(index_bulletinCount)) {
      model.setBulletinCount(cursor.getInt(index_bulletinCount));
    } else {
      model.setBulletinCount(0);
    }

    int index_bulletinShowType = cursor.getColumnIndex("bulletinShowType");
    if (index_bulletinShowType != -1 && !cursor.isNull(index_bulletinShowType)) {
      model.setBulletinShowType(cursor.getInt(index_bulletinShowType));
    } else {
      model.setBulletinShowType(0);
    }

    int index_msgReceiveType = cursor.getColumnIndex("msgReceiveType");
    if (index_msgReceiveType != -1 && !cursor.isNull(index_msgReceiveType)) {
      model.setMsgReceiveType(cursor.getInt(index_msgReceiveType));
    } else {
      model.setMsgReceiveType(0);
    }

    int index_keyword = cursor.getColumnIndex("keyword");
    if (index_keyword != -1 && !cursor.isNull(index_keyword)) {
      model.setKeyword(cursor.getString(index_keyword));
    } else {
      model.setKeyword(null);
    }

    int index_actionParams = cursor.getColumnIndex("actionParams");
    if (index_actionParams != -1 && !cursor.isNull(index_actionParams)) {
      // actionParams is the last of the 17 columns; each field is reset even when missing, so a
      // reused model keeps no value from an earlier row.
      model.setActionParams(cursor.getString(index_actionParams));
    } else {
      model.setActionParams(null);
    }
  }

  @Override
  public final boolean exists(DGroupModel model, DatabaseWrapper wrapper) {
    // Issues a COUNT query restricted by the primary-key clause and reports true when one or more
    // rows have this groupId, so the answer depends only on groupId and ignores every other field.
    return new Select(Method.count()).from(DGroupModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DGroupModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    // The key is the single column groupId, so the clause is just one equality test; a composite
    // key would need further and() calls here.
    clause.and(DGroupModel_Table.groupId.eq(model.getGroupId()));
    return clause;
  }

  @Override
  public final DGroupModel newInstance() {
    // A fresh model built with the no-argument constructor; every field is then set by
    // loadFromCursor.
    return new DGroupModel();
  }

  @Override
  public final BaseProperty getProperty(String name) {
    // Lookup by column name is delegated to DGroupModel_Table, so the names accepted here are the
    // ones that class defines.
    return DGroupModel_Table.getProperty(name);
  }
}
