/*
 * Pulls user-organisation relations from ContactService into the local table, choosing a full load
 * or an incremental update from what is stored. Counting, requesting and writing all happen inside
 * the SYNC_LOCK block, so syncs that share that lock do not interleave. The writes run in one
 * ActiveAndroid transaction, and progress is reported after each relation. The method returns true
 * on success and false when any step throws.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DUserOrgRelationModel;
import com.quaviro.sled.model.DUserOrgRelationModel_Table;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Util;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.List;

import rx.extension.RxHelper;

/**
 * Syncs which users belong to which organizations (DUserOrgRelationModel) under
 * ContactApi.SYNC_LOCK: all relations when none is stored, else those changed since the newest
 * stored lastUpdatedDate (a relation with isDeleted is removed).
 */
public class ContactUserOrgRelationSync {

    public static boolean syncData(ContactApi.DataSyncListener listener) {
        // A null listener is replaced by a plain DataSyncListener, so the loop can call onChanged
        // without null checks.
        ContactApi.DataSyncListener l = listener != null ? listener : new ContactApi.DataSyncListener();
        synchronized (ContactApi.SYNC_LOCK) {
            try {
                long count = new Select(Method.count()).from(DUserOrgRelationModel.class).count();
                // An empty table always leads to a full load, including a table left empty by an
                // earlier full sync that received nothing.
                boolean isFull = count == 0;
                DataResult<List<DUserOrgRelationModel>> dataResult;
                if (isFull) {
                    LogPrint.error("CONTACT_SYNC_TAG", "INIT_USER_ORG_RELATION");
                    dataResult = RxHelper.getNextFirstResult(ContactService.InstanceLongTerm.getUsersOrgRelations());
                } else {
                    LogPrint.error("CONTACT_SYNC_TAG", "UPDATE_USER_ORG_RELATION");
                    // The newest stored lastUpdatedDate is the lower bound sent with the
                    // incremental request.
                    long lastUpdatedDate = new Select(Method.max(DUserOrgRelationModel_Table.lastUpdatedDate)).from(DUserOrgRelationModel.class).count();
                    dataResult = RxHelper.getNextFirstResult(ContactService.InstanceLongTerm.getLatestUpdatedUsersOrgRelations(lastUpdatedDate));
                }
                List<DUserOrgRelationModel> relations = dataResult.getR();
                // A null list from the server counts as zero relations. A full load then still
                // clears the table.
                int n = relations == null ? 0 : relations.size();
                ActiveAndroid.beginTransaction();
                try {
                    if (isFull) {
                        // On a full load only, the stored relations are removed first, so
                        // relations the server no longer lists do not survive.
                        new Delete().from(DUserOrgRelationModel.class).execute();
                    }
                    for (int i = 0; i < n; i++) {
                        DUserOrgRelationModel model = relations.get(i);
                        if (model.isDeleted()) {
                            model.delete();
                        } else {
                            model.save();
                        }
                        // Progress is relation i + 1 of n, for example the 50th of 200, formatted
                        // by Util.getProgress; %% prints a literal percent sign.
                        l.onChanged(String.format("正在同步部门人员数据...%s%%", Util.getProgress(i + 1, n)));
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } finally {
                    ActiveAndroid.endTransaction();
                }
                // Reached only after the transaction block has finished without throwing.
                Model.notifyDChange(DUserOrgRelationModel.class);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
