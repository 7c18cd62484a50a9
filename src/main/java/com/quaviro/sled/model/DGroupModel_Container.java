/*
 * Maps a group model between the `Groups` table and a model container, which is a key-value holder
 * keyed by column name. The constructor records each column's Java type in columnMap and fetches
 * the shared Date converter. The bind methods read values out of a container and write them into
 * ContentValues or a prepared statement, loadFromCursor fills a container from a query row, and
 * toModel turns a filled container into a DGroupModel. groupId alone acts as the key in exists,
 * getPrimaryConditionClause and toForeignKeyContainer. The bind and load methods visit the same
 * seventeen columns in the same order as DGroupModel_Table.getAllColumnProperties.
 */
package com.quaviro.sled.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.container.ForeignKeyContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Date;

public class DGroupModel_Container extends ModelContainerAdapter<DGroupModel> {

  /**
   * Converts lastUpdatedDate between a Date in the container and a Long in the database. Both bind
   * methods and loadFromCursor go through it.
   */
  private final DateConverter dateConverter;

  /**
   * Registers the Java type of each of the seventeen columns. The names are the same string keys
   * that getStringValue, getIntValue, getBoolValue, put and putDefault use throughout this class.
   */
  public DGroupModel_Container(DatabaseHolder holder) {
   columnMap.put("groupId", String.class);
   columnMap.put("name", String.class);
   columnMap.put("avatar", String.class);
   columnMap.put("type", int.class);
   columnMap.put("isPublic", boolean.class);
   columnMap.put("ownerId", String.class);
   columnMap.put("notes", String.class);
   columnMap.put("lastUpdatedDate", Date.class);
   columnMap.put("isThirdGroup", boolean.class);
   columnMap.put("maxMemberCount", int.class);
   columnMap.put("eCode", String.class);
   columnMap.put("isForceReceive", boolean.class);
   columnMap.put("bulletinCount", int.class);
   columnMap.put("bulletinShowType", int.class);
   columnMap.put("msgReceiveType", int.class);
   columnMap.put("keyword", String.class);
   columnMap.put("actionParams", String.class);
    // The converter is looked up by class in the database holder, so the cast relies on the holder
    // having a DateConverter registered for Date.
    dateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DGroupModel> getModelClass() {
    return DGroupModel.class;
  }

  @Override
  public final String getTableName() {
    // The backticks quote the table name as an SQL identifier.
    return "`Groups`";
  }

    @Override
  public final void bindToInsertValues(ContentValues contentValues,
      ModelContainer<DGroupModel, ?> adapter) {
    // Fills ContentValues under each column's cursor key. String columns that are null are written
    // as explicit NULLs, so the key is still present. Int and boolean columns are read through
    // primitive getters and are always written with a value.
    String groupIdValue = adapter.getStringValue("groupId");
    if (groupIdValue != null) {
      contentValues.put(DGroupModel_Table.groupId.getCursorKey(), groupIdValue);
    } else {
      contentValues.putNull(DGroupModel_Table.groupId.getCursorKey());
    }
    String nameValue = adapter.getStringValue("name");
    if (nameValue != null) {
      contentValues.put(DGroupModel_Table.name.getCursorKey(), nameValue);
    } else {
      contentValues.putNull(DGroupModel_Table.name.getCursorKey());
    }
    String avatarValue = adapter.getStringValue("avatar");
    if (avatarValue != null) {
      contentValues.put(DGroupModel_Table.avatar.getCursorKey(), avatarValue);
    } else {
      contentValues.putNull(DGroupModel_Table.avatar.getCursorKey());
    }
    contentValues.put(DGroupModel_Table.type.getCursorKey(), adapter.getIntValue("type"));
    contentValues.put(DGroupModel_Table.isPublic.getCursorKey(), adapter.getBoolValue("isPublic"));
    String ownerIdValue = adapter.getStringValue("ownerId");
    if (ownerIdValue != null) {
      contentValues.put(DGroupModel_Table.ownerId.getCursorKey(), ownerIdValue);
    } else {
      contentValues.putNull(DGroupModel_Table.ownerId.getCursorKey());
    }
    String notesValue = adapter.getStringValue("notes");
    if (notesValue != null) {
      contentValues.put(DGroupModel_Table.notes.getCursorKey(), notesValue);
    } else {
      contentValues.putNull(DGroupModel_Table.notes.getCursorKey());
    }
    // A null date is stored as NULL, which loadFromCursor turns back into the container default.
    Long dategetDBValue = dateConverter.getDBValue((Date) adapter.getValue("lastUpdatedDate"));
    if (dategetDBValue != null) {
      contentValues.put(DGroupModel_Table.lastUpdatedDate.getCursorKey(), dategetDBValue);
    } else {
      contentValues.putNull(DGroupModel_Table.lastUpdatedDate.getCursorKey());
    }
    contentValues.put(DGroupModel_Table.isThirdGroup.getCursorKey(), adapter.getBoolValue("isThirdGroup"));
    contentValues.put(DGroupModel_Table.maxMemberCount.getCursorKey(), adapter.getIntValue("maxMemberCount"));
    String eCodeValue = adapter.getStringValue("eCode");
    if (eCodeValue != null) {
      contentValues.put(DGroupModel_Table.eCode.getCursorKey(), eCodeValue);
    } else {
      contentValues.putNull(DGroupModel_Table.eCode.getCursorKey());
    }
    contentValues.put(DGroupModel_Table.isForceReceive.getCursorKey(), adapter.getBoolValue("isForceReceive"));
    contentValues.put(DGroupModel_Table.bulletinCount.getCursorKey(), adapter.getIntValue("bulletinCount"));
    contentValues.put(DGroupModel_Table.bulletinShowType.getCursorKey(), adapter.getIntValue("bulletinShowType"));
    contentValues.put(DGroupModel_Table.msgReceiveType.getCursorKey(), adapter.getIntValue("msgReceiveType"));
    String keywordValue = adapter.getStringValue("keyword");
    if (keywordValue != null) {
      contentValues.put(DGroupModel_Table.keyword.getCursorKey(), keywordValue);
    } else {
      contentValues.putNull(DGroupModel_Table.keyword.getCursorKey());
    }
    String actionParamsValue = adapter.getStringValue("actionParams");
    if (actionParamsValue != null) {
      contentValues.put(DGroupModel_Table.actionParams.getCursorKey(), actionParamsValue);
    } else {
      contentValues.putNull(DGroupModel_Table.actionParams.getCursorKey());
    }
  }

   @Override
  public final void bindToContentValues(ContentValues contentValues,
      ModelContainer<DGroupModel, ?> adapter) {
    // Values for an update are built exactly as for an insert, groupId included.
    this.bindToInsertValues(contentValues, adapter);
  }

   @Override
  public final void bindToInsertStatement(DatabaseStatement statement,
      ModelContainer<DGroupModel, ?> adapter, int start) {
    // Binds the seventeen columns to positions start + 1 through start + 17 because statement
    // indexes are one-based. With start = 3, groupId goes to index 4 and actionParams goes to
    // index 20. The order must match the column order of the insert statement.
    String groupIdValue = adapter.getStringValue("groupId");
    if (groupIdValue != null) {
      statement.bindString(start + 1, groupIdValue);
    } else {
      statement.bindNull(start + 1);
    }
    String nameValue = adapter.getStringValue("name");
    if (nameValue != null) {
      statement.bindString(start + 2, nameValue);
    } else {
      statement.bindNull(start + 2);
    }
    String avatarValue = adapter.getStringValue("avatar");
    if (avatarValue != null) {
      statement.bindString(start + 3, avatarValue);
    } else {
      statement.bindNull(start + 3);
    }
    statement.bindLong(start + 4, adapter.getIntValue("type"));
    // Booleans are stored as integers, with true bound as 1 and false as 0. loadFromCursor reads
    // them back with getInt.
    statement.bindLong(start + 5, adapter.getBoolValue("isPublic") ? 1L : 0L);
    String ownerIdValue = adapter.getStringValue("ownerId");
    if (ownerIdValue != null) {
      statement.bindString(start + 6, ownerIdValue);
    } else {
      statement.bindNull(start + 6);
    }
    String notesValue = adapter.getStringValue("notes");
    if (notesValue != null) {
      statement.bindString(start + 7, notesValue);
    } else {
      statement.bindNull(start + 7);
    }
    // Mirrors bindToInsertValues: a missing date binds NULL.
    Long dategetDBValue = dateConverter.getDBValue((Date) adapter.getValue("lastUpdatedDate"));
    if (dategetDBValue != null) {
      statement.bindLong(start + 8, dategetDBValue);
    } else {
      statement.bindNull(start + 8);
    }
    statement.bindLong(start + 9, adapter.getBoolValue("isThirdGroup") ? 1L : 0L);
    statement.bindLong(start + 10, adapter.getIntValue("maxMemberCount"));
    String eCodeValue = adapter.getStringValue("eCode");
    if (eCodeValue != null) {
      statement.bindString(start + 11, eCodeValue);
    } else {
      statement.bindNull(start + 11);
    }
    statement.bindLong(start + 12, adapter.getBoolValue("isForceReceive") ? 1L : 0L);
    statement.bindLong(start + 13, adapter.getIntValue("bulletinCount"));
    statement.bindLong(start + 14, adapter.getIntValue("bulletinShowType"));
    statement.bindLong(start + 15, adapter.getIntValue("msgReceiveType"));
    String keywordValue = adapter.getStringValue("keyword");
    if (keywordValue != null) {
      statement.bindString(start + 16, keywordValue);
    } else {
      statement.bindNull(start + 16);
    }
    String actionParamsValue = adapter.getStringValue("actionParams");
    if (actionParamsValue != null) {
      statement.bindString(start + 17, actionParamsValue);
    } else {
      statement.bindNull(start + 17);
    }
  }

   @Override
  public final void bindToStatement(DatabaseStatement statement,
      ModelContainer<DGroupModel, ?> adapter) {
    // A start of 0 makes groupId index 1 and actionParams index 17.
    this.bindToInsertStatement(statement, adapter, 0);
  }

    @Override
  public final boolean exists(ModelContainer<DGroupModel, ?> adapter, DatabaseWrapper wrapper) {
    // Counts the rows in the table whose groupId equals the container's groupId. Any count above
    // zero means the row exists.
    return new Select(Method.count())
          .from(DGroupModel.class).where(getPrimaryConditionClause(adapter)).count(wrapper) > 0L;
  }

   @Override
  public final ConditionGroup getPrimaryConditionClause(
      ModelContainer<DGroupModel, ?> adapter) {
    // Only groupId goes into the clause, so that one value alone identifies a row for every caller
    // of this clause, exists included.
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(DGroupModel_Table.groupId.eq(adapter.getStringValue("groupId")));
    return clause;
  }

  @Override
  public final DGroupModel toModel(ModelContainer<DGroupModel, ?> adapter) {
    // Copies each container value into a fresh model through its setters. Nothing is read from the
    // database here.
    DGroupModel model = new DGroupModel();
    model.setGroupId(adapter.getStringValue("groupId"));
    model.setName(adapter.getStringValue("name"));
    model.setAvatar(adapter.getStringValue("avatar"));
    model.setType(adapter.getIntValue("type"));
    model.setPublic(adapter.getBoolValue("isPublic"));
    model.setOwnerId(adapter.getStringValue("ownerId"));
    model.setNotes(adapter.getStringValue("notes"));
    // The container already holds the date as a Date, converted when it was loaded.
    model.setLastUpdatedDate((Date) adapter.getValue("lastUpdatedDate"));
    model.setThirdGroup(adapter.getBoolValue("isThirdGroup"));
    model.setMaxMemberCount(adapter.getIntValue("maxMemberCount"));
    model.setECode(adapter.getStringValue("eCode"));
    model.setForceReceive(adapter.getBoolValue("isForceReceive"));
    model.setBulletinCount(adapter.getIntValue("bulletinCount"));
    model.setBulletinShowType(adapter.getIntValue("bulletinShowType"));
    model.setMsgReceiveType(adapter.getIntValue("msgReceiveType"));
    model.setKeyword(adapter.getStringValue("keyword"));
    model.setActionParams(adapter.getStringValue("actionParams"));
    return model;
  }

   @Override
  public final void loadFromCursor(Cursor cursor,
      ModelContainer<DGroupModel, ?> adapter) {
    // A -1 from getColumnIndex means the cursor has no such column, as with a query that selected
    // only some columns. Both that case and an SQL NULL fall back to putDefault instead of storing
    // a value, and every column below follows the same pattern.
    int indexgroupId = cursor.getColumnIndex("groupId");
    if(indexgroupId != -1 && !cursor.isNull(indexgroupId)) {
      adapter.put("groupId", cursor.getString(indexgroupId));
    } else {
      adapter.putDefault("groupId");
    }
    int indexname = cursor.getColumnIndex("name");
    if(indexname != -1 && !cursor.isNull(indexname)) {
      adapter.put("name", cursor.getString(indexname));
    } else {
      adapter.putDefault("name");
    }
    int indexavatar = cursor.getColumnIndex("avatar");
    if(indexavatar != -1 && !cursor.isNull(indexavatar)) {
      adapter.put("avatar", cursor.getString(indexavatar));
    } else {
      adapter.putDefault("avatar");
    }
    int indextype = cursor.getColumnIndex("type");
    if(indextype != -1 && !cursor.isNull(indextype)) {
      adapter.put("type", cursor.getInt(indextype));
    } else {
      adapter.putDefault("type");
    }
    int indexisPublic = cursor.getColumnIndex("isPublic");
    if(indexisPublic != -1 && !cursor.isNull(indexisPublic)) {
      // Boolean columns are read as ints, holding the 1 or 0 that was bound on insert, and are put
      // into the container in that form.
      adapter.put("isPublic", cursor.getInt(indexisPublic));
    } else {
      adapter.putDefault("isPublic");
    }
    int indexownerId = cursor.getColumnIndex("ownerId");
    if(indexownerId != -1 && !cursor.isNull(indexownerId)) {
      adapter.put("ownerId", cursor.getString(indexownerId));
    } else {
      adapter.putDefault("ownerId");
    }
    int indexnotes = cursor.getColumnIndex("notes");
    if(indexnotes != -1 && !cursor.isNull(indexnotes)) {
      adapter.put("notes", cursor.getString(indexnotes));
    } else {
      adapter.putDefault("notes");
    }
    int indexlastUpdatedDate = cursor.getColumnIndex("lastUpdatedDate");
    if(indexlastUpdatedDate != -1 && !cursor.isNull(indexlastUpdatedDate)) {
      // The stored Long is turned back into a Date before it goes into the container, which is why
      // toModel can cast it directly.
      adapter.put("lastUpdatedDate", dateConverter.getModelValue(Long.valueOf(cursor.getLong(indexlastUpdatedDate))));
    } else {
      adapter.putDefault("lastUpdatedDate");
    }
    int indexisThirdGroup = cursor.getColumnIndex("isThirdGroup");
    if(indexisThirdGroup != -1 && !cursor.isNull(indexisThirdGroup)) {
      adapter.put("isThirdGroup", cursor.getInt(indexisThirdGroup));
    } else {
      adapter.putDefault("isThirdGroup");
    }
    int indexmaxMemberCount = cursor.getColumnIndex("maxMemberCount");
    if(indexmaxMemberCount != -1 && !cursor.isNull(indexmaxMemberCount)) {
      adapter.put("maxMemberCount", cursor.getInt(indexmaxMemberCount));
    } else {
      adapter.putDefault("maxMemberCount");
    }
    int indexeCode = cursor.getColumnIndex("eCode");
    if(indexeCode != -1 && !cursor.isNull(indexeCode)) {
      adapter.put("eCode", cursor.getString(indexeCode));
    } else {
      adapter.putDefault("eCode");
    }
    int indexisForceReceive = cursor.getColumnIndex("isForceReceive");
    if(indexisForceReceive != -1 && !cursor.isNull(indexisForceReceive)) {
      adapter.put("isForceReceive", cursor.getInt(indexisForceReceive));
    } else {
      adapter.putDefault("isForceReceive");
    }
    int indexbulletinCount = cursor.getColumnIndex("bulletinCount");
    if(indexbulletinCount != -1 && !cursor.isNull(indexbulletinCount)) {
      adapter.put("bulletinCount", cursor.getInt(indexbulletinCount));
    } else {
      adapter.putDefault("bulletinCount");
    }
    int indexbulletinShowType = cursor.getColumnIndex("bulletinShowType");
    if(indexbulletinShowType != -1 && !cursor.isNull(indexbulletinShowType)) {
      adapter.put("bulletinShowType", cursor.getInt(indexbulletinShowType));
    } else {
      adapter.putDefault("bulletinShowType");
    }
    int indexmsgReceiveType = cursor.getColumnIndex("msgReceiveType");
    if(indexmsgReceiveType != -1 && !cursor.isNull(indexmsgReceiveType)) {
      adapter.put("msgReceiveType", cursor.getInt(indexmsgReceiveType));
    } else {
      adapter.putDefault("msgReceiveType");
    }
    int indexkeyword = cursor.getColumnIndex("keyword");
    if(indexkeyword != -1 && !cursor.isNull(indexkeyword)) {
      adapter.put("keyword", cursor.getString(indexkeyword));
    } else {
      adapter.putDefault("keyword");
    }
    int indexactionParams = cursor.getColumnIndex("actionParams");
    if(indexactionParams != -1 && !cursor.isNull(indexactionParams)) {
      adapter.put("actionParams", cursor.getString(indexactionParams));
    } else {
      adapter.putDefault("actionParams");
    }
  }

   @Override
  public final ForeignKeyContainer<DGroupModel> toForeignKeyContainer(DGroupModel model) {
    // The foreign key container carries only the key column, groupId, which is enough to point at
    // one row of this table.
    ForeignKeyContainer<DGroupModel> foreignKeyContainer = new ForeignKeyContainer<>(DGroupModel.class);
    foreignKeyContainer.put(DGroupModel_Table.groupId, model.getGroupId());
    return foreignKeyContainer;
  }
}
