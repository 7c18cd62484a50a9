/*
 * Maps DOrganizationModel objects to rows of the Organization table and back, for the DBFlow
 * ModelAdapter machinery. Writes go through bindToInsertValues for ContentValues or
 * bindToInsertStatement for positional statement arguments. Both follow the same thirteen-column
 * order as getInsertStatementQuery and getCreationQuery. loadFromCursor reverses the mapping.
 * exists and getPrimaryConditionClause identify a row by orgId alone. The only shared state is the
 * Date converter taken from the DatabaseHolder at construction, and every write and read of
 * lastUpdatedDate passes through it.
 */
package com.quaviro.sled.model;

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

public final class DOrganizationModel_Adapter extends ModelAdapter<DOrganizationModel> {


  /**
   * Converts lastUpdatedDate between Date and the Long stored in its INTEGER column. It is set
   * once in the constructor and reused by the bind and load methods.
   */
  private final DateConverter dateConverter;

  public DOrganizationModel_Adapter(DatabaseHolder databaseHolder) {
        // The cast assumes the holder has a DateConverter registered for Date. Any other converter
        // type fails here with ClassCastException, at construction rather than at first use.
        dateConverter = (DateConverter) databaseHolder.getTypeConverterForClass(Date.class);
  }

  @Override
    public final Class<DOrganizationModel> getModelClass() {
    return DOrganizationModel.class;
    }

  @Override
    public final String getTableName() {
    // Returned already backtick-quoted, so it can be placed directly into SQL text.
    return "`Organization`";
    }

  @Override
    public final IProperty[] getAllColumnProperties() {
    return DOrganizationModel_Table.getAllColumnProperties();
    }

  @Override
        public final void bindToInsertValues(android.content.ContentValues values, DOrganizationModel model) {

        // Each nullable String field is written as an explicit NULL when absent. This keeps every
        // column key present in the ContentValues.
        if (model.getOrgId() != null) {
          values.put(DOrganizationModel_Table.orgId.getCursorKey(), model.getOrgId());
        } else {
          values.putNull(DOrganizationModel_Table.orgId.getCursorKey());
        }

        if (model.getName() != null) {
          values.put(DOrganizationModel_Table.name.getCursorKey(), model.getName());
        } else {
          values.putNull(DOrganizationModel_Table.name.getCursorKey());
        }

        if (model.getFullName() != null) {
          values.put(DOrganizationModel_Table.fullName.getCursorKey(), model.getFullName());
        } else {
          values.putNull(DOrganizationModel_Table.fullName.getCursorKey());
        }

        if (model.getKeyword() != null) {
          values.put(DOrganizationModel_Table.keyword.getCursorKey(), model.getKeyword());
        } else {
          values.putNull(DOrganizationModel_Table.keyword.getCursorKey());
        }

        if (model.getParentId() != null) {
          values.put(DOrganizationModel_Table.parentId.getCursorKey(), model.getParentId());
        } else {
          values.putNull(DOrganizationModel_Table.parentId.getCursorKey());
        }

        if (model.getCode() != null) {
          values.put(DOrganizationModel_Table.code.getCursorKey(), model.getCode());
        } else {
          values.putNull(DOrganizationModel_Table.code.getCursorKey());
        }

        if (model.getFullcode() != null) {
          values.put(DOrganizationModel_Table.fullcode.getCursorKey(), model.getFullcode());
        } else {
          values.putNull(DOrganizationModel_Table.fullcode.getCursorKey());
        }

        if (model.getTelephone() != null) {
          values.put(DOrganizationModel_Table.telephone.getCursorKey(), model.getTelephone());
        } else {
          values.putNull(DOrganizationModel_Table.telephone.getCursorKey());
        }

        if (model.getEmail() != null) {
          values.put(DOrganizationModel_Table.email.getCursorKey(), model.getEmail());
        } else {
          values.putNull(DOrganizationModel_Table.email.getCursorKey());
        }

        // Written without a null check, unlike the String fields. A stored NULL here reads back as
        // 0 in loadFromCursor.
        values.put(DOrganizationModel_Table.orderNo.getCursorKey(), model.getOrderNo());

        if (model.getNotes() != null) {
          values.put(DOrganizationModel_Table.notes.getCursorKey(), model.getNotes());
        } else {
          values.putNull(DOrganizationModel_Table.notes.getCursorKey());
        }

        // Stored as 1 or 0. loadFromCursor treats only 1 as true, so this encoding and that
        // comparison must change together.
        values.put(DOrganizationModel_Table.enableChat.getCursorKey(), model.isEnableChat() ? 1 : 0);

        Long reflastUpdatedDate = null;
        if (model.getLastUpdatedDate() != null) {
          // DateConverter turns the Date into its millisecond Long. The null guard is needed
          // because a null Date is never passed to the converter.
          reflastUpdatedDate = dateConverter.getDBValue(model.getLastUpdatedDate());
        }
        // A null date is stored as NULL, so it reads back as null.
        if (reflastUpdatedDate != null) {
          values.put(DOrganizationModel_Table.lastUpdatedDate.getCursorKey(), reflastUpdatedDate);
        } else {
          values.putNull(DOrganizationModel_Table.lastUpdatedDate.getCursorKey());
        }

    }

  @Override
        public final void bindToContentValues(android.content.ContentValues values, DOrganizationModel model) {
        // Updates reuse the insert mapping, so the update values also carry orgId, the primary
        // key.
        bindToInsertValues(values, model);
    }

  @Override
        public final void bindToInsertStatement(DatabaseStatement statement, DOrganizationModel model, int start) {

        if (model.getOrgId() != null) {
          statement.bindString(start + 1, model.getOrgId());
        } else {
          statement.bindNull(start + 1);
        }

        if (model.getName() != null) {
          statement.bindString(start + 2, model.getName());
        } else {
          statement.bindNull(start + 2);
        }

        if (model.getFullName() != null) {
          statement.bindString(start + 3, model.getFullName());
        } else {
          statement.bindNull(start + 3);
        }

        if (model.getKeyword() != null) {
          statement.bindString(start + 4, model.getKeyword());
        } else {
          statement.bindNull(start + 4);
        }

        if (model.getParentId() != null) {
          statement.bindString(start + 5, model.getParentId());
        } else {
          statement.bindNull(start + 5);
        }

        if (model.getCode() != null) {
          statement.bindString(start + 6, model.getCode());
        } else {
          statement.bindNull(start + 6);
        }

        if (model.getFullcode() != null) {
          statement.bindString(start + 7, model.getFullcode());
        } else {
          statement.bindNull(start + 7);
        }

        if (model.getTelephone() != null) {
          statement.bindString(start + 8, model.getTelephone());
        } else {
          statement.bindNull(start + 8);
        }

        if (model.getEmail() != null) {
          statement.bindString(start + 9, model.getEmail());
        } else {
          statement.bindNull(start + 9);
        }

        // Bound as a long with no null branch, which matches the INTEGER column and the non-null
        // handling in bindToInsertValues.
        statement.bindLong(start + 10, model.getOrderNo());

        if (model.getNotes() != null) {
          statement.bindString(start + 11, model.getNotes());
        } else {
          statement.bindNull(start + 11);
        }

        // Same 1/0 encoding as bindToInsertValues, so rows written by either path read back alike.
        statement.bindLong(start + 12, model.isEnableChat() ? 1 : 0);

        Long refLastUpdatedDate = null;
        if (model.getLastUpdatedDate() != null) {
        refLastUpdatedDate = dateConverter.getDBValue(model.getLastUpdatedDate());
        }
        // As in bindToInsertValues, a missing date is bound as NULL.
        if (refLastUpdatedDate != null) {
          statement.bindLong(start + 13, refLastUpdatedDate);
        } else {
          statement.bindNull(start + 13);
        }

    }

  @Override
        public final void bindToStatement(DatabaseStatement statement, DOrganizationModel model) {
        // Offset 0 makes the first placeholder orgId. Callers that prepend their own parameters
        // use bindToInsertStatement with a larger start instead.
        bindToInsertStatement(statement, model, 0);
    }

  @Override
        public final String getInsertStatementQuery() {
        // The thirteen placeholders line up one-to-one with the start+1 to start+13 binds.
        return "INSERT INTO `Organization`(`orgId`,`name`,`fullName`,`keyword`,`parentId`,`code`,`fullcode`,`telephone`,`email`,`orderNo`,`notes`,`enableChat`,`lastUpdatedDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

  @Override
        public final String getCompiledStatementQuery() {
        // Identical to the insert query, so the compiled statement and the plain insert bind the
        // same way.
        return "INSERT INTO `Organization`(`orgId`,`name`,`fullName`,`keyword`,`parentId`,`code`,`fullcode`,`telephone`,`email`,`orderNo`,`notes`,`enableChat`,`lastUpdatedDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

  @Override
        public final String getCreationQuery() {
        // orgId is the primary key, so a second insert with the same orgId conflicts under
        // SQLite's default conflict handling. Dates are kept as INTEGER milliseconds and booleans
        // as INTEGER.
        return "CREATE TABLE IF NOT EXISTS `Organization`(`orgId` TEXT,`name` TEXT,`fullName` TEXT,`keyword` TEXT,`parentId` TEXT,`code` TEXT,`fullcode` TEXT,`telephone` TEXT,`email` TEXT,`orderNo` INTEGER,`notes` TEXT,`enableChat` INTEGER,`lastUpdatedDate` INTEGER, PRIMARY KEY(`orgId`));";
    }

  @Override
        public final void loadFromCursor(android.database.Cursor cursor, DOrganizationModel model) {
        // getColumnIndex returns -1 when the cursor's projection lacks the column. That case is
        // handled like a NULL value, so a partial projection resets the missing fields to null, 0
        // or false rather than leaving earlier values on the model.
        int columnIndexorgId = cursor.getColumnIndex("orgId");
        if (columnIndexorgId != -1 && !cursor.isNull(columnIndexorgId)) {
            model.setOrgId(cursor.getString(columnIndexorgId));
        } else {
            model.setOrgId(null);
        }

        int columnIndexname = cursor.getColumnIndex("name");
        if (columnIndexname != -1 && !cursor.isNull(columnIndexname)) {
            model.setName(cursor.getString(columnIndexname));
        } else {
            model.setName(null);
        }

        int columnIndexfullName = cursor.getColumnIndex("fullName");
        if (columnIndexfullName != -1 && !cursor.isNull(columnIndexfullName)) {
            model.setFullName(cursor.getString(columnIndexfullName));
        } else {
            model.setFullName(null);
        }

        int columnIndexkeyword = cursor.getColumnIndex("keyword");
        if (columnIndexkeyword != -1 && !cursor.isNull(columnIndexkeyword)) {
            model.setKeyword(cursor.getString(columnIndexkeyword));
        } else {
            model.setKeyword(null);
        }

        int columnIndexparentId = cursor.getColumnIndex("parentId");
        if (columnIndexparentId != -1 && !cursor.isNull(columnIndexparentId)) {
            model.setParentId(cursor.getString(columnIndexparentId));
        } else {
            model.setParentId(null);
        }

        int columnIndexcode = cursor.getColumnIndex("code");
        if (columnIndexcode != -1 && !cursor.isNull(columnIndexcode)) {
            model.setCode(cursor.getString(columnIndexcode));
        } else {
            model.setCode(null);
        }

        int columnIndexfullcode = cursor.getColumnIndex("fullcode");
        if (columnIndexfullcode != -1 && !cursor.isNull(columnIndexfullcode)) {
            model.setFullcode(cursor.getString(columnIndexfullcode));
        } else {
            model.setFullcode(null);
        }

        int columnIndextelephone = cursor.getColumnIndex("telephone");
        if (columnIndextelephone != -1 && !cursor.isNull(columnIndextelephone)) {
            model.setTelephone(cursor.getString(columnIndextelephone));
        } else {
            model.setTelephone(null);
        }

        int columnIndexemail = cursor.getColumnIndex("email");
        if (columnIndexemail != -1 && !cursor.isNull(columnIndexemail)) {
            model.setEmail(cursor.getString(columnIndexemail));
        } else {
            model.setEmail(null);
        }

        int columnIndexorderNo = cursor.getColumnIndex("orderNo");
        if (columnIndexorderNo != -1 && !cursor.isNull(columnIndexorderNo)) {
            // A NULL or absent orderNo becomes 0, so a missing value cannot be told apart from a
            // stored 0.
            model.setOrderNo(cursor.getInt(columnIndexorderNo));
        } else {
            model.setOrderNo(0);
        }

        int columnIndexnotes = cursor.getColumnIndex("notes");
        if (columnIndexnotes != -1 && !cursor.isNull(columnIndexnotes)) {
            model.setNotes(cursor.getString(columnIndexnotes));
        } else {
            model.setNotes(null);
        }

        int columnIndexenableChat = cursor.getColumnIndex("enableChat");
        if (columnIndexenableChat != -1 && !cursor.isNull(columnIndexenableChat)) {
            // Only the exact value 1 yields true. A stored 2, for example, reads back as false.
            model.setEnableChat(cursor.getInt(columnIndexenableChat) == 1);
        } else {
            model.setEnableChat(false);
        }

        int columnIndexlastUpdatedDate = cursor.getColumnIndex("lastUpdatedDate");
        if (columnIndexlastUpdatedDate != -1 && !cursor.isNull(columnIndexlastUpdatedDate)) {
            // The long is boxed to Long because the converter works on the object type. The
            // converter then rebuilds the Date from its millisecond value.
            model.setLastUpdatedDate(dateConverter.getModelValue((Long) cursor.getLong(columnIndexlastUpdatedDate)));
        } else {
            model.setLastUpdatedDate(null);
        }

  }

  @Override
        public final boolean exists(DOrganizationModel model, DatabaseWrapper wrapper) {
        // Counts the rows whose orgId equals the model's orgId and reports true when at least one
        // exists. No row is loaded to answer.
        return new Select(Method.count()).from(DOrganizationModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
    }

  @Override
    public final ConditionGroup getPrimaryConditionClause(DOrganizationModel model) {
    ConditionGroup clause = ConditionGroup.clause();
            // The key condition uses orgId only, matching the single-column PRIMARY KEY in
            // getCreationQuery.
            clause.and(DOrganizationModel_Table.orgId.eq(model.getOrgId()));
    return clause;
    }

  @Override
    public final DOrganizationModel newInstance() {
    // Gives an empty model that loadFromCursor can then fill field by field.
    return new DOrganizationModel();
    }

  @Override
    public final BaseProperty getProperty(String name) {
    // Delegates to the generated table class, so unknown names raise whatever error that lookup
    // raises.
    return DOrganizationModel_Table.getProperty(name);
    }

}
