/*
 * Declares one typed column handle per stored field of DMessageModel, which query code uses to
 * name columns in selections, conditions and ordering. getAllColumnProperties returns all of the
 * handles in declaration order. getProperty works the other way and turns a column name string
 * back into its handle. PROPERTY_CONVERTER wraps that lookup so content-provider code can resolve
 * names, and it inherits the same exception for unknown names.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.runtime.BaseContentProvider;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.property.BaseProperty;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.IntProperty;
import com.raizlabs.android.dbflow.sql.language.property.LongProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;

import java.util.Date;

/**
 * Every member is static, so callers reach the handles through the class itself. No instance holds
 * any state.
 */
public class DMessageModel_Table {



  /**
   * Delegates to getProperty instead of keeping a second map. An unknown name therefore throws
   * IllegalArgumentException here too, rather than returning null.
   */
  public static final BaseContentProvider.PropertyConverter PROPERTY_CONVERTER = new BaseContentProvider.PropertyConverter() {

    @Override
        public IProperty fromName(String propertyName) {
    return DMessageModel_Table.getProperty(propertyName);
    }
    };

  /**
   * A plain Property<String> carries only the owning model class and the column name. The quoted
   * form of that name is what getProperty matches against.
   */
  public static final Property<String> msg_id = new Property<String>(DMessageModel.class, "msg_id");

  public static final Property<String> from_id = new Property<String>(DMessageModel.class, "from_id");

  public static final Property<String> from_name = new Property<String>(DMessageModel.class, "from_name");

  /**
   * IntProperty gives int-typed comparison helpers. It is used for the type, status and kind
   * columns below, which are compared as numbers.
   */
  public static final IntProperty from_type = new IntProperty(DMessageModel.class, "from_type");

  public static final Property<String> to_id = new Property<String>(DMessageModel.class, "to_id");

  public static final Property<String> to_name = new Property<String>(DMessageModel.class, "to_name");

  public static final IntProperty to_type = new IntProperty(DMessageModel.class, "to_type");

  public static final IntProperty msg_type = new IntProperty(DMessageModel.class, "msg_type");

  /**
   * Typed with the model's Date, not a number. Any conversion to a stored value happens outside
   * this class.
   */
  public static final Property<Date> send_time = new Property<Date>(DMessageModel.class, "send_time");

  public static final Property<String> content = new Property<String>(DMessageModel.class, "content");

  /**
   * Unlike send_time, created_time is exposed as a raw long. Conditions on it take numbers, not
   * Date objects.
   */
  public static final LongProperty created_time = new LongProperty(DMessageModel.class, "created_time");

  public static final Property<String> talk_with_company = new Property<String>(DMessageModel.class, "talk_with_company");

  public static final Property<String> talk_with_id = new Property<String>(DMessageModel.class, "talk_with_id");

  public static final Property<String> talk_with_name = new Property<String>(DMessageModel.class, "talk_with_name");

  public static final IntProperty talk_with_type = new IntProperty(DMessageModel.class, "talk_with_type");

  /**
   * The Boolean properties keep the model's boolean type. How true and false are written to the
   * column is not decided here.
   */
  public static final Property<Boolean> is_read = new Property<Boolean>(DMessageModel.class, "is_read");

  public static final IntProperty send_status = new IntProperty(DMessageModel.class, "send_status");

  public static final Property<Boolean> is_received = new Property<Boolean>(DMessageModel.class, "is_received");

  public static final Property<String> keyword = new Property<String>(DMessageModel.class, "keyword");

  public static final Property<String> file_path = new Property<String>(DMessageModel.class, "file_path");

  public static final Property<String> thumbnail_path = new Property<String>(DMessageModel.class, "thumbnail_path");

  public static final Property<Boolean> is_voice_played = new Property<Boolean>(DMessageModel.class, "is_voice_played");

  public static final IntProperty receipt_status = new IntProperty(DMessageModel.class, "receipt_status");

  public static final Property<String> from_company = new Property<String>(DMessageModel.class, "from_company");

  public static final Property<String> to_company = new Property<String>(DMessageModel.class, "to_company");

  public static final Property<Boolean> is_visible = new Property<Boolean>(DMessageModel.class, "is_visible");

  public static final Property<Boolean> is_count_unread = new Property<Boolean>(DMessageModel.class, "is_count_unread");

  /**
   * A fresh array is built on every call, so a caller may reorder or overwrite entries without
   * affecting the shared static fields. The order matches the field declarations above.
   */
  public static final IProperty[] getAllColumnProperties() {
    return new IProperty[]{msg_id,from_id,from_name,from_type,to_id,to_name,to_type,msg_type,send_time,content,created_time,talk_with_company,talk_with_id,talk_with_name,talk_with_type,is_read,send_status,is_received,keyword,file_path,thumbnail_path,is_voice_played,receipt_status,from_company,to_company,is_visible,is_count_unread};
  }

  public static BaseProperty getProperty(String columnName) {
    // Normalises the name so that both msg_id and `msg_id` become `msg_id`, which is the form
    // every case label expects.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    // A switch on String compares with equals, so matching is case-sensitive. For example, MSG_ID
    // becomes `MSG_ID` and falls through to default.
    switch (columnName) {
      case "`msg_id`": {
          return msg_id;
          }
      case "`from_id`": {
          return from_id;
          }
      case "`from_name`": {
          return from_name;
          }
      case "`from_type`": {
          return from_type;
          }
      case "`to_id`": {
          return to_id;
          }
      case "`to_name`": {
          return to_name;
          }
      case "`to_type`": {
          return to_type;
          }
      case "`msg_type`": {
          return msg_type;
          }
      case "`send_time`": {
          return send_time;
          }
      case "`content`": {
          return content;
          }
      case "`created_time`": {
          return created_time;
          }
      case "`talk_with_company`": {
          return talk_with_company;
          }
      case "`talk_with_id`": {
          return talk_with_id;
          }
      case "`talk_with_name`": {
          return talk_with_name;
          }
      case "`talk_with_type`": {
          return talk_with_type;
          }
      case "`is_read`": {
          return is_read;
          }
      case "`send_status`": {
          return send_status;
          }
      case "`is_received`": {
          return is_received;
          }
      case "`keyword`": {
          return keyword;
          }
      case "`file_path`": {
          return file_path;
          }
      case "`thumbnail_path`": {
          return thumbnail_path;
          }
      case "`is_voice_played`": {
          return is_voice_played;
          }
      case "`receipt_status`": {
          return receipt_status;
          }
      case "`from_company`": {
          return from_company;
          }
      case "`to_company`": {
          return to_company;
          }
      case "`is_visible`": {
          return is_visible;
          }
      case "`is_count_unread`": {
          return is_count_unread;
          }
      default:
        // Rejects names that belong to no field of this table instead of returning null, so a
        // mistyped or wrong-table name fails at lookup time.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }
