/*
 * Lets the user add members to an existing group. start opens the contact multi-selector limited
 * to users, with the signed-in user hidden and current members fixed as selected, and checks each
 * new pick against the group's member limit. On confirmation, the picks not already in the group
 * are sent on a background thread and group data is synced. The result is shown in a progress
 * dialog on the selector's UI thread. setGroup must be called before start, and the optional
 * listener is told of success after the selector closes.
 */
package com.quaviro.sled.contact;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.activeandroid.Model;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DGroupUserRelationModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class ContactGroupAddUserHelper {
    protected BaseActivity activity;
    protected DGroupModel groupModel;
    protected LoginInfo loginInfo = ModuleApiManager.getAuthApi().getLoginInfo();
    protected Listener listener;

    /**
     * Ids of the group's members at start time, plus their count. They serve as the selector's
     * fixed selection and as the filter that drops existing members when saving.
     */
    protected ArrayList<String> rawIdList;
    protected int userCount;

    public ContactGroupAddUserHelper(BaseActivity activity) {
        this.activity = activity;
    }

    public void setGroup(DGroupModel groupModel) {
        this.groupModel = groupModel;
    }
    public void setOnListener(Listener listener) {
        this.listener = listener;
    }
    /**
     * Needs groupModel to be set; each call rebuilds rawIdList and userCount from the group's
     * current users.
     */
    public void start() {
        ArrayList<String> userIgnoreList = new ArrayList<String>();
        userIgnoreList.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());

        rawIdList = new ArrayList<String>();
        for(DGroupUserRelationModel relationModel : groupModel.getUsers()) rawIdList.add(relationModel.getUserId());
        userCount = rawIdList.size();

        IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
        paramContext.setTitle("添加组成员");
        paramContext.setUserIgnoreList(userIgnoreList);
        paramContext.setUserFixSelectedList(rawIdList);
        paramContext.setDataType(IContactApi.DATATYPE_USER);
        Intent intent = ModuleApiManager.getContactApi()
                .makeContact2MulitSelectorIntent(activity, paramContext,
                        new IContactApi.OnMulitSelectedListener() {

                            @Override
                            public boolean onSelectBefore(int selectedCount, Object model) {
                                // maxPass runs only for a model whose isChecked is false, so the
                                // limit toast appears only when an unchecked entry is picked. The
                                // method returns true exactly when that entry is unchecked and
                                // maxPass returns false.
                                return Reflector.get(model, "isChecked").equals(false)
                                        && !maxPass(selectedCount);
                            }

                            @Override
                            public boolean onSelected(Activity selectorActivity, IContactApi.MulitSelectedResultContext resultContext) {
                                tryAddUser(selectorActivity, resultContext);
                                // Always returns true; success or failure is reported later
                                // through the progress dialog.
                                return true;
                            }
                        });
        activity.startActivity(intent);
    }
    /**
     * Returns true when there is no limit (max count zero or less) or the total stays within it;
     * otherwise it shows a toast with the limit and returns false. Example: limit 10, 8 members
     * and 2 selected gives 8 + 2 + 1 = 11 > 10, so false; with 1 selected the total is 10, which
     * is not above 10, so true.
     */
    protected boolean maxPass(int selectedCount) {
        boolean result = false;
        if(groupModel.getMaxMemberCount() > 0 && userCount + selectedCount + 1 > groupModel.getMaxMemberCount())
            Toast.makeText(activity, String.format("群组最大限制人数%s人", groupModel.getMaxMemberCount()), Toast.LENGTH_SHORT).show();
        else {
            result = true;
        }
        return result;
    }
    protected void tryAddUser(final Activity selectorActivity, IContactApi.MulitSelectedResultContext resultContext) {
        try {
            List<SelectorModel> selectedList = resultContext.getUserList();

            // An empty selection only shows a hint and leaves the selector open.
            if(selectedList.size() == 0) {
                Toast.makeText(selectorActivity,
                        selectorActivity.getResources().getString(R.string.contact_group_create_please_select),
                        Toast.LENGTH_LONG).show();
            } else {
                List<String> addIdList = new ArrayList<String>();
                for (SelectorModel selectorModel : selectedList) {
                    // Skips ids already in the group. If every pick is an existing member, the
                    // list is empty and the update below still runs.
                    if (!rawIdList.contains(selectorModel.getId())) addIdList.add(selectorModel.getId());
                }

                final ProgressDialog progressDialog = new ProgressDialog(selectorActivity);
                progressDialog.setMessage(activity.getResources().getString(R.string.contact_data_posting));
                // Not cancelable, so the user cannot leave while the request runs; the dialog is
                // ended through success or error below.
                progressDialog.setCancelable(false);
                progressDialog.show();

                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Network and sync work runs off the UI thread. A false from
                            // syncGroupData is turned into an exception so it takes the same error
                            // path as a failed update.
                            ContactBusiness.updateGroup(groupModel, addIdList, null);
                            if(!ModuleApiManager.getContactApi().syncGroupData()) {
                                throw new CustomException("同步群组失败！");
                            }
                            // Notifies both the group and membership models after the sync, so
                            // anything watching either one hears of the change.
                            Model.notifyDChange(DGroupModel.class);
                            Model.notifyDChange(DGroupUserRelationModel.class);
                            selectorActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.success("提交成功！", new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            // Runs after the success message: RESULT_OK and finish
                                            // close the selector, and then the listener, if set,
                                            // is told.
                                            selectorActivity.setResult(Activity.RESULT_OK);
                                            selectorActivity.finish();
                                            if(listener != null) listener.onSuccess();
                                        }
                                    });
                                }
                            });
                        } catch (final Exception e) {
                            e.printStackTrace();
                            selectorActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Passes the exception and a failure text to
                                    // CustomException.formatMessage for the dialog; the selector
                                    // stays open.
                                    progressDialog.error(CustomException.formatMessage(e, "提交失败！"), null);
                                }
                            });
                        }


                    }
                }.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Callback for a completed add, invoked on the UI thread after the selector has been finished.
     */
    public interface Listener {
        void onSuccess();
    }

}
