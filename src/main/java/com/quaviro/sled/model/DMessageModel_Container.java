/*
 * Turns a key/value container into a DMessageModel for the `new_message` table. The constructor
 * records each column name with its Java type in columnMap and takes the database's Date converter
 * from the holder. toModel then reads every one of those 27 keys with the typed getter that
 * matches its registered type and passes the value to the matching setter. The key strings in the
 * constructor and in toModel have to stay identical, or a field is read under the wrong name.
 */
package com.quaviro.sled.model;

import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;

import java.util.Date;

/**
 * Builds DMessageModel from key/value containers such as the JSON of an ActiveAndroid message
 * (MessageModel.toDModel), keyed by column name. Writing and reading rows goes through
 * DMessageModel_Adapter.
 */
public class DMessageModel_Container extends ModelContainerAdapter<DMessageModel> {

  /**
   * Looked up once per adapter and used only for send_time. The cast means the holder must return
   * a DateConverter for Date; any other converter class fails here with a ClassCastException when
   * the adapter is built.
   */
  private final DateConverter dateConverter;

  public DMessageModel_Container(DatabaseHolder holder) {
    // Each entry tells the base adapter which Java type a column holds. Numbers and flags are
    // registered as primitive classes (int, long, boolean), and toModel reads them with
    // getIntValue, getLongValue and getBoolValue to match.
    columnMap.put("msg_id", String.class);
    columnMap.put("from_id", String.class);
    columnMap.put("from_name", String.class);
    columnMap.put("from_type", int.class);
    columnMap.put("to_id", String.class);
    columnMap.put("to_name", String.class);
    columnMap.put("to_type", int.class);
    columnMap.put("msg_type", int.class);
    columnMap.put("send_time", Date.class);
    columnMap.put("content", String.class);
    columnMap.put("created_time", long.class);
    columnMap.put("talk_with_company", String.class);
    columnMap.put("talk_with_id", String.class);
    columnMap.put("talk_with_name", String.class);
    columnMap.put("talk_with_type", int.class);
    columnMap.put("is_read", boolean.class);
    columnMap.put("send_status", int.class);
    columnMap.put("is_received", boolean.class);
    columnMap.put("keyword", String.class);
    columnMap.put("file_path", String.class);
    columnMap.put("thumbnail_path", String.class);
    columnMap.put("is_voice_played", boolean.class);
    columnMap.put("receipt_status", int.class);
    columnMap.put("from_company", String.class);
    columnMap.put("to_company", String.class);
    columnMap.put("is_visible", boolean.class);
    columnMap.put("is_count_unread", boolean.class);
    dateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DMessageModel> getModelClass() {
    return DMessageModel.class;
  }

  @Override
  public final String getTableName() {
    // The backticks quote the identifier for SQL, and the table is named new_message rather than
    // after the model class, so queries built from this adapter target that table.
    return "`new_message`";
  }

  @Override
  public final DMessageModel toModel(ModelContainer<DMessageModel, ?> container) {
    // A fresh model is filled for every call, and nothing is kept between calls, so each container
    // yields an independent object.
    DMessageModel model = new DMessageModel();
    model.setMsgId(container.getStringValue("msg_id"));
    model.setFromId(container.getStringValue("from_id"));
    model.setFromName(container.getStringValue("from_name"));
    model.setFromType(container.getIntValue("from_type"));
    model.setToId(container.getStringValue("to_id"));
    model.setToName(container.getStringValue("to_name"));
    model.setToType(container.getIntValue("to_type"));
    model.setMsgType(container.getIntValue("msg_type"));
    // send_time is read as an epoch long and turned back into a Date by the shared converter,
    // unlike created_time below, which the model keeps as a raw long.
    model.setSendTime(dateConverter.getModelValue(container.getLongValue("send_time")));
    model.setContent(container.getStringValue("content"));
    model.setCreatedTime(container.getLongValue("created_time"));
    model.setTalkWithCompany(container.getStringValue("talk_with_company"));
    model.setTalkWithId(container.getStringValue("talk_with_id"));
    model.setTalkWithName(container.getStringValue("talk_with_name"));
    model.setTalkWithType(container.getIntValue("talk_with_type"));
    // The is_* flags come back through getBoolValue, matching the boolean.class entries the
    // constructor registered for them.
    model.setRead(container.getBoolValue("is_read"));
    model.setSendStatus(container.getIntValue("send_status"));
    model.setReceived(container.getBoolValue("is_received"));
    model.setKeyword(container.getStringValue("keyword"));
    model.setFilePath(container.getStringValue("file_path"));
    model.setThumbnailPath(container.getStringValue("thumbnail_path"));
    model.setVoicePlayed(container.getBoolValue("is_voice_played"));
    model.setReceiptStatus(container.getIntValue("receipt_status"));
    model.setFromCompany(container.getStringValue("from_company"));
    model.setToCompany(container.getStringValue("to_company"));
    model.setVisible(container.getBoolValue("is_visible"));
    model.setCountUnread(container.getBoolValue("is_count_unread"));
    return model;
  }
}
