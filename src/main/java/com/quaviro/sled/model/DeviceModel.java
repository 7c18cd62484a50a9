/*
 * Defines the Device table through ActiveAndroid, with one row per device record. Static helpers
 * save a device only once per _id and list every stored device. Each field maps to a column
 * through its @Column name.
 */
package com.quaviro.sled.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.quaviro.sled.util.LogPrint;

import java.io.Serializable;
import java.util.List;

@Table(name = "Device")
public class DeviceModel extends Model implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * 保存设备model（已存在相同_id时不保存）
     * @param deviceModel
     */
    public static void saveDeviceModel(DeviceModel deviceModel){
        // A null argument is ignored without error.
        if(deviceModel == null) return;
        // Looks for a stored row with the same _id; limit(1) keeps the result to one row even if
        // duplicates exist.
        DeviceModel checkDeviceModel = new Select().from(DeviceModel.class).where("_id=?", deviceModel.get_Id()).limit(1).executeSingle();
        // Only a new _id is saved. Calling this with changed fields for a known _id leaves the
        // stored row unchanged.
        if (checkDeviceModel == null) {
            LogPrint.debug(checkDeviceModel);
            deviceModel.save();
        }
    }

    /**
     * 查询所有设备
     * @return List<DeviceModel>
     */
    public static List<DeviceModel> getAllDeviceList(){
        // Returns every row in the table, with no filter and no order.
        return new Select().from(DeviceModel.class).execute();
    }

    @Column(name = "_id")
    private String _id;

    @Column(name = "user_id")
    private String user_id;

    @Column(name = "user_name")
    private String user_name;

    @Column(name = "device_id")
    private String device_id;

    @Column(name = "device_type")
    private String device_type;

    @Column(name = "bind_date")
    private String bind_date;

    /**
     * Primitive int, so a device whose status was never set reads 0.
     */
    @Column(name = "status")
    private int status;


    public String get_Id() {
        return _id;
    }
    public void set_Id(String _id) {
        this._id = _id;
    }
    public String getUser_id() {
        return user_id;
    }
    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
    public String getUser_name() {
        return user_name;
    }
    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
    public String getDevice_id() {
        return device_id;
    }
    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
    public String getDevice_type() {
        return device_type;
    }
    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }
    public String getBind_date() {
        return bind_date;
    }
    public void setBind_date(String bind_date) {
        this.bind_date = bind_date;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }



}
