/*
 * Browses an organization hierarchy as a stack of list fragments inside organization_framelayout,
 * mirrored by a breadcrumb in ContactTreeIndicator. pushOrg adds one list fragment whose tag and
 * back-stack name are the org name, or rootTag for the top level, and records a matching
 * breadcrumb entry. The indicator's back callback pops the child back stack to the chosen entry.
 * currentOrganizationModel tracks the level shown and scopes searches, and the host listener hears
 * of every level change. Typing overlays a search fragment on the same frame, and the nested
 * static fragments send taps back to this tree.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.OldBaseFragment;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ContactTreeIndicator;
import com.quaviro.sled.view.OrganizationListItemView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.UserListItemView;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class ContactOrganizationTreeFragment extends OldBaseFragment {
    /**
     * Read from application resources at construction; onCreateView replaces it with the user's
     * enterprise short name when one exists. Breadcrumb entries equal to rootTag stand for the top
     * level.
     */
    protected String rootTag = CMBaseApplication.Instance.getResources().getString(R.string._contact_tab_organization_text);

    protected LayoutInflater inflater;
    protected SearchBarView searchBarView;
    protected ContactTreeIndicator treeIndicator;
    protected View organizationFrameLayout;
    protected View searchView;

    /**
     * Null at the top level; otherwise the org whose list is on top.
     */
    protected DOrganizationModel currentOrganizationModel;

    protected Listener listener;
    protected ContactSearchChildOrganFragment searchFragment;
    /**
     * When set, it handles avatar taps in both nested fragment types, and its Boolean result is
     * returned in place of the default handling.
     */
    protected Method.Func1<BaseModel, Boolean> onAvatarClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        freedomRootView();
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        // Runs before the rootView check, so rootTag is refreshed on every onCreateView call.
        if(!TextUtils.isEmpty(self.getEShortName())){
            rootTag = self.getEShortName();
        }

        if (rootView == null) {
            this.inflater = inflater;

            rootView = inflater.inflate(R.layout.contact_organization_main_fragment, null);

            initViews();
            initListeners();
        }
        return rootView;
    }

    public Method.Func1<BaseModel, Boolean> getOnAvatarClickListener() {
        return onAvatarClickListener;
    }

    public void setOnAvatarClickListener(Method.Func1<BaseModel, Boolean> onAvatarClickListener) {
        this.onAvatarClickListener = onAvatarClickListener;
    }

    @Override
    protected void initViews() {
        super.initViews();
        searchBarView = (SearchBarView) rootView.findViewById(R.id.search_bar_view);
        searchView = rootView.findViewById(R.id.search_ok_view);
        treeIndicator = (ContactTreeIndicator) rootView.findViewById(R.id.tree_indicator);
        organizationFrameLayout = rootView.findViewById(R.id.organization_framelayout);

        searchBarView.setHint("搜索部门");
        // Hidden from the start; searches run through performClick from the text watcher instead
        // of a visible tap.
        searchView.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                FragmentManager fm = getChildFragmentManager();
                // Created lazily on the first text change, so it exists for both branches below.
                if (searchFragment == null) {
                    initSearchFragment();
                }
                String key = s.toString();
                if (TextUtils.isEmpty(key)) {
                    if (searchView.isShown()) {
                        changeSearchView(false);
                    }

                    // An emptied query removes the results overlay and reveals the list stack
                    // again.
                    if (searchFragment.isAdded()) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(searchFragment);
                        ft.commitAllowingStateLoss();
                    }

                    // The breadcrumb comes back only inside an org; at the top level it stays
                    // hidden.
                    if (currentOrganizationModel == null) {
                        treeIndicator.setVisibility(View.GONE);
                    } else {
                        treeIndicator.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!searchView.isShown()) {
                        changeSearchView(true);
                    }
                }

                // Runs the search click handler on every non-empty text change, so results follow
                // each keystroke.
                if (!TextUtils.isEmpty(key)) {
                    searchView.performClick();
                }
            }
        });
        treeIndicator.setOnBackListener(new ContactTreeIndicator.OnBackListener() {
            @Override
            public void backto(Object tag) {
                // The top-level breadcrumb carries rootTag as its tag and any deeper one carries
                // its DOrganizationModel, matching what pushOrg stores.
                DOrganizationModel model = null;
                if (!rootTag.equals(tag)) {
                    model = (DOrganizationModel) tag;
                }

                currentOrganizationModel = model;
                String fragmentTag = getFragmentTagByModel(model);
                FragmentManager fm = getChildFragmentManager();
                // Flag 0 pops every entry above the most recent one with this name and keeps that
                // entry, so its list fragment is on top again.
                fm.popBackStack(fragmentTag, 0);
                Fragment backToFragment = fm.findFragmentByTag(fragmentTag);
                if (backToFragment instanceof ContactOrganizationListFragment) {
                    ContactOrganizationListFragment orgListF = (ContactOrganizationListFragment) backToFragment;
                    // Calls init on the revealed list, because pushOrgRecursive adds intermediate
                    // levels without loading them.
                    orgListF.init();
                }

                if (listener != null) {
                    listener.onOrgChanged(model);
                }
            }
        });
        treeIndicator.setOnTagChangedListener(new ContactTreeIndicator.OnTagChangedListener() {
            @Override
            public void changed(Object tag) {
                // At the top level the indicator hides when the frame's animation ends. The
                // anonymous Animation applies no transformation and only times that hide.
                if (tag == null || rootTag.equals(tag)) {
                    Animation animation = new Animation() {
                    };
                    animation.setAnimationListener(new EmptyAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            treeIndicator.setVisibility(View.GONE);
                        }
                    });
                    organizationFrameLayout.startAnimation(animation);
                } else {
                    // Deeper levels show the indicator at once; the 300 ms animation on the frame
                    // changes nothing visible.
                    treeIndicator.setVisibility(View.VISIBLE);
                    Animation animation = new Animation() {
                    };
                    animation.setDuration(300);
                    organizationFrameLayout.startAnimation(animation);
                }
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the overlay only once; later keystrokes just reload it.
                if (!searchFragment.isAdded()) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.setCustomAnimations(0, 0, 0, 0);
                    ft.add(R.id.organization_framelayout, searchFragment);
                    ft.commitAllowingStateLoss();
                }
                treeIndicator.setVisibility(View.GONE);

                // Searches inside the current org, or from the top when currentOrganizationModel
                // is null.
                searchFragment.loadData(currentOrganizationModel, searchBarView.getText().toString());
            }
        });
    }

    private void changeSearchView(boolean isShow) {
    }

    protected void initSearchFragment() {
        searchFragment = new ContactTreeSearchChildOrganFragment(this);
    }

    public boolean back() {
        // Returns false at the top level so the host handles the back press itself.
        if (!rootTag.equals(treeIndicator.getCurrentTag())) {
            treeIndicator.back();
            return true;
        }

        return false;
    }

    public void pushOrgRecursive(DOrganizationModel model) {
        // Null opens the top-level list alone and loads it.
        if (model == null) {
            pushOrg();
        } else {
            List<DOrganizationModel> parentList = new ArrayList<>();
            DOrganizationModel parentModel = model;
            // Walks parent ids upward and inserts each org at the front, so the list runs
            // top-down. Example: C with parent B, B with parent A, and A with an empty parent id
            // gives [A, B, C]. A parent id that getById cannot resolve also ends the walk.
            while (parentModel != null) {
                parentList.add(0, parentModel);
                if (TextUtils.isEmpty(parentModel.getParentId())) {
                    parentModel = null;
                } else {
                    parentModel = DOrganizationModel.getById(parentModel.getParentId());
                }
            }
            // The first call pushes the top-level list without loading it; later calls rewind the
            // breadcrumb to rootTag instead.
            if (treeIndicator.size() == 0) {
                pushOrg(null, false);
            } else {
                treeIndicator.back(rootTag);
            }
            int len = parentList.size();
            for (int i = 0; i < len; i++) {
                DOrganizationModel m = parentList.get(i);
                // Only the last level is loaded. In the example only C's list calls init, while A
                // and B load when the breadcrumb returns to them.
                pushOrg(m, i == len - 1);
            }
        }
    }

    protected void pushOrg() {
        pushOrg(null);
    }

    public void pushOrg(DOrganizationModel model) {
        pushOrg(model, true);
    }

    public void pushOrg(DOrganizationModel model, boolean init) {
        String text = null;
        if (model == null) {
            text = rootTag;
        } else {
            text = model.getName();
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ContactOrganizationListFragment fragment;
        // The top level appears without animation; deeper levels slide in and slide back when
        // popped.
        if (model == null) {
            ft.setCustomAnimations(
                    0,
                    0,
                    0,
                    0);
            fragment = new ContactOrganizationTreeFragment.ContactTreeOrganizationListFragment(this, null);
        } else {
            ft.setCustomAnimations(R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            fragment = new ContactOrganizationTreeFragment.ContactTreeOrganizationListFragment(this, model.getOrgId());
        }
        // The text is both the fragment tag and the back-stack name, which is how backto and
        // refreshCurrentListFragment find the fragment again.
        ft.add(R.id.organization_framelayout, fragment, text);
        ft.addToBackStack(text);
        ft.commitAllowingStateLoss();

        ft.setCustomAnimations(
                0,
                0,
                0,
                0);
        // The level and the breadcrumb entry are recorded before the listener fires, so a listener
        // that reads this tree sees the new level.
        currentOrganizationModel = model;
        // The breadcrumb keeps rootTag or the model itself as its tag; backto and
        // refreshCurrentListFragment cast it back.
        treeIndicator.add(text, model == null ? rootTag : model);

        if (listener != null) {
            listener.onOrgChanged(model);
        }

        if (init) {
            // Loads the list's data only on request; pushOrgRecursive passes false for every level
            // except the last.
            fragment.init();
        }
    }

    protected String getFragmentTagByModel(DOrganizationModel model) {
        // Must give the tag pushOrg used: rootTag for null, otherwise the org name.
        return model == null ? rootTag : model.getName();
    }

    public void refreshCurrentListFragment() {
        DOrganizationModel model = null;
        // The current breadcrumb tag is either rootTag or a DOrganizationModel and is turned into
        // the same fragment tag pushOrg used.
        if (!rootTag.equals(treeIndicator.getCurrentTag())) {
            model = (DOrganizationModel) treeIndicator.getCurrentTag();
        }
        String fragmentTag = getFragmentTagByModel(model);
        ContactOrganizationListFragment listFragment = (ContactOrganizationListFragment) getChildFragmentManager().findFragmentByTag(fragmentTag);
        listFragment.refresh();
    }

    protected View createUserItemView(DUserModel userModel, View convertView) {
        View contactUserItemView = UserListItemView.getView(getActivity(), convertView, userModel);
        TextView orgView = (TextView) contactUserItemView.findViewById(R.id.org_view);
        return contactUserItemView;
    }

    protected View createOrgItemView(DOrganizationModel model, View convertView) {
        return OrganizationListItemView.getView(getActivity(), convertView, model);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onOrgChanged(DOrganizationModel model);
    }

    /**
     * Tapping an org pushes one level onto its tree. Static, holding its tree, because the support
     * library adds only public static fragment classes.
     */
    public static class ContactTreeOrganizationListFragment extends ContactOrganizationListFragment {
        /**
         * Kept to forward taps to the tree; the no-argument constructor leaves it null.
         */
        protected ContactOrganizationTreeFragment tree;

        public ContactTreeOrganizationListFragment() {
        }

        public ContactTreeOrganizationListFragment(ContactOrganizationTreeFragment tree, String orgId) {
            super(orgId);
            this.tree = tree;
        }

        @Override
        protected void onOrganClick(DOrganizationModel orgModel) {
            // Pushes one level and loads it, because pushOrg(model) passes init as true.
            tree.pushOrg(orgModel);
        }

        @Override
        protected boolean onAvatarClickListener(BaseModel model) {
            // Uses the tree's handler when one is set, otherwise the inherited default.
            return tree.onAvatarClickListener != null ? tree.onAvatarClickListener.invoke(model) : super.onAvatarClickListener(model);
        }
    }

    public static class ContactTreeSearchChildOrganFragment extends ContactSearchChildOrganFragment {
        protected ContactOrganizationTreeFragment tree;

        public ContactTreeSearchChildOrganFragment() {
        }

        public ContactTreeSearchChildOrganFragment(ContactOrganizationTreeFragment tree) {
            this.tree = tree;
        }

        @Override
        protected void onOrganClick(DOrganizationModel orgModel) {
            // Clears the query before the breadcrumb is rebuilt from the top level down to the
            // tapped org.
            tree.searchBarView.setText("");
            tree.pushOrgRecursive(orgModel);
        }

        @Override
        protected boolean onAvatarClickListener(BaseModel model) {
            // Same delegation as the list fragment: the tree's handler first, the inherited
            // default otherwise.
            return tree.onAvatarClickListener != null ? tree.onAvatarClickListener.invoke(model) : super.onAvatarClickListener(model);
        }
    }
}
