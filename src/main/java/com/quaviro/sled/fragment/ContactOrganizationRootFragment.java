/*
 * Thin wrapper whose layout declares the organization tree fragment and exposes it to the host
 * through getContactOrganizationTreeFragment.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.activity.OldBaseFragment;
import com.quaviro.sled.contact.R;

public class ContactOrganizationRootFragment extends OldBaseFragment {
    protected LayoutInflater inflater;
    protected ContactOrganizationTreeFragment organizationTreeFragment;

    public ContactOrganizationRootFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        freedomRootView();

        // The view is inflated and wired only once; later calls return the kept rootView, so
        // initViews and initListeners do not run again for it.
        if (rootView == null) {
            this.inflater = inflater;

            rootView = inflater.inflate(R.layout.contact_organization_root_fragment, null);

            initViews();
            initListeners();
        }

        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Stays null until the layout's child fragment exists, so callers should use the getter
        // only after onCreateView.
        organizationTreeFragment = (ContactOrganizationTreeFragment) getChildFragmentManager().findFragmentById(R.id.main_framelayout);
    }

    public ContactOrganizationTreeFragment getContactOrganizationTreeFragment() {
        return organizationTreeFragment;
    }
}
