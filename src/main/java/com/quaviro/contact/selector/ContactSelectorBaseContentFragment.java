/*
 * Serves as the base for the content pages shown inside the selector. It gives each page access to
 * the options and lists held by its parent ContactSelectorFragment, forwards pick and navigation
 * calls to that parent, and keeps the checked flags of the page's own items in step with the
 * parent's shared result list. The parent must be set through setContactSelectorFragment before
 * the page attaches, because onAttach registers the page as a choose listener on that parent;
 * onDetach unregisters it. Each subclass redraws itself through notifyDataSetChanged after a flag
 * changes.
 */
package com.quaviro.contact.selector;

import android.content.Context;
import android.view.View;

import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactSelectorBaseContentFragment extends CMBaseFragment implements ContactSelectorFragment.OnChooseChangedListener{
    /**
     * Set by the parent before the page is added. Every accessor below dereferences it, so calling
     * one earlier throws NullPointerException.
     */
    protected ContactSelectorFragment contactSelectorFragment;
    /**
     * Items the page displays, of mixed model types. onDataChanged and setDataListChecked flip
     * their checked flags in place.
     */
    protected ArrayList<Object> dataList = new ArrayList<>();

    public void setContactSelectorFragment(ContactSelectorFragment contactSelectorFragment) {
        this.contactSelectorFragment = contactSelectorFragment;
    }

    public IContactApi.OnSelectedListener getSelectedListener() {
        return contactSelectorFragment.onSelectedListener;
    }

    public int getDataType() {
        return contactSelectorFragment.dataType;
    }

    public boolean isMulitSelectMode() {
        return contactSelectorFragment.isMulitSelectMode;
    }

    public boolean hasSelfEnterprise() {
        return contactSelectorFragment.hasSelfEnterprise;
    }

    public boolean onlySelfEnterpriseUser() {
        return contactSelectorFragment.onlySelfEnterpriseUser;
    }

    /**
     * These getters hand back the parent's list objects themselves, so a change made through one
     * is seen by the parent and by every page.
     */
    public ArrayList<String> getUserInList() {
        return contactSelectorFragment.userInList;
    }

    public ArrayList<String> getGroupInList() {
        return contactSelectorFragment.groupInList;
    }

    public ArrayList<String> getOrganizationInList() {
        return contactSelectorFragment.organizationInList;
    }

    public ArrayList<String> getAccountInList() {
        return contactSelectorFragment.accountInList;
    }

    public ArrayList<String> getUserIgnoreList() {
        return contactSelectorFragment.userIgnoreList;
    }

    public ArrayList<String> getGroupIgnoreList() {
        return contactSelectorFragment.groupIgnoreList;
    }

    public ArrayList<String> getOrganizationIgnoreList() {
        return contactSelectorFragment.organizationIgnoreList;
    }

    public ArrayList<String> getAccountIgnoreList() {
        return contactSelectorFragment.accountIgnoreList;
    }

    public ArrayList<String> getUserFixSelectedList() {
        return contactSelectorFragment.userFixSelectedList;
    }

    public ArrayList<String> getGroupFixSelectedList() {
        return contactSelectorFragment.groupFixSelectedList;
    }

    public ArrayList<String> getOrganizationFixSelectedList() {
        return contactSelectorFragment.organizationFixSelectedList;
    }

    public ArrayList<String> getAccountFixSelectedList() {
        return contactSelectorFragment.accountFixSelectedList;
    }

    /**
     * Returns true when the parent's multi-select listener cancels this pick; a page should then
     * not go on to choose.
     */
    protected boolean chooseBefore(SelectorModel selectorModel) {
        return contactSelectorFragment.chooseBefore(selectorModel);
    }

    protected void choose(SelectorModel selectorModel) {
        contactSelectorFragment.choose(selectorModel);
    }

    protected void addOnChooseChangedListener(ContactSelectorFragment.OnChooseChangedListener l) {
        contactSelectorFragment.addOnChooseChangedListener(l);
    }

    protected void removeOnChooseChangedListener(ContactSelectorFragment.OnChooseChangedListener l) {
        contactSelectorFragment.removeOnChooseChangedListener(l);
    }

    public void pushContentFragment(ContactSelectorBaseContentFragment fragment) {
        contactSelectorFragment.pushContentFragment(fragment);
    }

    /**
     * The parent's live result list, not a snapshot.
     */
    public List<SelectorModel> getResult() {
        return contactSelectorFragment.resultList;
    }

    public void showCloseView(View.OnClickListener listener) {
        contactSelectorFragment.showCloseView(listener);
    }

    public void hideCloseView() {
        contactSelectorFragment.hideCloseView();
    }

    public void popBackStackContentFragment() {
        contactSelectorFragment.popBackStackContentFragment();
    }

    @Override
    public void onAttach(Context context) {
        // Registration reaches through contactSelectorFragment, which is why the parent sets it
        // before adding the page.
        addOnChooseChangedListener(this);
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        removeOnChooseChangedListener(this);
        super.onDetach();
    }

    @Override
    public void onAdd(SelectorModel selectorModel) {
        // Only the page on top is skipped. The parent's choose decides between adding and removing
        // by reading the raw model's isChecked, so the page that called it has already set the
        // flag and only needs to redraw itself.
        if(contactSelectorFragment.getContentFragment() != this) {
            onDataChanged(selectorModel, true);
        }
    }

    @Override
    public void onRemove(SelectorModel selectorModel) {
        if(contactSelectorFragment.getContentFragment() != this) {
            onDataChanged(selectorModel, false);
        }
    }

    @Override
    public void onRemoveFromArea(SelectorModel selectorModel) {
        // Removal from the selected area does not start from any page, so every page clears its
        // own mark, including the one on top.
        onDataChanged(selectorModel, false);
    }

    protected void onDataChanged(SelectorModel selectorModel, boolean checked) {
        // talk-with types: 1 user, 2 group, 4 organization, 5 account
        for (Object o : dataList) {
            if (selectorModel.getTalkWithType() == 1 && o instanceof DUserModel) {
                DUserModel checkedUserModel = (DUserModel) o;
                if(checkedUserModel.getUserId().equals(selectorModel.getId())) {
                    checkedUserModel.setChecked(checked);
                    break;
                }
            }else if(selectorModel.getTalkWithType() == 2 && o instanceof DGroupModel) {
                DGroupModel checkedUserModel = (DGroupModel) o;
                if(checkedUserModel.getGroupId().equals(selectorModel.getId())) {
                    checkedUserModel.setChecked(checked);
                    break;
                }
            }else if(selectorModel.getTalkWithType() == 4 && o instanceof DOrganizationModel) {
                DOrganizationModel checkedUserModel = (DOrganizationModel) o;
                if(checkedUserModel.getOrgId().equals(selectorModel.getId())) {
                    checkedUserModel.setChecked(checked);
                    break;
                }
            }else if(selectorModel.getTalkWithType() == 5 && o instanceof DAccountModel) {
                DAccountModel checkedAccountModel = (DAccountModel) o;
                if(checkedAccountModel.getAccountId().equals(selectorModel.getId())) {
                    checkedAccountModel.setChecked(checked);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Runs the single-item overload on each element; items of other types are left untouched.
     */
    protected void setDataListChecked(List<? extends Object> data) {
        for (Object model : data) {
            setDataListChecked(model);
        }
    }

    protected void setDataListChecked(Object model) {
        if(model instanceof DUserModel) {
            DUserModel userModel = (DUserModel) model;
            // The checked state is membership in the parent's resultList, which relies on
            // SelectorModel.equals, because contains uses equals.
            userModel.setChecked(getResult().contains(new SelectorModel(userModel)));
        }else if(model instanceof DGroupModel) {
            DGroupModel groupModel = (DGroupModel) model;
            groupModel.setChecked(getResult().contains(new SelectorModel(groupModel)));
        }else if(model instanceof DOrganizationModel) {
            DOrganizationModel organizationModel = (DOrganizationModel) model;
            organizationModel.setChecked(getResult().contains(new SelectorModel(organizationModel)));
        }else if(model instanceof DAccountModel) {
            DAccountModel accountModel = (DAccountModel) model;
            accountModel.setChecked(getResult().contains(new SelectorModel(accountModel)));
        }
    }

    /**
     * Package-private, so every concrete page must live in this package.
     */
    abstract void notifyDataSetChanged();
}
