/*
 * Hosts the organization browser for one org passed in the launching intent. It reads that org,
 * seeds the nested tree fragment with the org's full path, and keeps the title bar, a close button
 * and a card button in step with whichever org the tree shows. Later changes arrive only through
 * the tree's listener, which updates currentOrgModel, the title and the close button together. A
 * back press goes to the tree first, so it climbs one level before the screen itself closes.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.InputMethodManager;

public class ContactOrganizationMainFragment extends CMBaseFragment{
    protected DOrganizationModel rootModel = null;

    protected View backView;
    protected View cardView;
    protected TextView closeView;
    protected ContactOrganizationRootFragment contactOrganizationRootFragment;

    protected DOrganizationModel currentOrgModel;
    protected String mEName;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation, so rootModel and currentOrgModel are set before initViews reads
        // them.
        initData();
        return inflater.inflate(R.layout.contact2_organization_main_activity, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The login's short enterprise name becomes the title whenever the tree sits at its top
        // level.
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        mEName = self.getEShortName();

        backView = findViewById(R.id.back_view);
        cardView = findViewById(R.id.card_view);
        closeView = (TextView) findViewById(R.id.close_view);

        if(currentOrgModel != null) {
            closeView.setVisibility(View.VISIBLE);
        }

        contactOrganizationRootFragment = (ContactOrganizationRootFragment) getChildFragmentManager().findFragmentById(R.id.root_framelayout);
        // Builds the breadcrumb from the tree's top level down to rootModel; a null rootModel
        // opens the top-level list alone.
        contactOrganizationRootFragment.getContactOrganizationTreeFragment().pushOrgRecursive(rootModel);

        // Called directly so the title matches rootModel even if the tree's listener is not yet
        // attached when the push fires.
        refreshHead(rootModel);
    }

    protected void initData() {
        // A missing "model" extra leaves both fields null, which stands for the top level.
        rootModel = (DOrganizationModel) getIntent().getSerializableExtra("model");
        currentOrgModel = rootModel;
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {onBackPressed();
            }
        });

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentOrgModel != null) {
                    // Opens the card for the org being viewed; at the top level there is no model
                    // and the tap does nothing.
                    ModuleApiManager.getContactApi().startContactOrganizationCardActivity(getActivity(), currentOrgModel.getOrgId());
                }
            }
        });

        contactOrganizationRootFragment.getContactOrganizationTreeFragment().setListener(new ContactOrganizationTreeFragment.Listener() {
            @Override
            public void onOrgChanged(DOrganizationModel model) {
                InputMethodManager.hideSoftInputFromWindow();

                // A null model means the tree returned to its top level.
                closeView.setVisibility(model == null ? View.INVISIBLE : View.VISIBLE);
                refreshHead(model);
                currentOrgModel = model;
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactOrganizationMainFragment.this.finish();
            }
        });
    }

    @Override
    public boolean onBackPressedIntercept() {
        // True when the tree stepped up one level, which consumes the press.
        if(contactOrganizationRootFragment.getContactOrganizationTreeFragment().back()){
            return true;
        }
        return super.onBackPressedIntercept();
    }

    protected void refreshHead(DOrganizationModel model) {
        boolean isRoot = model == null;

        TextView headTitleView = (TextView) findViewById(R.id.head_bar_title_view);

        // Example: at the top level the title reads the enterprise short name; inside an org it
        // reads that org's name.
        headTitleView.setText(isRoot ? mEName : model.getName());
    }
}
