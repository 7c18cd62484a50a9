/*
 * Read-only holder of one saved draft: every getter returns its field unchanged, except
 * getCreatedDate, which turns the stored millisecond count into a Date.
 */
package com.quaviro.link.model;

import java.util.Date;

import org.json.JSONObject;

/**
 * A saved draft (freestyle/saveDraft): its form, title, the business data JSON string
 * ({isCounterSign, candidates, ccCandidates}) and the form values.
 */
public class TWSelfDraftModel {

    protected String draftId;
    protected String procId;
    protected String procName;
    protected String title;
    protected String businessId;
    protected String businessData;
    /**
     * The form values stay raw JSON objects, so readers pick values out by key with the org.json
     * API.
     */
    protected JSONObject formData;
    protected JSONObject formRefData;
    protected Long createdDate;

    public String getDraftId() {
        return draftId;
    }

    public String getProcId() {
        return procId;
    }

    public String getProcName() {
        return procName;
    }

    public String getTitle() {
        return title;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getBusinessData() {
        return businessData;
    }

    public JSONObject getFormData() {
        return formData;
    }

    public JSONObject getFormRefData() {
        return formRefData;
    }

    public Date getCreatedDate() {
        // A missing createdDate yields null, not the epoch; each call builds a new Date, so
        // changing the result leaves the draft alone.
        return createdDate == null ? null : new Date(createdDate);
    }
}
