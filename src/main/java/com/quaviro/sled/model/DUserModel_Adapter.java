/*
 * Maps DUserModel objects to and from rows of the SQLite `User` table for the DBFlow library.
 * Writes go one of two ways: bindToInsertValues fills ContentValues keyed by column name, while
 * bindToInsertStatement binds nineteen positional parameters in the column order of the INSERT
 * query. loadFromCursor reverses both by looking each column up by name in a cursor. The
 * JSONObject and Date converters are fetched once from the database holder and shared by the write
 * and read paths. The userId column is the primary key and alone drives getPrimaryConditionClause
 * and exists.
 */
package com.quaviro.sled.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.JSONObjectConverter;
import com.raizlabs.android.dbflow.sql.language.ConditionGroup;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.Date;

import org.json.JSONObject;

public final class DUserModel_Adapter extends ModelAdapter<DUserModel> {
  /**
   * Turns the JSONObject extraData into text for the TEXT column and back again. The cast fails at
   * construction if the holder maps JSONObject to a converter of another type.
   */
  private final JSONObjectConverter jsonObjectConverter;

  /**
   * Turns lastUpdatedDate into a Long for the INTEGER column and back again, so reads and writes
   * must both go through this same converter.
   */
  private final DateConverter dateConverter;

  public DUserModel_Adapter(DatabaseHolder holder) {
    // Both converters are looked up here once and reused by every bind and load call, not fetched
    // per row.
    jsonObjectConverter = (JSONObjectConverter)holder.getTypeConverterForClass(JSONObject.class);
    dateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DUserModel> getModelClass() {
    return DUserModel.class;
  }

  @Override
  public final String getTableName() {
    // The name is wrapped in backticks because it is spliced directly into SQL text.
    return "`User`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    // Shares the column list with the generated table class, so the two stay consistent.
    return DUserModel_Table.getAllColumnProperties();
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DUserModel model) {
    // Each nullable field writes either its value or an explicit NULL, so every column key is
    // always present; when these values drive an update, a missing key would leave the old value
    // in place instead of clearing it.
    if (model.getUserId() != null) {
      values.put(DUserModel_Table.userId.getCursorKey(), model.getUserId());
    } else {
      values.putNull(DUserModel_Table.userId.getCursorKey());
    }

    if (model.getLoginId() != null) {
      values.put(DUserModel_Table.loginId.getCursorKey(), model.getLoginId());
    } else {
      values.putNull(DUserModel_Table.loginId.getCursorKey());
    }

    if (model.getOrgId() != null) {
      values.put(DUserModel_Table.orgId.getCursorKey(), model.getOrgId());
    } else {
      values.putNull(DUserModel_Table.orgId.getCursorKey());
    }

    if (model.getAvatar() != null) {
      values.put(DUserModel_Table.avatar.getCursorKey(), model.getAvatar());
    } else {
      values.putNull(DUserModel_Table.avatar.getCursorKey());
    }

    if (model.getName() != null) {
      values.put(DUserModel_Table.name.getCursorKey(), model.getName());
    } else {
      values.putNull(DUserModel_Table.name.getCursorKey());
    }

    if (model.getTelephone() != null) {
      values.put(DUserModel_Table.telephone.getCursorKey(), model.getTelephone());
    } else {
      values.putNull(DUserModel_Table.telephone.getCursorKey());
    }

    if (model.getMobile() != null) {
      values.put(DUserModel_Table.mobile.getCursorKey(), model.getMobile());
    } else {
      values.putNull(DUserModel_Table.mobile.getCursorKey());
    }

    if (model.getEmail() != null) {
      values.put(DUserModel_Table.email.getCursorKey(), model.getEmail());
    } else {
      values.putNull(DUserModel_Table.email.getCursorKey());
    }

    // Booleans are stored as 1 or 0 in an INTEGER column; loadFromCursor reads only exactly 1 back
    // as true.
    values.put(DUserModel_Table.isEnable.getCursorKey(), model.isEnable() ? 1 : 0);
    // orderNo is written unconditionally with no null branch, unlike the string fields.
    values.put(DUserModel_Table.orderNo.getCursorKey(), model.getOrderNo());
    if (model.getKeyword() != null) {
      values.put(DUserModel_Table.keyword.getCursorKey(), model.getKeyword());
    } else {
      values.putNull(DUserModel_Table.keyword.getCursorKey());
    }

    // extraData goes through the JSON converter first, and if either the object or the converted
    // text is null, the column is set to NULL.
    String extraDataRef = null;
    if (model.getExtraData() != null) {
      extraDataRef = jsonObjectConverter.getDBValue(model.getExtraData());
    }
    if (extraDataRef != null) {
      values.put(DUserModel_Table.extraData.getCursorKey(), extraDataRef);
    } else {
      values.putNull(DUserModel_Table.extraData.getCursorKey());
    }

    // A missing date is stored as SQL NULL, and loadFromCursor turns SQL NULL back into a null
    // date.
    Long lastUpdatedDateRef = null;
    if (model.getLastUpdatedDate() != null) {
      lastUpdatedDateRef = dateConverter.getDBValue(model.getLastUpdatedDate());
    }
    if (lastUpdatedDateRef != null) {
      values.put(DUserModel_Table.lastUpdatedDate.getCursorKey(), lastUpdatedDateRef);
    } else {
      values.putNull(DUserModel_Table.lastUpdatedDate.getCursorKey());
    }

    if (model.getECode() != null) {
      values.put(DUserModel_Table.eCode.getCursorKey(), model.getECode());
    } else {
      values.putNull(DUserModel_Table.eCode.getCursorKey());
    }

    // isFriend follows the same 1/0 encoding as isEnable.
    values.put(DUserModel_Table.isFriend.getCursorKey(), model.isFriend() ? 1 : 0);
    // secretLevel, like orderNo, is always written as a number.
    values.put(DUserModel_Table.secretLevel.getCursorKey(), model.getSecretLevel());
    if (model.getNamePinYin() != null) {
      values.put(DUserModel_Table.namePinYin.getCursorKey(), model.getNamePinYin());
    } else {
      values.putNull(DUserModel_Table.namePinYin.getCursorKey());
    }

    if (model.getEName() != null) {
      values.put(DUserModel_Table.eName.getCursorKey(), model.getEName());
    } else {
      values.putNull(DUserModel_Table.eName.getCursorKey());
    }

    if (model.getPostDescription() != null) {
      values.put(DUserModel_Table.postDescription.getCursorKey(), model.getPostDescription());
    } else {
      values.putNull(DUserModel_Table.postDescription.getCursorKey());
    }

  }

  @Override
  public final void bindToContentValues(ContentValues values, DUserModel model) {
    // Updates reuse the insert mapping, so an update writes all nineteen columns, including
    // userId.
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DUserModel model,
      int start) {
    // Parameter positions run from start+1 to start+19 and must match the column order in
    // getInsertStatementQuery, because SQLite parameters are 1-based. With start 0, userId binds
    // at 1, isEnable at 9, extraData at 12 and postDescription at 19.
    if (model.getUserId() != null) {
      statement.bindString(start + 1, model.getUserId());
    } else {
      statement.bindNull(start + 1);
    }

    if (model.getLoginId() != null) {
      statement.bindString(start + 2, model.getLoginId());
    } else {
      statement.bindNull(start + 2);
    }

    if (model.getOrgId() != null) {
      statement.bindString(start + 3, model.getOrgId());
    } else {
      statement.bindNull(start + 3);
    }

    if (model.getAvatar() != null) {
      statement.bindString(start + 4, model.getAvatar());
    } else {
      statement.bindNull(start + 4);
    }

    if (model.getName() != null) {
      statement.bindString(start + 5, model.getName());
    } else {
      statement.bindNull(start + 5);
    }

    if (model.getTelephone() != null) {
      statement.bindString(start + 6, model.getTelephone());
    } else {
      statement.bindNull(start + 6);
    }

    if (model.getMobile() != null) {
      statement.bindString(start + 7, model.getMobile());
    } else {
      statement.bindNull(start + 7);
    }

    if (model.getEmail() != null) {
      statement.bindString(start + 8, model.getEmail());
    } else {
      statement.bindNull(start + 8);
    }

    // Position 9 matches `isEnable` in the INSERT column list, and it is bound as 1L or 0L.
    statement.bindLong(start + 9, model.isEnable() ? 1L : 0L);
    // Position 10 is orderNo, which is always bound as a number and never as NULL.
    statement.bindLong(start + 10, model.getOrderNo());
    if (model.getKeyword() != null) {
      statement.bindString(start + 11, model.getKeyword());
    } else {
      statement.bindNull(start + 11);
    }

    // Position 12 takes the converted JSON text, or NULL if the object or its text is null.
    String extraDataRef = null;
    if (model.getExtraData() != null) {
      extraDataRef = jsonObjectConverter.getDBValue(model.getExtraData());
    }
    if (extraDataRef != null) {
      statement.bindString(start + 12, extraDataRef);
    } else {
      statement.bindNull(start + 12);
    }

    Long lastUpdatedDateRef = null;
    if (model.getLastUpdatedDate() != null) {
      lastUpdatedDateRef = dateConverter.getDBValue(model.getLastUpdatedDate());
    }
    // Must stay in step with bindToInsertValues, which also writes NULL when the date is null.
    if (lastUpdatedDateRef != null) {
      statement.bindLong(start + 13, lastUpdatedDateRef);
    } else {
      statement.bindNull(start + 13);
    }

    if (model.getECode() != null) {
      statement.bindString(start + 14, model.getECode());
    } else {
      statement.bindNull(start + 14);
    }

    // Positions 15 and 16 are isFriend as 1L/0L and secretLevel as a number, so neither can be
    // NULL.
    statement.bindLong(start + 15, model.isFriend() ? 1L : 0L);
    statement.bindLong(start + 16, model.getSecretLevel());
    if (model.getNamePinYin() != null) {
      statement.bindString(start + 17, model.getNamePinYin());
    } else {
      statement.bindNull(start + 17);
    }

    if (model.getEName() != null) {
      statement.bindString(start + 18, model.getEName());
    } else {
      statement.bindNull(start + 18);
    }

    if (model.getPostDescription() != null) {
      statement.bindString(start + 19, model.getPostDescription());
    } else {
      statement.bindNull(start + 19);
    }

  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DUserModel model) {
    // Passing 0 makes the bound positions 1 through 19, which lines up with the nineteen
    // placeholders.
    bindToInsertStatement(statement, model, 0);
  }

  @Override
  public final String getInsertStatementQuery() {
    // The nineteen columns and nineteen placeholders must stay in this order; adding or moving a
    // column means changing the positions in bindToInsertStatement to match.
    return "INSERT INTO `User`(`userId`,`loginId`,`orgId`,`avatar`,`name`,`telephone`,`mobile`,`email`,`isEnable`,`orderNo`,`keyword`,`extraData`,`lastUpdatedDate`,`eCode`,`isFriend`,`secretLevel`,`namePinYin`,`eName`,`postDescription`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Same text as the insert query, so either statement accepts the same bindings.
    return "INSERT INTO `User`(`userId`,`loginId`,`orgId`,`avatar`,`name`,`telephone`,`mobile`,`email`,`isEnable`,`orderNo`,`keyword`,`extraData`,`lastUpdatedDate`,`eCode`,`isFriend`,`secretLevel`,`namePinYin`,`eName`,`postDescription`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS makes repeated creation harmless. userId is the PRIMARY KEY but is not
    // declared NOT NULL, and SQLite allows NULL in a non-integer primary key column. Booleans and
    // the date use INTEGER columns, and the JSON uses a TEXT column.
    return "CREATE TABLE IF NOT EXISTS `User`(`userId` TEXT,`loginId` TEXT,`orgId` TEXT,`avatar` TEXT,`name` TEXT,`telephone` TEXT,`mobile` TEXT,`email` TEXT,`isEnable` INTEGER,`orderNo` INTEGER,`keyword` TEXT,`extraData` TEXT,`lastUpdatedDate` INTEGER,`eCode` TEXT,`isFriend` INTEGER,`secretLevel` INTEGER,`namePinYin` TEXT,`eName` TEXT,`postDescription` TEXT, PRIMARY KEY(`userId`));";
  }

  @Override
  public final void loadFromCursor(Cursor cursor, DUserModel model) {
    // getColumnIndex returns -1 when a column is not in the cursor, for example with a partial
    // projection. In that case, and when the value is SQL NULL, the field is set to null or to a
    // zero default, so every field is overwritten and nothing from an earlier row survives when a
    // model instance is reused.
    int indexuserId = cursor.getColumnIndex("userId");
    if (indexuserId != -1 && !cursor.isNull(indexuserId)) {
      model.setUserId(cursor.getString(indexuserId));
    } else {
      model.setUserId(null);
    }

    int indexloginId = cursor.getColumnIndex("loginId");
    if (indexloginId != -1 && !cursor.isNull(indexloginId)) {
      model.setLoginId(cursor.getString(indexloginId));
    } else {
      model.setLoginId(null);
    }

    int indexorgId = cursor.getColumnIndex("orgId");
    if (indexorgId != -1 && !cursor.isNull(indexorgId)) {
      model.setOrgId(cursor.getString(indexorgId));
    } else {
      model.setOrgId(null);
    }

    int indexavatar = cursor.getColumnIndex("avatar");
    if (indexavatar != -1 && !cursor.isNull(indexavatar)) {
      model.setAvatar(cursor.getString(indexavatar));
    } else {
      model.setAvatar(null);
    }

    int indexname = cursor.getColumnIndex("name");
    if (indexname != -1 && !cursor.isNull(indexname)) {
      model.setName(cursor.getString(indexname));
    } else {
      model.setName(null);
    }

    int indextelephone = cursor.getColumnIndex("telephone");
    if (indextelephone != -1 && !cursor.isNull(indextelephone)) {
      model.setTelephone(cursor.getString(indextelephone));
    } else {
      model.setTelephone(null);
    }

    int indexmobile = cursor.getColumnIndex("mobile");
    if (indexmobile != -1 && !cursor.isNull(indexmobile)) {
      model.setMobile(cursor.getString(indexmobile));
    } else {
      model.setMobile(null);
    }

    int indexemail = cursor.getColumnIndex("email");
    if (indexemail != -1 && !cursor.isNull(indexemail)) {
      model.setEmail(cursor.getString(indexemail));
    } else {
      model.setEmail(null);
    }

    int indexisEnable = cursor.getColumnIndex("isEnable");
    if (indexisEnable != -1 && !cursor.isNull(indexisEnable)) {
      // Only the exact value 1 maps to true, so a stored 2 would read back as false.
      model.setEnable(cursor.getInt(indexisEnable) == 1);
    } else {
      // A missing or NULL isEnable becomes false.
      model.setEnable(false);
    }

    int indexorderNo = cursor.getColumnIndex("orderNo");
    if (indexorderNo != -1 && !cursor.isNull(indexorderNo)) {
      // A NULL or missing orderNo reads back as 0, which cannot be told apart from a stored 0.
      model.setOrderNo(cursor.getInt(indexorderNo));
    } else {
      model.setOrderNo(0);
    }

    int indexkeyword = cursor.getColumnIndex("keyword");
    if (indexkeyword != -1 && !cursor.isNull(indexkeyword)) {
      model.setKeyword(cursor.getString(indexkeyword));
    } else {
      model.setKeyword(null);
    }

    int indexextraData = cursor.getColumnIndex("extraData");
    if (indexextraData != -1 && !cursor.isNull(indexextraData)) {
      // The stored text is parsed back into a JSONObject by the same converter that produced it on
      // write.
      model.setExtraData(jsonObjectConverter.getModelValue(cursor.getString(indexextraData)));
    } else {
      model.setExtraData(null);
    }

    int indexlastUpdatedDate = cursor.getColumnIndex("lastUpdatedDate");
    if (indexlastUpdatedDate != -1 && !cursor.isNull(indexlastUpdatedDate)) {
      // The INTEGER value is read as a long and converted back to a Date, the reverse of the
      // conversion in the bind methods.
      model.setLastUpdatedDate(dateConverter.getModelValue(cursor.getLong(indexlastUpdatedDate)));
    } else {
      model.setLastUpdatedDate(null);
    }

    int indexeCode = cursor.getColumnIndex("eCode");
    if (indexeCode != -1 && !cursor.isNull(indexeCode)) {
      model.setECode(cursor.getString(indexeCode));
    } else {
      model.setECode(null);
    }

    int indexisFriend = cursor.getColumnIndex("isFriend");
    if (indexisFriend != -1 && !cursor.isNull(indexisFriend)) {
      // isFriend follows the same rule as isEnable: only exactly 1 is true, and missing or NULL is
      // false.
      model.setFriend(cursor.getInt(indexisFriend) == 1);
    } else {
      model.setFriend(false);
    }

    int indexsecretLevel = cursor.getColumnIndex("secretLevel");
    if (indexsecretLevel != -1 && !cursor.isNull(indexsecretLevel)) {
      // A NULL or missing secretLevel becomes 0, in the same way as orderNo.
      model.setSecretLevel(cursor.getInt(indexsecretLevel));
    } else {
      model.setSecretLevel(0);
    }

    int indexnamePinYin = cursor.getColumnIndex("namePinYin");
    if (indexnamePinYin != -1 && !cursor.isNull(indexnamePinYin)) {
      model.setNamePinYin(cursor.getString(indexnamePinYin));
    } else {
      model.setNamePinYin(null);
    }

    int indexeName = cursor.getColumnIndex("eName");
    if (indexeName != -1 && !cursor.isNull(indexeName)) {
      model.setEName(cursor.getString(indexeName));
    } else {
      model.setEName(null);
    }

    int indexpostDescription = cursor.getColumnIndex("postDescription");
    if (indexpostDescription != -1 && !cursor.isNull(indexpostDescription)) {
      model.setPostDescription(cursor.getString(indexpostDescription));
    } else {
      model.setPostDescription(null);
    }

  }

  @Override
  public final boolean exists(DUserModel model, DatabaseWrapper wrapper) {
    // Runs a COUNT query filtered by the primary-key clause; any count above zero means a row with
    // this userId is already stored.
    return new Select(Method.count()).from(DUserModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DUserModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    // The match is on userId alone, which mirrors the single-column PRIMARY KEY in
    // getCreationQuery.
    clause.and(DUserModel_Table.userId.eq(model.getUserId()));
    return clause;
  }

  @Override
  public final DUserModel newInstance() {
    // Returns an empty model for loadFromCursor to fill in.
    return new DUserModel();
  }

  @Override
  public final BaseProperty getProperty(String columnName) {
    // Lookup of a column's property by name is delegated to the generated table class.
    return DUserModel_Table.getProperty(columnName);
  }
}
