package com.quaviro.sled.model;

import com.quaviro.sled.CommonStatic;

public class CompressMessageModel extends MessageModel {
    /**
     * Defaults to 2 unless set.
     */
    private int imageDefinition = CommonStatic.IMAGE_DEFINITION_STANDARD;


    public int getImageDefinition() {
        return imageDefinition;
    }

    public void setImageDefinition(int imageDefinition) {
        this.imageDefinition = imageDefinition;
    }

    /**
     * Returns a new instance whose image definition is age.
     */
    public static CompressMessageModel generateMsg(MessageModel msg, int age) {
        CompressMessageModel cmodel = new CompressMessageModel();
        cmodel.setImageDefinition(age);
        return cmodel;
    }
}
