/*
 * Lists an organization's files, defaulting to the logged-in user's own org. setModel retargets it
 * to another org, and its loadData notifies an OnLoadListener so the main tab can refresh org
 * permissions. When hasOtherOrg is set, a sentinel object is placed first in the list. It renders
 * as view type 3, a department entry that opens a single-organization selector. Choosing an org
 * pushes a new instance tagged "orgRoot" that inherits this fragment's navigation and selection
 * listeners.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.disk2.R;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;

public class Disk2OrgFileListFragment extends Disk2FileListFragment {
    /**
     * Null means the user's own org; set only through setModel.
     */
    protected DOrganizationModel model;
    protected boolean hasOtherOrg;
    /**
     * Placeholder row object; it is recognised by identity in getItemViewType, so it never
     * collides with real data.
     */
    protected Object otherDepartObj = new Object();
    protected OnLoadListener onLoadListener;

    public static interface OnLoadListener {
        public void onLoadData();
    }

    /**
     * Builds "/Org/" plus the logged-in user's org id and uses it as directory, directory id and
     * path.
     */
    public Disk2OrgFileListFragment(){
        currentDirectory = "/Org/" + ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId();
        currentDirectoryId = currentDirectory;
        this.path = currentDirectory;
    }

    @Override
    protected void loadData() {
        super.loadData();

        // Fires after the parent load so the listener sees this fragment's state after loading.
        if(onLoadListener != null) {
            onLoadListener.onLoadData();
        }

        if(hasOtherOrg) {
            // Inserted at index 0 so the department entry is always the first row.
            listView.getDataList().add(0, otherDepartObj);
        }
    }

    @Override
    protected View getView2(Object obj, int viewType, int position, View convertView, ViewGroup parent) {
        View view = convertView;
        switch (viewType) {
            // The department row's click handler does not depend on position, so a recycled
            // convertView is returned unchanged.
            case 3:
                if(convertView == null) {
                    view = inflater.inflate(R.layout.disk2_department_item_view, null);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                            paramContext.setTitle("选择部门");
                            paramContext.setHasSelfEnterprise(false);
                            paramContext.setDataType(IContactApi.DATATYPE_ORGANIZATION);
                            Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getActivity(), paramContext, new IContactApi.OnSingleSelectedListener() {
                                @Override
                                public boolean onSelected(Activity selectorActivity, String id, String name, Object model) {
                                    // The new fragment is created here and targeted at the
                                    // selected org through setModel.
                                    Disk2OrgFileListFragment f = new Disk2OrgFileListFragment();
                                    f.setTitle(name);
                                    f.setModel((DOrganizationModel)model);
                                    // The "orgRoot" tag is what getRootPath in
                                    // Disk2MainTabFragment looks up to find the selected org's
                                    // directory.
                                    pushChildFragment("orgRoot", f);
                                    if(onGoNextFragmentListener != null) {
                                        f.setOnGoNextFragmentListener(onGoNextFragmentListener);
                                        onGoNextFragmentListener.invoke(f);
                                    }
                                    f.setOnDiskModelSelectedListener(onDiskModelSelectedListener);
                                    return false;
                                }
                            });
                            getActivity().startActivity(intent);
                        }
                    });
                }
                break;
            default:
                view = super.getView2(obj, viewType, position, convertView, parent);
                break;
        }
        return view;
    }

    @Override
    protected Integer getViewTypeCount() {
        // Counts view types 0 to 3, which includes the added type 3.
        return 4;
    }

    @Override
    protected Integer getItemViewType(Object obj) {
        Integer viewType = super.getItemViewType(obj);
        if(viewType == null) {
            // Falls back to type 3 only when the parent returns null and the object is the
            // sentinel itself.
            if (obj == otherDepartObj) {
                viewType = 3;
            }
        }
        return viewType;
    }

    public void setHasOtherOrg(boolean hasOtherOrg) {
        this.hasOtherOrg = hasOtherOrg;
    }

    public DOrganizationModel getModel() {
        return model;
    }

    public void setModel(DOrganizationModel model) {
        this.model = model;
        // Replaces the default user org with the given model's org for directory, id and path
        // alike.
        currentDirectory = "/Org/" + model.getOrgId();
        currentDirectoryId = currentDirectory;
        this.path = currentDirectory;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }
}
