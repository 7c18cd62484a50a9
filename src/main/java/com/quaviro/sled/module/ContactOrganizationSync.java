/*
 * Keeps the local organisation table in step with the server, then runs the user-organisation
 * relation sync. syncOrganizationData runs a full load when the table is empty and an incremental
 * load otherwise. Each load streams the server rows one by one through a TransactionTask that is
 * begun inside flatMap and ended in the subscriber's onCompleted or onError. OObject counters
 * carry progress, and a per-row check against the shared static authApi stops the sync when the
 * user logs out.
 */
package com.quaviro.sled.module;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.quaviro.sled.db.compat.SQLiteDatabaseCompat;
import com.quaviro.sled.db.compat.TransactionTask;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DOrganizationModel_Table;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.Util;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.Method;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class ContactOrganizationSync {

    /**
     * Returns false without syncing when nobody is logged in.
     */
    public static boolean syncOrganizationData(final ContactApi.DataSyncListener listener) {
        boolean successed = true;
        ContactApi.DataSyncListener l = listener != null ? listener : new ContactApi.DataSyncListener();
        synchronized (ContactApi.SYNC_LOCK) {
            IAuthApi authApi = ModuleApiManager.getAuthApi();
            if (authApi.getLoginInfo() != null) {
                String userId = authApi.getLoginInfo().getUserId();
                long userCount = new Select(Method.count()).from(DOrganizationModel.class).count();
                if (userCount == 0) {//全量更新数据 
                    successed &= initOrganizationDataFirst(l);
                } else {
                    successed &= updateOrganizationData(l);
                }
                // &= evaluates its right side even after a false, so the relation sync always runs
                // once the login check passes, and any false result makes the whole call false.
                successed &= ContactUserOrgRelationSync.syncData(l);
                return successed;
            }
        }
        return false;
    }

    /**
     * Read once when the class initialises and shared by the login checks in both subscribers.
     */
    static IAuthApi authApi = ModuleApiManager.getAuthApi();

    /**
     * Full sync empties the table and saves non-deleted rows inside a TransactionTask that opens
     * when the response arrives.
     */
    public static boolean initOrganizationDataFirst(final ContactApi.DataSyncListener listener) {
        synchronized (ContactApi.SYNC_LOCK) {
            try {
                //删除组织列表
                LogPrint.error("CONTACT_SYNC_TAG", "INIT_ORGANIZATION");
                long t, t1 = System.currentTimeMillis();


                // The counters are boxed in OObject so the anonymous subscriber can update them,
                // because captured locals must be effectively final.
                OObject<Long> i = new OObject<>(0l);
                OObject<Long> n = new OObject<>(0l);
                LogPrint.error("CONTACT_SYNC_TAG", "BEGIN:" + System.currentTimeMillis());
                SQLiteDatabaseCompat db = ActiveAndroid.getDatabase();
                TransactionTask transactionTask = db.createTransactionTask();
                ContactService.InstanceLongTerm.getOrganizations()
                        .flatMap(new Func1<DataResult<List<DOrganizationModel>>, Observable<DOrganizationModel>>() {
                            @Override
                            public Observable<DOrganizationModel> call(DataResult<List<DOrganizationModel>> listDataResult) {
                                // n takes the server's getCount, not the list size, so progress is
                                // measured against that reported total.
                                n.set(listDataResult.getCount());
                                // Emptying the table inside the transaction means a rollback
                                // restores the previous rows.
                                transactionTask.beginTransaction();
                                new Delete().from(DOrganizationModel.class).execute();
                                // Observable.from turns the list into one emission per
                                // organisation, each handled by onNext.
                                return Observable.from(listDataResult.getR());
                            }
                        })
                        .subscribe(new Subscriber<DOrganizationModel>() {
                            @Override
                            public void onCompleted() {
                                transactionTask.setTransactionSuccessful();
                                transactionTask.endTransaction();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Ending without setTransactionSuccessful rolls back the delete
                                // and any saves before the error is rethrown.
                                transactionTask.endTransaction();
                                throw new RuntimeException(e);
                            }

                            @Override
                            public void onNext(DOrganizationModel model) {
                                // A logout during the sync throws here; RxJava routes an exception
                                // thrown from onNext to onError, which ends the transaction
                                // unmarked.
                                if (!authApi.isLogin()) {
                                    throw new RuntimeException(new Exception("user cancel!"));
                                }
                                if (!model.isDeleted()) {
                                    model.save();
                                }
                                // i counts every row, deleted ones included: with a server count
                                // of 200, the 50th row reports Util.getProgress(50, 200) whatever
                                // its flag.
                                i.set(i.get() + 1);
                                listener.onChanged(String.format("正在同步部门数据...%s%%",
                                        Util.getProgress(i.get(), n.get())));
                            }
                        });
                // Listeners are told of the change once subscribe returns, and true is returned
                // unless something threw.
                Model.notifyDChange(DOrganizationModel.class);

                t = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "END:" + System.currentTimeMillis());
                LogPrint.error("CONTACT_SYNC_TAG", "TIME:" + (t - t1));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Applies server changes without emptying the table: rows flagged deleted are deleted and the
     * others saved. Progress is counted the same way as in the full sync.
     */
    public static boolean updateOrganizationData(final ContactApi.DataSyncListener listener) {
        synchronized (ContactApi.SYNC_LOCK) {
            try {
                //更新组织列表
                LogPrint.error("CONTACT_SYNC_TAG", "UPDATE_ORGANIZATION");
                // The largest stored lastUpdatedDate, read as a long, is passed to the request for
                // changed organisations.
                long lastupdateDateLong = new Select(Method.max(DOrganizationModel_Table.lastUpdatedDate)).from(DOrganizationModel.class).count();
                long t, t1 = System.currentTimeMillis();


                OObject<Long> i = new OObject<>(0l);
                OObject<Long> n = new OObject<>(0l);
                LogPrint.error("CONTACT_SYNC_TAG", "BEGIN:" + System.currentTimeMillis());
                SQLiteDatabaseCompat db = ActiveAndroid.getDatabase();
                TransactionTask transactionTask = db.createTransactionTask();
                ContactService.InstanceLongTerm.getLatestUpdatedOrganizations(lastupdateDateLong)
                        .flatMap(new Func1<DataResult<List<DOrganizationModel>>, Observable<DOrganizationModel>>() {
                            @Override
                            public Observable<DOrganizationModel> call(DataResult<List<DOrganizationModel>> listDataResult) {
                                n.set(listDataResult.getCount());
                                // Unlike the full sync, nothing is deleted in bulk here; each row
                                // is applied on its own in onNext.
                                transactionTask.beginTransaction();
                                return Observable.from(listDataResult.getR());
                            }
                        })
                        .subscribe(new Subscriber<DOrganizationModel>() {
                            @Override
                            public void onCompleted() {
                                transactionTask.setTransactionSuccessful();
                                transactionTask.endTransaction();
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Rolls back every change applied so far before rethrowing.
                                transactionTask.endTransaction();
                                throw new RuntimeException(e);
                            }

                            @Override
                            public void onNext(DOrganizationModel model) {
                                // The same per-row login check as in the full sync: a logout stops
                                // the stream and the transaction ends unmarked.
                                if (!authApi.isLogin()) {
                                    throw new RuntimeException(new Exception("user cancel!"));
                                }
                                if (model.isDeleted()) {
                                    model.delete();
                                } else {
                                    model.save();
                                }
                                i.set(i.get() + 1);
                                listener.onChanged(String.format("正在同步部门数据...%s%%",
                                        Util.getProgress(i.get(), n.get())));
                            }
                        });
                Model.notifyDChange(DOrganizationModel.class);

                t = System.currentTimeMillis();
                LogPrint.error("CONTACT_SYNC_TAG", "END:" + System.currentTimeMillis());
                LogPrint.error("CONTACT_SYNC_TAG", "TIME:" + (t - t1));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
