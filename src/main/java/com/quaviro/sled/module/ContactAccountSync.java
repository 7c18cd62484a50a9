/*
 * Syncs service accounts (DAccountModel) from the server into the local database under
 * ContactApi.SYNC_LOCK, the same lock ContactApi holds. The listener-based syncAccountData is the
 * login-aware entry point that wraps updateAccountData. updateAccountData replaces the
 * followed-account list in one transaction and then fetches any required accounts that are
 * missing. The accountId overload fetches and saves a single account. Every write path also drops
 * the cached avatar when an icon changes and copies the account's no-disturbing flag onto its chat
 * conversation.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DAccountModel_Table;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.Util;
import com.google.gson.extension.GsonFactory;
import com.raizlabs.android.dbflow.sql.language.Update;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAccountSync {

    public static boolean syncAccountData(ContactApi.DataSyncListener dataSyncListener) {
        // A default listener replaces null so updateAccountData can report progress without null
        // checks.
        if(dataSyncListener == null){
            dataSyncListener = new ContactApi.DataSyncListener();
        }

        // Java monitors are reentrant, so the nested lock taken inside updateAccountData does not
        // block this thread.
        synchronized (ContactApi.SYNC_LOCK) {

            boolean result = false;
            IAuthApi api = ModuleApiManager.getAuthApi();
            String userId = null;
            // Without login info nothing is synced and the result stays false.
            if(api.getLoginInfo() != null){
                userId = api.getLoginInfo().getUserId();

                //同步账号数据
                result = updateAccountData(dataSyncListener);

                // If the user logged out or switched accounts while syncing, the result is forced
                // to false; for example, "A" before and null login info after gives false.
                if(api.getLoginInfo() == null || !api.getLoginInfo().getUserId().equals(userId))
                {
                    result = false;
                }
            }

            return result;
        }
    }

    public static DAccountModel syncAccountData(String accountId) throws Exception {

        synchronized (ContactApi.SYNC_LOCK) {

            JSONObject params = new JSONObject();
            params.put("terminalType", 1);
            params.put("accountId", accountId);

            // Server errors arrive inside the response body, not as exceptions: the wrapped
            // result's success flag is checked and its message is thrown when the flag is false.
            JSONObject jsonObject = HttpRequestClient.doRequest("odata/getServiceNo?$format=json", HttpRequest.HttpType.POST, params, null);

            DataResult<JSONObject> result = new DataResult<JSONObject>(jsonObject.getString("getServiceNo"));

            if(!result.isS())
                throw new Exception(result.getM());

            JSONObject data = result.getR();
            DAccountModel accountModel = GsonFactory.getGson().fromJson(data.toString(), DAccountModel.class);
            DAccountModel oldModel = DAccountModel.getById(accountModel.getAccountId());
            String oldIcon;
            if(oldModel != null){
                oldIcon = oldModel.getIcon();
            } else {
                oldIcon = null;
            }
            // A changed icon invalidates the cached avatar so the new one is loaded; a new account
            // has a null old icon.
            if(!StringUtil.isEqualsNoCaseEmptyOrNull(oldIcon, accountModel.getIcon())){
                ContactAvatarManager.getInstance().remove(5, accountModel.getAccountId());
            }

            // Unlike the bulk path, this save happens regardless of the deleted or enabled flags.
            accountModel.save();

            DChatConversationModel dChatConversationModel = ChatConversationManager.getInstance().find(accountModel.getAccountId());
            if(dChatConversationModel != null){
                // Chat notifications for the conversation follow the account's no-disturbing
                // setting.
                dChatConversationModel.setNoNotify(accountModel.isNoDisturbing());
            }

            return accountModel;
        }
    }

    public static boolean updateAccountData(ContactApi.DataSyncListener dataSyncListener){

        synchronized (ContactApi.SYNC_LOCK) {
            JSONArray array = null;
            JSONObject jsonObject;
            boolean result;

            try {
                LogPrint.error("CONTACT_SYNC_TAG", "UPDATE_ACCOUNT");

                long begin = System.currentTimeMillis();

                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_BEGIN:" + System.currentTimeMillis());

                // Fetches the full list of followed service accounts; any failure here or the
                // false success flag below jumps to the outer catch and returns false.
                JSONObject respObj = HttpRequestClient.doRequest("odata/getAttentServiceNos?terminalType=1&$format=json", HttpRequest.HttpType.GET, null, null);

                long httpEndTime = System.currentTimeMillis();

                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_END:" + System.currentTimeMillis());
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_TIME:" + (httpEndTime - begin));

                DataResult<JSONArray> dataResult = new DataResult<JSONArray>(respObj.getString("getAttentServiceNos"));

                if(!dataResult.isS())
                    throw new Exception(dataResult.getM());

                array = dataResult.getR();
                //写入数据库

                try {

                    long dbBeginTime = System.currentTimeMillis();
                    long dbEndTime;
                    int completeCount = 0;
                    int totalCount = array.length();

                    LogPrint.error("CONTACT_SYNC_TAG", "DB_BEGIN:" + System.currentTimeMillis());
                    // All list writes share one transaction: first every local account is marked
                    // not followed, then each returned one is marked followed again, so accounts
                    // missing from the response stay stored but unfollowed.
                    ActiveAndroid.beginTransaction();//准备写入数据库

                    new Update<DAccountModel>(DAccountModel.class)
                            .set(DAccountModel_Table.isFollow.eq(false)).execute();

                    for (int i = 0, len = array.length(); i < len; ++i) {
                        jsonObject = array.getJSONObject(i);
                        // An existing row is reused and filled from the JSON, so its old icon can
                        // be compared with the new one.
                        DAccountModel oldModel = DAccountModel.getById(jsonObject.getString("accountId"));
                        DAccountModel dAccountModel = null;
                        if (oldModel == null) {
                            dAccountModel = new DAccountModel();
                        } else {
                            dAccountModel = oldModel;
                        }
                        String oldIcon = dAccountModel.getIcon();
                        ModelHelper.fill(dAccountModel, jsonObject);
                        if(!StringUtil.isEqualsNoCaseEmptyOrNull(oldIcon, dAccountModel.getIcon())){
                            ContactAvatarManager.getInstance().remove(5, dAccountModel.getAccountId());
                        }
                        dAccountModel.setFollow(true);


                        // Only accounts that are not deleted and still enabled are saved and
                        // counted; the others are removed locally. With 10 entries of which 2 are
                        // disabled, progress ends at Util.getProgress(8, 10), because the total
                        // counts every entry.
                        if (!dAccountModel.isDeleted() && dAccountModel.isEnabled()) {
                            dAccountModel.save();

                            final DChatConversationModel dChatConversationModel = ChatConversationManager.getInstance().find(dAccountModel.getAccountId());
                            if(dChatConversationModel != null){
                                dChatConversationModel.setNoNotify(dAccountModel.isNoDisturbing());
                            }

                            completeCount++;
                            dataSyncListener.onChanged(String.format("正在同步服务号数据...%s%%", Util.getProgress(completeCount,  totalCount)));
                        } else {
                            dAccountModel.delete();
                        }
                    }
                    // If anything throws before this line, the transaction is never marked
                    // successful, endTransaction in the finally block rolls it back, and the
                    // method returns false.
                    ActiveAndroid.setTransactionSuccessful();//写入数据库成功
                    Model.notifyDChange(DAccountModel.class);
                    dbEndTime = System.currentTimeMillis();
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_END:" + System.currentTimeMillis());
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_TIME:" + (dbEndTime - dbBeginTime));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                    return result;
                } finally {
                    ActiveAndroid.endTransaction();//写入DB结束
                }

                //必需的服务号在本地不存在时，单独获取
                boolean isRequire = false;
                // Both accounts must exist locally; if either is missing after the bulk sync, the
                // full account list is queried and every entry whose code matches either one is
                // saved, outside the transaction.
                String[] requireAccounts = {"SysMessage", "BlogMessage"};
                for(String requireAccount : requireAccounts){
                    if(!DAccountModel.isExistsWithCode(requireAccount)){
                        isRequire = true;
                        break;
                    }
                }

                if(isRequire){
                    respObj = HttpRequestClient.doRequest("odata/$query?q=getServiceNos&$inlinecount=allpages&x$verbose=1", HttpRequest.HttpType.GET, null, null);
                    JSONArray results = respObj.getJSONArray("results");
                    for(int i = 0, len = results.length(); i < len; ++i){
                        JSONObject account = results.getJSONObject(i);
                        account.getString("accountId");
                        String code = account.getString("code");
                        if(ArrayUtil.indexOf(requireAccounts, code) != -1){
                            DAccountModel model = GsonFactory.getGson().fromJson(account.toString(), DAccountModel.class);
                            // The same deleted and enabled filter as the bulk path applies, but
                            // rejected entries are simply skipped, since nothing local needs
                            // removing.
                            if (!model.isDeleted() && model.isEnabled()) {
                                model.save();
                                final DChatConversationModel dChatConversationModel = ChatConversationManager.getInstance().find(model.getAccountId());
                                if(dChatConversationModel != null){
                                    dChatConversationModel.setNoNotify(model.isNoDisturbing());
                                }
                            }
                        }
                    }
                }

                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

            return result;
        }
    }
}
