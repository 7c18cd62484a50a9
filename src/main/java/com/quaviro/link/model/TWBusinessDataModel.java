package com.quaviro.link.model;

import com.quaviro.sled.db.ModelHelper;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The business data a process instance or history entry carries as a JSON string: who handles the
 * next step, who gets a copy and whether a countersign has finished. Ids and names are comma
 * separated.
 */
public class TWBusinessDataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nextCanditatesIds;
    protected String nextCanditatesNames;
    protected String nextCcCanditatesIds;
    protected String nextCcCanditatesNames;
    protected boolean countersignFinish;

    /**
     * Null for empty text.
     */
    public static TWBusinessDataModel parse(String businessData) throws Exception {
        if (TextUtils.isEmpty(businessData))
            return null;
        return ModelHelper.jsonToObject(new JSONObject(businessData), TWBusinessDataModel.class);
    }

    public String getNextCanditatesIds() {
        return nextCanditatesIds;
    }

    public String getNextCanditatesNames() {
        return nextCanditatesNames;
    }

    public String getNextCcCanditatesIds() {
        return nextCcCanditatesIds;
    }

    public String getNextCcCanditatesNames() {
        return nextCcCanditatesNames;
    }

    public boolean isCountersignFinish() {
        return countersignFinish;
    }
}
