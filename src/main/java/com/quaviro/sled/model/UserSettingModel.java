/*
 * Stores string settings as rows of the UserSetting table through the ActiveAndroid ORM, each row
 * keyed by a dataType and dataKey pair. The static helpers look a row up by that pair, read its
 * value with a fallback, or update the row in place and insert it when it is absent.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name = "UserSetting")
public class UserSettingModel extends Model implements Serializable {

	private static final long serialVersionUID = 4594842138131469743L;

	@Column(name = "dataType")
	protected String dataType;
	@Column(name = "dataKey")
	protected String dataKey;
	@Column(name = "value")
	protected String value;
	
	public static String getValue(String dataType, String dataKey) {
		return getValue(dataType, dataKey, null);
	}
	
	/**
	 * The fallback is used only when no row exists; a stored row whose value is null still yields
	 * null.
	 */
	public static String getValue(String dataType, String dataKey, String defaultValue) {
		UserSettingModel sm = get(dataType, dataKey);
		return sm != null ? sm.getValue() : defaultValue;
	}
	
	public static UserSettingModel get(String dataType, String dataKey) {
		// executeSingle gives one matching row, or null when none match.
		return new Select()
		.from(UserSettingModel.class)
		.where("dataType=? and dataKey=?", dataType, dataKey)
		.executeSingle();
	}
	
	public static void setValue(String dataType, String dataKey, String value) {
		// Read then save: an existing row is updated in place, otherwise a new row is filled with
		// the key pair before it is saved.
		UserSettingModel sm = get(dataType, dataKey);
		if(sm == null) {
			sm = new UserSettingModel();
			sm.setDataType(dataType);
			sm.setDataKey(dataKey);
		}
		sm.setValue(value);
		sm.save();
	}
	
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getDataKey() {
		return dataKey;
	}
	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
