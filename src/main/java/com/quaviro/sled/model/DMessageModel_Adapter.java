/*
 * Converts DMessageModel objects to and from rows of the table for DBFlow. Writing has two paths
 * that must agree. bindToInsertValues fills ContentValues keyed by column, and
 * bindToInsertStatement binds the same values by position into the placeholders of
 * getInsertStatementQuery. bindToContentValues and bindToStatement delegate to these two. Reading
 * goes through loadFromCursor, which finds each column by name and sets the field through the
 * model's setter. exists and getPrimaryConditionClause identify a row by msg_id alone, and
 * dateConverter is the only state, used by the write and read paths alike.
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

/**
 * Maps DMessageModel to the `new_message` table, which ActiveAndroid's MessageModel shares. The
 * ContentValues keys, the statement bind indexes start+1 to start+27 and the column list of
 * the insert query follow DMessageModel_Table.getAllColumnProperties(). Booleans are stored as 1 or
 * 0 and dates as milliseconds (0 when missing), as in the other adapters.
 */
public final class DMessageModel_Adapter extends ModelAdapter<DMessageModel> {
  /**
   * Fetched once from the holder and cast, so the converter registered for Date must be a
   * DateConverter or construction fails with ClassCastException. Its getDBValue and getModelValue
   * turn a Date into epoch milliseconds and back.
   */
  private final DateConverter dateConverter;

  public DMessageModel_Adapter(DatabaseHolder holder) {
    dateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DMessageModel> getModelClass() {
    return DMessageModel.class;
  }

  @Override
  public final String getTableName() {
    return "`new_message`";
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return DMessageModel_Table.getAllColumnProperties();
  }

  /**
   * Every column is always written: strings become NULL when absent, numbers and flags are always
   * put, and a missing send time becomes 0.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, DMessageModel model) {
    if (model.getMsgId() != null) {
      values.put(DMessageModel_Table.msg_id.getCursorKey(), model.getMsgId());
    } else {
      // putNull, rather than leaving the key out, keeps the column in an update, so a field
      // cleared on the model is cleared in the row.
      values.putNull(DMessageModel_Table.msg_id.getCursorKey());
    }
    if (model.getFromId() != null) {
      values.put(DMessageModel_Table.from_id.getCursorKey(), model.getFromId());
    } else {
      values.putNull(DMessageModel_Table.from_id.getCursorKey());
    }
    if (model.getFromName() != null) {
      values.put(DMessageModel_Table.from_name.getCursorKey(), model.getFromName());
    } else {
      values.putNull(DMessageModel_Table.from_name.getCursorKey());
    }
    // Primitive ints have no null case and are written even when 0.
    values.put(DMessageModel_Table.from_type.getCursorKey(), model.getFromType());
    if (model.getToId() != null) {
      values.put(DMessageModel_Table.to_id.getCursorKey(), model.getToId());
    } else {
      values.putNull(DMessageModel_Table.to_id.getCursorKey());
    }
    if (model.getToName() != null) {
      values.put(DMessageModel_Table.to_name.getCursorKey(), model.getToName());
    } else {
      values.putNull(DMessageModel_Table.to_name.getCursorKey());
    }
    values.put(DMessageModel_Table.to_type.getCursorKey(), model.getToType());
    values.put(DMessageModel_Table.msg_type.getCursorKey(), model.getMsgType());
    // The conversion runs only for a non-null date, and the second check then picks 0 as the
    // stored value. A Date of 1500 ms is stored as 1500 and a null Date as 0, which loadFromCursor
    // later reads back as a Date at 0 ms rather than null.
    Long send_timeRef = null;
    if (model.getSendTime() != null) {
      send_timeRef = dateConverter.getDBValue(model.getSendTime());
    }
    if (send_timeRef != null) {
      values.put(DMessageModel_Table.send_time.getCursorKey(), send_timeRef);
    } else {
      values.put(DMessageModel_Table.send_time.getCursorKey(), 0);
    }
    if (model.getContent() != null) {
      values.put(DMessageModel_Table.content.getCursorKey(), model.getContent());
    } else {
      values.putNull(DMessageModel_Table.content.getCursorKey());
    }
    // Stored as the raw long, without going through the date converter.
    values.put(DMessageModel_Table.created_time.getCursorKey(), model.getCreatedTime());
    if (model.getTalkWithCompany() != null) {
      values.put(DMessageModel_Table.talk_with_company.getCursorKey(), model.getTalkWithCompany());
    } else {
      values.putNull(DMessageModel_Table.talk_with_company.getCursorKey());
    }
    if (model.getTalkWithId() != null) {
      values.put(DMessageModel_Table.talk_with_id.getCursorKey(), model.getTalkWithId());
    } else {
      values.putNull(DMessageModel_Table.talk_with_id.getCursorKey());
    }
    if (model.getTalkWithName() != null) {
      values.put(DMessageModel_Table.talk_with_name.getCursorKey(), model.getTalkWithName());
    } else {
      values.putNull(DMessageModel_Table.talk_with_name.getCursorKey());
    }
    values.put(DMessageModel_Table.talk_with_type.getCursorKey(), model.getTalkWithType());
    // true is stored as 1 and false as 0, which matches the == 1 test in loadFromCursor.
    values.put(DMessageModel_Table.is_read.getCursorKey(), model.isRead() ? 1 : 0);
    values.put(DMessageModel_Table.send_status.getCursorKey(), model.getSendStatus());
    values.put(DMessageModel_Table.is_received.getCursorKey(), model.isReceived() ? 1 : 0);
    if (model.getKeyword() != null) {
      values.put(DMessageModel_Table.keyword.getCursorKey(), model.getKeyword());
    } else {
      values.putNull(DMessageModel_Table.keyword.getCursorKey());
    }
    if (model.getFilePath() != null) {
      values.put(DMessageModel_Table.file_path.getCursorKey(), model.getFilePath());
    } else {
      values.putNull(DMessageModel_Table.file_path.getCursorKey());
    }
    if (model.getThumbnailPath() != null) {
      values.put(DMessageModel_Table.thumbnail_path.getCursorKey(), model.getThumbnailPath());
    } else {
      values.putNull(DMessageModel_Table.thumbnail_path.getCursorKey());
    }
    values.put(DMessageModel_Table.is_voice_played.getCursorKey(), model.isVoicePlayed() ? 1 : 0);
    values.put(DMessageModel_Table.receipt_status.getCursorKey(), model.getReceiptStatus());
    if (model.getFromCompany() != null) {
      values.put(DMessageModel_Table.from_company.getCursorKey(), model.getFromCompany());
    } else {
      values.putNull(DMessageModel_Table.from_company.getCursorKey());
    }
    if (model.getToCompany() != null) {
      values.put(DMessageModel_Table.to_company.getCursorKey(), model.getToCompany());
    } else {
      values.putNull(DMessageModel_Table.to_company.getCursorKey());
    }
    values.put(DMessageModel_Table.is_visible.getCursorKey(), model.isVisible() ? 1 : 0);
    values.put(DMessageModel_Table.is_count_unread.getCursorKey(), model.isCountUnread() ? 1 : 0);
  }

  @Override
  public final void bindToContentValues(ContentValues values, DMessageModel model) {
    // Updates use the same values, so every update also rewrites the msg_id key column with the
    // model's current id.
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every placeholder index. With start 0, msg_id binds to placeholder 1 and
   * is_count_unread to 27; with start 5 they become 6 and 32. The order must follow the column
   * order of getInsertStatementQuery, because a misplaced index of the same type puts the value in
   * the wrong column without any error.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, DMessageModel model,
      int start) {
    if (model.getMsgId() != null) {
      statement.bindString(start + 1, model.getMsgId());
    } else {
      statement.bindNull(start + 1);
    }
    if (model.getFromId() != null) {
      statement.bindString(start + 2, model.getFromId());
    } else {
      statement.bindNull(start + 2);
    }
    if (model.getFromName() != null) {
      statement.bindString(start + 3, model.getFromName());
    } else {
      statement.bindNull(start + 3);
    }
    // Integer columns bind through bindLong, and the int widens without loss.
    statement.bindLong(start + 4, model.getFromType());
    if (model.getToId() != null) {
      statement.bindString(start + 5, model.getToId());
    } else {
      statement.bindNull(start + 5);
    }
    if (model.getToName() != null) {
      statement.bindString(start + 6, model.getToName());
    } else {
      statement.bindNull(start + 6);
    }
    statement.bindLong(start + 7, model.getToType());
    statement.bindLong(start + 8, model.getMsgType());
    Long send_timeRef = null;
    if (model.getSendTime() != null) {
      send_timeRef = dateConverter.getDBValue(model.getSendTime());
    }
    if (send_timeRef != null) {
      statement.bindLong(start + 9, send_timeRef);
    } else {
      // The same 0 fallback as in bindToInsertValues, so both write paths store identical rows.
      statement.bindLong(start + 9, 0);
    }
    if (model.getContent() != null) {
      statement.bindString(start + 10, model.getContent());
    } else {
      statement.bindNull(start + 10);
    }
    statement.bindLong(start + 11, model.getCreatedTime());
    if (model.getTalkWithCompany() != null) {
      statement.bindString(start + 12, model.getTalkWithCompany());
    } else {
      statement.bindNull(start + 12);
    }
    if (model.getTalkWithId() != null) {
      statement.bindString(start + 13, model.getTalkWithId());
    } else {
      statement.bindNull(start + 13);
    }
    if (model.getTalkWithName() != null) {
      statement.bindString(start + 14, model.getTalkWithName());
    } else {
      statement.bindNull(start + 14);
    }
    statement.bindLong(start + 15, model.getTalkWithType());
    // Flags bind as 1L or 0L.
    statement.bindLong(start + 16, model.isRead() ? 1L : 0L);
    statement.bindLong(start + 17, model.getSendStatus());
    statement.bindLong(start + 18, model.isReceived() ? 1L : 0L);
    if (model.getKeyword() != null) {
      statement.bindString(start + 19, model.getKeyword());
    } else {
      statement.bindNull(start + 19);
    }
    if (model.getFilePath() != null) {
      statement.bindString(start + 20, model.getFilePath());
    } else {
      statement.bindNull(start + 20);
    }
    if (model.getThumbnailPath() != null) {
      statement.bindString(start + 21, model.getThumbnailPath());
    } else {
      statement.bindNull(start + 21);
    }
    statement.bindLong(start + 22, model.isVoicePlayed() ? 1L : 0L);
    statement.bindLong(start + 23, model.getReceiptStatus());
    if (model.getFromCompany() != null) {
      statement.bindString(start + 24, model.getFromCompany());
    } else {
      statement.bindNull(start + 24);
    }
    if (model.getToCompany() != null) {
      statement.bindString(start + 25, model.getToCompany());
    } else {
      statement.bindNull(start + 25);
    }
    statement.bindLong(start + 26, model.isVisible() ? 1L : 0L);
    statement.bindLong(start + 27, model.isCountUnread() ? 1L : 0L);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, DMessageModel model) {
    // Start 0 fits the compiled query, whose 27 placeholders are numbered from 1.
    bindToInsertStatement(statement, model, 0);
  }

  /**
   * A plain INSERT with no conflict clause, so inserting a msg_id that already exists breaks the
   * primary key and fails instead of replacing the row.
   */
  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `new_message`(`msg_id`,`from_id`,`from_name`,`from_type`,`to_id`,`to_name`,`to_type`,`msg_type`,`send_time`,`content`,`created_time`,`talk_with_company`,`talk_with_id`,`talk_with_name`,`talk_with_type`,`is_read`,`send_status`,`is_received`,`keyword`,`file_path`,`thumbnail_path`,`is_voice_played`,`receipt_status`,`from_company`,`to_company`,`is_visible`,`is_count_unread`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * The same text as the insert query, so bindToStatement and bindToInsertStatement fill the same
   * placeholders.
   */
  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `new_message`(`msg_id`,`from_id`,`from_name`,`from_type`,`to_id`,`to_name`,`to_type`,`msg_type`,`send_time`,`content`,`created_time`,`talk_with_company`,`talk_with_id`,`talk_with_name`,`talk_with_type`,`is_read`,`send_status`,`is_received`,`keyword`,`file_path`,`thumbnail_path`,`is_voice_played`,`receipt_status`,`from_company`,`to_company`,`is_visible`,`is_count_unread`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  /**
   * IF NOT EXISTS leaves an existing table untouched, so a table made earlier keeps its own
   * columns and key even where they differ from this text.
   */
  @Override
  public final String getCreationQuery() {
    // msg_id is the key. ActiveAndroid's MessageModel addresses the same rows by rowid.
    return "CREATE TABLE IF NOT EXISTS `new_message`(`msg_id` TEXT,`from_id` TEXT,`from_name` TEXT,`from_type` INTEGER,`to_id` TEXT,`to_name` TEXT,`to_type` INTEGER,`msg_type` INTEGER,`send_time` INTEGER,`content` TEXT,`created_time` INTEGER,`talk_with_company` TEXT,`talk_with_id` TEXT,`talk_with_name` TEXT,`talk_with_type` INTEGER,`is_read` INTEGER,`send_status` INTEGER,`is_received` INTEGER,`keyword` TEXT,`file_path` TEXT,`thumbnail_path` TEXT,`is_voice_played` INTEGER,`receipt_status` INTEGER,`from_company` TEXT,`to_company` TEXT,`is_visible` INTEGER,`is_count_unread` INTEGER, PRIMARY KEY(`msg_id`));";
  }

  /**
   * Columns are looked up by name on each call, so the order of the cursor's columns does not
   * matter. A column that is absent (index -1) or SQL NULL sets the field to null, 0 or false. A
   * cursor that selects only some columns therefore also resets the fields it lacks.
   */
  @Override
  public final void loadFromCursor(Cursor cursor, DMessageModel model) {
    int indexmsg_id = cursor.getColumnIndex("msg_id");
    if (indexmsg_id != -1 && !cursor.isNull(indexmsg_id)) {
      model.setMsgId(cursor.getString(indexmsg_id));
    } else {
      model.setMsgId(null);
    }
    int indexfrom_id = cursor.getColumnIndex("from_id");
    if (indexfrom_id != -1 && !cursor.isNull(indexfrom_id)) {
      model.setFromId(cursor.getString(indexfrom_id));
    } else {
      model.setFromId(null);
    }
    int indexfrom_name = cursor.getColumnIndex("from_name");
    if (indexfrom_name != -1 && !cursor.isNull(indexfrom_name)) {
      model.setFromName(cursor.getString(indexfrom_name));
    } else {
      model.setFromName(null);
    }
    int indexfrom_type = cursor.getColumnIndex("from_type");
    if (indexfrom_type != -1 && !cursor.isNull(indexfrom_type)) {
      // Integer fields fall back to 0, the same value a new model holds.
      model.setFromType(cursor.getInt(indexfrom_type));
    } else {
      model.setFromType(0);
    }
    int indexto_id = cursor.getColumnIndex("to_id");
    if (indexto_id != -1 && !cursor.isNull(indexto_id)) {
      model.setToId(cursor.getString(indexto_id));
    } else {
      model.setToId(null);
    }
    int indexto_name = cursor.getColumnIndex("to_name");
    if (indexto_name != -1 && !cursor.isNull(indexto_name)) {
      model.setToName(cursor.getString(indexto_name));
    } else {
      model.setToName(null);
    }
    int indexto_type = cursor.getColumnIndex("to_type");
    if (indexto_type != -1 && !cursor.isNull(indexto_type)) {
      model.setToType(cursor.getInt(indexto_type));
    } else {
      model.setToType(0);
    }
    int indexmsg_type = cursor.getColumnIndex("msg_type");
    if (indexmsg_type != -1 && !cursor.isNull(indexmsg_type)) {
      model.setMsgType(cursor.getInt(indexmsg_type));
    } else {
      model.setMsgType(0);
    }
    int indexsend_time = cursor.getColumnIndex("send_time");
    if (indexsend_time != -1 && !cursor.isNull(indexsend_time)) {
      // A stored 0 is not NULL, so it becomes a Date at 0 ms; only a real NULL gives a null send
      // time.
      model.setSendTime(dateConverter.getModelValue(cursor.getLong(indexsend_time)));
    } else {
      model.setSendTime(null);
    }
    int indexcontent = cursor.getColumnIndex("content");
    if (indexcontent != -1 && !cursor.isNull(indexcontent)) {
      // setContent also drops the model's cached parsed content.
      model.setContent(cursor.getString(indexcontent));
    } else {
      model.setContent(null);
    }
    int indexcreated_time = cursor.getColumnIndex("created_time");
    if (indexcreated_time != -1 && !cursor.isNull(indexcreated_time)) {
      // A raw long, read without the date converter.
      model.setCreatedTime(cursor.getLong(indexcreated_time));
    } else {
      model.setCreatedTime(0);
    }
    int indextalk_with_company = cursor.getColumnIndex("talk_with_company");
    if (indextalk_with_company != -1 && !cursor.isNull(indextalk_with_company)) {
      model.setTalkWithCompany(cursor.getString(indextalk_with_company));
    } else {
      model.setTalkWithCompany(null);
    }
    int indextalk_with_id = cursor.getColumnIndex("talk_with_id");
    if (indextalk_with_id != -1 && !cursor.isNull(indextalk_with_id)) {
      model.setTalkWithId(cursor.getString(indextalk_with_id));
    } else {
      model.setTalkWithId(null);
    }
    int indextalk_with_name = cursor.getColumnIndex("talk_with_name");
    if (indextalk_with_name != -1 && !cursor.isNull(indextalk_with_name)) {
      model.setTalkWithName(cursor.getString(indextalk_with_name));
    } else {
      model.setTalkWithName(null);
    }
    int indextalk_with_type = cursor.getColumnIndex("talk_with_type");
    if (indextalk_with_type != -1 && !cursor.isNull(indextalk_with_type)) {
      model.setTalkWithType(cursor.getInt(indextalk_with_type));
    } else {
      model.setTalkWithType(0);
    }
    int indexis_read = cursor.getColumnIndex("is_read");
    if (indexis_read != -1 && !cursor.isNull(indexis_read)) {
      // Only exactly 1 reads as true; a stored 2 or -1 reads as false.
      model.setRead(cursor.getInt(indexis_read) == 1);
    } else {
      model.setRead(false);
    }
    int indexsend_status = cursor.getColumnIndex("send_status");
    if (indexsend_status != -1 && !cursor.isNull(indexsend_status)) {
      model.setSendStatus(cursor.getInt(indexsend_status));
    } else {
      model.setSendStatus(0);
    }
    int indexis_received = cursor.getColumnIndex("is_received");
    if (indexis_received != -1 && !cursor.isNull(indexis_received)) {
      model.setReceived(cursor.getInt(indexis_received) == 1);
    } else {
      model.setReceived(false);
    }
    int indexkeyword = cursor.getColumnIndex("keyword");
    if (indexkeyword != -1 && !cursor.isNull(indexkeyword)) {
      model.setKeyword(cursor.getString(indexkeyword));
    } else {
      model.setKeyword(null);
    }
    int indexfile_path = cursor.getColumnIndex("file_path");
    if (indexfile_path != -1 && !cursor.isNull(indexfile_path)) {
      model.setFilePath(cursor.getString(indexfile_path));
    } else {
      model.setFilePath(null);
    }
    int indexthumbnail_path = cursor.getColumnIndex("thumbnail_path");
    if (indexthumbnail_path != -1 && !cursor.isNull(indexthumbnail_path)) {
      model.setThumbnailPath(cursor.getString(indexthumbnail_path));
    } else {
      model.setThumbnailPath(null);
    }
    int indexis_voice_played = cursor.getColumnIndex("is_voice_played");
    if (indexis_voice_played != -1 && !cursor.isNull(indexis_voice_played)) {
      model.setVoicePlayed(cursor.getInt(indexis_voice_played) == 1);
    } else {
      model.setVoicePlayed(false);
    }
    int indexreceipt_status = cursor.getColumnIndex("receipt_status");
    if (indexreceipt_status != -1 && !cursor.isNull(indexreceipt_status)) {
      model.setReceiptStatus(cursor.getInt(indexreceipt_status));
    } else {
      model.setReceiptStatus(0);
    }
    int indexfrom_company = cursor.getColumnIndex("from_company");
    if (indexfrom_company != -1 && !cursor.isNull(indexfrom_company)) {
      model.setFromCompany(cursor.getString(indexfrom_company));
    } else {
      model.setFromCompany(null);
    }
    int indexto_company = cursor.getColumnIndex("to_company");
    if (indexto_company != -1 && !cursor.isNull(indexto_company)) {
      model.setToCompany(cursor.getString(indexto_company));
    } else {
      model.setToCompany(null);
    }
    int indexis_visible = cursor.getColumnIndex("is_visible");
    if (indexis_visible != -1 && !cursor.isNull(indexis_visible)) {
      model.setVisible(cursor.getInt(indexis_visible) == 1);
    } else {
      model.setVisible(false);
    }
    int indexis_count_unread = cursor.getColumnIndex("is_count_unread");
    if (indexis_count_unread != -1 && !cursor.isNull(indexis_count_unread)) {
      model.setCountUnread(cursor.getInt(indexis_count_unread) == 1);
    } else {
      model.setCountUnread(false);
    }
  }

  @Override
  public final boolean exists(DMessageModel model, DatabaseWrapper wrapper) {
    // Runs on the wrapper passed in; true when this msg_id occurs in one or more rows.
    return new Select(Method.count()).from(DMessageModel.class).where(getPrimaryConditionClause(model)).count(wrapper) > 0;
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(DMessageModel model) {
    ConditionGroup clause = ConditionGroup.clause();
    // msg_id is the only key column, so two models with the same msg_id address the same row
    // whatever their other fields hold.
    clause.and(DMessageModel_Table.msg_id.eq(model.getMsgId()));
    return clause;
  }

  @Override
  public final DMessageModel newInstance() {
    // A blank model with Java defaults; loadFromCursor then sets every column field.
    return new DMessageModel();
  }

  @Override
  public final BaseProperty getProperty(String columnName) {
    // Resolving a column name is left to DMessageModel_Table.
    return DMessageModel_Table.getProperty(columnName);
  }
}
