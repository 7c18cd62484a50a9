/*
 * Refreshes the local list of friend companies from the server while holding ContactApi.SYNC_LOCK.
 * syncFriendCompanyData requires a logged-in user, runs updateFriendCompanyData, and reports
 * failure if the login is gone or belongs to a different user afterwards. updateFriendCompanyData
 * downloads the list, then in one ActiveAndroid transaction deletes every stored
 * FriendCompanyModel and saves each downloaded row. It sends a progress message to the listener
 * after each row and a change notification for the table once the transaction is marked
 * successful. Errors are caught and returned as false.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.FriendCompanyModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFriendCompanySync {

    public static boolean syncFriendCompanyData(ContactApi.DataSyncListener syncListener) {
        // A null listener is replaced with a default DataSyncListener, so the progress calls
        // further down need no null checks.
        if (syncListener == null)
            syncListener = new ContactApi.DataSyncListener();
        synchronized (ContactApi.SYNC_LOCK) {
            boolean isSuccess = true;
            IAuthApi authApi = ModuleApiManager.getAuthApi();
            if (authApi.getLoginInfo() != null) {
                // The user id is captured before the update so that a logout or account switch
                // during the sync can be detected afterwards. In that case the downloaded data is
                // still written, but the method returns false.
                String uid = authApi.getLoginInfo().getUserId();
                isSuccess = isSuccess && updateFriendCompanyData(syncListener);
                if (authApi.getLoginInfo() == null || !authApi.getLoginInfo().getUserId().equals(uid))
                    isSuccess = false;
            }
            else
                isSuccess = false;
            return isSuccess;
        }
    }

    //更新企业
    public static boolean updateFriendCompanyData(ContactApi.DataSyncListener syncListener) {
        // The lock is reentrant when already held by syncFriendCompanyData, and it still gives
        // direct callers exclusive access against other syncs.
        synchronized (ContactApi.SYNC_LOCK) {
            try {
                LogPrint.error("CONTACT_SYNC_TAG", "UPDATE_COMPANY");
                long httpBeginTime = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_BEGIN:" + System.currentTimeMillis());
                JSONObject d = HttpRequestClient.doRequest("odata/getEnterpriseFriends?$format=json", HttpRequest.HttpType.GET, null, null);
                long httpEndTime = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_END:" + System.currentTimeMillis());
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_TIME:" + (httpEndTime - httpBeginTime));
                // The payload arrives as a string under getEnterpriseFriends. A missing key or a
                // failed result throws and returns false before the local table is changed.
                DataResult<JSONArray> result = new DataResult<JSONArray>(d.getString("getEnterpriseFriends"));
                if (!result.isS())
                    throw new Exception(result.getM());
                JSONArray array = result.getR();
                try {
                    long dbBeginTime = System.currentTimeMillis();
                    JSONObject row;
                    int count = array.length();
                    int progress = 0;
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_BEGIN:" + System.currentTimeMillis());
                    ActiveAndroid.beginTransaction();
                    // Every stored friend company is deleted, not just a subset, so after a commit
                    // the table mirrors the server list. If a later row fails, the delete is
                    // rolled back together with the inserts.
                    new Delete().from(FriendCompanyModel.class).execute();
                    count = array.length();
                    for (int i = 0; i < count; i++) {
                        row = array.getJSONObject(i);
                        FriendCompanyModel model = new FriendCompanyModel();
                        model.loadFromJSONObject(row);
                        model.save(false);
                        progress++;
                        // With 4 rows, the listener is called four times, after the 1st through
                        // 4th saves, passing progress and count to Util.getProgress. The %% in the
                        // format produces a literal percent sign after the returned value.
                        syncListener.onChanged(String.format("正在同步企业数据...%s%%", Util.getProgress(progress, count)));
                    }
                    ActiveAndroid.setTransactionSuccessful();
                    // The change notification is sent once the transaction is marked successful
                    // but before endTransaction in the finally block commits it.
                    Model.notifyChange(FriendCompanyModel.class);
                    long dbEndTime = System.currentTimeMillis();
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_END:" + System.currentTimeMillis());
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_TIME:" + (dbEndTime - dbBeginTime));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                finally {
                    // endTransaction runs on every path. When setTransactionSuccessful was not
                    // reached, it discards both the delete and the inserts.
                    ActiveAndroid.endTransaction();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }
}
