/*
 * Keeps the local group and group-membership tables in step with the server.
 * syncGroupData(listener) checks login, then runs a full load when the group table is empty and an
 * incremental load otherwise. Both loads fetch the two server lists first and then write them in
 * one ActiveAndroid transaction, copying each group's no-disturbing flag onto its chat
 * conversation. syncGroupData(groupId) refreshes a single group and its members in the same way
 * and then broadcasts the change. Every public method holds ContactApi.SYNC_LOCK for its whole
 * run, and updateGroupUserRelationForMe, which applies membership rows in the incremental and
 * single-group paths, can also delete a group.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DChatConversationModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupModel_Table;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.model.DGroupUserRelationModel_Table;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.Util;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.extension.RxHelper;
import rx.functions.Func1;

public class ContactGroupSync {

    /**
     * Returns false without touching the database when no user is logged in. The count of stored
     * groups picks the path: 0 rows means a full load and any other count an incremental one, so
     * once a full load has stored rows, later calls go incremental.
     */
    public static boolean syncGroupData(final ContactApi.DataSyncListener listener) {
        boolean successed = true;
        ContactApi.DataSyncListener l = listener != null ? listener : new ContactApi.DataSyncListener();
        // The called methods lock SYNC_LOCK again; Java monitors are re-entrant, so the nested
        // synchronized blocks on the same thread do not deadlock.
        synchronized (ContactApi.SYNC_LOCK) {
            IAuthApi authApi = ModuleApiManager.getAuthApi();
            if(authApi.getLoginInfo() != null) {
                String userId = authApi.getLoginInfo().getUserId();
                long userCount = new Select(Method.count()).from(DGroupModel.class).count();
                if(userCount == 0) {//全量更新数据
                    successed &= initGroupDataFirst(l);
                } else {
                    successed &= updateGroupData(l);
                }
                return successed;
            }
        }
        return false;
    }

    /**
     * Replaces both tables with the server's full lists. Returns true only after the transaction
     * has been marked successful; a network error, a null list or a failed save is printed and
     * gives false.
     */
    public static boolean initGroupDataFirst(final ContactApi.DataSyncListener listener) {
        final ContactApi.DataSyncListener l = listener != null ? listener : new ContactApi.DataSyncListener();
        synchronized (ContactApi.SYNC_LOCK) {
            try {
                LogPrint.error("CONTACT_SYNC_TAG", "INIT_GROUP");
                long t, t1 = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_BEGIN:"+ System.currentTimeMillis());
                // getR() pulls the payload list out of each DataResult, so the observables emit
                // plain model lists.
                Observable<List<DGroupModel>> groupDataObservable = ContactService.Instance.getContextGroups()
                        .flatMap(new Func1<DataResult<List<DGroupModel>>, Observable<List<DGroupModel>>>() {
                            @Override
                            public Observable<List<DGroupModel>> call(DataResult<List<DGroupModel>> dataResult) {
                                return Observable.just(dataResult.getR());
                            }
                        });
                Observable<List<DGroupUserRelationModel>> groupUserDataObservable = ContactService.Instance.getContextGroupsUsers()
                        .flatMap(new Func1<DataResult<List<DGroupUserRelationModel>>, Observable<List<DGroupUserRelationModel>>>() {
                            @Override
                            public Observable<List<DGroupUserRelationModel>> call(DataResult<List<DGroupUserRelationModel>> dataResult) {
                                return Observable.just(dataResult.getR());
                            }
                        });
                // Both server lists are fetched before the transaction begins, so no transaction
                // is open while the requests run.
                List<DGroupModel> groupList = RxHelper.getNextFirstResult(groupDataObservable);
                List<DGroupUserRelationModel> groupUserRelationList = RxHelper.getNextFirstResult(groupUserDataObservable);
                t = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_END:"+ System.currentTimeMillis());
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_TIME:"+ (t - t1));

                int i = 0,n=0;
                try {
                    t1 = System.currentTimeMillis();
                    n = groupList.size();
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_BEGIN:"+ System.currentTimeMillis());
                    ActiveAndroid.beginTransaction();
                    // Both tables are emptied inside the transaction, so entries the server omits or
                    // marks deleted disappear locally, and a failed sync keeps the old rows.
                    new Delete().from(DGroupModel.class).execute();
                    new Delete().from(DGroupUserRelationModel.class).execute();

                    // Rows flagged deleted are skipped. i counts saved rows only, while n is the
                    // full list size: with 4 groups of which 1 is deleted, progress is reported
                    // for i = 1, 2, 3 against n = 4.
                    for (DGroupModel model : groupList) {
                        if(!model.isDeleted()) {
                            model.save();
                            // Only conversations that already exist locally get the group's
                            // no-disturbing flag copied into their no-notify setting; a group
                            // without one is saved with no conversation change.
                            DChatConversationModel conv = ChatConversationManager.getInstance().find(model.getGroupId());
                            if(conv != null) {
                                conv.setNoNotify(model.isNoDisturbing());
                            }
                            i++;
                            l.onChanged(String.format("正在同步群组数据...%s%%", Util.getProgress(i, n)));
                        }
                    }

                    // The counters restart so the membership phase reports its own progress from
                    // zero.
                    i = 0;
                    n = groupUserRelationList.size();
                    for (DGroupUserRelationModel model : groupUserRelationList) {
                        if(!model.isDeleted()) {
                            model.save();
                            i++;
                            l.onChanged(String.format("正在同步群组成员数据...%s%%", Util.getProgress(i, n)));
                        }
                    }

                    // Marks the work for commit; the transaction is actually ended in the finally
                    // block, which runs after the return value is set.
                    ActiveAndroid.setTransactionSuccessful();
                    Model.notifyDChange(DGroupModel.class);
                    Model.notifyDChange(DGroupUserRelationModel.class);

                    t = System.currentTimeMillis();
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_END:"+ System.currentTimeMillis());
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_TIME:"+ (t - t1));
                    return true;
                } catch (Exception e) {
                    // A failure after beginTransaction leaves the transaction unmarked, so
                    // endTransaction in finally rolls it back and the method falls through to
                    // return false.
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Applies only server changes on top of the existing rows: deleted groups are removed by id,
     * other groups are saved, and membership rows pass through updateGroupUserRelationForMe. No
     * progress is reported on this path.
     */
    public static boolean updateGroupData(final ContactApi.DataSyncListener listener) {
        final ContactApi.DataSyncListener l = listener != null ? listener : new ContactApi.DataSyncListener();
        synchronized (ContactApi.SYNC_LOCK) {
            try {
                LogPrint.error("CONTACT_SYNC_TAG", "UPDATE_GROUP");
                long t, t1 = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_BEGIN:"+ System.currentTimeMillis());
                // The largest lastUpdatedDate stored for groups is read as a long and passed to
                // the request for changed groups.
                long lastupdateDateLong = new Select(Method.max(DGroupModel_Table.lastUpdatedDate)).from(DGroupModel.class).count();
                Observable<List<DGroupModel>> groupDataObservable = ContactService.Instance.getLatestUpdatedContextGroups(lastupdateDateLong)
                        .flatMap(new Func1<DataResult<List<DGroupModel>>, Observable<List<DGroupModel>>>() {
                            @Override
                            public Observable<List<DGroupModel>> call(DataResult<List<DGroupModel>> dataResult) {
                                return Observable.just(dataResult.getR());
                            }
                        });

                // The variable is reused for the membership table's own largest lastUpdatedDate,
                // so each table is queried from its own point.
                lastupdateDateLong = new Select(Method.max(DGroupUserRelationModel_Table.lastUpdatedDate)).from(DGroupUserRelationModel.class).count();
                Observable<List<DGroupUserRelationModel>> groupUserDataObservable = ContactService.Instance.getLatestUpdatedContextGroupsUsers(lastupdateDateLong)
                        .flatMap(new Func1<DataResult<List<DGroupUserRelationModel>>, Observable<List<DGroupUserRelationModel>>>() {
                            @Override
                            public Observable<List<DGroupUserRelationModel>> call(DataResult<List<DGroupUserRelationModel>> dataResult) {
                                return Observable.just(dataResult.getR());
                            }
                        });
                List<DGroupModel> groupList = RxHelper.getNextFirstResult(groupDataObservable);
                List<DGroupUserRelationModel> groupUserRelationList = RxHelper.getNextFirstResult(groupUserDataObservable);
                t = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_END:"+ System.currentTimeMillis());
                LogPrint.error("CONTACT_SYNC_TAG", "HTTP_TIME:"+ (t - t1));
                try {
                    t1 = System.currentTimeMillis();
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_BEGIN:"+ System.currentTimeMillis());
                    ActiveAndroid.beginTransaction();
                    for (DGroupModel model : groupList) {
                        if(model.isDeleted()) {
                            DGroupModel.delete(model.getGroupId());
                        } else {
                            // Only the avatar column of the stored row is read, so it can be
                            // compared with the incoming avatar before save overwrites it.
                            DGroupModel oldIconModel = new Select(DGroupModel_Table.avatar).from(DGroupModel.class).where(DGroupModel_Table.groupId.eq(model.getGroupId())).querySingle();
                            // A group with no stored row gets no avatar comparison.
                            if(oldIconModel != null) {
                                if(!StringUtil.isEqualsNoCaseEmptyOrNull(model.getAvatar(), oldIconModel.getAvatar())) {
                                    // When the StringUtil comparison reports the two avatars as
                                    // different, ContactAvatarManager's entry for 2 and this group
                                    // id is removed.
                                    ContactAvatarManager.getInstance().remove(2, model.getGroupId());
                                }
                            }
                            model.save();
                            DChatConversationModel conv = ChatConversationManager.getInstance().find(model.getGroupId());
                            if(conv != null) {
                                conv.setNoNotify(model.isNoDisturbing());
                            }
                        }
                    }

                    // Membership rows are applied after groups, so when a deleted row belongs to
                    // the logged-in user, the group saved just above is deleted again.
                    for (DGroupUserRelationModel model : groupUserRelationList) {
                        updateGroupUserRelationForMe(model);
                    }

                    ActiveAndroid.setTransactionSuccessful();
                    Model.notifyDChange(DGroupModel.class);
                    Model.notifyDChange(DGroupUserRelationModel.class);

                    t = System.currentTimeMillis();
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_END:"+ System.currentTimeMillis());
                    LogPrint.error("CONTACT_SYNC_TAG", "DB_TIME:"+ (t - t1));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ActiveAndroid.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Refreshes one group and its member list without a listener, then broadcasts the change for
     * groupId. When the server returns no group, nothing is written, but the broadcast still goes
     * out and true is returned.
     */
    public static boolean syncGroupData(final String groupId) {
        synchronized (ContactApi.SYNC_LOCK) {
            try {
                Observable<DGroupModel> groupDataObservable = ContactService.Instance.getGroupByGroupId(groupId)
                        .map(new Func1<DataResult<DGroupModel>, DGroupModel>() {
                            @Override
                            public DGroupModel call(DataResult<DGroupModel> dDataResult) {
                                return dDataResult.getR();
                            }
                        });
                Observable<List<DGroupUserRelationModel>> groupUserDataObservable = ContactService.Instance.getGroupUsersByGroupId(groupId)
                        .flatMap(new Func1<DataResult<List<DGroupUserRelationModel>>, Observable<List<DGroupUserRelationModel>>>() {
                            @Override
                            public Observable<List<DGroupUserRelationModel>> call(DataResult<List<DGroupUserRelationModel>> dataResult) {
                                return Observable.just(dataResult.getR());
                            }
                        });
                DGroupModel groupModel = RxHelper.getNextFirstResult(groupDataObservable);
                List<DGroupUserRelationModel> groupUserRelationList = RxHelper.getNextFirstResult(groupUserDataObservable);
                if(groupModel != null) {
                    // Setting lastUpdatedDate to the epoch keeps this refreshed row from raising
                    // the maximum that updateGroupData sends in its incremental request; the
                    // member rows get the same date below.
                    groupModel.setLastUpdatedDate(new Date(0));
                }
                //更新联系人
                ActiveAndroid.beginTransaction();
                try {
                    if(groupModel != null) {
                        // The stored group and its avatar entry are removed first, so a group the
                        // server now flags deleted stays absent and any other group is saved
                        // fresh.
                        DGroupModel.delete(groupId);
                        ContactAvatarManager.getInstance().remove(2, groupId);
                        if(!groupModel.isDeleted()) {
                            groupModel.save();
                        }
                        // A null member list throws here; the catch returns false, and finally
                        // ends the transaction unmarked, so the delete and save above are rolled
                        // back.
                        for (DGroupUserRelationModel groupUser : groupUserRelationList) {
                            groupUser.setLastUpdatedDate(new Date(0));
                            updateGroupUserRelationForMe(groupUser);
                        }
                    }
                    ActiveAndroid.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    ActiveAndroid.endTransaction();
                }
                //更新消息
                DGroupModel.sendGroupChangedBroadcast(groupId);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Applies one membership row: a deleted row is removed, and when it belongs to the logged-in
     * user the whole group is deleted locally as well; other rows are saved. Requires non-null
     * login info and a non-null user id on the row, otherwise the getLoginInfo() chain or equals
     * throws.
     */
    protected static void updateGroupUserRelationForMe(DGroupUserRelationModel model) {
        if(model.isDeleted()) {
            model.delete();
            if(model.getUserId().equals(ModuleApiManager.getAuthApi().getLoginInfo().getUserId())) {//如果是自己，就更新掉
                DGroupModel.delete(model.getGroupId());
            }
        } else {
            model.save();
        }
    }
}
