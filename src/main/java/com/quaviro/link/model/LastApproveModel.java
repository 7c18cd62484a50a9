/*
 * Holds the state of one approval step in a collaboration process, extending the step
 * configuration with the task, business record and entity identifiers, a countersign flag, and the
 * candidate and cc lists from the last decision. The process instance and the task history arrive
 * as raw JSON through the setters. They are parsed into typed models only when first read, and the
 * parsed results are cached. makeTitle reads the parsed process instance to build the status line
 * shown for the step.
 */
package com.quaviro.link.model;

import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.util.TeamWorkUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastApproveModel extends TWStepConfigModel {

	private static final long serialVersionUID = 5191007383831300397L;
	
	protected String businessDataId;
	protected String taskId;
	protected String entityName;
	//会签标志
	protected boolean countersign;
	
	/**
	 * These four JSON fields are transient, so standard Java serialization drops them and they
	 * come back as null after deserialization.
	 */
	protected transient JSONObject procInst;
	protected transient JSONObject formData;
	protected transient JSONObject formRefData;
	protected transient JSONArray taskHistory;
	
	protected transient List<TWFlowHistoryModel> taskHistoryList;
	/**
	 * Not transient, unlike procInst, so once the instance has been parsed it is kept through
	 * serialization even though the source JSON is lost.
	 */
	protected TWProcInstModel procInstModel;
	protected boolean taskComplete;
	
	protected String lastCandidates;
	protected String lastCandidatesIds;
	protected String lastCcCandidates;
	protected String lastCcCandidatesIds;
	protected String ccCandidatesDesc;
	
	/**
	 * Builds the Chinese status text from the parsed process instance and its business data model.
	 * The order of checks is finished instance, then free-style, then the default; only the
	 * free-style branch looks at the countersign state.
	 */
	public String makeTitle(boolean isFreeStyle) throws Exception{
		TWProcInstModel instModel = getProcInstModel();
		TWBusinessDataModel businessModel = instModel.getBusinessDataModel();
		// A finished instance wins over every other case, e.g. status FINISH with isFreeStyle true
		// still yields the end user's name plus the collaboration-ended text. In free style, an
		// unfinished countersign gives "等待" + names + "会签" when countersign is set, or + "处理"
		// otherwise.
		if(instModel.getStatus() == TeamWorkUtil.STATUS_FINISH)
			return instModel.getEndUserName() + "结束了本次协作";
		else if(isFreeStyle)
			return businessModel.isCountersignFinish() ? "会签结束，结果返回给"+ businessModel.getNextCanditatesNames() : "等待" + businessModel.getNextCanditatesNames() +(isCountersign() ? "会签" : "处理");
		else
			return businessModel.getNextCanditatesNames();
	}
	
	/**
	 * Parses taskHistory on the first call only. The list is cached afterwards, and a later
	 * setTaskHistory does not clear it, so the cached list still reflects the earlier array.
	 */
	public List<TWFlowHistoryModel> getTaskHistoryList() throws Exception{
		if(taskHistoryList == null){
			taskHistoryList = ModelHelper.jsonArrayToList(taskHistory, TWFlowHistoryModel.class);
		}
		return taskHistoryList;
	}
	
	/**
	 * Lazily converts procInst and caches the result. setProcInst does not reset procInstModel, so
	 * replacing the JSON after the first read has no effect on this getter.
	 */
	public TWProcInstModel getProcInstModel() throws Exception{
		if(procInstModel == null){
			procInstModel = ModelHelper.jsonToObject(procInst, TWProcInstModel.class);
		}
		
		return procInstModel;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getBusinessDataId() {
		return businessDataId;
	}

	public void setBusinessDataId(String businessDataId) {
		this.businessDataId = businessDataId;
	}

	public boolean isCountersign() {
		return countersign;
	}

	public void setCountersign(boolean countersign) {
		this.countersign = countersign;
	}
	
	public boolean isTaskComplete() {
		return taskComplete;
	}

	public void setTaskComplete(boolean taskComplete) {
		this.taskComplete = taskComplete;
	}
	
	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	
	public String getLastCandidates() {
		return lastCandidates;
	}

	public void setLastCandidates(String lastCandidates) {
		this.lastCandidates = lastCandidates;
	}

	public String getLastCandidatesIds() {
		return lastCandidatesIds;
	}

	public void setLastCandidatesIds(String lastCandidatesIds) {
		this.lastCandidatesIds = lastCandidatesIds;
	}

	public String getLastCcCandidates() {
		return lastCcCandidates;
	}

	public void setLastCcCandidates(String lastCcCandidates) {
		this.lastCcCandidates = lastCcCandidates;
	}
	
	public String getLastCcCandidatesIds() {
		return lastCcCandidatesIds;
	}

	public void setLastCcCandidatesIds(String lastCcCandidatesIds) {
		this.lastCcCandidatesIds = lastCcCandidatesIds;
	}
	
	public String getCcCandidatesDesc() {
		return ccCandidatesDesc;
	}

	public void setCcCandidatesDesc(String ccCandidatesDesc) {
		this.ccCandidatesDesc = ccCandidatesDesc;
	}

	public JSONObject getProcInst() {
		return procInst;
	}

	public void setProcInst(JSONObject procInst) {
		this.procInst = procInst;
	}

	public JSONObject getFormData() {
		return formData;
	}

	public void setFormData(JSONObject formData) {
		this.formData = formData;
	}

	public JSONObject getFormRefData() {
		return formRefData;
	}

	public void setFormRefData(JSONObject formRefData) {
		this.formRefData = formRefData;
	}

	public JSONArray getTaskHistory() {
		return taskHistory;
	}

	public void setTaskHistory(JSONArray taskHistory) {
		this.taskHistory = taskHistory;
	}
	
}
