/*
 * Maps DAccountModel objects to and from rows of the `NewAccount` SQLite table for DBFlow. Writes
 * go two ways, through ContentValues keyed by column name or through a prepared INSERT with 23
 * positional placeholders, and both paths follow one column order. Reads take a Cursor by column
 * name. The Date and JSONArray converters are fetched once in the constructor and shared by every
 * write and read, so dates and menus always round-trip through the same conversion. Row identity
 * rests on accountId alone, which drives both the primary-key condition and the existence check.
 */
package com.quaviro.sled.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.JSONArrayConverter;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Date;

import org.json.JSONArray;

public final class DAccountModel_Adapter extends ModelAdapter<DAccountModel> {
    /**
     * Converts Date fields to and from the Long stored in the INTEGER columns createdDate and
     * lastUpdatedDate; both the write and read paths use it.
     */
    private final DateConverter global_typeConverterDateConverter;

    /**
     * Converts the menu JSONArray to and from the String kept in the TEXT column menu.
     */
    private final JSONArrayConverter global_typeConverterJSONArrayConverter;

    /**
     * Looks up the converters registered on the holder for Date and JSONArray and casts them to
     * the concrete DBFlow converter types, so every later bind and load goes through those
     * registered instances.
     */
    public DAccountModel_Adapter(DatabaseHolder holder) {
        super();
        global_typeConverterDateConverter =
                (DateConverter) holder.getTypeConverterForClass(Date.class);
        global_typeConverterJSONArrayConverter =
                (JSONArrayConverter) holder.getTypeConverterForClass(JSONArray.class);
    }

    @Override
    public final Class<DAccountModel> getModelClass() {
        return DAccountModel.class;
    }

    @Override
    public final String getTableName() {
        // The backticks let the name be put straight into SQL text; the same quoted name appears
        // in the INSERT and CREATE TABLE strings below, so all three must change together.
        return "`NewAccount`";
    }

    @Override
    public final IProperty[] getAllColumnProperties() {
        return DAccountModel_Table.getAllColumnProperties();
    }

    /**
     * Fills ContentValues keyed by each column's cursor key. A null object field writes an
     * explicit SQL NULL rather than being left out, so an update through these values clears the
     * column instead of keeping the old value. Boolean fields are stored as 1 or 0, and int fields
     * are written as they are.
     */
    @Override
    public final void bindToInsertValues(ContentValues values, DAccountModel model) {
        if (model.getAccountId() != null) {
            values.put(DAccountModel_Table.accountId.getCursorKey(), model.getAccountId());
        } else {
            values.putNull(DAccountModel_Table.accountId.getCursorKey());
        }
        if (model.getName() != null) {
            values.put(DAccountModel_Table.name.getCursorKey(), model.getName());
        } else {
            values.putNull(DAccountModel_Table.name.getCursorKey());
        }
        if (model.getCode() != null) {
            values.put(DAccountModel_Table.code.getCursorKey(), model.getCode());
        } else {
            values.putNull(DAccountModel_Table.code.getCursorKey());
        }
        if (model.getIcon() != null) {
            values.put(DAccountModel_Table.icon.getCursorKey(), model.getIcon());
        } else {
            values.putNull(DAccountModel_Table.icon.getCursorKey());
        }
        values.put(DAccountModel_Table.isEnabled.getCursorKey(), model.isEnabled() ? 1 : 0);
        if (model.getDescription() != null) {
            values.put(DAccountModel_Table.description.getCursorKey(), model.getDescription());
        } else {
            values.putNull(DAccountModel_Table.description.getCursorKey());
        }
        if (model.getCreatedBy() != null) {
            values.put(DAccountModel_Table.createdBy.getCursorKey(), model.getCreatedBy());
        } else {
            values.putNull(DAccountModel_Table.createdBy.getCursorKey());
        }
        // A null date skips the converter and becomes SQL NULL, while a non-null Date becomes the
        // Long the converter returns. The same pattern is used for lastUpdatedDate and for menu
        // below.
        Long refcreatedDate = model.getCreatedDate() != null ? this.global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null;
        if (refcreatedDate != null) {
            values.put(DAccountModel_Table.createdDate.getCursorKey(), refcreatedDate);
        } else {
            values.putNull(DAccountModel_Table.createdDate.getCursorKey());
        }

        if (model.getLastUpdatedBy() != null) {
            values.put(DAccountModel_Table.lastUpdatedBy.getCursorKey(), model.getLastUpdatedBy());
        } else {
            values.putNull(DAccountModel_Table.lastUpdatedBy.getCursorKey());
        }
        Long reflastUpdatedDate = model.getLastUpdatedDate() != null ? this.global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDate()) : null;
        if (reflastUpdatedDate != null) {
            values.put(DAccountModel_Table.lastUpdatedDate.getCursorKey(), reflastUpdatedDate);
        } else {
            values.putNull(DAccountModel_Table.lastUpdatedDate.getCursorKey());
        }

        values.put(DAccountModel_Table.isNotifycation.getCursorKey(), model.isNotifycation() ? 1 : 0);
        values.put(DAccountModel_Table.invokeType.getCursorKey(), model.getInvokeType());
        // The menu array is stored as the converter's String form; a null array is stored as SQL
        // NULL rather than as an empty JSON array.
        String refmenu = model.getMenu() != null ? this.global_typeConverterJSONArrayConverter.getDBValue(model.getMenu()) : null;
        if (refmenu != null) {
            values.put(DAccountModel_Table.menu.getCursorKey(), refmenu);
        } else {
            values.putNull(DAccountModel_Table.menu.getCursorKey());
        }

        values.put(DAccountModel_Table.isFollow.getCursorKey(), model.isFollow() ? 1 : 0);
        if (model.getNamePinYin() != null) {
            values.put(DAccountModel_Table.namePinYin.getCursorKey(), model.getNamePinYin());
        } else {
            values.putNull(DAccountModel_Table.namePinYin.getCursorKey());
        }
        if (model.getNamePY() != null) {
            values.put(DAccountModel_Table.namePY.getCursorKey(), model.getNamePY());
        } else {
            values.putNull(DAccountModel_Table.namePY.getCursorKey());
        }
        values.put(DAccountModel_Table.isSystem.getCursorKey(), model.isSystem() ? 1 : 0);
        values.put(DAccountModel_Table.isTerminalShow.getCursorKey(), model.isTerminalShow() ? 1 : 0);
        values.put(DAccountModel_Table.msgReceiveType.getCursorKey(), model.getMsgReceiveType());
        values.put(DAccountModel_Table.defaultReceiveScope.getCursorKey(), model.getDefaultReceiveScope());
        values.put(DAccountModel_Table.isForceReceive.getCursorKey(), model.isForceReceive() ? 1 : 0);
        values.put(DAccountModel_Table.grade.getCursorKey(), model.getGrade());
        if (model.getActionParams() != null) {
            values.put(DAccountModel_Table.actionParams.getCursorKey(), model.getActionParams());
        } else {
            values.putNull(DAccountModel_Table.actionParams.getCursorKey());
        }


    }

    /**
     * Content values for an update are the same as for an insert, so accountId is written in both
     * cases as well.
     */
    @Override
    public final void bindToContentValues(ContentValues values, DAccountModel model) {
        bindToInsertValues(values, model);
    }

    /**
     * Binds the 23 fields to positional parameters, which are 1-based, shifted by start. Each
     * offset has to match the column's place in getInsertStatementQuery. For example, with start 0
     * accountId goes to parameter 1, isEnabled to 5 and actionParams to 23. Adding, removing or
     * reordering a column here without changing the query string puts values into the wrong
     * columns.
     */
    @Override
    public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, DAccountModel model, int start) {
        if (model.getAccountId() != null) {
            sqLiteStatement.bindString(start + 1, model.getAccountId());
        } else {
            sqLiteStatement.bindNull(start + 1);
        }
        if (model.getName() != null) {
            sqLiteStatement.bindString(start + 2, model.getName());
        } else {
            sqLiteStatement.bindNull(start + 2);
        }
        if (model.getCode() != null) {
            sqLiteStatement.bindString(start + 3, model.getCode());
        } else {
            sqLiteStatement.bindNull(start + 3);
        }
        if (model.getIcon() != null) {
            sqLiteStatement.bindString(start + 4, model.getIcon());
        } else {
            sqLiteStatement.bindNull(start + 4);
        }
        // Booleans are bound as longs 1 or 0 to match the INTEGER columns; loadFromCursor reads
        // only exactly 1 back as true.
        sqLiteStatement.bindLong(start + 5, model.isEnabled() ? 1 : 0);
        if (model.getDescription() != null) {
            sqLiteStatement.bindString(start + 6, model.getDescription());
        } else {
            sqLiteStatement.bindNull(start + 6);
        }
        if (model.getCreatedBy() != null) {
            sqLiteStatement.bindString(start + 7, model.getCreatedBy());
        } else {
            sqLiteStatement.bindNull(start + 7);
        }
        Long refcreatedDate = model.getCreatedDate() != null ? this.global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null;
        if (refcreatedDate != null) {
            sqLiteStatement.bindLong(start + 8, refcreatedDate);
        } else {
            sqLiteStatement.bindNull(start + 8);
        }

        if (model.getLastUpdatedBy() != null) {
            sqLiteStatement.bindString(start + 9, model.getLastUpdatedBy());
        } else {
            sqLiteStatement.bindNull(start + 9);
        }
        Long reflastUpdatedDate = model.getLastUpdatedDate() != null ? this.global_typeConverterDateConverter.getDBValue(model.getLastUpdatedDate()) : null;
        if (reflastUpdatedDate != null) {
            sqLiteStatement.bindLong(start + 10, reflastUpdatedDate);
        } else {
            sqLiteStatement.bindNull(start + 10);
        }

        sqLiteStatement.bindLong(start + 11, model.isNotifycation() ? 1 : 0);
        // invokeType is a primitive int, so it has no null branch and is always bound as a number.
        sqLiteStatement.bindLong(start + 12, model.getInvokeType());
        String refmenu = model.getMenu() != null ? this.global_typeConverterJSONArrayConverter.getDBValue(model.getMenu()) : null;
        if (refmenu != null) {
            sqLiteStatement.bindString(start + 13, refmenu);
        } else {
            sqLiteStatement.bindNull(start + 13);
        }

        sqLiteStatement.bindLong(start + 14, model.isFollow() ? 1 : 0);
        if (model.getNamePinYin() != null) {
            sqLiteStatement.bindString(start + 15, model.getNamePinYin());
        } else {
            sqLiteStatement.bindNull(start + 15);
        }
        if (model.getNamePY() != null) {
            sqLiteStatement.bindString(start + 16, model.getNamePY());
        } else {
            sqLiteStatement.bindNull(start + 16);
        }
        sqLiteStatement.bindLong(start + 17, model.isSystem() ? 1 : 0);
        sqLiteStatement.bindLong(start + 18, model.isTerminalShow() ? 1 : 0);
        sqLiteStatement.bindLong(start + 19, model.getMsgReceiveType());
        sqLiteStatement.bindLong(start + 20, model.getDefaultReceiveScope());
        sqLiteStatement.bindLong(start + 21, model.isForceReceive() ? 1 : 0);
        // msgReceiveType, defaultReceiveScope and grade are primitive ints in the same way, so a
        // model that never set them stores 0.
        sqLiteStatement.bindLong(start + 22, model.getGrade());
        if (model.getActionParams() != null) {
            sqLiteStatement.bindString(start + 23, model.getActionParams());
        } else {
            sqLiteStatement.bindNull(start + 23);
        }
    }

    @Override
    public final void bindToStatement(DatabaseStatement sqLiteStatement, DAccountModel model) {
        // A start of 0 makes the first placeholder of the INSERT take accountId.
        bindToInsertStatement(sqLiteStatement, model, 0);
    }

    @Override
    public final String getInsertStatementQuery() {
        // Lists the columns in the same order that bindToInsertStatement uses for its offsets: 23
        // columns and 23 placeholders.
        return "INSERT INTO `NewAccount`(`accountId`,`name`,`code`,`icon`,`isEnabled`,`description`,`createdBy`,`createdDate`,`lastUpdatedBy`,`lastUpdatedDate`,`isNotifycation`,`invokeType`,`menu`,`isFollow`,`namePinYin`,`namePY`,`isSystem`,`isTerminalShow`,`msgReceiveType`,`defaultReceiveScope`,`isForceReceive`,`grade`,`actionParams`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCompiledStatementQuery() {
        // The compiled statement is the same plain INSERT as above, so both statement paths bind
        // identically.
        return "INSERT INTO `NewAccount`(`accountId`,`name`,`code`,`icon`,`isEnabled`,`description`,`createdBy`,`createdDate`,`lastUpdatedBy`,`lastUpdatedDate`,`isNotifycation`,`invokeType`,`menu`,`isFollow`,`namePinYin`,`namePY`,`isSystem`,`isTerminalShow`,`msgReceiveType`,`defaultReceiveScope`,`isForceReceive`,`grade`,`actionParams`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // accountId is the only key column and has no NOT NULL constraint; every other column may
        // hold NULL. Dates are kept as INTEGER and the menu array as TEXT, matching the
        // converters. IF NOT EXISTS makes the statement a no-op when the table is already there.
        return "CREATE TABLE IF NOT EXISTS `NewAccount`(`accountId` TEXT,`name` TEXT,`code` TEXT,`icon` TEXT,`isEnabled` INTEGER,`description` TEXT,`createdBy` TEXT,`createdDate` INTEGER,`lastUpdatedBy` TEXT,`lastUpdatedDate` INTEGER,`isNotifycation` INTEGER,`invokeType` INTEGER,`menu` TEXT,`isFollow` INTEGER,`namePinYin` TEXT,`namePY` TEXT,`isSystem` INTEGER,`isTerminalShow` INTEGER,`msgReceiveType` INTEGER,`defaultReceiveScope` INTEGER,`isForceReceive` INTEGER,`grade` INTEGER,`actionParams` TEXT, PRIMARY KEY(`accountId`));";
    }

    /**
     * Reads each column by name, so a cursor from a partial projection still works, and the column
     * order in the cursor does not matter. When a column is missing (index -1) or holds NULL, the
     * field is reset to null, false or 0 rather than left alone. This stops a reused model object
     * from keeping values from an earlier row.
     */
    @Override
    public final void loadFromCursor(Cursor cursor, DAccountModel model) {

        int index_accountId = cursor.getColumnIndex("accountId");
        if (index_accountId != -1 && !cursor.isNull(index_accountId)) {
            model.setAccountId(cursor.getString(index_accountId));
        } else {
            model.setAccountId(null);
        }
        int index_name = cursor.getColumnIndex("name");
        if (index_name != -1 && !cursor.isNull(index_name)) {
            model.setName(cursor.getString(index_name));
        } else {
            model.setName(null);
        }
        int index_code = cursor.getColumnIndex("code");
        if (index_code != -1 && !cursor.isNull(index_code)) {
            model.setCode(cursor.getString(index_code));
        } else {
            model.setCode(null);
        }
        int index_icon = cursor.getColumnIndex("icon");
        if (index_icon != -1 && !cursor.isNull(index_icon)) {
            model.setIcon(cursor.getString(index_icon));
        } else {
            model.setIcon(null);
        }
        int index_isEnabled = cursor.getColumnIndex("isEnabled");
        if (index_isEnabled != -1 && !cursor.isNull(index_isEnabled)) {
            // Only a stored 1 counts as true, so a stored 2 or -1 loads as false. Values written
            // by this adapter are always 0 or 1 and round-trip unchanged.
            model.setEnabled(cursor.getInt(index_isEnabled) == 1);
        } else {
            model.setEnabled(false);
        }
        int index_description = cursor.getColumnIndex("description");
        if (index_description != -1 && !cursor.isNull(index_description)) {
            model.setDescription(cursor.getString(index_description));
        } else {
            model.setDescription(null);
        }
        int index_createdBy = cursor.getColumnIndex("createdBy");
        if (index_createdBy != -1 && !cursor.isNull(index_createdBy)) {
            model.setCreatedBy(cursor.getString(index_createdBy));
        } else {
            model.setCreatedBy(null);
        }
        int index_createdDate = cursor.getColumnIndex("createdDate");
        if (index_createdDate != -1 && !cursor.isNull(index_createdDate)) {
            // The stored Long is turned back into a Date by the same converter that produced it on
            // write.
            model.setCreatedDate(this.global_typeConverterDateConverter.getModelValue(cursor.getLong(index_createdDate)));
        } else {
            model.setCreatedDate(null);
        }
        int index_lastUpdatedBy = cursor.getColumnIndex("lastUpdatedBy");
        if (index_lastUpdatedBy != -1 && !cursor.isNull(index_lastUpdatedBy)) {
            model.setLastUpdatedBy(cursor.getString(index_lastUpdatedBy));
        } else {
            model.setLastUpdatedBy(null);
        }
        int index_lastUpdatedDate = cursor.getColumnIndex("lastUpdatedDate");
        if (index_lastUpdatedDate != -1 && !cursor.isNull(index_lastUpdatedDate)) {
            model.setLastUpdatedDate(this.global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastUpdatedDate)));
        } else {
            model.setLastUpdatedDate(null);
        }
        int index_isNotifycation = cursor.getColumnIndex("isNotifycation");
        if (index_isNotifycation != -1 && !cursor.isNull(index_isNotifycation)) {
            model.setNotifycation(cursor.getInt(index_isNotifycation) == 1);
        } else {
            model.setNotifycation(false);
        }
        int index_invokeType = cursor.getColumnIndex("invokeType");
        if (index_invokeType != -1 && !cursor.isNull(index_invokeType)) {
            // A NULL invokeType loads as 0, so a row with NULL here cannot be told apart from one
            // that stored 0 after it is loaded.
            model.setInvokeType(cursor.getInt(index_invokeType));
        } else {
            model.setInvokeType(0);
        }
        int index_menu = cursor.getColumnIndex("menu");
        if (index_menu != -1 && !cursor.isNull(index_menu)) {
            // The stored text is handed to the JSONArray converter. What comes back for text that
            // is not a valid JSON array depends on that converter.
            model.setMenu(this.global_typeConverterJSONArrayConverter.getModelValue(cursor.getString(index_menu)));
        } else {
            model.setMenu(null);
        }
        int index_isFollow = cursor.getColumnIndex("isFollow");
        if (index_isFollow != -1 && !cursor.isNull(index_isFollow)) {
            model.setFollow(cursor.getInt(index_isFollow) == 1);
        } else {
            model.setFollow(false);
        }
        int index_namePinYin = cursor.getColumnIndex("namePinYin");
        if (index_namePinYin != -1 && !cursor.isNull(index_namePinYin)) {
            model.setNamePinYin(cursor.getString(index_namePinYin));
        } else {
            model.setNamePinYin(null);
        }
        int index_namePY = cursor.getColumnIndex("namePY");
        if (index_namePY != -1 && !cursor.isNull(index_namePY)) {
            model.setNamePY(cursor.getString(index_namePY));
        } else {
            model.setNamePY(null);
        }
        int index_isSystem = cursor.getColumnIndex("isSystem");
        if (index_isSystem != -1 && !cursor.isNull(index_isSystem)) {
            model.setSystem(cursor.getInt(index_isSystem) == 1);
        } else {
            model.setSystem(false);
        }
        int index_isTerminalShow = cursor.getColumnIndex("isTerminalShow");
        if (index_isTerminalShow != -1 && !cursor.isNull(index_isTerminalShow)) {
            model.setTerminalShow(cursor.getInt(index_isTerminalShow) == 1);
        } else {
            model.setTerminalShow(false);
        }
        int index_msgReceiveType = cursor.getColumnIndex("msgReceiveType");
        if (index_msgReceiveType != -1 && !cursor.isNull(index_msgReceiveType)) {
            model.setMsgReceiveType(cursor.getInt(index_msgReceiveType));
        } else {
            model.setMsgReceiveType(0);
        }
        int index_defaultReceiveScope = cursor.getColumnIndex("defaultReceiveScope");
        if (index_defaultReceiveScope != -1 && !cursor.isNull(index_defaultReceiveScope)) {
            model.setDefaultReceiveScope(cursor.getInt(index_defaultReceiveScope));
        } else {
            model.setDefaultReceiveScope(0);
        }
        int index_isForceReceive = cursor.getColumnIndex("isForceReceive");
        if (index_isForceReceive != -1 && !cursor.isNull(index_isForceReceive)) {
            model.setForceReceive(cursor.getInt(index_isForceReceive) == 1);
        } else {
            model.setForceReceive(false);
        }
        int index_grade = cursor.getColumnIndex("grade");
        if (index_grade != -1 && !cursor.isNull(index_grade)) {
            model.setGrade(cursor.getInt(index_grade));
        } else {
            model.setGrade(0);
        }
        int index_actionParams = cursor.getColumnIndex("actionParams");
        if (index_actionParams != -1 && !cursor.isNull(index_actionParams)) {
            model.setActionParams(cursor.getString(index_actionParams));
        } else {
            model.setActionParams(null);
        }


    }

    @Override
    public final boolean exists(DAccountModel model, DatabaseWrapper wrapper) {
        // Runs SELECT COUNT(*) on this table with the accountId condition and returns true on one
        // or more matches. Since accountId is the primary key, the count is in practice 0 or 1.
        return new Select(Method.count()).from(DAccountModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
    }

    /**
     * Builds the WHERE clause that identifies a row. It uses accountId only, so updates, deletes
     * and exists target every row with the same accountId, however the other fields differ.
     */
    @Override
    public final ConditionGroup getPrimaryConditionClause(DAccountModel model) {
        ConditionGroup clause = ConditionGroup.clause();
        clause.and(DAccountModel_Table.accountId.eq(model.getAccountId()));
        return clause;
    }

    @Override
    public final DAccountModel newInstance() {
        // Gives DBFlow an empty model to fill with loadFromCursor. This relies on DAccountModel
        // having a no-argument constructor.
        return new DAccountModel();
    }

    @Override
    public final BaseProperty getProperty(String columnName) {
        // Resolves a column name to its property through the table class, so names here have to
        // match those defined there.
        return DAccountModel_Table.getProperty(columnName);
    }
}
