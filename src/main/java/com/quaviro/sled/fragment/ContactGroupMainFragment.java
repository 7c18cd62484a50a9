/*
 * Shows a group contacts screen. A child list fragment fills the main frame, and an option button
 * toggles an action sheet with two entries: create a group or join one. The launch extras are read
 * before the layout is inflated, and the isThirdGroup flag hides the option button and is passed
 * on to the list fragment. Creating a group opens a multi-select contact picker; the confirmed
 * selection is reordered so the logged-in user comes first, then handed to
 * ContactBusiness.createGroup on a background thread, and on success the picker closes and a group
 * chat opens.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.activeandroid.Model;
import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.FriendCompanyModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.reflect.Reflector;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheetLayout;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;

public class ContactGroupMainFragment extends CMBaseFragment {
    protected View backView;
    protected View optionView;
    protected ActionSheetLayout actionSheetLayout;
    protected View groupNewView;
    protected View groupJoinView;
    /**
     * Read from the "isThirdGroup" extra and false when absent; it controls whether the option
     * button and its actions are reachable.
     */
    protected boolean isThirdGroup;
    /**
     * Read from the "model" extra; it is forwarded to the join screen only when it is a
     * FriendCompanyModel.
     */
    protected Model model;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation so isThirdGroup and model already hold their extras when initViews
        // reads them.
        initData();
        return inflater.inflate(R.layout.contact2_group_main_activity, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        optionView = findViewById(R.id.option_view);
        optionView.setVisibility(isThirdGroup ? View.GONE : View.VISIBLE);
        actionSheetLayout = (ActionSheetLayout) findViewById(R.id.action_sheet_layout);
        groupNewView = findViewById(R.id.group_new_view);
        groupJoinView = findViewById(R.id.group_join_view);

        // Runs after the isThirdGroup check and overrides it, so in this build the button is
        // INVISIBLE even when it would have been GONE, and it keeps its layout space.
        if (ATCompileUtil.IS_GZMTR_EXTERNAL) {
            optionView.setVisibility(View.INVISIBLE);
        }


        // The list fragment comes from the inflated layout, so it must sit in main_framelayout and
        // be a ContactGroupListFragment or this cast fails.
        groupListFragment = (ContactGroupListFragment) getChildFragmentManager().findFragmentById(R.id.main_framelayout);
        groupListFragment.setThirdGroup(isThirdGroup);
    }

    protected void initData() {
        model = (Model) getIntent().getSerializableExtra("model");
        isThirdGroup = getIntent().getBooleanExtra("isThirdGroup", false);
    }

    /**
     * 返回事件拦截
     *
     * @return true表示有处理事件，外层Activity就不处理
     */
    @Override
    public boolean onBackPressedIntercept() {
        boolean result = false;
        // Only an open action sheet consumes the back press; otherwise false lets the hosting
        // activity handle it.
        if (actionSheetLayout.isShow()) {
            actionSheetLayout.hide();
            result = true;
        }

        return result;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionSheetLayout.isShow()) {
                    actionSheetLayout.hide();
                } else {
                    actionSheetLayout.show();
                }
            }
        });
        groupNewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IContactApi.SelectorParamContext context = new IContactApi.SelectorParamContext();
                context.setTitle("创建群组");
                context.setDataType(IContactApi.DATATYPE_USER);

                Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(getActivity(), context, new IContactApi.OnMulitSelectedListener() {

                    @Override
                    public boolean onSelectBefore(int checkedSize, Object model) {
                        // Short-circuits, so maxPass (and its toast) runs only for an item that is
                        // not yet checked. This returns true only when the limit is already
                        // reached: with a limit of 50 and 50 checked it returns true, and with a
                        // limit of 0 it is always false.
                        return Reflector.get(model, "isChecked").equals(false) && !maxPass(checkedSize);
                    }

                    @Override
                    public boolean onSelected(Activity selectorActivity, IContactApi.MulitSelectedResultContext resultContext) {
                        createGroup(selectorActivity, resultContext);
                        return true;
                    }
                });
                startActivity(intent);
                // The sheet is closed after launching the picker so it is not still open when the
                // user returns.
                actionSheetLayout.hide();
            }
        });
        groupJoinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ContactGroupJoinFragment.class);
                if(model != null) {
                    // Any other model type is dropped and the join screen starts without a "model"
                    // extra.
                    if(model instanceof FriendCompanyModel) {
                        intent.putExtra("model", (FriendCompanyModel) model);
                    }
                }
                startActivity(intent);
                actionSheetLayout.hide();
            }
        });
    }

    /**
     * 建立群
     */
    protected void createGroup(final Activity selectorActivity, IContactApi.MulitSelectedResultContext resultContext) {
        try {
            final DUserModel mine = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
            final ArrayList<SelectorModel> selectedList = resultContext.getUserList();
            // Removes any entry equal to the current user, so the user cannot count as the only
            // member; for example [me, A, B] becomes [A, B], while [me] becomes empty and triggers
            // the toast below.
            selectedList.remove(new SelectorModel(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel()));

            if (selectedList.size() == 0) {
                Toast.makeText(getActivity(), getResources().getString(R.string.contact_group_create_please_select), Toast.LENGTH_LONG).show();
            } else {
                // Re-inserts the current user at index 0, so [A, B] is sent as [me, A, B].
                selectedList.add(0, new SelectorModel(mine));
                // The dialog belongs to the picker activity, which is still showing while the
                // request runs.
                final ProgressDialog progressDialog = new ProgressDialog(selectorActivity);
                progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The network call runs off the UI thread; the dialog's success and error methods
                // report the result back to the user.
                new Thread() {
                    public void run() {
                        try {
                            final DGroupModel groupModel = ContactBusiness.createGroup(selectedList);
                            progressDialog.success("创建成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    selectorActivity.finish();
                                    // The picker is closed first, then the chat opens from this
                                    // fragment's base activity using the new group's id and name.
                                    ModuleApiManager.getMsgCenterApi().goToActivityChat(getBaseActivity(), null, groupModel.getGroupId(), groupModel.getName(), BaseMessageModel.TALK_WITH_TYPE_GROUP);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Failures show CustomException's formatted message, with "操作失败！" as
                            // the fallback text, and leave the picker open.
                            progressDialog.error(CustomException.formatMessage(e, "操作失败！"), null);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            // Errors raised before the thread starts, such as from getLoginInfo, are only logged
            // and show the user nothing.
            e.printStackTrace();
        }
    }

    protected boolean maxPass(int selectdSize) {
        boolean result = true;
        // A limit of zero or less means no cap. Otherwise any count at or above the limit fails
        // and shows the toast.
        if (ATCompileUtil.ATContact.MAX_GROUP_USER_COUNT > 0 && selectdSize >= ATCompileUtil.ATContact.MAX_GROUP_USER_COUNT) {
            result = false;
            Toast.makeText(getActivity(), String.format("群组最大限制人数%s人", ATCompileUtil.ATContact.MAX_GROUP_USER_COUNT), Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * Package-private and set in initViews; it is null until that method has run.
     */
    ContactGroupListFragment groupListFragment;
}
