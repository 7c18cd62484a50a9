/*
 * Static helpers that call the server's odata endpoints for group bulletins, service accounts,
 * marked users and groups, then mirror successful results into local models and change
 * notifications. Most methods build a JSONObject of parameters and send it with
 * HttpRequestClient.doRequest. They read the response field named after the endpoint, load it into
 * a DataResult, and throw with getM() when isS() is false. Follow and unfollow run the remote call
 * first, so a server failure throws before any local DAccountModel is changed. createGroup saves
 * the returned group and its member relations in one ActiveAndroid transaction, and calls clearUam
 * to delete local users the server reports as nonexistent.
 */
package com.quaviro.sled.business;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.exception.ServiceSMRException;
import com.quaviro.sled.http.FormItem;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.StringFormItem;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.FileUtil;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.google.gson.extension.GsonFactory;
import com.raizlabs.android.dbflow.sql.language.Delete;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactBusiness
{
    public static void deleteGroupBulletin(String bulletinId) throws Exception
    {
        String url = "odata/deleteGroupBulletin?$format=json";
        JSONObject params = new JSONObject();
        params.put("bulletinId", bulletinId);
        JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, params, null);
        // The endpoint's result arrives as a string under "deleteGroupBulletin", so it is parsed
        // again into a JSONObject before DataResult reads it.
        JSONObject deleteGroupBulletin = new JSONObject(d.getString("deleteGroupBulletin"));
        DataResult<String> dataResult = new DataResult<String>();
        dataResult.init(deleteGroupBulletin);
        if(!dataResult.isS()){
            throw new CustomException(dataResult.getM());
        }
        // Reached only when the server reports success, because the failure branch throws first;
        // listeners are never told about a bulletin that still exists remotely.
        BulletinModel.notifyChange(bulletinId);
    }

    /** 创建群公告 */
    public static void createGroupBulletin(String groupId, BulletinModel bulletinModel, List<DiskFileModel> images) throws Exception {
        String url = "odata/createGroupBulletin?$format=json";
        JSONObject bulletin = new JSONObject();
        bulletin.put("groupId", groupId);
        bulletin.put("title", bulletinModel.getTitle());
        bulletin.put("content", bulletinModel.getContent());
        // With a null image list the array stays empty, so "resources" is still sent, as "[]".
        JSONArray resources = new JSONArray();
        if(images != null) {
            for (DiskFileModel diskFileModel : images) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", diskFileModel.getName());
                jsonObject.put("type", 1);
                jsonObject.put("belongType", "UamGroupBullentin");
                jsonObject.put("storageType", 2);
                // Both url and thumbnail carry the disk hash itself, not a built URL, so they hold
                // the same value.
                jsonObject.put("url", diskFileModel.getHash());
                jsonObject.put("thumbnail", diskFileModel.getHash());
                jsonObject.put("size", diskFileModel.getBytes());
                // The extension is derived from the file name rather than read from the model.
                jsonObject.put("extension", FileUtil.getFileExtentions(diskFileModel.getName()));
                resources.put(jsonObject);
            }
        }
        JSONObject postParams = new JSONObject();
        // Both parts are serialized to strings, so the request carries them as string fields and
        // not as nested JSON.
        postParams.put("bulletin", bulletin.toString());
        postParams.put("resources", resources.toString());
        DataResult<JSONObject> dataResult = new DataResult<>();
        dataResult.init(HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, postParams, null).getString("createGroupBulletin"));
        // On success nothing is saved locally and no change notification is sent, unlike
        // deleteGroupBulletin.
        if(!dataResult.isS())
            throw new CustomException(dataResult.getM());
    }

    /** 查询群公告
     * */
    public static BulletinModel getBulletinById(String bulletinId) throws Exception {
        String url = "odata/detailGroupBulletin?$format=json";
        JSONObject params = new JSONObject();
        params.put("bulletinId", bulletinId);
        JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.POST, params, null);
        // The result is read from the "detailGroupBulletin" field of the response.
        JSONObject getEsServiceList = new JSONObject(d.getString("detailGroupBulletin"));
        DataResult<String> dataResult = new DataResult<String>();
        dataResult.init(getEsServiceList);
        if(dataResult.isS())
        {
            // getR() holds the bulletin as a JSON string; it is parsed, and ModelHelper.fill
            // copies its fields onto a new, unsaved BulletinModel.
            JSONObject jsonObject = new JSONObject(dataResult.getR());
            BulletinModel model = new BulletinModel();
            ModelHelper.fill(model, jsonObject);
            return model;
        }
        else {
            throw new CustomException(dataResult.getM());
        }
    }

    public static List<DAccountModel> getAccounts() throws Exception
    {
        List<DAccountModel> data = new ArrayList<DAccountModel>();
        // The rows come back under "results"; each one is mapped with Gson straight onto
        // DAccountModel.
        String url = "odata/$query?q=getServiceNos&$inlinecount=allpages&x$verbose=1";
        JSONArray jsonArray = HttpRequestClient.doRequest(url).getJSONArray("results");
        int len = jsonArray.length();
        for(int i = 0; i < len ;i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            DAccountModel model = GsonFactory.getGson().fromJson(jsonObject.toString(), DAccountModel.class);
            // Only accounts with isTerminalShow() true are kept, so the list may be empty even
            // when the server returns rows.
            if(model.isTerminalShow()){
                data.add(model);
            }
        }
        return data;
    }

    public static void setAccountNoDisturbing(String accountId, boolean value) throws Exception
    {
        JSONObject  params = new JSONObject();
        params.put("serviceId", accountId);
        // The flag is sent as the string "1" for true and "0" for false.
        params.put("notifySetting", value ? "1" : "0");
        // Uses the longer doRequest overload, and reads its answer from the "setServicNoNotify"
        // field.
        JSONObject d = HttpRequestClient.doRequest("odata/setServicNoNotify?$format=json", HttpRequest.HttpType.POST, params, null,3, null, true);
        DataResult<Object> dataResult = new DataResult<>(d.getString("setServicNoNotify"));
        if(!dataResult.isS()){
            // Failure here raises ServiceSMRException, while the other methods in this class raise
            // CustomException or Exception.
            throw new ServiceSMRException(dataResult.getM());
        }
    }

    public static DAccountModel attentAccount(String accountId) throws Exception
    {
        // Type 3 is passed as the account type. The remote follow must succeed first, because
        // remoteAttent throws on failure and so skips the local save.
        ContactBusiness.remoteAttent(3, accountId);
        // syncAccountData provides the local account copy, which is then marked as followed and
        // saved.
        DAccountModel accountModel = ModuleApiManager.getContactApi().syncAccountData(accountId);
        accountModel.setFollow(true);
        accountModel.save();
        // A class-wide change notice, so observers of any DAccountModel reload, not only observers
        // of this account.
        Model.notifyDChange(DAccountModel.class);
        return accountModel;
    }

    /**
     * The remote call throws when the request fails or the server reports failure, which stops
     * the local update.
     */
    public static void unAttentAccount(String accountId) throws Exception
    {
        ContactBusiness.remoteUnAttent(3, accountId);
        // The account may not be cached locally. In that case there is nothing to update, but the
        // change notice is still sent.
        DAccountModel accountModel = DAccountModel.getById(accountId);
        if(accountModel != null) {
            accountModel.setFollow(false);
            accountModel.save();
        }
        Model.notifyDChange(DAccountModel.class);
    }


    public static void remoteAttent(int type, String id) throws Exception
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accountType", type);
        jsonObject.put("accountInstanceId", id);
        // The result is read from the "followAccount" field; a failure flag becomes a
        // CustomException with the server message.
        DataResult<JSONObject> dataResult = new DataResult<>(HttpRequestClient.doRequest("odata/followAccount?$format=json", HttpRequest.HttpType.POST, jsonObject, null).getString("followAccount"));
        if(!dataResult.isS()) {
            throw new CustomException(dataResult.getM());
        }
    }

    public static void remoteUnAttent(int type, String id) throws Exception
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accountType", type);
        jsonObject.put("accountInstanceId", id);
        // Mirror of remoteAttent against cancelFollowAccount, with the same body shape and the
        // same error handling.
        DataResult<JSONObject> dataResult = new DataResult<JSONObject>(HttpRequestClient.doRequest("odata/cancelFollowAccount?$format=json", HttpRequest.HttpType.POST, jsonObject, null).getString("cancelFollowAccount"));
        if(!dataResult.isS()) {
            throw new CustomException(dataResult.getM());
        }
    }


    public static void remoteFavorite(int type, String[] ids) throws Exception 
    {
        JSONObject jsonObject = new JSONObject();
        JSONArray xingbiaoUsers = new JSONArray();
        // Each id becomes its own entry with the same type; ids {"a","b"} with type 1 give
        // [{"instanceType":1,"instanceId":"a"},{"instanceType":1,"instanceId":"b"}].
        for(String id : ids){
            JSONObject item = new JSONObject();
            item.put("instanceType", type);
            item.put("instanceId", id);
            xingbiaoUsers.put(item);
        }
        jsonObject.put("markedUsers", xingbiaoUsers.toString());
        // The response is not read, so unlike the follow calls no DataResult check follows.
        HttpRequestClient.doRequest("odata/createMarkedUsers?$format=json", HttpRequest.HttpType.POST, jsonObject, null,3, null, true);
    }

    public static void remoteUnFavorite(int type, String[] ids) throws Exception 
    {
        JSONObject jsonObject = new JSONObject();
        JSONArray xingbiaoUsers = new JSONArray();
        // Unlike remoteFavorite, all ids share one entry: ids {"a","b"} with type 1 give
        // [{"instanceType":1,"instanceIds":["a","b"]}].
        JSONObject typeObject = new JSONObject();
        typeObject.put("instanceType", type);
        JSONArray xingbiaoInstanceIds = new JSONArray();
        // The array is attached before it is filled; org.json keeps the reference, so ids added
        // later still appear in the output.
        typeObject.put("instanceIds", xingbiaoInstanceIds);
        for(String id : ids){
            xingbiaoInstanceIds.put(id);
        }
        xingbiaoUsers.put(typeObject);
        jsonObject.put("markedUsers", xingbiaoUsers.toString());
        HttpRequestClient.doRequest("odata/deleteMarkedUsers?$format=json", HttpRequest.HttpType.POST, jsonObject, null,3, null, true);
    }

    public static boolean isGroupOwner(DGroupModel groupModel){
        // equals is called on the owner id, so the group must have a non-null owner id and a user
        // must be logged in.
        return groupModel.getOwnerId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
    }

    public static boolean isGroupAdmin(DGroupModel groupModel){
        // The admin test is delegated to the group model, using the logged-in user's id.
        return groupModel.isAdmin(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
    }

    public static DUserModel fetchOutPublishedMemberToLocal(String friendCode, String userId) throws Exception
    {
        JSONObject param = new JSONObject();
        param.put("friendCode", friendCode);
        // A single user id is sent under the plural key "userIds".
        param.put("userIds", userId);
        JSONObject d = HttpRequestClient.doRequest("odata/fetchOutPublishedMemberToLocal?$format=json", HttpRequest.HttpType.POST, param, null);
        DataResult<JSONArray> dataResult = new DataResult<JSONArray>(d.getString("fetchOutPublishedMemberToLocal"));
        if(!dataResult.isS()) {
            throw new Exception(dataResult.getM());
        }
        // After the server accepts the fetch, a full user sync runs so that the member is stored
        // locally before it is looked up.
        if(!ModuleApiManager.getContactApi().syncUserData()) {
            throw new Exception("同步数据失败！");
        }
        // The lookup is by company code and user id, so the same user id under another company is
        // not matched.
        DUserModel userModel = DUserModel.getByCompany(friendCode, userId);
        if(userModel == null) {
            // Thrown when the sync succeeded but did not bring in the requested member.
            throw new Exception("找不到该同步数据！");
        }
        return userModel;
    }


    public static void clearUam(JSONObject jsonObject) throws JSONException
    {
        // Without "notExistObjects" or its "User" key, nothing is deleted; the method is a no-op.
        if(jsonObject.has("notExistObjects")){
            JSONObject notExistObjects = jsonObject.getJSONObject("notExistObjects");
            if(notExistObjects.has("User")){
                JSONArray userIds = notExistObjects.getJSONArray("User");
                int len = userIds.length();
                for(int i = 0; i < len; i++)
                {
                    String userId = userIds.getString(i);
                    // One DBFlow delete runs per listed id and removes every local DUserModel row
                    // with that userId.
                    new Delete().from(DUserModel.class).where(DUserModel_Table.userId.eq(userId)).execute();
                }
            }
        }
    }



    public static JSONObject updateGroup(DGroupModel groupModel, List<String> addUsers, List<String> removeUsers) throws Exception
    {
        DataResult<String> dataResult = new DataResult<String>();
        // A fallback failure message is set before init runs.
        dataResult.setM("操作失败！");
        String url = "odata/updateGroup?$format=json";
        JSONObject param = new JSONObject();
        JSONObject groupWrap = new JSONObject();
        JSONObject group = new JSONObject();
        JSONArray users = new JSONArray();
        // The inner group object and users array are attached empty and filled afterwards;
        // org.json keeps the references, so the later puts are serialized.
        groupWrap.put("group", group);
        groupWrap.put("users", users);
        group.put("groupId", groupModel.getGroupId());
        group.put("name", groupModel.getName());
        // The local notes field is sent under the server key "memo".
        group.put("memo", groupModel.getNotes());
        group.put("icon", groupModel.getAvatar());
        group.put("isPublic", groupModel.isPublic());

        if(addUsers != null) {
            for(String id : addUsers) {
                JSONObject userObject = new JSONObject();
                userObject.put("userId", id);
                userObject.put("action", "add");
                // Additions are queued before removals. With add [u1] and remove [u2], users is
                // [{"userId":"u1","action":"add"},{"userId":"u2","action":"del"}].
                users.put(userObject);
            }
        }
        if(removeUsers != null) {
            for(String id : removeUsers) {
                JSONObject userObject = new JSONObject();
                userObject.put("userId", id);
                userObject.put("action", "del");
                users.put(userObject);
            }
        }
        // The wrapper is sent as a string under "group", and the whole body goes out as a string
        // in a PUT.
        param.put("group", groupWrap.toString());
        dataResult.init(HttpRequestClient.doRequest(url, HttpRequest.HttpType.PUT, param.toString(),null).getString("updateGroup"));
        if(dataResult.isS())
        {
            // The broadcast is sent only on success, before the result string is parsed and
            // returned.
            DGroupModel.sendGroupChangedBroadcast(groupModel.getGroupId());
            return new JSONObject(dataResult.getR());
        }
        else
            throw new CustomException(dataResult.getM());

    }


    public static DGroupModel createGroup(ArrayList<SelectorModel> selectedList) throws Exception
    {
        ArrayList<String> names = new ArrayList<String>();
        for(SelectorModel selectorModel : selectedList)
        {
            // The check runs before each add, so at most the first three names are used; five
            // picks A to E give the group name "A,B,C".
            if(names.size() == 3)
                break;
            names.add(selectorModel.getName());
        }

        Properties params = new Properties();
        params.put("groupName", ArrayUtil.join(names, ","));
        // This stores an Integer. Properties.getProperty returns the default for non-String
        // values, so the overload below reads "0" through its default.
        params.put("isPublic", 0);
        return createGroup(selectedList, params, false);
    }

    public static DGroupModel createGroup(ArrayList<SelectorModel> selectedList, Properties params, boolean isThirdGroup) throws Exception
    {
        try{
            DataResult<String> dataResult = new DataResult<String>();
            // The id comes from the login user model and decides which selected member gets the
            // owner role.
            String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getUserId();
            List<DGroupUserRelationModel> newRelaGroupDUserModels = new ArrayList<DGroupUserRelationModel>();
            String url = "odata/createGroup?$format=json";
            JSONObject param = new JSONObject();
            JSONObject group = new JSONObject();
            JSONArray users = new JSONArray();
            param.put("group", group);
            param.put("users", users);
            // Missing properties fall back to "0" for isPublic and "未命名群组" for the name.
            group.put("isPublic", params.getProperty("isPublic", "0"));
            group.put("type", 1);
            group.put("isThirdGroup", isThirdGroup ? 1 : 0);
            group.put("owner", loginUserId);
            group.put("name", params.getProperty("groupName", "未命名群组"));
            DGroupUserRelationModel m;
            for(SelectorModel selectorModel : selectedList)
            {
                m = new DGroupUserRelationModel();
                m.setUserId(selectorModel.getId());
                // The isOwner and isAdmin flags sent below are read back from this relation after
                // its role is set, so the JSON matches the locally saved relation.
                m.setMemberRole(loginUserId.equals(selectorModel.getId()) ? 2 : 0);	//设置群主
                m.setName(selectorModel.getName());
                newRelaGroupDUserModels.add(m);
                JSONObject userObject = new JSONObject();
                userObject.put("userId", m.getUserId());
                userObject.put("isOwner", m.isOwner());
                userObject.put("isAdmin", m.isAdmin());
                users.put(userObject);
            }
            List<FormItem> formItems = new ArrayList<>();
            // The whole request is one form field named "group", holding the serialized JSON, and
            // is sent as a FORM request.
            formItems.add(new StringFormItem("group", param.toString()));
            JSONObject d = HttpRequestClient.doRequest(url, HttpRequest.HttpType.FORM, formItems, null);
            dataResult.init(d.getString("createGroup"));
            if(dataResult.isS())
            {
                DGroupModel groupModel = null;
                // The group, its relations and the clearUam deletions commit together.
                // setTransactionSuccessful is reached only if all succeed, and endTransaction in
                // finally closes the transaction either way.
                ActiveAndroid.beginTransaction();
                try
                {
                    JSONObject createGroup = new JSONObject(dataResult.getR());
                    groupModel = GsonFactory.getGson().fromJson(createGroup.toString(), DGroupModel.class);
                    groupModel.save();
                    for(DGroupUserRelationModel groupUserRelationModel : newRelaGroupDUserModels)
                    {
                        // Relations get their group id only now, because the server assigns it in
                        // the createGroup result.
                        groupUserRelationModel.setGroupId(groupModel.getGroupId());
                        groupUserRelationModel.save();
                    }
                    clearUam(createGroup);
                    ActiveAndroid.setTransactionSuccessful();
                    // The broadcast goes out after the transaction is marked successful but before
                    // endTransaction runs in finally.
                    DGroupModel.sendGroupChangedBroadcast(groupModel.getGroupId());
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    throw e;
                }
                finally {
                    ActiveAndroid.endTransaction();
                }
                return groupModel;
            }
            else
                throw new CustomException(dataResult.getM());
        }
        catch (Exception e)
        {
            // Any failure, including the CustomException for a server error, is logged and
            // rethrown unchanged to the caller.
            e.printStackTrace();
            throw e;
        }
    }
}
