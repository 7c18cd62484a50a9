package com.quaviro.link.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A workflow process instance. businessType is the procId of its form and revision the form version
 * it was started with; status 2 = processing, 10 = finished (TeamWorkBusiness). Times are epoch ms.
 */
public class TWProcInstModel implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected String title;
    protected String businessType;
    protected int revision;
    protected int status;
    protected int endReason;
    protected String endUserId;
    protected String endUserName;
    protected String starterId;
    protected String starterName;
    protected Long startTime;
    protected String businessData;

    protected transient TWBusinessDataModel businessDataModel;

    /**
     * Parsed once from businessData; null when there is none.
     */
    public TWBusinessDataModel getBusinessDataModel() throws Exception {
        if (businessDataModel == null)
            businessDataModel = TWBusinessDataModel.parse(businessData);
        return businessDataModel;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBusinessType() {
        return businessType;
    }

    public int getRevision() {
        return revision;
    }

    public int getStatus() {
        return status;
    }

    public int getEndReason() {
        return endReason;
    }

    public String getEndUserId() {
        return endUserId;
    }

    public String getEndUserName() {
        return endUserName;
    }

    public String getStarterId() {
        return starterId;
    }

    public String getStarterName() {
        return starterName;
    }

    public Date getStartTime() {
        return startTime == null ? null : new Date(startTime);
    }

    public String getBusinessData() {
        return businessData;
    }
}
