/*
 * Lets the user choose who receives a bulletin: one of three fixed ranges in a checked group
 * (followed users, all users, own department), or a custom set of users, groups and organizations
 * from the contact selector. initData reads the previous choice from the intent before inflating,
 * and initViews restores it on screen. The listeners keep secretRange, the three id lists and the
 * display text in step with each other. The three lists are shared state: several listeners and
 * setContactChanged clear or refill them. OK returns all of it in the result intent.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ContactCheckItem;
import com.quaviro.sled.view.ContactCheckedGroup;

import java.util.ArrayList;
import java.util.List;

public class BulletinUserFragment extends CMBaseFragment {

    /**
     * Defaults to ATTENT when the intent carries no range.
     */
    protected SecretRange secretRange;
    /**
     * Id lists, non-null after initData, either from the intent or newly created.
     */
    protected ArrayList<String> selectedUser, selectedGroup, selectedOrganization;
    /**
     * Display text for the chosen range, returned to the caller with the selection.
     */
    protected String text;
    /**
     * True only when the intent carried a selectedUser list.
     */
    protected boolean hasExtra = false;

    private View backView, okView, contactLlyt;
    private ContactCheckedGroup checkedGroup;
    protected TextView nameView, rangeView;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData must run before initViews, which reads text and secretRange.
        initData();
        return inflater.inflate(R.layout.leader_bulletin_user_activity, null);
    }

    protected void initData() {
        Intent intent = getIntent();
        if (intent.hasExtra("selectedUser")) {
            hasExtra = true;
            selectedUser = intent.getStringArrayListExtra("selectedUser");
        } else
            selectedUser = new ArrayList<String>();
        if (intent.hasExtra("selectedGroup"))
            selectedGroup = intent.getStringArrayListExtra("selectedGroup");
        else
            selectedGroup = new ArrayList<String>();
        if (intent.hasExtra("selectedOrganization"))
            selectedOrganization = intent.getStringArrayListExtra("selectedOrganization");
        else
            selectedOrganization = new ArrayList<String>();
        if (intent.hasExtra("secretRange"))
            secretRange = (SecretRange) intent.getSerializableExtra("secretRange");
        else
            secretRange = SecretRange.ATTENT;
        if (intent.hasExtra("text"))
            text = intent.getStringExtra("text");
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        checkedGroup = (ContactCheckedGroup) findViewById(R.id.checked_group);
        contactLlyt = findViewById(R.id.contact_llyt);
        nameView = (TextView) findViewById(R.id.text_view);
        rangeView = (TextView) findViewById(R.id.range_view);

        // The selection is restored only when text is present. Positions 0, 1 and 2 map to ATTENT,
        // ALL and OWNORG, the same mapping onItemChecked uses. SELECTED unchecks the group,
        // highlights the labels and shows the saved names without clearing the lists.
        if (!StringUtil.isNullOrWhiteSpace(text)) {
            if (secretRange == SecretRange.ATTENT)
                checkedGroup.setCheckedItem(0);
            else if (secretRange == SecretRange.ALL)
                checkedGroup.setCheckedItem(1);
            else if (secretRange == SecretRange.OWNORG)
                checkedGroup.setCheckedItem(2);
            else {
                checkedGroup.setNoneChecked();
                setContactChanged(true);
                rangeView.setText(text);
            }
        }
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

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a custom selection with all three lists empty is refused. The fixed ranges
                // pass with empty lists.
                if (secretRange == SecretRange.SELECTED && selectedUser.size() == 0 && selectedGroup.size() == 0 && selectedOrganization.size() == 0) {
                    Toast.makeText(getActivity(), "请选择接收对象！", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("selectedUser", selectedUser);
                intent.putExtra("selectedGroup", selectedGroup);
                intent.putExtra("selectedOrganization", selectedOrganization);
                intent.putExtra("secretRange", secretRange);
                intent.putExtra("text", text);
                setResult(Activity.RESULT_OK, intent);
                BulletinUserFragment.this.finish();
            }
        });

        checkedGroup.setOnItemCheckedLitenner(new ContactCheckedGroup.OnItemCheckedLitenner() {
            @Override
            public void onItemChecked(ContactCheckItem checkItem, int checkedPosition, boolean isNofity) {
                // setContactChanged(false) resets the colors, shows the "not selected" label and
                // clears all three lists before the range is set. So ATTENT and ALL return empty
                // lists, and OWNORG returns exactly one organization: the logged-in user's org id.
                setContactChanged(false);
                switch (checkedPosition) {
                    case 0:
                        secretRange = SecretRange.ATTENT;
                        break;
                    case 1:
                        secretRange = SecretRange.ALL;
                        break;
                    case 2:
                        secretRange = SecretRange.OWNORG;

                        selectedUser.clear();
                        selectedGroup.clear();
                        selectedOrganization.clear();
                        selectedOrganization.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId());
                        break;
                }
                // The display text becomes the range label; for example, OWNORG gives "本部门用户".
                text = secretRange.getText();
            }
        });

        contactLlyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContactChanged(true);
                // On the first switch to a custom selection, the lists are cleared and the group
                // unchecked. When the range is already SELECTED, the current lists are passed to
                // the selector as its preselection.
                if (secretRange != SecretRange.SELECTED) {
                    secretRange = SecretRange.SELECTED;
                    checkedGroup.setNoneChecked();

                    selectedUser.clear();
                    selectedGroup.clear();
                    selectedOrganization.clear();
                }

                IContactApi.SelectorParamContext context = new IContactApi.SelectorParamContext();
                context.setTitle("发送范围");
                // The bitwise OR asks the selector for both users and organizations.
                context.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_ORGANIZATION);
                context.setGroupDataMode(IContactApi.GROUP_DATA_MODE_ALL);
                context.setOnlySelfEnterpriseUser(true);
                context.setUserSelectedList(selectedUser);
                context.setGroupSelectedList(selectedGroup);
                context.setOrganizationSelectedList(selectedOrganization);
                Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(getActivity(), context, null);
                startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        // On OK, each list is rebuilt from the ids under the selector's "user",
                        // "group" and "organization" extras, and the names are shown. On cancel,
                        // the lists stay as they are, which may be empty after the clearing above,
                        // and the range remains SELECTED.
                        if (resultCode == Activity.RESULT_OK) {
                            selectedUser.clear();
                            for (SelectorModel model : (List<SelectorModel>) data.getSerializableExtra("user"))
                                selectedUser.add(model.getId());

                            selectedGroup.clear();
                            for (SelectorModel model : (List<SelectorModel>) data.getSerializableExtra("group"))
                                selectedGroup.add(model.getId());

                            selectedOrganization.clear();
                            for (SelectorModel model : (List<SelectorModel>) data.getSerializableExtra("organization"))
                                selectedOrganization.add(model.getId());

                            displaySendToView();
                        }
                    }
                });
            }
        });
    }

    /**
     * true highlights both labels for a custom selection. false restores black text and the "not
     * selected" label and clears all three id lists.
     */
    private void setContactChanged(boolean change) {
        if (change) {
            nameView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
            rangeView.setTextColor(ATCompileUtil.ATColor.COMMON_BG);
        } else {
            nameView.setTextColor(Color.BLACK);
            rangeView.setTextColor(Color.BLACK);
            rangeView.setText("未选择");
            selectedUser.clear();
            selectedGroup.clear();
            selectedOrganization.clear();
        }
    }

    /**
     * Builds a comma-separated list of names from users, then groups, then organizations. For
     * example, users A and B plus organization C give "A,B,C". The result is also stored in text
     * so OK returns it.
     */
    protected void displaySendToView() {
        ArrayList<String> names = new ArrayList<>();
        if (selectedUser != null) {
            for (String userId : selectedUser) {
                DUserModel user = DUserModel.getUserById(userId);
                names.add(user.getName());
            }
        }

        if (selectedGroup != null) {
            for (String groupId : selectedGroup) {
                DGroupModel group = DGroupModel.getById(groupId);
                names.add(group.getName());
            }
        }

        if (selectedOrganization != null) {
            for (String orgId : selectedOrganization) {
                DOrganizationModel organization = DOrganizationModel.getById(orgId);
                names.add(organization.getName());
            }
        }

        text = ArrayUtil.join(names, ",");
        rangeView.setText(text);
    }

    /**
     * Each range carries a display label and an int value. The values do not follow declaration
     * order: ALL is 0, ATTENT 1, SELECTED 2 and OWNORG 3.
     */
    public enum SecretRange {
        ATTENT("关注用户", 1),
        SELECTED("通讯录", 2),
        ALL("全体用户", 0),
        OWNORG("本部门用户", 3);
        protected String text;
        protected int value;

        SecretRange(String text, int value) {
            this.text = text;
            this.value = value;
        }

        protected String getText() {
            return text;
        }

        protected int getValue() {
            return value;
        }
    }
}
