package com.quaviro.link.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * A form's metadata as the server sent it (freestyle/approveFormMetadata), kept per procId and
 * version so a form opens without waiting for the network. loadFromJSONObject (Model) takes the
 * version from the metadata.
 */
@Table(name = "TWForm")
public class TWFormModel extends Model {

    @Column(name = "procId")
    protected String procId;
    @Column(name = "version")
    protected int version;
    @Column(name = "responseText")
    protected String responseText;

    public static TWFormModel get(String procId, int version) {
        return new Select().from(TWFormModel.class).where("procId=? and version=?", procId, version).executeSingle();
    }

    /**
     * The stored copy with the highest version, or null.
     */
    public static TWFormModel getNewest(String procId) {
        return new Select().from(TWFormModel.class).where("procId=?", procId).orderBy("version desc").executeSingle();
    }

    public String getProcId() {
        return procId;
    }

    public void setProcId(String procId) {
        this.procId = procId;
    }

    public int getVersion() {
        return version;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }
}
