/*
 * Turns the JSON text of a location message into an address and two coordinates, and back again.
 * The base constructor's parsing fills the fields. toContentString writes the same three keys, so
 * parsing its output restores them.
 */
package com.quaviro.sled.model.message;

import com.quaviro.sled.model.DMessageModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content of a location message (type 7): {"addr", "latitude", "longitude"}, the same keys
 * BaseMessageModel reads.
 */
public class LocationMessageContent extends MessageContent {

    // Filled while the super constructor parses, so these have no initializers.
    protected String addr;
    protected double latitude;
    protected double longitude;

    public LocationMessageContent(DMessageModel msgEntity) {
        super(msgEntity);
    }

    @Override
    public void parseContentString(String content) {
        try {
            JSONObject json = new JSONObject(content);
            // A missing key gives null for the address and 0 for each coordinate. Text that is not
            // a JSON object is only logged, which leaves all three fields at those defaults.
            addr = json.optString("addr", null);
            latitude = json.optDouble("latitude", 0);
            longitude = json.optDouble("longitude", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toContentString() {
        JSONObject json = new JSONObject();
        try {
            // A null addr makes JSONObject drop the key entirely; parseContentString then reads it
            // back as null.
            json.put("addr", addr);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        } catch (JSONException e) {
            // JSONObject rejects NaN and infinite doubles with JSONException. That is rethrown
            // unchecked, because this method has no way to report a failure.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    @Override
    public String getBrief() {
        // A fixed bracketed label stands for every location message in previews, whatever the
        // address is.
        return "[位置信息]";
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
