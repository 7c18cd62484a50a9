/*
 * Hosts a contact picker. onCreate reads the options and lists from the intent, and initViews adds
 * the first content page plus, in multi-select mode only, the selected area; pages pushed later
 * stack on the child back stack. A pick flows from a page through chooseBefore and choose. In
 * single mode choose returns that one result and finishes. In multi mode addChoose and
 * removeChoose update resultList and the area, then notify each registered page, and multiOkClick
 * splits resultList by talk-with type into the final result. The caller's listener arrives through
 * the static onSelectedListenerStack and is popped once, in onCreate.
 */
package com.quaviro.contact.selector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.reflect.Reflector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ContactSelectorFragment extends CMBaseFragment {
    /**
     * Static handoff between a caller and the next selector: the caller pushes a listener before
     * starting, and onCreate pops the top entry, so the latest push goes to the next selector
     * created.
     */
    public static java.util.Stack<IContactApi.OnSelectedListener> onSelectedListenerStack = new Stack<IContactApi.OnSelectedListener>();

    protected View backView;
    protected View okView;
    protected TextView titleView;
    protected TextView closeView;
    protected ContactSelectedAreaFragment selectedAreaFragment;
    /**
     * The page currently on top. Pages compare themselves against it in onAdd and onRemove.
     */
    protected Fragment contentFragment;

    /**
     * Stays null when the stack was empty; results then travel only through setResult.
     */
    protected IContactApi.OnSelectedListener onSelectedListener;

    protected int dataType;
    protected boolean isMulitSelectMode = false;
    protected boolean hasSelfEnterprise = false;
    protected boolean onlySelfEnterpriseUser = false;

    protected ArrayList<String> userInList;
    protected ArrayList<String> groupInList;
    protected ArrayList<String> organizationInList;
    protected ArrayList<String> accountInList;
    protected ArrayList<String> userIgnoreList;
    protected ArrayList<String> groupIgnoreList;
    protected ArrayList<String> organizationIgnoreList;
    protected ArrayList<String> accountIgnoreList;
    protected ArrayList<String> userFixSelectedList;
    protected ArrayList<String> groupFixSelectedList;
    protected ArrayList<String> organizationFixSelectedList;
    protected ArrayList<String> accountFixSelectedList;

    protected ArrayList<DUserModel> userSelectedList;
    protected ArrayList<DGroupModel> groupSelectedList;
    protected ArrayList<DOrganizationModel> organizationSelectedList;
    protected ArrayList<DAccountModel> accountSelectedList;

    /**
     * Current picks in the order they were made; shared with every page through getResult.
     */
    protected List<SelectorModel> resultList = new ArrayList<>();

    /**
     * Pages register here from onAttach and leave from onDetach.
     */
    protected List<OnChooseChangedListener> onChooseChangedListenerList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        dataType = intent.getIntExtra("dataType", IContactApi.DATATYPE_ALL_WITHOUT_DISABLE);
        // data type bits: 2 group, 4 organization, 8 account
        if (!ATCompileUtil.ATContact.HAS_ACCOUNT)
            dataType &= ~IContactApi.DATATYPE_ACCOUNT;
        if (!ATCompileUtil.ATContact.HAS_ORGANIZATION)
            dataType &= ~IContactApi.DATATYPE_ORGANIZATION;
        isMulitSelectMode = intent.getBooleanExtra("isMulitSelectMode", false);
        hasSelfEnterprise = intent.getBooleanExtra("hasSelfEnterprise", false);
        onlySelfEnterpriseUser = intent.getBooleanExtra("onlySelfEnterpriseUser", false);
        // Each missing extra becomes an empty list, so later loops and contains calls need no null
        // checks.
        userInList = getSerializableListExtraWithDefault(intent, "userInList");
        groupInList = getSerializableListExtraWithDefault(intent, "groupInList");
        organizationInList = getSerializableListExtraWithDefault(intent, "organizationInList");
        accountInList = getSerializableListExtraWithDefault(intent, "accountInList");
        userIgnoreList = getSerializableListExtraWithDefault(intent, "userIgnoreList");
        groupIgnoreList = getSerializableListExtraWithDefault(intent, "groupIgnoreList");
        organizationIgnoreList = getSerializableListExtraWithDefault(intent, "organizationIgnoreList");
        accountIgnoreList = getSerializableListExtraWithDefault(intent, "accountIgnoreList");
        userSelectedList = getSerializableListExtraWithDefault(intent, "userSelectedList");
        groupSelectedList = getSerializableListExtraWithDefault(intent, "groupSelectedList");
        organizationSelectedList = getSerializableListExtraWithDefault(intent, "organizationSelectedList");
        accountSelectedList = getSerializableListExtraWithDefault(intent, "accountSelectedList");
        userFixSelectedList = getSerializableListExtraWithDefault(intent, "userFixSelectedList");
        groupFixSelectedList = getSerializableListExtraWithDefault(intent, "groupFixSelectedList");
        organizationFixSelectedList = getSerializableListExtraWithDefault(intent, "organizationFixSelectedList");
        accountFixSelectedList = getSerializableListExtraWithDefault(intent, "accountFixSelectedList");

        // Pops at most one listener; any deeper entries stay for later selectors.
        if (onSelectedListenerStack.size() > 0)
            onSelectedListener = onSelectedListenerStack.pop();
    }

    protected <T> ArrayList<T> getSerializableListExtraWithDefault(Intent intent, String name) {
        // Unchecked cast. A serializable extra that is not an ArrayList throws ClassCastException
        // here.
        ArrayList<T> list = (ArrayList<T>) intent.getSerializableExtra(name);
        if (list == null) list = new ArrayList<>();
        return list;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cs_mulit_activity, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = rootView.findViewById(R.id.back_view);
        okView = rootView.findViewById(R.id.ok_view);
        titleView = (TextView) rootView.findViewById(R.id.head_bar_title_view);
        closeView = (TextView) rootView.findViewById(R.id.close_view);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The area exists only in multi mode; otherwise selectedAreaFragment stays null. choose
        // reaches addChoose and removeChoose only in multi mode, and both of those touch the area.
        if (isMulitSelectMode) {
            selectedAreaFragment = new PreselectedAreaFragment(this);
            ft.add(R.id.area_view, selectedAreaFragment);
        }

        ContactSelectorBaseContentFragment f = initContentFragment();
        // Set before the transaction so the page's onAttach can register itself on this fragment.
        f.setContactSelectorFragment(this);
        contentFragment = f;
        ft.add(R.id.content_view, f);

        // Unlike commit, this does not throw once state has been saved; the transaction can then
        // be lost on restore.
        ft.commitAllowingStateLoss();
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
        // After each push or pop, the fragment list is walked from last to first and
        // onFragmentResume is called on the newest page that is still added, is not being removed
        // and is not the area.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager fragmentManager = getChildFragmentManager();
                List<Fragment> fragments = fragmentManager.getFragments();
                // The fragment list can be null, for example before any child has been added.
                if (fragments == null) return;
                for (int i = fragments.size() - 1; i >= 0; i--) {
                    Fragment f = fragments.get(i);
                    if (f instanceof CMBaseFragment && f != selectedAreaFragment && f.isAdded() && !f.isRemoving()) {
                        ((CMBaseFragment) f).onFragmentResume();
                        break;
                    }
                }
            }
        });
        if (isMulitSelectMode) {
            selectedAreaFragment.setOnListener(new ContactSelectedAreaFragment.OnSelectedAreaListener() {
                @Override
                public void onItemClick(SelectorModel selectorModel) {
                    removeFromArea(selectorModel);
                }

                @Override
                public void onOkClick() {
                    multiOkClick();
                }
            });
        }
    }

    protected ContactSelectorBaseContentFragment initContentFragment() {
        // Only an exact single type gets a dedicated page. A combination such as 2|4 = 6 falls
        // through to the main content page.
        if (dataType == IContactApi.DATATYPE_GROUP){
            return createSelectorGroupFragment();
        } else if (dataType == IContactApi.DATATYPE_ORGANIZATION) {
            // A null organization is what the tree page receives for its starting level.
            return createSelectorOrganTreeFragment(null);
        } else if (dataType == IContactApi.DATATYPE_ACCOUNT) {
            return createSelectorAccountFragment();
        } else {
            return new ContactSelectorMainContentFragment();
        }
    }

    @Override
    public boolean onBackPressedIntercept() { // 拦截返回键
        // The organization tree first steps back through its own levels; the fragment stack pops
        // only when back() returns false.
        if(contentFragment instanceof ContactSelectorOrganTreeFragment
                && ((ContactSelectorOrganTreeFragment) contentFragment).back())
            return true;
        FragmentManager fm = getChildFragmentManager();
        // A count of 1 means this pop returns to the first page, so the header goes back to the
        // selector's own title.
        if (fm.getBackStackEntryCount() == 1) {
            titleView.setText(title);
        }
        // Returning false lets the default back handling close the selector.
        if (fm.getBackStackEntryCount() == 0)
            return false;// defalut执行返回
        fm.popBackStack();
        return true;// 子fragment有回退栈,弹出回退栈,不退出
    }

    public void pushContentFragment(ContactSelectorBaseContentFragment f) {
        // The header and contentFragment change before the transaction runs, so pages notified in
        // the meantime already see the new page as the one on top.
        titleView.setText(f.getTitle());
        contentFragment = f;
        f.setContactSelectorFragment(this);
        FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // Slide-left animations play for the push, and slide-right ones play when this entry is
        // popped.
        ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
        // Added rather than replaced, so the earlier pages stay attached and registered, and onAdd
        // and onRemove still reach them.
        ft.add(R.id.content_view, f);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
    }

    public void popBackStackContentFragment() {
        FragmentManager fm = getChildFragmentManager();
        fm.popBackStack();
    }

    public Fragment getContentFragment() {
        return contentFragment;
    }

    /**
     * Only multi mode consults the listener. It receives the current pick count and the raw model,
     * and true cancels the pick. For example, a listener that returns true at a count of 9 blocks
     * a tenth pick.
     */
    public boolean chooseBefore(SelectorModel selectorModel) {
        if (isMulitSelectMode) {
            // The cast expects a multi-select listener whenever multi mode is on; any other
            // listener type throws ClassCastException.
            IContactApi.OnMulitSelectedListener onMulitSelectedListener = (IContactApi.OnMulitSelectedListener) onSelectedListener;
            if (onMulitSelectedListener != null && onMulitSelectedListener.onSelectBefore(resultList.size(), selectorModel.getRaw()))
                return true;
        }
        return false;
    }

    public void choose(SelectorModel selectorModel) {
        if (isMulitSelectMode) {
            boolean isChecked = false;
            try {
                // Reads the raw model's isChecked by reflection. If the read throws, the flag
                // stays false and the model is removed.
                isChecked = (boolean) Reflector.tryGet(selectorModel.getRaw(), "isChecked");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isChecked) {
                addChoose(selectorModel);
            } else {
                removeChoose(selectorModel);
            }
        } else {
            // setResult runs before the listener is asked, so the result is already in place. A
            // listener that returns true keeps the selector open.
            Intent intent = new Intent();
            intent.putExtra("id", (Serializable) selectorModel.getId());
            intent.putExtra("name", (Serializable) selectorModel.getName());
            intent.putExtra("model", (Serializable) selectorModel.getRaw());
            setResult(Activity.RESULT_OK, intent);
            if (onSelectedListener != null) {
                IContactApi.OnSingleSelectedListener onSingleSelectedListener = (IContactApi.OnSingleSelectedListener) onSelectedListener;
                if (onSingleSelectedListener.onSelected(getActivity(), selectorModel.getId(), selectorModel.getName(), selectorModel.getRaw()))
                    return;
            }
            finish();
        }
    }

    public void addChoose(SelectorModel selectorModel) {
        // resultList is updated before the listeners run, so a page that calls setDataListChecked
        // during onAdd already sees the new pick.
        resultList.add(selectorModel);
        selectedAreaFragment.addChoose(selectorModel);
        for (OnChooseChangedListener l : onChooseChangedListenerList) {
            l.onAdd(selectorModel);
        }
    }

    protected void removeChoose(SelectorModel selectorModel) {
        resultList.remove(selectorModel);
        selectedAreaFragment.removeChoose(selectorModel);
        for (OnChooseChangedListener l : onChooseChangedListenerList) {
            l.onRemove(selectorModel);
        }
    }

    /**
     * The same as removeChoose except for the callback, which lets every page clear its mark (see
     * onRemoveFromArea in the base page).
     */
    protected void removeFromArea(SelectorModel selectorModel) {
        resultList.remove(selectorModel);
        selectedAreaFragment.removeChoose(selectorModel);
        for (OnChooseChangedListener l : onChooseChangedListenerList) {
            l.onRemoveFromArea(selectorModel);
        }
    }

    protected void multiOkClick() {
        // Splits the picks by the talk-with types 1, 2, 4 and 5. If the listener returns true, the
        // selector stays open and no intent result is set.
        ArrayList<SelectorModel> userList = getSelectedList(1);
        ArrayList<SelectorModel> groupList = getSelectedList(2);
        ArrayList<SelectorModel> organizationList = getSelectedList(4);
        ArrayList<SelectorModel> accountList = getSelectedList(5);
        if (onSelectedListener != null) {
            IContactApi.OnMulitSelectedListener onMulitSelectedListener = (IContactApi.OnMulitSelectedListener) onSelectedListener;
            IContactApi.MulitSelectedResultContext resultContext = new IContactApi.MulitSelectedResultContext();
            resultContext.setUserList(userList);
            resultContext.setGroupList(groupList);
            resultContext.setOrganizationList(organizationList);
            resultContext.setAccountList(accountList);
            if (onMulitSelectedListener.onSelected(getActivity(), resultContext))
                return;
        }

        // Each ArrayList is Serializable, so the lists travel as intent extras under the keys
        // user, group, organization and account.
        Intent intent = new Intent();
        intent.putExtra("user", userList);
        intent.putExtra("group", groupList);
        intent.putExtra("organization", organizationList);
        intent.putExtra("account", accountList);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void addOnChooseChangedListener(OnChooseChangedListener l) {
        onChooseChangedListenerList.add(l);
    }

    public void removeOnChooseChangedListener(OnChooseChangedListener l) {
        onChooseChangedListenerList.remove(l);
    }

    /**
     * The parameter hides the dataType field and is compared against talk-with types, not against
     * the data-type bits.
     */
    public ArrayList<SelectorModel> getSelectedList(int dataType) {
        ArrayList<SelectorModel> idList = new ArrayList<>();
        for (SelectorModel m : resultList) {
            if (m.getTalkWithType() == dataType)
                idList.add(m);
        }
        return idList;
    }

    public static interface OnChooseChangedListener {
        public void onAdd(SelectorModel selectorModel);
        public void onRemove(SelectorModel selectorModel);
        /**
         * Fired only by removeFromArea; onRemove covers removals that come from a page.
         */
        public void onRemoveFromArea(SelectorModel selectorModel);//从选择栏中移除
    }

    /**
     * The selected area of the multi-select mode. Preselected items are added only once the area's
     * view exists, because addChoose updates the area. Each add also reaches the registered
     * listeners through onAdd. Static, holding its selector, because the support library adds only
     * public static fragment classes.
     */
    public static class PreselectedAreaFragment extends ContactSelectedAreaFragment {
        /**
         * Set only by the one-argument constructor; onViewCreated dereferences it.
         */
        protected ContactSelectorFragment selector;

        /**
         * The framework needs a no-argument constructor to re-create the fragment.
         */
        public PreselectedAreaFragment() {
        }

        public PreselectedAreaFragment(ContactSelectorFragment selector) {
            this.selector = selector;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Every preselected model goes through addChoose, so it reaches resultList, the area
            // and the listeners. The order is users, then groups, organizations and accounts.
            super.onViewCreated(view, savedInstanceState);
            for (DUserModel userModel : selector.userSelectedList) {
                selector.addChoose(new SelectorModel(userModel));
            }
            for (DGroupModel groupModel : selector.groupSelectedList) {
                selector.addChoose(new SelectorModel(groupModel));
            }
            for (DOrganizationModel organizationModel : selector.organizationSelectedList) {
                selector.addChoose(new SelectorModel(organizationModel));
            }
            for (DAccountModel accountModel : selector.accountSelectedList) {
                selector.addChoose(new SelectorModel(accountModel));
            }
        }
    }

    /**
     * Public and not final, so a subclass can supply its own page; each factory sets the title
     * that pushContentFragment later shows.
     */
    public ContactSelectorBaseContentFragment createSelectorGroupFragment(){
        ContactSelectorGroupFragment selectorGroupFragment = new ContactSelectorGroupFragment();
        selectorGroupFragment.setTitle("选择群组");
        return selectorGroupFragment;
    }

    public ContactSelectorBaseContentFragment createSelectorOrganTreeFragment(DOrganizationModel orgModel){
        ContactSelectorOrganTreeFragment selectorOrgFragment = new ContactSelectorOrganTreeFragment(orgModel);
        selectorOrgFragment.setTitle("选择联系人");
        return selectorOrgFragment;
    }

    public ContactSelectorBaseContentFragment createSelectorAccountFragment() {
        ContactSelectorAccountFragment contactSelectorAccountFragment = new ContactSelectorAccountFragment();
        contactSelectorAccountFragment.setTitle("选择服务号");
        return contactSelectorAccountFragment;
    }

    /**
     * The listener and visibility are both set here, and hideCloseView clears both, so a page that
     * shows the close view should hide it again when it leaves.
     */
    public void showCloseView(View.OnClickListener listener){
        closeView.setOnClickListener(listener);
        closeView.setVisibility(View.VISIBLE);
    }

    public void hideCloseView(){
        closeView.setOnClickListener(null);
        closeView.setVisibility(View.GONE);
    }
}
