/*
 * Subclass of MessageModel that adds an image definition level, which defaults to
 * CommonStatic.IMAGE_DEFINITION_STANDARD. generateMsg builds one from any MessageModel through a
 * Parcel write-then-read round trip.
 */
package com.quaviro.sled.model;

import android.os.Parcel;

import com.quaviro.sled.CommonStatic;

public class CompressMessageModel extends MessageModel {
    /**
     * A copy built from a Parcel starts at this default, since the initializer runs after
     * super(parcel).
     */
    private int imageDefinition = CommonStatic.IMAGE_DEFINITION_STANDARD;

    public CompressMessageModel() {
    }

    public CompressMessageModel(Parcel parcel) {
        super(parcel);
    }

    public int getImageDefinition() {
        return imageDefinition;
    }

    public void setImageDefinition(int imageDefinition) {
        this.imageDefinition = imageDefinition;
    }

    /**
     * Returns a copy of msg (the fields it parcels, and its talk-with company) whose image
     * definition is age.
     */
    public static CompressMessageModel generateMsg(MessageModel msg, int age) {
        Parcel parcel = Parcel.obtain();
        msg.writeToParcel(parcel, 0);
        // Rewinds to the start; without it the constructor would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        CompressMessageModel cmodel = new CompressMessageModel(parcel);
        // Recycled only after the constructor has consumed the data; the parcel must not be
        // touched afterwards.
        parcel.recycle();
        cmodel.setTalkWithCompany(msg.getTalkWithCompany());
        cmodel.setImageDefinition(age);
        return cmodel;
    }
}
