/*
 * Serves department and user directory data from the local database as JSON, and looks up service
 * accounts over HTTP. As an action, invoke reads the "key" parameter and checks that it names a
 * zero-argument method declared on this class or a subclass. It then hands "key()" to Reflector,
 * which is how the Cordova-facing GetFavoriteService is reached. The static helpers all build JSON
 * through getUserJson and getOrgJson, so users and departments have the same shape in every
 * result.
 */
package com.quaviro.sled.service.action;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.Method;
import com.google.gson.extension.GsonFactory;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.sql.language.Where;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataInvoker extends BaseActionInvoker{

    public DataInvoker(Context context) {
        super(context);
    }

    @Override
    public void invoke() throws Exception {
        // The key picks the method by name, for example "GetFavoriteService".
        String key = params.getProperty("key");
        // A key that names no qualifying method is ignored without error.
        if (!isDataMethod(key)) {
            return;
        }

        Reflector.tryGet(this, key + "()");
    }

    /**
     * Returns true only when name matches a parameterless method declared on the runtime class or
     * a superclass up to DataInvoker, private ones included. Null and "invoke" are rejected, so
     * the action cannot dispatch to itself. The walk stops at the first class that is not a
     * DataInvoker, so methods inherited from BaseActionInvoker or Object never qualify.
     */
    private boolean isDataMethod(String name) {
        if (name == null || "invoke".equals(name)) {
            return false;
        }
        for (Class<?> c = getClass(); c != null && DataInvoker.class.isAssignableFrom(c); c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据部门id获取部门详情
     * @param deptId
     * @return
     */
    public static JSONObject getDeptInfoByOrgId (String deptId) throws Exception{
        DOrganizationModel departModel = DOrganizationModel.getById(deptId);

        return getOrgJson(departModel);
    }

    /**
     * 根据部门Id获取其下一级分页子节点，包括用户节点（UserList）和部门节点（OrgList）
     * @param departmentId 部门id
     * @param pageNum 分页时指定的页序号
     * @param pageSize 一页的记录数，如果无分页可将此参数设置为-1
     * @return {UserList:[用户节点], OrgList:[部门节点]}
     */
    public static JSONObject getChildListByOrgId(String departmentId, int pageNum, int pageSize) throws Exception {
        // Negative page numbers fall back to the first page.
        if(pageNum <= 0){
            pageNum = 0;
        }

        // Any pageSize below -1 collapses to -1, which means no paging. A pageSize of 0 still
        // pages and yields no users.
        if(pageSize <= -1 ){
            pageSize = -1;
        }

        // Users are sorted by orderNo, then namePinYin, then name, and page boundaries follow that
        // order.
        Where<DUserModel> from = new Select().from(DUserModel.class)
                .where(DUserModel_Table.orgId.eq(departmentId))
                .orderBy(DUserModel_Table.orderNo, true)
                .orderBy(DUserModel_Table.namePinYin, true)
                .orderBy(DUserModel_Table.name, true);
        // 仅在分页时限制结果
        if (pageSize > -1) {
            // The offset is pageNum*pageSize rows: pageNum 2 with pageSize 10 skips 20 users and
            // returns up to the next 10.
            from = from.offset(pageNum*pageSize).limit(pageSize);
        }
        List<DUserModel> userlist = from.queryList();
        JSONArray userArray = new JSONArray();
        for(DUserModel user : userlist){
            userArray.put(getUserJson(user));
        }

        // Child departments are not paged, so every direct child comes back with each page of
        // users.
        List<DOrganizationModel> organizationList = DOrganizationModel.getChildOrganQuery(null, departmentId).queryList();
        JSONArray orgArray = new JSONArray();
        for (DOrganizationModel organizationModel : organizationList){
            orgArray.put(getOrgJson(organizationModel));
        }

        JSONObject result = new JSONObject();
        result.put("UserList", userArray);
        result.put("OrgList", orgArray);
        return result;
    }

    /**
     * 根据部门Id获取其下一级分页子节点，包括用户节点数据
     * @param departmentId 部门id
     * @param allSub 是否包含所有子孙节点   true:包含
     * @param pageNum 分页时指定的页序号
     * @param pageSize 一页的记录数，如果无分页可将此参数设置为-1
     * @return
     */
    public static JSONObject getUserListByOrgId (String departmentId, boolean allSub, int pageNum, int pageSize) throws Exception {
        if (pageNum < 0) {
            pageNum = 0;
        }

        if (pageSize <= -1) {
            pageSize = -1;
        }

        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();

        // With allSub, the whole subtree is collected before the page is cut, so one page can hold
        // users from several departments.
        List<DUserModel> userModelList = getUserModelList(departmentId, allSub, pageNum, pageSize);
        for (DUserModel userModel : userModelList) {
            array.put(getUserJson(userModel));
        }

        result.put("UserList", array);

        return result;
    }


    /**
     * Recursive calls pass 0 and -1, so each subtree comes back whole and only the outermost call
     * slices the combined list. The department's own users come first, then each child's subtree
     * in query order.
     */
    protected static List<DUserModel> getUserModelList (String departmentId, boolean sub, int pageNum, int limit) {
        List<DUserModel> array = new ArrayList<>();
        array.addAll(new Select().from(DUserModel.class).where(DUserModel_Table.orgId.eq(departmentId))
                .orderBy(DUserModel_Table.orderNo, true).orderBy(DUserModel_Table.namePinYin, true)
                .orderBy(DUserModel_Table.name, true).queryList());
        // Users of the sub-departments follow the department's own; the page is cut from the whole list.
        if (sub) {
            for (DOrganizationModel child : DOrganizationModel.getChildOrganQuery(null, departmentId).queryList()) {
                array.addAll(getUserModelList(child.getOrgId(), true, 0, -1));
            }
        }
        if (limit > -1) {
            // Both bounds are clamped to the list size. With 25 users, pageNum 2 and limit 10 give
            // subList(20, 25), which is five users, while pageNum 3 gives subList(25, 25), which
            // is empty. Copying into a new ArrayList detaches the page from the full list.
            array = new ArrayList<>(array.subList(Math.min(pageNum * limit, array.size()), Math.min((pageNum + 1) * limit, array.size())));
        }
        return array;
    }
    protected static JSONObject getUserJson (DUserModel userModel) throws Exception {
        JSONObject info = new JSONObject();
        String pictureUrl = HttpRequestClient.getFileUrl(userModel.getAvatar());
        //设置属性
        info.put("loginId", userModel.getLoginId());
        info.put("userId", userModel.getUserId());
        info.put("userName", userModel.getName());
        info.put("telephone", userModel.getMobile());
        info.put("orgId", userModel.getOrgId());
        info.put("orgName", userModel.getOrgName());
        info.put("email", userModel.getEmail());
        info.put("picture", HttpRequestClient.getFileUrl(userModel.getAvatar()));
        // picture_local holds the path of the avatar already in the unlimited disc cache. It is
        // JSONObject.NULL when the user has no avatar URL or the file is not cached, so the key is
        // always present.
        if (TextUtils.isEmpty(pictureUrl)) {
            info.put("picture_local", JSONObject.NULL);
        } else {
            File file = DirectoryUtil.UNLIMITED_DISC_CACHE.get(pictureUrl);
            if (file != null) {
                info.put("picture_local", file.getPath());
            } else {
                info.put("picture_local", JSONObject.NULL);
            }
        }

        return info;
    }


    /**
     * The three counts come from the model's own counting methods, and description is taken from
     * its notes.
     */
    protected static JSONObject getOrgJson (DOrganizationModel organizationModel) throws Exception {
        JSONObject info = new JSONObject();
        info.put("orgId", organizationModel.getOrgId());
        info.put("orgName", organizationModel.getName());
        info.put("fullName", organizationModel.getFullName());
        info.put("parentId", organizationModel.getParentId());
        info.put("description", organizationModel.getNotes());
        info.put("memberCount", organizationModel.getChildOrgAndUserCount());
        info.put("childUserCount", organizationModel.getChildUserCount());
        info.put("childOrgCount", organizationModel.getChildOrgCount());
        info.put("telephone", organizationModel.getTelephone());
        info.put("email", organizationModel.getEmail());
        return info;
    }


    /**
     * Each favorite service model is serialized through its own toJsonObject.
     */
    protected static JSONArray getFavoriteService(){
        JSONArray jsonArray = new JSONArray();
        for(Model model : ServiceModel.getFavoriteList()){
            jsonArray.put(model.toJsonObject());
        }

        return jsonArray;
    }

    /**
     * Reached by reflection when key is "GetFavoriteService". The array is sent back as a string,
     * and nothing is answered when extra is not a CallbackContext.
     */
    private void GetFavoriteService(){
        if(extra instanceof CallbackContext){
            ((CallbackContext)extra).success(getFavoriteService().toString());
        }
    }

    /**
     * 异步加载服务号
     * @param serviceNo 服务号id
     * @param action 成功加载执行动作
     */
    public static void loadAccountById (String serviceNo, final Method.Action1<DAccountModel> action) {
        // A failure before the request starts, such as a JSON error, is only printed, and action
        // is not called.
        try {
            JSONObject params = new JSONObject();
            params.put("terminalType", 1);
            params.put("accountId", serviceNo);

            new HttpRequestClient.HttpRequestClientAsyncTask("odata/getServiceNo?$format=json", HttpRequest.HttpType.POST, params) {
                @Override
                public void handleSuccess(JSONObject result) {
                    super.handleSuccess(result);

                    try {
                        // The reply carries its payload under "getServiceNo". DataResult reports
                        // success through isS, the message through getM and the payload through
                        // getR.
                        DataResult<JSONObject> dataResult = new DataResult<>(result.getString("getServiceNo"));
                        // A server-reported failure, a missing payload or a parse error all land
                        // in the catch, so action receives null instead of a model.
                        if (!dataResult.isS()) {
                            throw new Exception(dataResult.getM());
                        }
                        JSONObject results = dataResult.getR();
                        DAccountModel accountModel = GsonFactory.getGson().fromJson(results.toString(), DAccountModel.class);
                        action.invoke(accountModel);
                    } catch (Exception e) {
                        e.printStackTrace();
                        action.invoke(null);
                    }
                }

                @Override
                public void handleFail(Exception ex) {
                    super.handleFail(ex);
                    // A failed request also hands null to action.
                    action.invoke(null);
                }

            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 同步加载服务号
     * @param serviceNo
     * @return
     * @throws Exception
     */
    public static DAccountModel getAccountById (String serviceNo) throws Exception {
        // Sends the same request as loadAccountById, but blocks the calling thread and throws
        // instead of passing null.
        JSONObject params = new JSONObject();
        params.put("terminalType", 1);
        params.put("accountId", serviceNo);

        JSONObject d = HttpRequestClient.doRequest("odata/getServiceNo?$format=json", HttpRequest.HttpType.POST, params, null);
        DataResult<JSONObject> dataResult = new DataResult<>(d.getString("getServiceNo"));
        if(!dataResult.isS()){
            throw new Exception(dataResult.getM());
        }

        JSONObject results = dataResult.getR();
        // A successful reply with no payload means the account does not exist.
        if(results == null){
            throw new Exception("服务号不存在！");
        }

        DAccountModel accountModel = GsonFactory.getGson().fromJson(results.toString(), DAccountModel.class);
        // Unlike loadAccountById, this saves the fetched account locally before returning it.
        accountModel.save();
        return accountModel;
    }
}
