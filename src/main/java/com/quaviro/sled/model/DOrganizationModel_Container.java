/*
 * Moves Organization rows between a key-value ModelContainer, the database and DOrganizationModel
 * objects, using DBFlow's container adapter. Writes go through bindToInsertValues or
 * bindToInsertStatement. Reads go through loadFromCursor into the container and then through
 * toModel into a new model. Lookups by key use getPrimaryConditionClause, which exists builds on.
 * The column name strings here, the statement positions and the DOrganizationModel_Table
 * properties all list the same thirteen columns in the same order. The date converter fetched in
 * the constructor is shared by the write and read paths.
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

public class DOrganizationModel_Container extends ModelContainerAdapter<DOrganizationModel> {

  /**
   * Turns a Date into the long stored in the column and back again; it is fetched once, so every
   * bind and load uses the same converter.
   */
  private final DateConverter dateConverter;

  public DOrganizationModel_Container(DatabaseHolder holder) {
    // Registers each column name with its Java type in the inherited map. These keys must match
    // the strings passed to getStringValue, put and putDefault below, because a misspelt string
    // there addresses a different key.
    this.columnMap.put("orgId", String.class);
    this.columnMap.put("name", String.class);
    this.columnMap.put("fullName", String.class);
    this.columnMap.put("keyword", String.class);
    this.columnMap.put("parentId", String.class);
    this.columnMap.put("code", String.class);
    this.columnMap.put("fullcode", String.class);
    this.columnMap.put("telephone", String.class);
    this.columnMap.put("email", String.class);
    this.columnMap.put("orderNo", int.class);
    this.columnMap.put("notes", String.class);
    this.columnMap.put("enableChat", boolean.class);
    this.columnMap.put("lastUpdatedDate", Date.class);

    // The cast assumes the converter the holder has registered for Date is a DateConverter; any
    // other registered type would throw ClassCastException here at construction.
    this.dateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DOrganizationModel> getModelClass() {
    return DOrganizationModel.class;
  }

  @Override
  public final String getTableName() {
    // Backticks quote the name so SQL uses it verbatim.
    return "`Organization`";
  }

  @Override
  public final void bindToInsertValues(ContentValues values,
      ModelContainer<DOrganizationModel, ?> container) {
    // Each nullable text column is written explicitly, either as its value or as NULL, so the
    // ContentValues always carries all thirteen keys and the same map can serve updates as well as
    // inserts.
    String orgId = container.getStringValue("orgId");
    if(orgId != null) {
      values.put(DOrganizationModel_Table.orgId.getCursorKey(), orgId);
    } else {
      values.putNull(DOrganizationModel_Table.orgId.getCursorKey());
    }
    String name = container.getStringValue("name");
    if(name != null) {
      values.put(DOrganizationModel_Table.name.getCursorKey(), name);
    } else {
      values.putNull(DOrganizationModel_Table.name.getCursorKey());
    }
    String fullName = container.getStringValue("fullName");
    if(fullName != null) {
      values.put(DOrganizationModel_Table.fullName.getCursorKey(), fullName);
    } else {
      values.putNull(DOrganizationModel_Table.fullName.getCursorKey());
    }
    String keyword = container.getStringValue("keyword");
    if(keyword != null) {
      values.put(DOrganizationModel_Table.keyword.getCursorKey(), keyword);
    } else {
      values.putNull(DOrganizationModel_Table.keyword.getCursorKey());
    }
    String parentId = container.getStringValue("parentId");
    if(parentId != null) {
      values.put(DOrganizationModel_Table.parentId.getCursorKey(), parentId);
    } else {
      values.putNull(DOrganizationModel_Table.parentId.getCursorKey());
    }
    String code = container.getStringValue("code");
    if(code != null) {
      values.put(DOrganizationModel_Table.code.getCursorKey(), code);
    } else {
      values.putNull(DOrganizationModel_Table.code.getCursorKey());
    }
    String fullcode = container.getStringValue("fullcode");
    if(fullcode != null) {
      values.put(DOrganizationModel_Table.fullcode.getCursorKey(), fullcode);
    } else {
      values.putNull(DOrganizationModel_Table.fullcode.getCursorKey());
    }
    String telephone = container.getStringValue("telephone");
    if(telephone != null) {
      values.put(DOrganizationModel_Table.telephone.getCursorKey(), telephone);
    } else {
      values.putNull(DOrganizationModel_Table.telephone.getCursorKey());
    }
    String email = container.getStringValue("email");
    if(email != null) {
      values.put(DOrganizationModel_Table.email.getCursorKey(), email);
    } else {
      values.putNull(DOrganizationModel_Table.email.getCursorKey());
    }
    // orderNo and enableChat have no null branch: they are read through getIntValue and
    // getBoolValue and written as primitives.
    values.put(DOrganizationModel_Table.orderNo.getCursorKey(), container.getIntValue("orderNo"));
    String notes = container.getStringValue("notes");
    if(notes != null) {
      values.put(DOrganizationModel_Table.notes.getCursorKey(), notes);
    } else {
      values.putNull(DOrganizationModel_Table.notes.getCursorKey());
    }
    values.put(DOrganizationModel_Table.enableChat.getCursorKey(), container.getBoolValue("enableChat"));
    // A missing date is stored as NULL, which loadFromCursor turns back into the container
    // default.
    Long lastUpdatedDate = dateConverter.getDBValue((Date) container.getValue("lastUpdatedDate"));
    if (lastUpdatedDate != null) {
      values.put(DOrganizationModel_Table.lastUpdatedDate.getCursorKey(), lastUpdatedDate);
    } else {
      values.putNull(DOrganizationModel_Table.lastUpdatedDate.getCursorKey());
    }
  }

  @Override
  public final void bindToContentValues(ContentValues values,
      ModelContainer<DOrganizationModel, ?> container) {
    // Updates write the same thirteen columns as inserts, orgId included.
    bindToInsertValues(values, container);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement,
      ModelContainer<DOrganizationModel, ?> container, int start) {
    // Positions are 1-based and shifted by start. With start 0, orgId binds to 1 and
    // lastUpdatedDate to 13; with start 13 they bind to 14 and 26. This order must match the
    // column order of the insert statement.
    String orgId = container.getStringValue("orgId");
    if(orgId != null) {
      statement.bindString(1 + start, orgId);
    } else {
      statement.bindNull(1 + start);
    }
    String name = container.getStringValue("name");
    if(name != null) {
      statement.bindString(2 + start, name);
    } else {
      statement.bindNull(2 + start);
    }
    String fullName = container.getStringValue("fullName");
    if(fullName != null) {
      statement.bindString(3 + start, fullName);
    } else {
      statement.bindNull(3 + start);
    }
    String keyword = container.getStringValue("keyword");
    if(keyword != null) {
      statement.bindString(4 + start, keyword);
    } else {
      statement.bindNull(4 + start);
    }
    String parentId = container.getStringValue("parentId");
    if(parentId != null) {
      statement.bindString(5 + start, parentId);
    } else {
      statement.bindNull(5 + start);
    }
    String code = container.getStringValue("code");
    if(code != null) {
      statement.bindString(6 + start, code);
    } else {
      statement.bindNull(6 + start);
    }
    String fullcode = container.getStringValue("fullcode");
    if(fullcode != null) {
      statement.bindString(7 + start, fullcode);
    } else {
      statement.bindNull(7 + start);
    }
    String telephone = container.getStringValue("telephone");
    if(telephone != null) {
      statement.bindString(8 + start, telephone);
    } else {
      statement.bindNull(8 + start);
    }
    String email = container.getStringValue("email");
    if(email != null) {
      statement.bindString(9 + start, email);
    } else {
      statement.bindNull(9 + start);
    }
    // orderNo binds as a long, since the statement offers no int binder; the int widens without
    // loss.
    statement.bindLong(10 + start, container.getIntValue("orderNo"));
    String notes = container.getStringValue("notes");
    if(notes != null) {
      statement.bindString(11 + start, notes);
    } else {
      statement.bindNull(11 + start);
    }
    // SQLite has no boolean type, so enableChat is written as 1 for true and 0 for false;
    // loadFromCursor reads it back with getInt.
    statement.bindLong(12 + start, container.getBoolValue("enableChat") ? 1L : 0L);
    // Same conversion as in bindToInsertValues: a null date binds NULL at position 13.
    Long lastUpdatedDate = dateConverter.getDBValue((Date) container.getValue("lastUpdatedDate"));
    if (lastUpdatedDate != null) {
      statement.bindLong(13 + start, lastUpdatedDate);
    } else {
      statement.bindNull(13 + start);
    }
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement,
      ModelContainer<DOrganizationModel, ?> container) {
    // A full statement starts at parameter 1, so no offset is applied.
    bindToInsertStatement(statement, container, 0);
  }

  @Override
  public final boolean exists(ModelContainer<DOrganizationModel, ?> container,
      DatabaseWrapper wrapper) {
    // Runs a count query filtered on the primary key and returns true when at least one row
    // matches, so every call queries the database.
    return new Select(Method.count()).from(DOrganizationModel.class)
      .where(getPrimaryConditionClause(container)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(
      ModelContainer<DOrganizationModel, ?> container) {
    // orgId is the only key column, so the clause is a single equality.
    ConditionGroup conditionGroup = ConditionGroup.clause();
    conditionGroup.and(DOrganizationModel_Table.orgId.eq(container.getStringValue("orgId")));
    return conditionGroup;
  }

  @Override
  public final DOrganizationModel toModel(
      ModelContainer<DOrganizationModel, ?> container) {
    // Builds a new model on each call from the container's current values; the container itself is
    // left unchanged.
    DOrganizationModel model = new DOrganizationModel();
    model.setOrgId(container.getStringValue("orgId"));
    model.setName(container.getStringValue("name"));
    model.setFullName(container.getStringValue("fullName"));
    model.setKeyword(container.getStringValue("keyword"));
    model.setParentId(container.getStringValue("parentId"));
    model.setCode(container.getStringValue("code"));
    model.setFullcode(container.getStringValue("fullcode"));
    model.setTelephone(container.getStringValue("telephone"));
    model.setEmail(container.getStringValue("email"));
    model.setOrderNo(container.getIntValue("orderNo"));
    model.setNotes(container.getStringValue("notes"));
    // The container holds the raw integer that loadFromCursor stored for this column, but it is
    // read here through getBoolValue.
    model.setEnableChat(container.getBoolValue("enableChat"));
    // The container already holds the Date that loadFromCursor converted from the stored long.
    model.setLastUpdatedDate((Date) container.getValue("lastUpdatedDate"));
    return model;
  }

  @Override
  public final void loadFromCursor(Cursor cursor,
      ModelContainer<DOrganizationModel, ?> container) {
    // getColumnIndex returns -1 when the cursor lacks the column, as with a query that selected
    // only some columns. That case and a NULL value both take the putDefault branch instead of
    // reading from the cursor.
    int indexorgId = cursor.getColumnIndex("orgId");
    if(indexorgId != -1 && !cursor.isNull(indexorgId)) {
      container.put("orgId", cursor.getString(indexorgId));
    } else {
            container.putDefault("orgId");
    }
    int indexname = cursor.getColumnIndex("name");
    if(indexname != -1 && !cursor.isNull(indexname)) {
      container.put("name", cursor.getString(indexname));
    } else {
            container.putDefault("name");
    }
    int indexfullName = cursor.getColumnIndex("fullName");
    if(indexfullName != -1 && !cursor.isNull(indexfullName)) {
      container.put("fullName", cursor.getString(indexfullName));
    } else {
            container.putDefault("fullName");
    }
    int indexkeyword = cursor.getColumnIndex("keyword");
    if(indexkeyword != -1 && !cursor.isNull(indexkeyword)) {
      container.put("keyword", cursor.getString(indexkeyword));
    } else {
            container.putDefault("keyword");
    }
    int indexparentId = cursor.getColumnIndex("parentId");
    if(indexparentId != -1 && !cursor.isNull(indexparentId)) {
      container.put("parentId", cursor.getString(indexparentId));
    } else {
            container.putDefault("parentId");
    }
    int indexcode = cursor.getColumnIndex("code");
    if(indexcode != -1 && !cursor.isNull(indexcode)) {
      container.put("code", cursor.getString(indexcode));
    } else {
            container.putDefault("code");
    }
    int indexfullcode = cursor.getColumnIndex("fullcode");
    if(indexfullcode != -1 && !cursor.isNull(indexfullcode)) {
      container.put("fullcode", cursor.getString(indexfullcode));
    } else {
            container.putDefault("fullcode");
    }
    int indextelephone = cursor.getColumnIndex("telephone");
    if(indextelephone != -1 && !cursor.isNull(indextelephone)) {
      container.put("telephone", cursor.getString(indextelephone));
    } else {
            container.putDefault("telephone");
    }
    int indexemail = cursor.getColumnIndex("email");
    if(indexemail != -1 && !cursor.isNull(indexemail)) {
      container.put("email", cursor.getString(indexemail));
    } else {
            container.putDefault("email");
    }
    // A NULL orderNo takes the default branch rather than being read as 0 by getInt.
    int indexorderNo = cursor.getColumnIndex("orderNo");
    if(indexorderNo != -1 && !cursor.isNull(indexorderNo)) {
      container.put("orderNo", cursor.getInt(indexorderNo));
    } else {
            container.putDefault("orderNo");
    }
    int indexnotes = cursor.getColumnIndex("notes");
    if(indexnotes != -1 && !cursor.isNull(indexnotes)) {
      container.put("notes", cursor.getString(indexnotes));
    } else {
            container.putDefault("notes");
    }
    int indexenableChat = cursor.getColumnIndex("enableChat");
    if(indexenableChat != -1 && !cursor.isNull(indexenableChat)) {
      container.put("enableChat", cursor.getInt(indexenableChat));
    } else {
            container.putDefault("enableChat");
    }
    int indexlastUpdatedDate = cursor.getColumnIndex("lastUpdatedDate");
    if(indexlastUpdatedDate != -1 && !cursor.isNull(indexlastUpdatedDate)) {
      // The stored long is turned back into a Date before it enters the container, so toModel can
      // hand it straight to the setter.
      container.put("lastUpdatedDate", dateConverter.getModelValue(cursor.getLong(indexlastUpdatedDate)));
    } else {
            container.putDefault("lastUpdatedDate");
    }
  }

  @Override
  public final ForeignKeyContainer<DOrganizationModel> toForeignKeyContainer(
      DOrganizationModel model) {
    // Holds only the primary key, which is all another table needs to reference an organization;
    // no other field of the model is copied.
    ForeignKeyContainer<DOrganizationModel> foreignKeyContainer = new ForeignKeyContainer(DOrganizationModel.class);
    foreignKeyContainer.put(DOrganizationModel_Table.orgId, model.getOrgId());
    return foreignKeyContainer;
  }
}
