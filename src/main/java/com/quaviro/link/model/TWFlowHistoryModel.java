package com.quaviro.link.model;

import com.quaviro.sled.db.ModelHelper;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * One entry of a process instance's task history. status 10 = done, endReason 8 = the process was
 * ended here. A countersign entry carries its parallel tasks in countersigns, and tasks handled
 * beside it in siblings (same shape, nested).
 */
public class TWFlowHistoryModel {

    protected String actTitle;
    protected String assigneeId;
    protected String assigneeName;
    protected String creatorName;
    protected String userComment;
    protected int status;
    protected int endReason;
    protected Long endTime;
    protected String businessData;
    protected boolean contersignCompleted;
    protected JSONArray countersigns;
    protected JSONArray siblings;

    protected TWBusinessDataModel businessDataModel;

    public TWBusinessDataModel getBusinessDataModel() throws Exception {
        if (businessDataModel == null)
            businessDataModel = TWBusinessDataModel.parse(businessData);
        return businessDataModel;
    }

    public JSONArray getCountersigns() {
        return countersigns;
    }

    /**
     * Null when the entry has no countersign tasks.
     */
    public List<TWFlowHistoryModel> getCountersignList() throws Exception {
        return countersigns == null ? null : ModelHelper.jsonArrayToList(countersigns, TWFlowHistoryModel.class);
    }

    public List<TWFlowHistoryModel> getSiblingList() throws Exception {
        return siblings == null ? null : ModelHelper.jsonArrayToList(siblings, TWFlowHistoryModel.class);
    }

    public boolean isContersignCompleted() {
        return contersignCompleted;
    }

    public String getActTitle() {
        return actTitle;
    }

    public String getAssigneeId() {
        return assigneeId;
    }

    public String getAssigneeName() {
        return assigneeName;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getUserComment() {
        return userComment;
    }

    public int getStatus() {
        return status;
    }

    public int getEndReason() {
        return endReason;
    }

    public Date getEndTime() {
        return endTime == null ? null : new Date(endTime);
    }
}
