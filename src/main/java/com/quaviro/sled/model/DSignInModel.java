/*
 * Holds one sign-in record as plain data, with no database base class and no logic beyond getters
 * and setters.
 */
package com.quaviro.sled.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A sign-in (check-in) as the server lists it.
 */
public class DSignInModel implements Serializable {
    /**
     * Serialized instances can only be read back while this value is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * checkinInfoId identifies the record, and checkinUserId with checkinUserName describe the
     * person who signed in.
     */
    protected String checkinInfoId;
    protected String checkinUserId;
    protected String checkinUserName;
    protected Date checkinTime;
    protected String address;
    protected String description;
    /**
     * Coordinates are kept as text, just as received, so callers must parse them before any
     * arithmetic.
     */
    protected String latitude;
    protected String longitude;
    /**
     * All images of the sign-in share this single String field, and the class itself does not
     * split it.
     */
    protected String images;
    protected boolean isPublic;
    /**
     * Receivers are one String, with their names in the parallel checkinReceiversName field;
     * nothing here keeps the two in step.
     */
    protected String checkinReceivers;
    protected String checkinReceiversName;

    public String getCheckinInfoId() {
        return checkinInfoId;
    }

    public void setCheckinInfoId(String checkinInfoId) {
        this.checkinInfoId = checkinInfoId;
    }

    public String getCheckinUserId() {
        return checkinUserId;
    }

    public void setCheckinUserId(String checkinUserId) {
        this.checkinUserId = checkinUserId;
    }

    public String getCheckinUserName() {
        return checkinUserName;
    }

    public void setCheckinUserName(String checkinUserName) {
        this.checkinUserName = checkinUserName;
    }

    public Date getCheckinTime() {
        return checkinTime;
    }

    public void setCheckinTime(Date checkinTime) {
        this.checkinTime = checkinTime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    /**
     * The accessor pair is isPublic/setPublic, so bean-style mapping sees a property named
     * "public".
     */
    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public String getCheckinReceivers() {
        return checkinReceivers;
    }

    public void setCheckinReceivers(String checkinReceivers) {
        this.checkinReceivers = checkinReceivers;
    }

    public String getCheckinReceiversName() {
        return checkinReceiversName;
    }

    public void setCheckinReceiversName(String checkinReceiversName) {
        this.checkinReceiversName = checkinReceiversName;
    }
}
