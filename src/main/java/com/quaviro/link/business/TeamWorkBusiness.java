package com.quaviro.link.business;

import android.text.TextUtils;

import com.quaviro.link.model.TWFormModel;
import com.quaviro.link.model.TWSelfDraftModel;
import com.quaviro.link.model.TWShortProcInstModel;
import com.quaviro.link.model.TWTodoTaskModel;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.form.view.BaseFormItemView;
import com.quaviro.sled.http.FormItem;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.StringFormItem;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.JsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamWorkBusiness {

    public static final int TODO_TYPE_APPROVE = 1;
    public static final int TODO_TYPE_READ = 2;

    public static final int STATUS_PROCESSING   = 2;
    public static final int STATUS_FINISH       = 10;


    /**
     * Starts a new process instance. The countersign flag picks the flow type, and businessDataId
     * is appended only for a non-empty businessId. procId must not be null, because
     * URLEncoder.encode throws on null. The title, recipient arrays and form data go into the JSON
     * body as given.
     */
    public static void createTeamWorkForm(boolean isCounterSingn, String procId, String businessId ,String projectTitle,
                                          JSONArray candidaters,JSONArray ccCandidates, JSONObject formData) throws Exception{
        String flowType = isCounterSingn ? "countersign" : "normal";
        String encProcId = URLEncoder.encode(procId);
        String encFlowType = URLEncoder.encode(flowType);
        String url = String.format("freestyle/start?procId=%s&flowType=%s", encProcId, encFlowType);

        if(!TextUtils.isEmpty(businessId)){
            String encBussniessId = URLEncoder.encode(businessId);
            url += "&businessDataId=" + encBussniessId;
        }

        JSONObject postParams = new JSONObject();
        postParams.put("procTitle", projectTitle);

        postParams.put("candidates", candidaters);
        postParams.put("ccCandidates", ccCandidates);
        postParams.put("formData", formData);
        HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, postParams, null);
    }

    /**
     * Stores the form as a draft instead of starting it. The countersign flag and both recipient
     * arrays are serialized into a string under businessData, not nested as a JSON object.
     */
    public static void saveTeamWorkForm(String procId, String businessId ,boolean isCounterSign,String title,
                                        JSONArray sendToUsers,JSONArray fyUsers, List<BaseFormItemView> inputViews) throws Exception {
        String encProcId = URLEncoder.encode(procId);
        String url = String.format("freestyle/saveDraft?procId=%s", encProcId);

        JSONObject postParams = new JSONObject();
        JSONObject draft = new JSONObject();
        draft.put("procId", procId);
        draft.put("title", title);
        if (!TextUtils.isEmpty(businessId)){
            draft.put("businessId" , businessId);
        }
        JSONObject businessData = new JSONObject();
        businessData.put("isCounterSign"  ,isCounterSign);
        businessData.put("candidates" , sendToUsers);
        businessData.put("ccCandidates" , fyUsers);

        draft.put("businessData" , businessData.toString());

        postParams.put("draft", draft);

        JSONObject inputontent = new JSONObject();
        Object temp;
        // Values are keyed by each item model's name, so if two views share a name, only the later
        // value is kept.
        for(BaseFormItemView fv : inputViews){
            temp = fv.getModel().getValueForSubmit();
            inputontent.put(fv.getModel().getName(), JsonUtil.checkNull(temp));
        }
        postParams.put("formData", inputontent);

        HttpRequestClient.doRequestCore(url, HttpRequest.HttpType.POST, postParams, null);

    }

    public static void clearTeamWorkForm()throws Exception{
        HttpRequestClient.doRequestCore("/freestyle/deleteMyDraft");
    }

    public static void deleteDraftById(String id)throws Exception{
        String url = "freestyle/deleteMyDraftById?id="+id;
        HttpRequestClient.doRequestCore(url);
    }

    /**
     * Ends instance procId with a fixed, URL-encoded comment, sent as a POST with no body.
     */
    public static void endTeamWorkForm(String procId) throws Exception{
        String encProcInstId = URLEncoder.encode(procId);
        String encComment = URLEncoder.encode("终止协作");
        String url = String.format("workflow/process/finish?instId=%s&comment=%s", encProcInstId, encComment);
        HttpRequestClient.doRequestCore(url, HttpRequest.HttpType.POST, null, null);
    }

    /**
     * A true isCounterSign replaces the passed flowType with countersign. Recipient ids are
     * expanded into objects carrying id, name and type. sendToUsers become user candidates.
     * FYUsers, followed by organizationIds, become cc candidates of type user and dept. Null lists
     * give empty arrays, and getName is called directly on each looked-up model.
     */
    public static void approveTweamWorkForm(String taskId,String flowType,boolean isCounterSign,String formData,
                                        String userComment,
                                        List<String> sendToUsers,
                                        List<String> FYUsers,
                                        List<String> organizationIds
                                        ) throws Exception {
        if(isCounterSign){
            flowType = "countersign";
        }
        String encProcInstId = URLEncoder.encode(taskId);
        String encFlowType = URLEncoder.encode(flowType);
        String url = String.format("freestyle/approve?taskId=%s&flowType=%s", encProcInstId, encFlowType);

        JSONObject postParams = new JSONObject();

        JSONArray candidaters = new JSONArray();
        if(sendToUsers != null) {
            for (String userId : sendToUsers) {
                JSONObject d = new JSONObject();
                d.put("id", userId);
                d.put("name", DUserModel.getUserById(userId).getName());
                d.put("type", "user");
                candidaters.put(d);
            }
        }

        JSONArray ccCandidaters = new JSONArray();
        if(FYUsers != null) {
            for (String userId : FYUsers) {
                JSONObject d = new JSONObject();
                d.put("id", userId);
                d.put("name", DUserModel.getUserById(userId).getName());
                d.put("type", "user");
                ccCandidaters.put(d);
            }
        }
        if(organizationIds!=null){
            for(String orgId : organizationIds)
            {
                JSONObject d = new JSONObject();
                d.put("id" , orgId);
                d.put("name" , DOrganizationModel.getById(orgId).getName());
                d.put("type" , "dept");
                ccCandidaters.put(d);
            }
        }
        postParams.put("candidates", candidaters);
        postParams.put("ccCandidates", ccCandidaters);
        postParams.put("userComment", userComment);
        // Empty or null formData leaves the key out. Otherwise the text must parse as a JSON
        // object, or a JSONException is thrown before any request is sent.
        if(!TextUtils.isEmpty(formData))
            postParams.put("formData", new JSONObject(formData));
        HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, postParams, null);

    }

    public static JSONObject approveTeamWorkDetail(String taskId,String procId)throws Exception{
        // The fixed a=1 parameter lets both optional parameters below start with '&'. If both ids
        // are empty, only the base URL is requested.
        String url = "freestyle/approveDetails?a=1";

        if(!TextUtils.isEmpty(taskId)) {
            url += "&taskId=" + URLEncoder.encode(taskId);
        }
        if(!TextUtils.isEmpty(procId)){
            url += "&procInstId="+URLEncoder.encode(procId);
        }

        return HttpRequestClient.doRequest(url);
    }

    /**
     * Sends the local version as terminalVersion when a local copy exists, and asks for a specific
     * version only when version is positive. Returns null when the response's version equals the
     * local one. Otherwise the parsed model is saved with procId and the raw response attached,
     * and then returned. For example, a local version 3 and a returned version 3 give null, while
     * a returned 4 gives a newly saved model.
     */
    public static TWFormModel approveFormData(TWFormModel localFormModel,String procId,int version)throws Exception {
        String url = "freestyle/approveFormMetadata?procId=" + procId;

        if (localFormModel != null) {
            url += "&terminalVersion=" + localFormModel.getVersion();
        }

        if (version > 0)
            url += "&version=" + version;


        String responseText = HttpRequestClient.doRequestCore(url);
        JSONObject jsonObject = new JSONObject(responseText);

        int version2 = jsonObject.getInt("version");

        TWFormModel twFormModel;
        if (localFormModel != null && version2 == localFormModel.getVersion()) {
            twFormModel = null;
        } else {
            twFormModel = new TWFormModel();
            twFormModel.loadFromJSONObject(jsonObject);
            twFormModel.setProcId(procId);
            twFormModel.setResponseText(responseText);
            twFormModel.save();
        }

        return twFormModel;
    }

    /**
     * pageSize is sent as rows, and lastCreatedTime is added only when not null. This endpoint
     * answers with a bare JSON array, and each element is filled into a TWShortProcInstModel. An
     * empty array gives an empty list.
     */
    public static List<Object> getTeamWorkDoneList(int pageSize, Long lastCreatedTime) throws Exception {
        List<Object> data = new ArrayList<Object>();

        String url = "freestyle/queryTopNDone";
        List<FormItem> postData = new ArrayList<FormItem>();
        postData.add(new StringFormItem("rows", String.valueOf(pageSize)));
        if (lastCreatedTime != null)
            postData.add(new StringFormItem("lastCreatedTime", lastCreatedTime.toString()));
        String responseText = HttpRequestClient.doRequestCore(url, HttpRequest.HttpType.FORM, postData, null);
        JSONArray rows = new JSONArray(responseText);
        TWShortProcInstModel flowTaskModel;
        int len = rows.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = rows.getJSONObject(i);
            flowTaskModel = new TWShortProcInstModel();
            ModelHelper.fill(flowTaskModel, jsonObject);
            data.add(flowTaskModel);
        }

        return data;
    }

    /**
     * Uses the same paging fields as getTeamWorkDoneList, but the response is a JSON object whose
     * rows array holds the drafts.
     */
    public static List<Object> getWaitDraftList(int pageSize, Long lastCreatedTime)throws Exception {
        List<Object> data = new ArrayList<Object>();

        String url = "entities/WfDraft/query_top_n?view=list";
        List<FormItem> postData = new ArrayList<FormItem>();
        postData.add(new StringFormItem("rows", String.valueOf(pageSize)));
        if (lastCreatedTime != null)
            postData.add(new StringFormItem("lastCreatedTime", lastCreatedTime.toString()));

        JSONObject rs = HttpRequestClient.doRequest(url, HttpRequest.HttpType.FORM, postData, null);
        JSONArray rows = rs.getJSONArray("rows");
        TWSelfDraftModel selfDraftModel;
        int len = rows.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = rows.getJSONObject(i);
            selfDraftModel = new TWSelfDraftModel();
            ModelHelper.fill(selfDraftModel, jsonObject);
            data.add(selfDraftModel);
        }

        return data;
    }

    /**
     * Reads rows from a JSON object as getWaitDraftList does, but fills TWShortProcInstModel
     * items, the type the done list uses.
     */
    public static List<Object> getMyProjectList(int pageSize, Long lastCreatedTime)throws Exception {
        List<Object> data = new ArrayList<Object>();

        String url = "entities/WfProcInst/query_top_n?view=list";
        List<FormItem> postData = new ArrayList<FormItem>();
        postData.add(new StringFormItem("rows", String.valueOf(pageSize)));
        if (lastCreatedTime != null)
            postData.add(new StringFormItem("lastCreatedTime", lastCreatedTime.toString()));

        JSONObject rs = HttpRequestClient.doRequest(url, HttpRequest.HttpType.FORM, postData, null);
        JSONArray rows = rs.getJSONArray("rows");
        TWShortProcInstModel flowTaskModel;
        int len = rows.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = rows.getJSONObject(i);
            flowTaskModel = new TWShortProcInstModel();
            ModelHelper.fill(flowTaskModel, jsonObject);
            data.add(flowTaskModel);
        }

        return data;
    }

    /**
     * Parses a bare JSON array as getTeamWorkDoneList does, and fills TWTodoTaskModel items.
     */
    public static List<Object> getWaitTodoList(int pageSize, Long lastCreatedTime) throws Exception {
        List<Object> data = new ArrayList<Object>();

        String url = "/freestyle/queryTopNTodo";
        List<FormItem> postData = new ArrayList<FormItem>();
        postData.add(new StringFormItem("rows", String.valueOf(pageSize)));
        if (lastCreatedTime != null)
            postData.add(new StringFormItem("lastCreatedTime", lastCreatedTime.toString()));

        String responseText = HttpRequestClient.doRequestCore(url, HttpRequest.HttpType.FORM, postData, null);
        JSONArray rows = new JSONArray(responseText);
        TWTodoTaskModel flowTaskModel;
        int len = rows.length();
        for (int i = 0; i < len; i++) {
            JSONObject jsonObject = rows.getJSONObject(i);
            flowTaskModel = new TWTodoTaskModel();
            ModelHelper.fill(flowTaskModel, jsonObject);
            data.add(flowTaskModel);
        }

        return data;
    }

    /**
     * The response body is the count as plain text, such as 5. Any text that is not an integer
     * throws NumberFormatException.
     */
    public static int getDraftCount() throws Exception {
        String url = "freestyle/queryDraftSum";
        String responseText = HttpRequestClient.doRequestCore(url);
        return Integer.parseInt(responseText);
    }

    /**
     * Marks notification notifyId as read with a POST that has no body.
     */
    public static void setRead(String notifyId) throws Exception {
        String url = "workflow/process/read?notifyId=" + notifyId;
        HttpRequestClient.doRequestCore(url, HttpRequest.HttpType.POST, null, null);

    }
}
