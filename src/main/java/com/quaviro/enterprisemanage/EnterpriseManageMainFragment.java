/*
 * Shows an enterprise's department tree in a child ContactOrganizationTreeFragment, starting from
 * the organization passed in the launching intent, and tracks which department is open. The tree's
 * listener updates currentOrgModel, the title and the header buttons, and the add-department and
 * add-user buttons pass that department on as the parent. Avatar taps open the user or department
 * edit screens. A ContentObserver on the user and organization URIs only sets two refresh flags,
 * and onFragmentResume reads them to decide whether the visible list is reloaded. initListeners
 * needs initViews to have run first, because it uses mHaveBeenInvitedView and mOrganListFragment.
 */
package com.quaviro.enterprisemanage;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.fragment.ContactOrganizationTreeFragment;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.raizlabs.android.dbflow.structure.BaseModel;

public class EnterpriseManageMainFragment extends CMBaseFragment implements View.OnClickListener{
    private TextView mHaveBeenInvitedView;
    private TextView mENameView;
    private TextView mCloseView;
    private ContentObserver mDataChangedObserver;
    private String mEName;
    protected DOrganizationModel currentOrgModel;
    protected DOrganizationModel rootModel = null;
    protected ContactOrganizationTreeFragment mOrganListFragment;
    /**
     * Set by the observer when any user or organization data changes, and cleared once the visible
     * list has been reloaded on resume.
     */
    private boolean mNeedRefresh = false;
    /**
     * Also set by the observer, but it stays set while a sub-department is open, so the root list
     * can be reloaded when the user returns to it.
     */
    private boolean mMainNeedRefresh = false;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootModel must be read from the intent before initViews pushes it into the tree.
        initData();
        return inflater.inflate(R.layout.enterprise_manage_main_fragment_layout, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The enterprise short name is kept in mEName so the title can be restored whenever the
        // tree returns to the root.
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        mENameView = (TextView) findViewById(R.id.head_bar_title_view);
        mEName = self.getEShortName();
        mENameView.setText(mEName);
        mHaveBeenInvitedView = (TextView) findViewById(R.id.tv_have_been_invited_enterprise_manage);
        mCloseView = (TextView) findViewById(R.id.tv_close_enterprise_manage);
        mOrganListFragment = (ContactOrganizationTreeFragment)getChildFragmentManager().findFragmentById(R.id.root_framelayout);
        // rootModel is the intent's "model" extra read in initData, which onCreateView2 runs
        // before inflating.
        mOrganListFragment.pushOrgRecursive(rootModel);
    }

    protected void initData() {
        rootModel = (DOrganizationModel) getIntent().getSerializableExtra("model");
        currentOrgModel = rootModel;
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // For example, if data changes while a sub-department is open, both flags are set. On
        // resume the list reloads, mNeedRefresh clears, and mMainNeedRefresh stays true because
        // currentOrgModel is non-null. onOrgChanged(null) then reloads the root list when the user
        // backs out to it.
        if (mNeedRefresh || (mMainNeedRefresh && currentOrgModel == null))
        {
            mNeedRefresh = false;
            mOrganListFragment.refreshCurrentListFragment();
            if (currentOrgModel == null)
                mMainNeedRefresh = false;
            else
                mMainNeedRefresh = true;
        }
    }

    @Override
    public void onDestroy() {
        unRegisterUserOrOrganChangeObserver();
        super.onDestroy();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.btn_add_organ_enterprise_manage).setOnClickListener(this);
        findViewById(R.id.btn_add_user_enterprise_manage).setOnClickListener(this);
        mHaveBeenInvitedView.setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_have_been_invited_enterprise_manage).setOnClickListener(this);
        findViewById(R.id.tv_close_enterprise_manage).setOnClickListener(this);
        // A null org means the tree is at the root level. There the invited-users link is shown,
        // the close link is hidden and the title is the enterprise name. Otherwise the title is
        // the open department's name.
        mOrganListFragment.setListener(new ContactOrganizationTreeFragment.Listener() {
            @Override
            public void onOrgChanged(DOrganizationModel org) {
                InputMethodManager.hideSoftInputFromWindow();
                currentOrgModel = org;
                if (org == null)
                {
                    mHaveBeenInvitedView.setVisibility(View.VISIBLE);
                    mCloseView.setVisibility(View.INVISIBLE);
                    mENameView.setText(mEName);
                    // Reloads the root list when a data change happened while a sub-department was
                    // open.
                    if (mMainNeedRefresh)
                        mOrganListFragment.refreshCurrentListFragment();
                }
                else {
                    mHaveBeenInvitedView.setVisibility(View.INVISIBLE);
                    mCloseView.setVisibility(View.VISIBLE);
                    mENameView.setText(currentOrgModel.getName());
                }
            }
        });

        // Returns true for user and organization models, after opening their edit screen, and
        // false for any other model type.
        setOnAvatarClickListener(new Method.Func1<BaseModel, Boolean>() {
            @Override
            public Boolean invoke(BaseModel model) {

                if(model instanceof DUserModel){

                    Intent intent = NormalFragmentActivity.makeIntent(getBaseActivity(), EnterpriseUserEditFragment.class);
                    intent.putExtra("intent_user_model_flag", (DUserModel) model);
                    intent.putExtra("intent_user_id_flag", ((DUserModel) model).getUserId());
                    startActivity(intent);
                    return true;
                }
                else if(model instanceof DOrganizationModel){

                    // The keys are EnterpriseOrganEditFragment's own constants, the same ones it
                    // reads in onCreateView2. That screen looks the department up by id first and
                    // falls back to the serialized model.
                    Intent intent = NormalFragmentActivity.makeIntent(getBaseActivity(), EnterpriseOrganEditFragment.class);
                    intent.putExtra(EnterpriseOrganEditFragment.INTENT_ORGAN_MODEL_FLAG, (DOrganizationModel) model);
                    intent.putExtra(EnterpriseOrganEditFragment.INTENT_ORGAN_ID_FLAG, ((DOrganizationModel) model).getOrgId());
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
    }

    protected void setOnAvatarClickListener(Method.Func1<BaseModel, Boolean> onAvatarClickListener){
        mOrganListFragment.setOnAvatarClickListener(onAvatarClickListener);
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        if(vid == R.id.btn_add_organ_enterprise_manage){
            Intent intent = NormalFragmentActivity.makeIntent(getBaseActivity(), EnterpriseAddOrganFragment.class);
            intent.putExtra(CMBaseFragment.INTENT_TITLE_FLAG, "添加部门");
            // At the root currentOrgModel is null, so no parent extras are sent.
            if(currentOrgModel!=null) {
                intent.putExtra("intent_parent_organ_model_flag", currentOrgModel);
                intent.putExtra("intent_parent_organ_id_flag", currentOrgModel.getOrgId());
            }
            startActivity(intent);
        } else if(vid == R.id.btn_add_user_enterprise_manage){
            Intent intent = NormalFragmentActivity.makeIntent(getBaseActivity(), EnterpriseAddUserFragment.class);
            intent.putExtra(CMBaseFragment.INTENT_TITLE_FLAG, "添加员工");
            if(currentOrgModel!=null){
                intent.putExtra("intent_organ_model_flag", currentOrgModel);
                intent.putExtra("intent_organ_id_flag", currentOrgModel.getOrgId());
            }
            startActivity(intent);
        }else if(vid == R.id.btn_back){
            onBackPressed();
        }else if(vid == R.id.tv_have_been_invited_enterprise_manage)
        {
            Intent intent = NormalFragmentActivity.makeIntent(getContext(), EnterpriseInviteUserHistoryFragment.class);
            intent.putExtra(INTENT_TITLE_FLAG, "已邀员工");
            getBaseActivity().startActivity(intent);
        }else if (vid == R.id.tv_close_enterprise_manage)
        {
            finish();
        }
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Back first steps up one level in the tree. Default back handling runs only when the tree
        // has no level left to pop.
        if(mOrganListFragment.back())
            return true;
        return super.onBackPressedIntercept();
    }

    @Override
    protected void initReceivers() {
        // The observer is created only once, even if initReceivers runs again. The Handler is
        // bound to the looper of the thread that creates it, and onChange is delivered there.
        if(mDataChangedObserver == null){
            mDataChangedObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    mNeedRefresh = true;
                    mMainNeedRefresh = true;
                }
            };
        }

        // These are the same URIs the edit screens notify after a save or delete, which is what
        // triggers the flags above.
        Uri userUri = ContentProvider.createDUri(DUserModel.class, null);
        Uri organUri = ContentProvider.createDUri(DOrganizationModel.class, null);

        registerContentObserver(userUri, true, mDataChangedObserver);
        registerContentObserver(organUri, true, mDataChangedObserver);
    }

    /**
     * Any exception during unregistration is printed and swallowed, so onDestroy still reaches
     * super.onDestroy().
     */
    private void unRegisterUserOrOrganChangeObserver()
    {
        try
        {
            getBaseActivity().getContentResolver().unregisterContentObserver(mDataChangedObserver);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
