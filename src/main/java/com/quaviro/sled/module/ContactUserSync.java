/*
 * Downloads users through a Retrofit call on ContactService, choosing the full list or the changes
 * since the newest stored record. It checks the HTTP status and then the DataResult success flag,
 * and maps each JSON object of the result onto a new DUserModel before saving or deleting it.
 * Everything runs while SYNC_LOCK is held, and the writes share one ActiveAndroid transaction. Any
 * failure, from the request to a bad JSON item, is logged and the method returns false.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.DUserModel_Table;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Util;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Syncs the users of my company and my friends into DUserModel under ContactApi.SYNC_LOCK: all of
 * them when the table is empty (api/user/getUsersAndFriends), else those changed since the newest
 * stored lastUpdatedDate. The answer is a DataResult whose r is the list of users; in an
 * incremental answer a user with isDeleted is removed.
 */
public class ContactUserSync {

    public static boolean syncUserData(ContactApi.DataSyncListener listener) {
        // Falls back to a listener that can be called without null checks.
        ContactApi.DataSyncListener l = listener != null ? listener : new ContactApi.DataSyncListener();
        synchronized (ContactApi.SYNC_LOCK) {
            try {
                long userCount = new Select(Method.count()).from(DUserModel.class).count();
                // Zero stored users selects the full download; any stored user switches to the
                // incremental call.
                boolean isFull = userCount == 0;
                Call<ResponseBody> call;
                if (isFull) {
                    LogPrint.error("CONTACT_SYNC_TAG", "INIT_USER");
                    call = ContactService.InstanceLongTerm.getUsersAndFriends();
                } else {
                    LogPrint.error("CONTACT_SYNC_TAG", "UPDATE_USER");
                    // The largest lastUpdatedDate among stored users marks where the incremental
                    // download starts.
                    long lastUpdatedDate = new Select(Method.max(DUserModel_Table.lastUpdatedDate)).from(DUserModel.class).count();
                    call = ContactService.InstanceLongTerm.getLatestUpdatedUsersAndFriends(lastUpdatedDate);
                }
                // execute runs the request synchronously on the calling thread while the lock is
                // held, so other syncs wait for the network.
                Response<ResponseBody> response = call.execute();
                if (!response.isSuccessful()) {
                    // A non-successful status ends the sync with false through the catch block
                    // below.
                    throw new Exception("sync users: HTTP " + response.code());
                }
                // The body is read into a string once; DataResult parses it, and a false success
                // flag turns its message into the exception.
                String body = response.body().string();
                DataResult<JSONArray> dataResult = new DataResult<JSONArray>(body);
                if (!dataResult.isS()) {
                    throw new Exception(dataResult.getM());
                }
                // A null result list is treated as an empty array, so a full download with no
                // users leaves the table empty.
                JSONArray users = dataResult.getR() == null ? new JSONArray() : dataResult.getR();
                int n = users.length();
                ActiveAndroid.beginTransaction();
                try {
                    if (isFull) {
                        // Clearing before inserting, on a full download only, keeps users the
                        // server no longer returns from lingering.
                        new Delete().from(DUserModel.class).execute();
                    }
                    for (int i = 0; i < n; i++) {
                        JSONObject json = users.getJSONObject(i);
                        DUserModel model = new DUserModel();
                        // A fresh model per JSON object is filled from its keys. The filled
                        // isDeleted flag then decides between delete and save.
                        ModelHelper.fill(model, json);
                        if (model.isDeleted()) {
                            model.delete();
                        } else {
                            model.save();
                        }
                        l.onChanged(String.format("正在同步人员数据...%s%%", Util.getProgress(i + 1, n)));
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                Model.notifyDChange(DUserModel.class);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
