/*
 * Stores string settings as key-value rows in the Dict table. Static helpers read, check and
 * upsert rows by key.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;

@Table(name="Dict")
public class DictModel extends Model implements Serializable {
	private static final long serialVersionUID = -1217664386220226744L;
	
	public static final String KEY_DISK_GROUP_ID = "DISK_GROUP_ID";
	
	public static boolean isExists(String k) {
		return new Select().from(DictModel.class).where("k=?", k).count() > 0;
	}
	
	/**
	 * Updates the row found for k, or inserts a new one when there is none, so repeated calls with
	 * the same key add no further rows.
	 */
	public static void setValue(String k, String v) {
		DictModel model = getByKey(k);
		if(model == null) {
			model = new DictModel();
			model.setK(k);
		}
		model.setV(v);
		model.save();
	}
	
	public static String getValue(String k) {
		DictModel model = getByKey(k);
		// Returns null both when no row has k and when the stored value is null; isExists tells
		// these cases apart.
		return model == null ? null : model.getV();
	}
	
	public static DictModel getByKey(String k) {
		// executeSingle yields one matching row, or null when none match.
		return new Select().from(DictModel.class).where("k=?", k).executeSingle();
	}
	
	@Column(name="k")
	protected String k;
	@Column(name="v")
	protected String v;
	
	public String getK() {
		return k;
	}
	public void setK(String k) {
		this.k = k;
	}
	public String getV() {
		return v;
	}
	public void setV(String v) {
		this.v = v;
	}
}
