/*
 * Builds the shared announcement-editing screen. initDatas reads the account id and a default
 * receive scope from the launching intent, then fills contactParams with the receive scope and
 * mIntent with the extras the receiver picker reads. If the account cannot be loaded, it shows a
 * toast and finishes. The contact row opens BulletinUserFragment with mIntent; on RESULT_OK the
 * returned data replaces mIntent and contactParams is rebuilt from it. The OK button adds the
 * sender fields to contactParams and runs validate, and after confirmation sendMessage runs
 * sendMessageInThread on a worker thread behind a progress dialog. Subclasses supply the layout,
 * isEmpty, validate and sendMessageInThread.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulletinEditFragment extends CMBaseFragment {

    protected View backView;
    protected TextView okView;
    protected View contactLlyt;
    protected TextView contactText;
    protected TextView titleView;
    protected String accountId;
    protected DAccountModel accountModel;
    /**
     * Serves both as the request sent to the receiver picker and, after a successful pick, as the
     * picker's result. Its "text" extra feeds contactText and the OK button's no-receiver check.
     */
    protected Intent mIntent;
    /**
     * Request body that subclasses post. It holds receiveScope and, for some scopes, a receivers
     * array; the OK handler adds name, accountType and accountInstanceId.
     */
    protected JSONObject contactParams;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initDatas runs before inflation, so an unknown account yields a null view instead of a
        // layout bound to no account.
        boolean result = initDatas();
        return result ? inflater.inflate(getResId(), null) : null;
    }

    protected int getResId() {
        return R.layout.leader_bulletin_edit_activity;
    }

    protected boolean initDatas() {
        // mIntent is only created when null, so a value set earlier is kept. initDefaultReciever
        // below writes extras into it, so it must exist before that call.
        if (mIntent == null)
            mIntent = NormalFragmentActivity.makeIntent(getActivity(), BulletinUserFragment.class);

        Intent intent = getIntent();
        if (intent != null) {
            accountId = intent.getStringExtra("accountId");
            accountModel = DAccountModel.getById(accountId);

            // -1 marks "no scope given"; initDefaultReciever then falls back to the account's own
            // default scope.
            int type = intent.getIntExtra("defaultReceiveScope", -1);
            try {
                initDefaultReciever(type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This branch is also reached when there is no intent, because accountModel then stays
        // null.
        if (accountModel == null) {
            Toast.makeText(getActivity(), "该服务号不存在", Toast.LENGTH_SHORT).show();
            finish();
            return false;
        }

        return true;
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = (TextView) findViewById(R.id.ok_view);
        contactLlyt = findViewById(R.id.contact_llyt);
        titleView = (TextView) findViewById(R.id.head_bar_title_view);
        contactText = (TextView) findViewById(R.id.contact_text);
        // Shows the receiver label written by initDefaultReciever, or later by a picker result.
        contactText.setText(mIntent.getStringExtra("text"));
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
                try {
                    // A "text" label equal to this unselected marker means no receiver was chosen,
                    // so the send stops before touching contactParams.
                    if (mIntent.getStringExtra("text").equals("未选择")) {
                        Toast.makeText(getActivity(), "请选择联系人", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The sender fields are written on every press, replacing earlier values. They
                    // must be re-added after each pick because getParamsFromIntent builds a fresh
                    // object.
                    contactParams.put("name", accountModel.getName());
                    contactParams.put("accountType", 3);
                    contactParams.put("accountInstanceId", accountId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // validate sees the params only after the sender fields are set. A null result
                // means the content is accepted.
                String errorString = validate();
                if (errorString == null)
                    showConfirmDialog();
                else {
                    Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
                }
            }
        });
        contactLlyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mIntent is reused so the picker receives the current secretRange, selection
                // lists and label as extras.
                mIntent.setClass(getActivity(), NormalFragmentActivity.class);
                mIntent.putExtra("class", BulletinUserFragment.class);
                startActivityForResult(mIntent, Objects.requireNonNull(getBaseActivity()).new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                            // The result replaces mIntent whole, so the next picker launch starts
                            // from this selection. contactParams is replaced by a new object,
                            // dropping the sender fields until OK is pressed again.
                            mIntent = data;
                            contactParams = getParamsFromIntent();
                            contactText.setText(data.getStringExtra("text"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The base isEmpty returns true, so this class closes at once. Subclasses with content ask
        // for confirmation before discarding it.
        if (isEmpty())
            finish();
        else
            new CommonDialog(getActivity()).showCommonDialog("返回提示", "公告还没完成，现在返回将丢失公告数据，确定吗？", new Method.Action1<String>() {
                @Override
                public void invoke(String name) {
                    finish();
                }
            });
    }

    /**
     * Hook: subclasses return false when the user has entered content.
     */
    protected boolean isEmpty() {
        return true;
    }

    /**
     * Hook: returns an error message to toast, or null to continue to the confirmation dialog.
     */
    protected String validate() {
        return null;
    }

    protected void showConfirmDialog() {
        // The prompt embeds the current receiver label, so the user sees whom the announcement
        // goes to.
        new CommonDialog(getActivity()).showCommonDialog("发送公告", "即将发送公告给" + contactText.getText() + "，确定吗？", new Method.Action1<String>() {
            @Override
            public void invoke(String name) {
                sendMessage();
            }
        });
    }

    protected void sendMessage() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // sendMessageInThread does the network request, which Android does not allow on the main
        // thread.
        new Thread() {
            @Override
            public void run() {
                boolean result = sendMessageInThread();
                if (result) {
                    progressDialog.success("发布成功！", new Method.Action() {
                        @Override
                        public void invoke() {
                            // RESULT_OK lets the launching screen react; BulletinSelectorFragment
                            // finishes itself on it.
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                } else {
                    // On failure only an error is shown and the screen stays open with its
                    // content, so the user can press OK again.
                    progressDialog.error("发布失败，请重试！", null);
                }
            }
        }.start();
    }

    /**
     * Hook: the base always reports failure, so subclasses must override it to send anything.
     */
    protected boolean sendMessageInThread() {
        return false;
    }

    /**
     * Maps a scope code to both the request params and the picker extras. Example: with type -1
     * and an account default of 0, receiveScope becomes ALL's value and the label becomes ALL's
     * text.
     */
    protected void initDefaultReciever(int type) throws JSONException {
        if (contactParams == null)
            contactParams = new JSONObject();
        // When accountModel is null, -1 is kept and the switch falls to the default case.
        if (type == -1 && accountModel != null) {
            type = accountModel.getDefaultReceiveScope();
        }
        switch (type) {
            case 0:
                contactParams.put("receiveScope", BulletinUserFragment.SecretRange.ALL.getValue());
                mIntent.putExtra("text", BulletinUserFragment.SecretRange.ALL.getText());
                mIntent.putExtra("secretRange", BulletinUserFragment.SecretRange.ALL);
                break;
            // Builds the same shape getParamsFromIntent makes for OWNORG. That is one receiver
            // with accountType 2 and the user's org id, scope SELECTED, while the picker extras
            // still say OWNORG with that org preselected.
            case 3:
                mIntent.putExtra("text", BulletinUserFragment.SecretRange.OWNORG.getText());
                mIntent.putExtra("secretRange", BulletinUserFragment.SecretRange.OWNORG);
                ArrayList<String> selectedOrganization = new ArrayList<>();
                selectedOrganization.add(ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId());
                mIntent.putExtra("selectedOrganization", selectedOrganization);
                JSONArray receivers = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("accountType", 2);
                jsonObject.put("accountInstanceId", ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId());
                receivers.put(jsonObject);
                contactParams.put("receivers", receivers);
                contactParams.put("receiveScope", BulletinUserFragment.SecretRange.SELECTED.getValue());
                break;
            // Codes 2 and 4 set scope SELECTED and range OWNORG, but add no receivers array. The
            // label is fixed text rather than a SecretRange text.
            case 2:
            case 4:
                contactParams.put("receiveScope", BulletinUserFragment.SecretRange.SELECTED.getValue());
                mIntent.putExtra("text", "本部门用户");
                mIntent.putExtra("secretRange", BulletinUserFragment.SecretRange.OWNORG);
                break;
            // Any other code, including -1 when no account was loaded, selects ATTENT.
            default:
                contactParams.put("receiveScope", BulletinUserFragment.SecretRange.ATTENT.getValue());
                mIntent.putExtra("text", BulletinUserFragment.SecretRange.ATTENT.getText());
                mIntent.putExtra("secretRange", BulletinUserFragment.SecretRange.ATTENT);
        }
    }

    /**
     * Rebuilds the params from a picker result in a new object. Example: SELECTED with users [u1]
     * and organizations [o1] gives receivers [{accountType 0, u1}, {accountType 2, o1}]. Ranges
     * other than SELECTED and OWNORG carry only receiveScope.
     */
    protected JSONObject getParamsFromIntent() {
        JSONObject params = new JSONObject();
        ArrayList<String> selectedUser = mIntent.getStringArrayListExtra("selectedUser");
        ArrayList<String> selectedGroup = mIntent.getStringArrayListExtra("selectedGroup");
        ArrayList<String> selectedOrganization = mIntent.getStringArrayListExtra("selectedOrganization");
        BulletinUserFragment.SecretRange secretRange = (BulletinUserFragment.SecretRange) mIntent.getSerializableExtra("secretRange");
        try {
            params.put("receiveScope", secretRange.getValue());
            // All three lists are iterated, with accountType 0, 1 and 2 taken from selectedUser,
            // selectedGroup and selectedOrganization respectively.
            if (secretRange == BulletinUserFragment.SecretRange.SELECTED) {
                JSONArray receivers = new JSONArray();
                for (String id : selectedUser) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("accountType", 0);
                    jsonObject.put("accountInstanceId", id);
                    receivers.put(jsonObject);
                }
                for (String id : selectedGroup) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("accountType", 1);
                    jsonObject.put("accountInstanceId", id);
                    receivers.put(jsonObject);
                }
                for (String id : selectedOrganization) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("accountType", 2);
                    jsonObject.put("accountInstanceId", id);
                    receivers.put(jsonObject);
                }
                params.put("receivers", receivers);
            } else if (secretRange == BulletinUserFragment.SecretRange.OWNORG) {
                // Overwrites the receiveScope put above, so OWNORG goes out as SELECTED with the
                // logged-in user's org as the single receiver.
                params.put("receiveScope", BulletinUserFragment.SecretRange.SELECTED.getValue());
                JSONArray receivers = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("accountType", 2);
                jsonObject.put("accountInstanceId", ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getOrgId());
                receivers.put(jsonObject);
                params.put("receivers", receivers);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

}
