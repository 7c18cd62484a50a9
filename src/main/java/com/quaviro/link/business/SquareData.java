/*
 * Static helpers that talk to the blog server's OData endpoints and turn the JSON replies into
 * model objects for the square (home page, hot topics, search) and for managing projects and their
 * participants. Each method builds a URL and, for POST calls, a JSONObject of parameters, sends it
 * through HttpRequestClient.doRequest, and then reads the reply. Query endpoints return a
 * "results" array directly, while the named operations return a string under a key equal to the
 * operation name that must be parsed as JSON a second time. No state is shared between calls; only
 * detailsDataByName calls another method here, detailsData. Every method catches all exceptions,
 * prints the stack trace and returns null, 0 or 7 instead of throwing.
 */
package com.quaviro.link.business;

import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.BlogAccountModel;
import com.quaviro.sled.model.BlogModel;
import com.quaviro.sled.model.BlogProjectTopicModel;
import com.quaviro.sled.model.BlogSquareHomePageModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.SquareSearchModel;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only static members: nothing is instantiated and nothing is cached between requests, so every
 * call goes to the server.
 */
public class SquareData {

    /**
     * Values for the resultType argument of hotSearch; LIST_TYPE_PROJECT is sent to the server as
     * type "1" and LIST_TYPE_TOPIC as type "2", so these local numbers differ from the wire
     * values.
     */
    public static final int LIST_TYPE_PROJECT = 0;
    public static final int LIST_TYPE_TOPIC = 1;

    /**
     * Values for the fromWhere argument of hotSearch; only FROM_TWEET changes behaviour, and only
     * together with LIST_TYPE_TOPIC.
     */
    public static final int FROM_SQUARE = 0;
    public static final int FROM_TWEET = 1;

    /**
     * Fetches the hot topic list with a GET query and copies eleven string fields of every element
     * of "results" into a BlogProjectTopicModel, keeping server order. An empty "results" array
     * gives an empty list; any failure (request error, missing "results", missing field in any
     * element) gives null.
     */
    public static List<BlogProjectTopicModel> hotTopic(){
        List<BlogProjectTopicModel> listTop = null;
        try {
            String url = "/odata/$query?q=blog.getHotTopic&$inlinecount=allpages&x$verbose=1";
            // doRequest returns the parsed reply object; getJSONArray throws if "results" is
            // absent, which jumps to the catch before the list is created.
            JSONArray ja = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null).getJSONArray("results");
            listTop = new ArrayList<BlogProjectTopicModel>();
            for(int i = 0 ; i < ja.length() ; i ++){
                JSONObject jd = ja.getJSONObject(i);
                BlogProjectTopicModel model = new BlogProjectTopicModel();
                // org.json getString throws when a key is missing, so one incomplete element
                // aborts the whole list rather than being skipped.
                model.setTopicId(jd.getString("topicId"));
                model.setTitle(jd.getString("title"));
                model.setTopicStartTime(jd.getString("topicStartTime"));
                model.setTotalCount(jd.getString("totalCount"));
                model.setLastUpdateTime(jd.getString("lastUpdateTime"));
                model.setTopicType(jd.getString("topicType"));
                model.setTypeId(jd.getString("typeId"));
                model.setAuthorId(jd.getString("authorId"));
                model.setAccountInstanceId(jd.getString("accountInstanceId"));
                model.setAccountType(jd.getString("accountType"));
                model.setTopicDescription(jd.getString("topicDescription"));
                listTop.add(model);
            }
        }catch (Exception e){
            e.printStackTrace();
            // Resetting to null discards any partly filled list, so callers only ever see a
            // complete list or null, never a truncated one.
            listTop = null;
        }
        return listTop;
    }

    /**
     * Searches topics or projects by title and returns them as one flat list; with FROM_TWEET and
     * LIST_TYPE_TOPIC the typed title is also placed first as a bare entry so it can be chosen
     * even when the server has no topic of that name. Returns null on any failure.
     */
    public static List<BlogProjectTopicModel> hotSearch(String title, int resultType, int fromWhere){
        List<BlogProjectTopicModel> listTop = null;
        try {
            String url = "odata/searchBlogContext?$format=json";
            JSONObject param = new JSONObject();
            JSONArray jsons = new JSONArray();
            JSONObject json = new JSONObject();
            // Maps the local list type to the server's type code; a resultType other than the two
            // constants leaves the object empty, so the request carries [{}] as its types.
            if(resultType == LIST_TYPE_TOPIC)
                json.put("type", "2");
            else if(resultType == LIST_TYPE_PROJECT)
                json.put("type", "1");
            jsons.put(json);

            param.put("title", title);
            // The types array goes over as a JSON string, e.g. "[{\"type\":\"2\"}]", not as a
            // nested array.
            param.put("types", jsons.toString());
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);

            // The reply value under "searchBlogContext" is itself JSON text, so it has to be
            // parsed again into an array of result groups.
            String dd = d.getString("searchBlogContext");
            JSONArray searchObject = new JSONArray(dd);

            listTop = new ArrayList<BlogProjectTopicModel>();
            // Adds a synthetic entry holding only the title at index 0, before any server results;
            // its other fields are left at whatever BlogProjectTopicModel defaults to.
            if(fromWhere == FROM_TWEET && resultType == LIST_TYPE_TOPIC){
                BlogProjectTopicModel topicModeValue = new BlogProjectTopicModel();
                topicModeValue.setTitle(title);
                listTop.add(topicModeValue);
            }
            // Each group carries its own "result" array; all groups are flattened into the single
            // list in the order the server sent them.
            for(int i = 0 ; i < searchObject.length() ; i ++){
                JSONArray tempJsonArray = searchObject.getJSONObject(i).getJSONArray("result");
                for(int j = 0 ; j < tempJsonArray.length(); j++){
                    JSONObject jd = tempJsonArray.getJSONObject(j);
                    // In the tweet topic case a server entry whose title equals the typed one
                    // (exact, case-sensitive match) is skipped so the title is not listed twice;
                    // e.g. typing "abc" with server titles "abc" and "abcd" yields [bare "abc",
                    // server "abcd"]. A null title would throw here and the method would return
                    // null.
                    if(fromWhere == FROM_TWEET && resultType == LIST_TYPE_TOPIC && title.equals(jd.getString("title"))){
                        //发微博的界面已经插入一条了，就忽略补接口返回的
                    }else{
                        BlogProjectTopicModel model = new BlogProjectTopicModel();
                        model.setTopicId(jd.getString("topicId"));
                        model.setTitle(jd.getString("title"));
                        model.setTopicStartTime(jd.getString("topicStartTime"));
                        model.setTotalCount(jd.getString("totalCount"));
                        model.setLastUpdateTime(jd.getString("lastUpdateTime"));
                        model.setTopicType(jd.getString("topicType"));
                        model.setTypeId(jd.getString("typeId"));
                        model.setAuthorId(jd.getString("authorId"));
                        model.setAccountInstanceId(jd.getString("accountInstanceId"));
                        model.setAccountType(jd.getString("accountType"));
                        model.setTopicDescription(jd.getString("topicDescription"));
                        listTop.add(model);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            listTop = null;
        }
        return listTop;
    }
    /**
     * Loads the projects the current account may take part in, using the same element mapping as
     * hotTopic except for how totalCount is read; returns null on any failure and an empty list
     * when "results" is empty.
     */
    public static List<BlogProjectTopicModel> myProjectData(){
        List<BlogProjectTopicModel> listTop = null;
        try {
            String url = "/odata/$query?q=blog.getAllowParticipantProject&x$verbose=1";
            JSONArray ja = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null).getJSONArray("results");
            listTop = new ArrayList<BlogProjectTopicModel>();
            for(int i = 0 ; i < ja.length() ; i ++){
                JSONObject jd = ja.getJSONObject(i);
                BlogProjectTopicModel model = new BlogProjectTopicModel();
                model.setTopicId(jd.getString("topicId"));
                model.setTitle(jd.getString("title"));
                model.setTopicStartTime(jd.getString("topicStartTime"));
                // totalCount is read through JsonUtil.getInteger with 0 as the fallback and then
                // turned back into a string, since the model stores counts as text.
                model.setTotalCount(JsonUtil.getInteger(jd, "totalCount", 0).toString());
                model.setLastUpdateTime(jd.getString("lastUpdateTime"));
                model.setTopicType(jd.getString("topicType"));
                model.setTypeId(jd.getString("typeId"));
                model.setAuthorId(jd.getString("authorId"));
                model.setAccountInstanceId(jd.getString("accountInstanceId"));
                model.setAccountType(jd.getString("accountType"));
                model.setTopicDescription(jd.getString("topicDescription"));
                listTop.add(model);
            }
        }catch (Exception e){
            e.printStackTrace();
            listTop = null;
        }
        return listTop;
    }
    /**
     * Builds the square home page from one POST that asks for three groups at once and sorts the
     * replies into topic, project and blog lists on a single BlogSquareHomePageModel. Returns null
     * if the request, parsing or any number conversion fails.
     */
    public static BlogSquareHomePageModel squareHomePage(){
        try {
            String url = "/odata/getSquareInfo?$format=json";
            JSONObject param = new JSONObject();
            JSONArray jsons = new JSONArray();

            // Requested groups: type "1" and type "2" with up to 4 entries each, and type "3" with
            // 1 entry; "top" is the entry limit per group.
            JSONObject json = new JSONObject();
            json.put("type", "1");
            json.put("top", "4");
            jsons.put(json);

            JSONObject json2 = new JSONObject();
            json2.put("type", "2");
            json2.put("top", "4");
            jsons.put(json2);

            JSONObject json3 = new JSONObject();
            json3.put("type", "3");
            json3.put("top", "1");
            jsons.put(json3);

            param.put("types", jsons.toString());
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);

            String dd = d.getString("getSquareInfo");
            // As with search, the reply under "getSquareInfo" is JSON text that is parsed again
            // into an array of groups.
            JSONArray searchObject = new JSONArray(dd);
            BlogSquareHomePageModel model=new BlogSquareHomePageModel();
            List<BlogProjectTopicModel> projectModel=new ArrayList<BlogProjectTopicModel>();
            List<BlogProjectTopicModel> topicModel=new ArrayList<BlogProjectTopicModel>();
            List<BlogModel> blogModel=new ArrayList<BlogModel>();

            for(int i = 0 ; i < searchObject.length() ; i ++){
                JSONArray tempJsonArray = searchObject.getJSONObject(i).getJSONArray("result");
                // Groups with type 1 or 2 are read as topic/project entries; any other group type
                // is read as blog posts.
                if(searchObject.getJSONObject(i).getInt("type")==1||
                        searchObject.getJSONObject(i).getInt("type")==2) {
                            for (int j = 0; j < tempJsonArray.length(); j++) {
                                JSONObject jd = tempJsonArray.getJSONObject(j);
                                System.out.println("topicId===" + jd.getString("topicId"));
                                BlogProjectTopicModel model1 = new BlogProjectTopicModel();
                                model1.setTopicId(jd.getString("topicId"));
                                model1.setAccountType(jd.getString("accountType"));
                                model1.setTitle(jd.getString("title"));
                                model1.setTopicStartTime(jd.getString("topicStartTime"));
                                model1.setTotalCount(jd.getString("totalCount"));
                                model1.setLastUpdateTime(jd.getString("lastUpdateTime"));
                                model1.setTopicType(jd.getString("topicType"));
                                model1.setTypeId(jd.getString("typeId"));
                                model1.setAccountInstanceId(jd.getString("accountInstanceId"));
                                model1.setAuthorId(jd.getString("authorId"));
                                model1.setTopicDescription(jd.getString("topicDescription"));
                                // The split is by each entry's own topicType, not by the group it
                                // came in: "0" goes to the topic list and every other value to the
                                // project list, so entries of both groups can land in either list.
                                if(jd.getString("topicType").equals("0")){
                                    topicModel.add(model1);
                                }else {
                                    projectModel.add(model1);
                                }
                            }
                    System.out.println("projectModel=="+projectModel.size());
                            // Both lists are created once outside the loop, so setting them after
                            // each group just re-attaches the same growing lists and the final
                            // model holds entries from all topic-like groups.
                            model.setTopicModel(topicModel);
                           model.setProjectModel(projectModel);
                    }else{
                            // Blog group entries: counts, flags and the publish time are converted
                            // from text to numbers, the rest is copied as text.
                            for (int j = 0; j < tempJsonArray.length(); j++) {
                                JSONObject jd = tempJsonArray.getJSONObject(j);
                                BlogModel model1 = new BlogModel();
                                model1.setBlogId(jd.getString("blogId"));
                                model1.setAuthorId(jd.getString("authorId"));
                                model1.setContent(jd.getString("content"));
                                // The server may send the word "null" as text for an absent value;
                                // such fields are skipped and left at the model default. Any other
                                // non-numeric text makes parseInt throw, which returns null for
                                // the whole page.
                                if (jd.getString("commentedCount") != null && !"null".equals(jd.getString("commentedCount"))) {
                                    model1.setCommentedCount(Integer.parseInt(jd.getString("commentedCount")));
                                }
                                if (jd.getString("transferedCount") != null && !"null".equals(jd.getString("transferedCount"))) {
                                    model1.setTransferedCount(Integer.parseInt(jd.getString("transferedCount")));
                                }
                                if (jd.getString("publishTime") != null && !"null".equals(jd.getString("publishTime"))) {
                                    // publishTime is parsed as a long, since it does not fit the
                                    // int range used for the counts.
                                    model1.setPublishTime(Long.parseLong(jd.getString("publishTime")));
                                }
                                if (jd.getString("isPrivate") != null && !"null".equals(jd.getString("isPrivate"))) {
                                    model1.setIsPrivate(Integer.parseInt(jd.getString("isPrivate")));
                                }
                                if (jd.getString("privateType") != null && !"null".equals(jd.getString("privateType"))) {
                                    model1.setPrivateType(Integer.parseInt(jd.getString("privateType")));
                                }
                                if (jd.getString("blogFromType") != null && !"null".equals(jd.getString("blogFromType"))) {
                                    model1.setBlogFromType(Integer.parseInt(jd.getString("blogFromType")));
                                }
                                if (jd.getString("accountType") != null && !"null".equals(jd.getString("accountType"))) {
                                    model1.setAccountType(Integer.parseInt(jd.getString("accountType")));
                                }
                                model1.setBaseBlogId(jd.getString("baseBlogId"));
                                model1.setPrivateGroup(jd.getString("privateGroup"));
                                model1.setPrivateDepartment(jd.getString("privateDepartment"));
                                model1.setPrivateFromName(jd.getString("privateFromName"));
                                model1.setBlogFromDisplay(jd.getString("blogFromDisplay"));
                                model1.setBlogFrom(jd.getString("blogFrom"));
                                model1.setLocation(jd.getString("location"));
                                model1.setAccountName(jd.getString("accountName"));
                                model1.setAccountImage(jd.getString("accountImage"));
                                blogModel.add(model1);
                            }
                            // Like the topic lists, the blog list is shared across groups, so a
                            // second non-topic group would be appended to the same list.
                            model.setBlogModel(blogModel);
                        }
            }
            // If a group type is missing from the reply, its setter is never called and that part
            // of the model stays at its default.
            return model;
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached only after an exception, since the successful path returns inside the try.
        return null;
    }
    /**
     * Loads one project's details by topicId with a POST; the reply string under
     * "getProjectDetail" holds a "participants" array and a "projectTopic" object. Returns null
     * when that key is absent or anything fails.
     */
    public static BlogProjectTopicModel detailsData(String id){
        try {
            String url = "/odata/getProjectDetail?$format=json";
            JSONObject param = new JSONObject();
            param.put("topicId", id);
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            System.out.println("d=="+d.toString());
            // A reply without "getProjectDetail" falls through to return null without an
            // exception.
            if(d.has("getProjectDetail")){
            String projectDetailObject = d.getString("getProjectDetail");
            BlogProjectTopicModel model=new BlogProjectTopicModel();
            ArrayList<String> projectModel=new ArrayList<String>();
            JSONObject jObject = new JSONObject(projectDetailObject);
            // A missing "participants" array throws and gives null, even if "projectTopic" is
            // present.
            JSONArray jArray = jObject.getJSONArray("participants");
            for (int i = 0; i < jArray.length(); i++) {
                // Only the accountInstanceId of each participant is kept, in reply order, and the
                // list is later stored with setBlogAccount.
                String accountInstanceId=jArray.getJSONObject(i).getString("accountInstanceId");
                projectModel.add(accountInstanceId);
            }
            JSONObject jd = jObject.getJSONObject("projectTopic");
            // topicId is read strictly, so a project without it fails as a whole; the other fields
            // go through JsonUtil with fallbacks.
            model.setTopicId(jd.getString("topicId"));
            // Text fields pass the literal word "null" as their fallback and numeric fields pass
            // 0; the times and counts are stored as strings via toString. typeId is not set here,
            // unlike the list methods.
            model.setTitle(JsonUtil.getString(jd, "title", "null"));
            model.setTopicStartTime(JsonUtil.get(jd,"topicStartTime",0).toString());
            model.setTotalCount(JsonUtil.getInteger(jd, "totalCount", 0).toString());
            model.setLastUpdateTime(JsonUtil.get(jd, "lastUpdateTime", 0).toString());
            model.setTopicType(JsonUtil.getInteger(jd, "topicType", 0).toString());
            model.setAuthorId(JsonUtil.getString(jd, "authorId", "null"));
            model.setAccountInstanceId(JsonUtil.getString(jd, "accountInstanceId", "null"));
            model.setAccountType(JsonUtil.getString(jd, "accountType", "null"));
            model.setTopicDescription(JsonUtil.getString(jd, "topicDescription", "null"));
            model.setBlogAccount(projectModel);
                return model;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves a project title to its details in two round trips: a GET by title to find the
     * topicId, then detailsData with that id. Returns null if the title is not found, the lookup
     * fails or detailsData returns null.
     */
    public static BlogProjectTopicModel detailsDataByName(String name) {
        try {
            // The title is URL-encoded as UTF-8 before being appended, so characters such as
            // spaces or "&" in a name do not break the query string; e.g. "my plan" becomes
            // "my+plan".
            String url = "/odata/getProjectDetailByTitle?$format=json&&title="+URLEncoder.encode(name, "UTF-8");
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.GET, null, null);
            System.out.println("d=="+d.toString());
            if (d.has("getProjectDetailByTitle")) {
                // The reply string is handed to DataResult, and the topicId is taken from
                // dataResult.getR() only when dataResult.isS() holds.
                DataResult<JSONObject> dataResult = new DataResult<JSONObject>(
                        d.getString("getProjectDetailByTitle"));
                if (dataResult.isS()) {
                    String topicId = dataResult.getR().getString("topicId");
                    // The second request's result is returned as is, including its null on
                    // failure.
                    return detailsData(topicId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Updates a project's title and description by topicId and returns the integer "s" from the
     * parsed "updateProject" reply. On any exception it returns 0, the same value the server may
     * itself send, so callers cannot tell the two apart from the number alone.
     */
    public static int releaseServerData(String tipId,String topicDescription,String title){
        try {
            String url = "/odata/updateProject?$format=json";
            JSONObject param = new JSONObject();
            param.put("topicId", tipId);
            param.put("topicDescription", topicDescription);
            param.put("title", title);
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            String updateProject = d.getString("updateProject");
            JSONObject objectAccount = new JSONObject(updateProject);
            return objectAccount.getInt("s");
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Adds participants to a project; each id becomes an object {"accountInstanceId": id} in an
     * array sent as JSON text. An empty list sends "[]". Returns the server's "s", or 0 on any
     * failure.
     */
    public static int addProjectParticipant(String topicId,ArrayList<String> participant){
        try {
            String url = "/odata/editProjectParticipant?$format=json";
            JSONObject param = new JSONObject();
            param.put("topicId", topicId);

            JSONArray    participantPar = new JSONArray();
            for (int i=0;i<participant.size();i++){
                JSONObject object=new JSONObject();
                object.put("accountInstanceId", participant.get(i));
                participantPar.put(object);
            }
            param.put("participant", participantPar.toString());
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            String updateProject = d.getString("editProjectParticipant");
            JSONObject objectAccount = new JSONObject(updateProject);
            return objectAccount.getInt("s");
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Removes a single participant, using the account's user id as its accountInstanceId; it
     * builds the same one-element array the list overload would for a single id. Returns "s", or 0
     * on failure.
     */
    public static int delProjectParticipant(String topicId,DUserModel account){
        try {
            String url = "/odata/DelProjectParticipant?$format=json";
            JSONObject param = new JSONObject();
            param.put("topicId", topicId);

            JSONArray    participantPar = new JSONArray();
            JSONObject object=new JSONObject();
            object.put("accountInstanceId", account.getUserId());
            participantPar.put(object);
            param.put("participant", participantPar.toString());
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);

            // The reply key must match the endpoint name exactly, including its capital "D", or
            // getString throws and 0 is returned.
            String updateProject = d.getString("DelProjectParticipant");
            JSONObject objectAccount = new JSONObject(updateProject);
            return objectAccount.getInt("s");
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Removes several participants at once through the same endpoint and payload shape as the
     * single-account overload; an empty list sends "[]". Returns "s", or 0 on failure.
     */
    public static int delProjectParticipant(String topicId,ArrayList<String> participant){
        try {
            String url = "/odata/DelProjectParticipant?$format=json";
            JSONObject param = new JSONObject();
            param.put("topicId", topicId);

            JSONArray    participantPar = new JSONArray();
            for (int i=0;i<participant.size();i++){
                JSONObject object=new JSONObject();
                object.put("accountInstanceId", participant.get(i));
                participantPar.put(object);
            }
            param.put("participant", participantPar.toString());
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);

            String updateProject = d.getString("DelProjectParticipant");
            JSONObject objectAccount = new JSONObject(updateProject);
            return objectAccount.getInt("s");
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * 新增项目
     * @param title
     * @param participantData
     * @return
     */
    public static int addProject(String title, ArrayList<String> participantData){
        // Creates a project with a title and initial participants and maps the reply to a local
        // code: 0 when the server's "s" is 1, 6 when the server reports the name is already taken,
        // and 7 for any other server refusal or any exception. The mapping is inverted from "s",
        // so callers must test for 0 as success.
        try {
            String url = "/odata/createProject?$format=json";
            JSONObject param = new JSONObject();
            param.put("title", title);

            JSONArray    participantPar = new JSONArray();
            for (int i=0;i<participantData.size();i++){
                JSONObject object=new JSONObject();
                object.put("accountInstanceId", participantData.get(i));
                participantPar.put(object);
            }
            // Participants are sent in the same {"accountInstanceId": id} array format as the
            // participant edit calls, as JSON text.
            param.put("participant", participantPar.toString());

            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            LogPrint.debug(d.toString());
            String updateProject = d.getString("createProject");
            JSONObject objectAccount = new JSONObject(updateProject);
            LogPrint.debug(objectAccount.toString());
            if(objectAccount.getInt("s") == 1)
                return 0;
            else{
                // "m" is checked with has first, so a refusal without a message gives 7 instead of
                // throwing; the comparison is against the exact duplicate-project-name message
                // text, so any other wording also gives 7.
                if(objectAccount.has("m") && objectAccount.getString("m").equals("项目名重复"))
                    return 6;
                else
                    return 7;
            }
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return 7;
    }


    /**
     * Runs a square search by title over the groups chosen by searchConditions and sorts the reply
     * into projects, topics, accounts and blog posts on one SquareSearchModel. Returns null on any
     * failure.
     */
    public static SquareSearchModel squareSearch(String title, int searchConditions) {
        try {
            String url = "/odata/searchBlogContext?$format=json";
            JSONObject param = new JSONObject();
            JSONArray    jsons = new JSONArray();
            // 0 asks for all four groups (types 1, 2, 4, 3, up to 10 entries each); 1 to 4 ask for
            // just that group type with the same limit. Any other value matches no case, so no
            // "types" parameter is sent at all.
            switch (searchConditions) {
                case 0://搜索
                    JSONObject json =new JSONObject();
                    json.put("type", "1");
                    json.put("top", "10");
                    jsons.put(json);

                    JSONObject json1 =new JSONObject();
                    json1.put("type", "2");
                    json1.put("top", "10");
                    jsons.put(json1);

                    JSONObject json2 =new JSONObject();
                    json2.put("type", "4");
                    json2.put("top", "10");
                    jsons.put(json2);

                    JSONObject json3 =new JSONObject();
                    json3.put("type", "3");
                    json3.put("top", "10");
                    jsons.put(json3);
                    param.put("types", jsons.toString());
                    break;
                case 1://项目
                    JSONObject json4 =new JSONObject();
                    json4.put("type", "1");
                    json4.put("top", "10");
                    jsons.put(json4);
                    param.put("types", jsons.toString());
                    break;
                case 2://微观点
                    JSONObject json5 =new JSONObject();
                    json5.put("type", "2");
                    json5.put("top", "10");
                    jsons.put(json5);
                    param.put("types", jsons.toString());
                    break;
                case 3://人员
                    JSONObject json6 =new JSONObject();
                    json6.put("type", "3");
                    json6.put("top", "10");
                    jsons.put(json6);
                    param.put("types", jsons.toString());
                    break;
                case 4://微博
                    JSONObject json7 =new JSONObject();
                    json7.put("type", "4");
                    json7.put("top", "10");
                    // The last case has no break; it simply reaches the end of the switch.
                    jsons.put(json7);
                    param.put("types", jsons.toString());
            }
            // The title is added after the switch, so it is sent for every searchConditions value.
            param.put("title", title);
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            String searchBlogDetailObject = d.getString("searchBlogContext");
            JSONArray searchObject = new JSONArray(searchBlogDetailObject);
            SquareSearchModel searchModel = new SquareSearchModel();
            List<BlogProjectTopicModel> projectModel = new ArrayList<BlogProjectTopicModel>();
            List<BlogProjectTopicModel> topicModel = new ArrayList<BlogProjectTopicModel>();
            List<BlogModel> blogModel = new ArrayList<BlogModel>();
            List<BlogAccountModel> accountModel = new ArrayList<BlogAccountModel>();

            //topic项目
            for (int i = 0; i < searchObject.length(); i++) {
                JSONArray searchContextArray = searchObject.getJSONObject(i).getJSONArray("result");
                // Unlike squareHomePage, entries here are sorted by the group type: type 1 goes to
                // the project list and any other type below 3 to the topic list, while 3 and 4 go
                // to accounts and blog posts. Group types above 4 match no case and are ignored.
                int transmitType=searchObject.getJSONObject(i).getInt("type");
                if(transmitType<3){
                    for (int j = 0; j < searchContextArray.length(); j++) {
                        JSONObject tempJson = searchContextArray.getJSONObject(j);
                        BlogProjectTopicModel detailsModel = new BlogProjectTopicModel();
                        detailsModel.setTopicId(tempJson.getString("topicId"));
                        detailsModel.setTitle(tempJson.getString("title"));
                        detailsModel.setTopicStartTime(tempJson.getString("topicStartTime"));
                        detailsModel.setTotalCount(tempJson.getString("totalCount"));
                        detailsModel.setLastUpdateTime(tempJson.getString("lastUpdateTime"));
                        detailsModel.setTopicType(tempJson.getString("topicType"));
                        detailsModel.setTypeId(tempJson.getString("typeId"));
                        detailsModel.setAuthorId(tempJson.getString("authorId"));
                        detailsModel.setAccountInstanceId(tempJson.getString("accountInstanceId"));
                        detailsModel.setAccountType(tempJson.getString("accountType"));
                        detailsModel.setTopicDescription(tempJson.getString("topicDescription"));
                        if (transmitType == 1) {
                            projectModel.add(detailsModel);
                        } else {
                            topicModel.add(detailsModel);
                        }

                    }
                    // The two lists are shared across groups, so setting them again after a later
                    // group keeps all earlier entries.
                    searchModel.setTopicModel(topicModel);
                    searchModel.setProjectModel(projectModel);
                }else {
                    switch (transmitType) {
                        case 3://人员
                            for (int f = 0; f < searchContextArray.length(); f++) {
                                JSONObject tempJson = searchContextArray.getJSONObject(f);
                                BlogAccountModel blogAccountModel = new BlogAccountModel();
                                blogAccountModel.setAccountName(tempJson.getString("accountName"));
                                blogAccountModel.setAccountImage(tempJson.getString("accountImage"));
                                // accountType is parsed without the "null" text check used for
                                // blog fields, so a non-numeric value here throws and the whole
                                // search returns null.
                                blogAccountModel.setAccountType(Integer.parseInt(tempJson.getString("accountType")));
                                blogAccountModel.setAccountInstanceId(tempJson.getString("accountInstanceId"));
                                accountModel.add(blogAccountModel);
                            }
                            searchModel.setAccountModel(accountModel);
                            break;
                        case 4://微博
                            for (int k = 0; k < searchContextArray.length(); k++) {
                                JSONObject tempJson = searchContextArray.getJSONObject(k);
                                BlogModel detailsModel = new BlogModel();
                                // Each blog search hit wraps the post in a "blog" object and, for
                                // a repost, its source post in "baseBlog"; the fields follow the
                                // same "null"-text handling as the home page.
                                detailsModel.setBlogId(tempJson.getJSONObject("blog").getString("blogId"));
                                detailsModel.setAuthorId(tempJson.getJSONObject("blog").getString("authorId"));
                                detailsModel.setContent(tempJson.getJSONObject("blog").getString("content"));
                                if (tempJson.getJSONObject("blog").getString("commentedCount") != null && !"null".equals(tempJson.getJSONObject("blog").getString("commentedCount"))) {
                                    detailsModel.setCommentedCount(Integer.parseInt(tempJson.getJSONObject("blog").getString("commentedCount")));
                                }
                                if (tempJson.getJSONObject("blog").getString("transferedCount") != null && !"null".equals(tempJson.getJSONObject("blog").getString("transferedCount"))) {
                                    detailsModel.setTransferedCount(Integer.parseInt(tempJson.getJSONObject("blog").getString("transferedCount")));
                                }
                                if (tempJson.getJSONObject("blog").getString("publishTime") != null && !"null".equals(tempJson.getJSONObject("blog").getString("publishTime"))) {
                                    detailsModel.setPublishTime(Long.parseLong(tempJson.getJSONObject("blog").getString("publishTime")));
                                }
                                if (tempJson.getJSONObject("blog").getString("isPrivate") != null && !"null".equals(tempJson.getJSONObject("blog").getString("isPrivate"))) {
                                    detailsModel.setIsPrivate(Integer.parseInt(tempJson.getJSONObject("blog").getString("isPrivate")));
                                }
                                if (tempJson.getJSONObject("blog").getString("isForward") != null && !"null".equals(tempJson.getJSONObject("blog").getString("isForward"))) {
                                    detailsModel.setIsForward(Integer.parseInt(tempJson.getJSONObject("blog").getString("isForward")));
                                }
                                if (tempJson.getJSONObject("blog").getString("privateType") != null && !"null".equals(tempJson.getJSONObject("blog").getString("privateType"))) {
                                    detailsModel.setPrivateType(Integer.parseInt(tempJson.getJSONObject("blog").getString("privateType")));
                                }
                                if (tempJson.getJSONObject("blog").getString("blogFromType") != null && !"null".equals(tempJson.getJSONObject("blog").getString("blogFromType"))) {
                                    detailsModel.setBlogFromType(Integer.parseInt(tempJson.getJSONObject("blog").getString("blogFromType")));
                                }
                                if (tempJson.getJSONObject("blog").getString("accountType") != null && !"null".equals(tempJson.getJSONObject("blog").getString("accountType"))) {
                                    detailsModel.setAccountType(Integer.parseInt(tempJson.getJSONObject("blog").getString("accountType")));
                                }
                                detailsModel.setBaseBlogId(tempJson.getJSONObject("blog").getString("baseBlogId"));
                                detailsModel.setPrivateGroup(tempJson.getJSONObject("blog").getString("privateGroup"));
                                detailsModel.setPrivateDepartment(tempJson.getJSONObject("blog").getString("privateDepartment"));
                                detailsModel.setPrivateFromName(tempJson.getJSONObject("blog").getString("privateFromName"));
                                detailsModel.setBlogFromDisplay(tempJson.getJSONObject("blog").getString("blogFromDisplay"));
                                detailsModel.setBlogFrom(tempJson.getJSONObject("blog").getString("blogFrom"));
                                detailsModel.setLocation(tempJson.getJSONObject("blog").getString("location"));
                                detailsModel.setAccountName(tempJson.getJSONObject("blog").getString("accountName"));
                                detailsModel.setAccountImage(tempJson.getJSONObject("blog").getString("accountImage"));
                                // Unlike the home page mapping, the post's accountInstanceId is
                                // also copied here.
                                detailsModel.setAccountInstanceId(tempJson.getJSONObject("blog").getString("accountInstanceId"));

                                System.out.println("getIsForward()==" + tempJson.getJSONObject("blog").getString("isForward"));
                                // get throws if "baseBlog" is missing altogether, so the key must
                                // be present; a JSON null value means the hit is not a repost and
                                // no base model is attached.
                                if (!tempJson.get("baseBlog").equals(JSONObject.NULL)) {
                                    JSONObject baseObj = tempJson.getJSONObject("baseBlog");
                                    if (baseObj != null) {
                                        System.out.println("进来了");
                                        BlogModel basedetailsModel = new BlogModel();
                                        // The source post gets the same fields as the outer post
                                        // except accountInstanceId, and its own baseBlog is not
                                        // read, so nesting stops at one level.
                                        basedetailsModel.setBlogId(baseObj.getString("blogId"));
                                        basedetailsModel.setAuthorId(baseObj.getString("authorId"));
                                        basedetailsModel.setContent(baseObj.getString("content"));
                                        if (baseObj.getString("commentedCount") != null && !"null".equals(baseObj.getString("commentedCount"))) {
                                            basedetailsModel.setCommentedCount(Integer.parseInt(baseObj.getString("commentedCount")));
                                        }
                                        if (baseObj.getString("transferedCount") != null && !"null".equals(baseObj.getString("transferedCount"))) {
                                            basedetailsModel.setTransferedCount(Integer.parseInt(baseObj.getString("transferedCount")));
                                        }
                                        if (baseObj.getString("publishTime") != null && !"null".equals(baseObj.getString("publishTime"))) {
                                            basedetailsModel.setPublishTime(Long.parseLong(baseObj.getString("publishTime")));
                                        }
                                        if (baseObj.getString("isPrivate") != null && !"null".equals(baseObj.getString("isPrivate"))) {
                                            basedetailsModel.setIsPrivate(Integer.parseInt(baseObj.getString("isPrivate")));
                                        }
                                        if (baseObj.getString("isForward") != null && !"null".equals(baseObj.getString("isForward"))) {
                                            basedetailsModel.setIsForward(Integer.parseInt(baseObj.getString("isForward")));
                                        }
                                        if (baseObj.getString("privateType") != null && !"null".equals(baseObj.getString("privateType"))) {
                                            basedetailsModel.setPrivateType(Integer.parseInt(baseObj.getString("privateType")));
                                        }
                                        if (baseObj.getString("blogFromType") != null && !"null".equals(baseObj.getString("blogFromType"))) {
                                            basedetailsModel.setBlogFromType(Integer.parseInt(baseObj.getString("blogFromType")));
                                        }
                                        if (baseObj.getString("accountType") != null && !"null".equals(baseObj.getString("accountType"))) {
                                            basedetailsModel.setAccountType(Integer.parseInt(baseObj.getString("accountType")));
                                        }
                                        basedetailsModel.setBaseBlogId(baseObj.getString("baseBlogId"));
                                        basedetailsModel.setPrivateGroup(baseObj.getString("privateGroup"));
                                        basedetailsModel.setPrivateDepartment(baseObj.getString("privateDepartment"));
                                        basedetailsModel.setPrivateFromName(baseObj.getString("privateFromName"));
                                        basedetailsModel.setBlogFromDisplay(baseObj.getString("blogFromDisplay"));
                                        basedetailsModel.setBlogFrom(baseObj.getString("blogFrom"));
                                        basedetailsModel.setLocation(baseObj.getString("location"));
                                        basedetailsModel.setAccountName(baseObj.getString("accountName"));
                                        basedetailsModel.setAccountImage(baseObj.getString("accountImage"));
                                        // The source post is attached to the outer post rather
                                        // than added to the blog list, so the list holds only the
                                        // hits themselves.
                                        detailsModel.setBaseBlogModel(basedetailsModel);
                                    }
                                }
                                blogModel.add(detailsModel);
                            }
                            searchModel.setBlogModel(blogModel);
                    }
                }
            }
            // Groups absent from the reply leave their setters uncalled, so those parts of the
            // model stay at their defaults.
            return searchModel;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes a project by topicId and returns a map with "s" as text, plus "m" with the server's
     * message when "s" is 0; e.g. a refusal gives {"s":"0","m":...} and success {"s":"1"} when the
     * server sends 1. Returns null on any failure.
     */
    public static HashMap<String, String> deleteProject(String topicId) {
        try {
            String url = "/odata/delProject?$format=json";
            JSONObject param = new JSONObject();
            param.put("topicId", topicId);

            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, param, null);
            LogPrint.debug(d.toString());
            String updateProject = d.getString("delProject");
            JSONObject objectAccount = new JSONObject(updateProject);
            LogPrint.debug(objectAccount.toString());
            HashMap<String, String> callbackMap = new HashMap<String, String>();
            // "s" is stored as a string so both values fit in one String map; callers compare
            // against "0" or "1" as text.
            callbackMap.put("s", String.valueOf(objectAccount.getInt("s")));
            if(objectAccount.getInt("s") == 0){
                // The message is read strictly, so a reply with "s" 0 but no "m" throws and the
                // method returns null instead of the map.
                callbackMap.put("m", objectAccount.getString("m"));
            }
            return callbackMap;
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
