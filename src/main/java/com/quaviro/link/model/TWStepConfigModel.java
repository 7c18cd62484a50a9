package com.quaviro.link.model;

import java.io.Serializable;

/**
 * Configuration of one workflow step: the activity name and the description of its actors. Filled
 * from the approve-detail and form-metadata responses (JSON keys = field names).
 */
public class TWStepConfigModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String actName;
    protected String actorDescription;

    public String getActName() {
        return actName;
    }

    public void setActName(String actName) {
        this.actName = actName;
    }

    public String getActorDescription() {
        return actorDescription;
    }

    public void setActorDescription(String actorDescription) {
        this.actorDescription = actorDescription;
    }
}
