/*
 * Shows an organization tree picker in which each level is a ContactSelectorOrganListFragment
 * stacked in the child fragment manager. Each level is added under a tag and back-stack name equal
 * to its breadcrumb text, and ContactTreeIndicator keeps a matching entry whose tag is rootTag for
 * the root and the DOrganizationModel otherwise. Tapping an org row pushes a level, and the
 * indicator's back listener pops the child back stack down to the chosen level and re-initialises
 * it. Typing in the search bar overlays a TreeSearchOrganFragment in the same container, and
 * tapping a result rebuilds the path from the root to that org. currentOrganizationModel tracks
 * the level shown, with null meaning the root.
 */
package com.quaviro.contact.selector;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CheckedTextView;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.empty.listener.EmptyAnimationListener;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.ContactTreeIndicator;
import com.quaviro.sled.view.OrganizationSelectorListItemView;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.view.UserSelectorListItemView;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectorOrganTreeFragment extends ContactSelectorBaseContentFragment {
    protected SearchBarView searchBarView;
    protected View mSplitLineView;
    protected ContactTreeIndicator treeIndicator;
    protected View organizationFrameLayout;
    /**
     * Label for the root level, also used as its fragment tag, back-stack name and indicator tag;
     * onCreate replaces the resource default with the user's short name when that is non-empty.
     */
    protected String rootTag = CMBaseApplication.Instance.getResources().getString(R.string._contact_tab_organization_text);
    protected DOrganizationModel currentOrganizationModel;

    /**
     * The org to open on; null opens only the root level.
     */
    public ContactSelectorOrganTreeFragment(DOrganizationModel organizationModel) {
        this.currentOrganizationModel = organizationModel;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onViewCreated, so the first root push already uses the final rootTag.
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        if (!TextUtils.isEmpty(self.getEShortName()))
            rootTag = self.getEShortName();
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_selector_organ_tree_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pushes the whole ancestor path of the starting org, so the breadcrumb and back stack are
        // complete from the first frame.
        pushOrgRecursive(currentOrganizationModel);
    }

    @Override
    protected void initViews() {
        super.initViews();
        searchBarView = (SearchBarView) findViewById(R.id.search_bar_view);
        treeIndicator = (ContactTreeIndicator) findViewById(R.id.tree_indicator);
        mSplitLineView = findViewById(R.id.cti_split_line_view);
        organizationFrameLayout = findViewById(R.id.organization_framelayout);

        searchBarView.setHint("搜索部门");
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        treeIndicator.setOnBackListener(new ContactTreeIndicator.OnBackListener() {
            @Override
            public void backto(Object tag) {
                // Decodes the tag that pushOrg stored: rootTag for the root, otherwise the
                // DOrganizationModel of that level.
                final DOrganizationModel model = rootTag.equals(tag) ? null : (DOrganizationModel) tag;
                currentOrganizationModel = model;
                String fragmentTag;
                if (model == null)
                    fragmentTag = rootTag;
                else
                    fragmentTag = model.getName();
                FragmentManager fm = getChildFragmentManager();
                // With flags 0, popBackStack keeps the entry with this name and pops only the ones
                // above it, so the chosen level becomes the top again.
                fm.popBackStack(model == null ? rootTag : model.getName(), 0);

                Fragment backToFragment = fm.findFragmentByTag(fragmentTag);
                if (backToFragment != null && backToFragment instanceof ContactSelectorOrganListFragment) {
                    ContactSelectorOrganListFragment orgListF = (ContactSelectorOrganListFragment) backToFragment;
                    // The level brought back is initialised again through init, the same call
                    // pushOrg makes for a fresh level.
                    orgListF.init();
                }

                if (model == null) {
                    // At the root there is no deeper level to close, so the close control that
                    // pushOrg shows for non-root levels is hidden.
                    hideCloseView();
                }
            }
        });

        treeIndicator.setOnTagChangedListener(new ContactTreeIndicator.OnTagChangedListener() {
            @Override
            public void changed(Object tag) {
                // For the root, the indicator and split line are hidden only when the container
                // animation ends; for any other level they appear at once and the container runs a
                // 300 ms animation.
                if (tag == null || rootTag.equals(tag)) {
                    Animation animation = new Animation() {
                    };
                    animation.setAnimationListener(new EmptyAnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            treeIndicator.setVisibility(View.GONE);
                            mSplitLineView.setVisibility(View.GONE);
                        }
                    });
                    organizationFrameLayout.startAnimation(animation);
                } else {
                    treeIndicator.setVisibility(View.VISIBLE);
                    mSplitLineView.setVisibility(View.VISIBLE);
                    Animation animation = new Animation() {
                    };
                    animation.setDuration(300);
                    organizationFrameLayout.startAnimation(animation);
                }
            }
        });

        searchBarView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The search fragment is created on the first text change; commitAllowingStateLoss
                // lets these overlay changes go through even after the activity state has been
                // saved.
                FragmentManager fm = getChildFragmentManager();
                if (searchFragment == null)
                    initSearchFragment();
                String key = s.toString();
                if (TextUtils.isEmpty(key)) {
                    if (searchFragment.isAdded()) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.remove(searchFragment);
                        ft.commitAllowingStateLoss();
                    }
                    // With the search cleared, the indicator is visible only when a non-root level
                    // is current, matching what the tag-changed listener does.
                    if (currentOrganizationModel == null) {
                        treeIndicator.setVisibility(View.GONE);
                        mSplitLineView.setVisibility(View.GONE);
                    } else {
                        treeIndicator.setVisibility(View.VISIBLE);
                        mSplitLineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!searchFragment.isAdded()) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                        ft.setCustomAnimations(0, 0, 0, 0);
                        ft.add(R.id.organization_framelayout, searchFragment);
                        ft.commitAllowingStateLoss();
                    }
                    treeIndicator.setVisibility(View.GONE);
                    mSplitLineView.setVisibility(View.GONE);

                    // If the overlay was only just added, loadData stores the key, and the search
                    // fragment's onViewCreated calls loadData again with it once its view exists.
                    searchFragment.loadData(searchBarView.getText().toString());
                }
            }
        });
    }

    @Override
    void notifyDataSetChanged() {

    }

    protected ContactSelectorSearchOrganFragment searchFragment;

    /**
     * Steps the indicator back one level and returns true unless the current tag is the root tag;
     * returns false at the root, leaving back handling to the caller.
     */
    public boolean back() {
        boolean back = false;
        if (treeIndicator.getCurrentTag() != rootTag) {
            treeIndicator.back();
            back = true;
        }
        return back;
    }

    /**
     * Builds the path by walking getParentId through DOrganizationModel.getById until a parent id
     * is empty, inserting each model at the front. Example: for C whose parent is B, whose parent
     * A has an empty parent id, the list is [A, B, C]. An empty indicator first gets the root
     * level without init; otherwise the indicator returns to the root. Each model is then pushed
     * with init only for the last, so of A, B and C only C loads at once.
     */
    protected void pushOrgRecursive(DOrganizationModel model) {
        if (model == null)
            pushOrg();
        else {
            this.currentOrganizationModel = model;
            DOrganizationModel parentModel = currentOrganizationModel;
            List<DOrganizationModel> parentList = new ArrayList<>();
            while (parentModel != null) {
                parentList.add(0, parentModel);
                if (TextUtils.isEmpty(parentModel.getParentId()))
                    parentModel = null;
                else
                    parentModel = DOrganizationModel.getById(parentModel.getParentId());
            }

            if (treeIndicator.size() == 0)
                pushOrg(null, false);
            else
                treeIndicator.back(rootTag);
            int len = parentList.size();
            for (int i = 0; i < len; i++) {
                DOrganizationModel m = parentList.get(i);
                pushOrg(m, i == len - 1);
            }
        }
    }

    protected void pushOrg() {
        pushOrg(null);
    }

    protected void pushOrg(DOrganizationModel model) {
        pushOrg(model, true);
    }

    /**
     * The parameter shadows the field; null means the root level. The root gets no animation, a
     * list flagged with hasSelfEnterprise, and a hidden close control. A deeper level gets slide
     * animations, a list for its org id, and a close control that jumps back to the root.
     */
    protected void pushOrg(final DOrganizationModel currentOrganizationModel, boolean init) {
        final String text = currentOrganizationModel == null ? rootTag : currentOrganizationModel.getName();
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        final ContactSelectorOrganListFragment fragment;
        if (currentOrganizationModel == null) {
            ft.setCustomAnimations(0, 0, 0, 0);
            fragment = new ContactSelectorOrganListFragment();
            fragment.setHasSelfEnterprise(hasSelfEnterprise());
            hideCloseView();
        } else {
            ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
            fragment = new ContactSelectorOrganListFragment(currentOrganizationModel.getOrgId());
            showCloseView(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    treeIndicator.back(rootTag);
                    popBackStackContentFragment();
                    hideCloseView();
                }
            });
        }
        fragment.setContactSelectorFragment(contactSelectorFragment);
        // The same text is used as the fragment tag and the back-stack name, which is how backto
        // finds and pops to a level by its breadcrumb string.
        ft.add(R.id.organization_framelayout, fragment, text);
        ft.addToBackStack(text);
        ft.commitAllowingStateLoss();
        ft.setCustomAnimations(0, 0, 0, 0);
        this.currentOrganizationModel = currentOrganizationModel;
        // This text/tag pairing is what backto and the tag-changed listener read back.
        treeIndicator.add(text, currentOrganizationModel == null ? rootTag : currentOrganizationModel);
        // Rows of every level are built by this fragment's createUserItemView and
        // createOrgItemView, so selection rules stay in one place.
        fragment.setOnListener(new ContactSelectorOrganListFragment.OnListener() {
            @Override
            public View onCreateUserItemView(DUserModel userModel, View convertView) {
                return createUserItemView(userModel, convertView);
            }

            @Override
            public View onCreateOrgItemView(DOrganizationModel model, View convertView) {
                return createOrgItemView(model, convertView);
            }
        });
        // Intermediate levels pushed by pushOrgRecursive pass false here and are not initialised.
        if (init)
            fragment.init();
    }

    /**
     * In multi-select mode, users in the fixed selection list are shown checked and disabled, so
     * their taps return early; other users stay enabled. A tap builds a SelectorModel, and if
     * chooseBefore returns true nothing changes; otherwise the check is flipped on both the view
     * and the model before choose is called.
     */
    protected View createUserItemView(final DUserModel userModel, View convertView) {
        final View view = UserSelectorListItemView.getView(getActivity(), convertView, userModel, UserSelectorListItemView.POST_DESCRIPTION);
        final CheckedTextView checkedView = (CheckedTextView) view.findViewById(R.id.checked_view);
        if (isMulitSelectMode()) {
            checkedView.setVisibility(View.VISIBLE);
            if (getUserFixSelectedList().size() > 0 && getUserFixSelectedList().contains(userModel.getUserId())) {
                checkedView.setEnabled(false);
                checkedView.setChecked(true);
            } else {
                checkedView.setEnabled(true);
            }
        } else {
            checkedView.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkedView.isEnabled())
                    return;
                SelectorModel selectorModel = new SelectorModel(userModel);
                if (!chooseBefore(selectorModel)) {
                    boolean checked = !checkedView.isChecked();
                    checkedView.setChecked(checked);
                    userModel.setChecked(checked);
                    choose(selectorModel);
                }
            }
        });

        return view;
    }

    /**
     * The check box appears only when the data type bitmask contains the organization bit. Its
     * click flips the check in multi-select mode, and in either mode it then passes the org to
     * choose.
     */
    protected View createOrgItemView(final DOrganizationModel model, View convertView) {
        View view = OrganizationSelectorListItemView.getView(getActivity(), convertView, model);
        final OrganizationSelectorListItemView organizationSelectorListItemView = (OrganizationSelectorListItemView) view;
        if ((getDataType() & IContactApi.DATATYPE_ORGANIZATION) > 0) {
            organizationSelectorListItemView.checkedView.setVisibility(View.VISIBLE);
            organizationSelectorListItemView.checkedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMulitSelectMode()) {
                        boolean checked = !organizationSelectorListItemView.checkedView.isChecked();
                        organizationSelectorListItemView.checkedView.setChecked(checked);
                        model.setChecked(checked);
                    }
                    choose(new SelectorModel(model));
                }
            });
        } else {
            organizationSelectorListItemView.checkedView.setVisibility(View.GONE);
            organizationSelectorListItemView.checkedView.setOnClickListener(null);
        }
        organizationSelectorListItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row acts as a check-box tap only when orgs are selectable, users are not,
                // and the org has no children. Example: with the org bit set, the user bit clear
                // and getChildOrgCount 0, the tap selects; with 3 children it drills in through
                // pushOrg.
                if ((getDataType() & IContactApi.DATATYPE_ORGANIZATION) > 0 && (getDataType() & IContactApi.DATATYPE_USER) == 0 && model.getChildOrgCount() == 0) {
                    organizationSelectorListItemView.checkedView.performClick();
                } else {
                    pushOrg(model);
                }
            }
        });
        return view;
    }

    protected void initSearchFragment() {
        // The search fragment keeps a reference to this tree and shares its
        // contactSelectorFragment, so choices made in results reach the same selector.
        searchFragment = new TreeSearchOrganFragment(this);
        searchFragment.setContactSelectorFragment(contactSelectorFragment);
    }

    /**
     * Result rows reuse createOrgItemView, then replace its row click so a tap opens the org in
     * the tree. Static, holding its tree, because the support library adds only public static
     * fragment classes.
     */
    public static class TreeSearchOrganFragment extends ContactSelectorSearchOrganFragment {
        protected ContactSelectorOrganTreeFragment tree;

        /**
         * Public no-argument constructor for re-creation by the fragment framework; tree stays
         * unset here.
         */
        public TreeSearchOrganFragment() {
        }

        public TreeSearchOrganFragment(ContactSelectorOrganTreeFragment tree) {
            this.tree = tree;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateOrganViewHolder(ViewGroup parent) {
            return new RecyclerView.ViewHolder(new OrganizationSelectorListItemView(getContext())) {
            };
        }

        @Override
        protected void onBindOrganViewHolder(RecyclerView.ViewHolder holder, final DOrganizationModel organModel) {
            tree.createOrgItemView(organModel, holder.itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The search text is cleared before the path is pushed, so the tree is left
                    // showing the chosen org rather than the result list.
                    tree.searchBarView.setText("");
                    tree.pushOrgRecursive(organModel);
                }
            });
        }
    }
}
