/*
 * Implements the screen that sends an approval form on to its next step. onCreateView2 reads a
 * LastApproveModel and any earlier user selections from the launching intent. The send-to and CC
 * rows, the opinion picker and the counter-sign switch are then set up, and the user's choices are
 * kept in the selection lists. setViews, called from onViewCreated, turns those lists into display
 * names. submit checks the input, then sends the form on a worker thread. The static
 * curRemoteFormView is shared with the caller and supplies the freestyle flag, the preset opinions
 * and the form data, so it must be assigned before this fragment builds its views.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.LastApproveModel;
import com.quaviro.link.model.TWFormOpinionModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TeamWorkUtil;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SwitchView1;
import com.quaviro.sled.view.TWRemoteFormView;
import com.quaviro.sled.view.ViewUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TWSubmitNextFragment extends CMBaseFragment {

    /**
     * Form being approved, set from outside this class before the fragment is shown.
     * initListeners, submit and the display methods dereference it without a null check, while the
     * opinion lookups wrap it in try/catch.
     */
    public static TWRemoteFormView curRemoteFormView;

    protected TextView titleView;
    protected TextView sendToView;
    protected TextView ccToView;
    protected EditText commentView;
    protected View okView;
    protected View backView;
    protected View sendToLayout;
    protected View sendToIndicator;
    protected View ccToLayout;
    protected View ccToIndicator;
    protected SwitchView1 counterSignView;
    /**
     * Natural height of the counter-sign row, captured once by the layout listener in initViews.
     * It is the target height of the expand animation and the start height of the collapse
     * animation.
     */
    protected int counterSignLayoutHeight;
    protected View counterSignLayout;
    protected View procOpinionLayout;
    protected View commentLayout;

    /**
     * Set here to "normal" and passed unchanged as the flow type in sendSubmit.
     */
    protected String flowType = "normal";
    protected LastApproveModel lastApproveModel;
    protected String taskId;
    /**
     * Flow type of the previous step, from the intent. checkData calls equals on it, so it must be
     * non-null whenever a freestyle submit reaches that check.
     */
    protected String prevFlowType;
    /**
     * Selected ids for each recipient kind. The two user lists can be seeded from the intent; the
     * group and organization lists always start empty. The selector results replace the contents
     * of these lists in place.
     */
    protected ArrayList<String> sendToUserSelectedList = new ArrayList<String>();
    protected ArrayList<String> sendToGroupSelectedList = new ArrayList<String>();
    protected ArrayList<String> sendToOrganizationSelectedList = new ArrayList<String>();
    protected ArrayList<String> ccToUserSelectedList = new ArrayList<String>();
    protected ArrayList<String> ccToGroupSelectedList = new ArrayList<String>();
    protected ArrayList<String> ccToOrganizationSelectedList = new ArrayList<String>();


    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The intent must carry this extra; its task id is read right away and used again for the
        // submit broadcast.
        lastApproveModel = (LastApproveModel) intent.getSerializableExtra("lastApproveModel");
        taskId = lastApproveModel.getTaskId();
        prevFlowType = intent.getStringExtra("flowType");
        // The empty default list is replaced only when the extra is present, so the list fields
        // never become null here.
        ArrayList<String> tmpSendToUserSelectedList = intent.getStringArrayListExtra("sendToUserSelectedList");
        if (tmpSendToUserSelectedList != null)
            sendToUserSelectedList = tmpSendToUserSelectedList;
        ArrayList<String> tmpCcToUserSelectedList = intent.getStringArrayListExtra("ccToUserSelectedList");
        if (tmpCcToUserSelectedList != null)
            ccToUserSelectedList = tmpCcToUserSelectedList;
        return inflater.inflate(R.layout.tw_submit_next_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        titleView = (TextView) findViewById(R.id.head_bar_title_view);
        sendToLayout = findViewById(R.id.send_to_layout);
        sendToView = (TextView) findViewById(R.id.send_to_view);
        sendToIndicator = findViewById(R.id.send_to_indicator);
        ccToLayout = findViewById(R.id.cc_to_layout);
        ccToView = (TextView) findViewById(R.id.cc_to_view);
        ccToIndicator = findViewById(R.id.cc_to_indicator);
        counterSignLayout = findViewById(R.id.counter_sign_layout);
        counterSignView = (SwitchView1) findViewById(R.id.counter_sign_view);
        procOpinionLayout = findViewById(R.id.proc_opinion_layout);
        commentLayout = findViewById(R.id.comment_layout);
        commentView = (EditText) findViewById(R.id.comment_view);
        // Counter-sign starts off; the panel holding it only opens once more than one user is
        // chosen.
        counterSignView.setChecked(false, false);
        // One-shot layout listener that records the row's measured height, then collapses it to 0.
        // The panel therefore starts hidden, yet showCounterSignLayout knows how far to expand it.
        // The listener removes itself first, because the height change causes another layout pass
        // that would otherwise record 0.
        counterSignLayout
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        counterSignLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        counterSignLayoutHeight = counterSignLayout.getHeight();
                        ViewGroup.LayoutParams lp = counterSignLayout.getLayoutParams();
                        lp.height = 0;
                        counterSignLayout.setLayoutParams(lp);
                    }
                });

        // The opinion row is hidden unless the form has at least one preset opinion. Any
        // exception, such as a null form view or extra model, leaves it hidden.
        procOpinionLayout.setVisibility(View.GONE);
        try {
            List<TWFormOpinionModel> opinionList = curRemoteFormView.getFormExtraModel().getOpinionsList();
            if(opinionList != null && opinionList.size() > 0) {
                procOpinionLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        ViewUtil.setItemStyle(new View[] {procOpinionLayout, commentLayout}, ViewUtil.BG_RES2, true);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // A freestyle form lets the user pick recipients through the contact selector. Otherwise
        // the recipients come from lastApproveModel and the row is only informational.
        if(curRemoteFormView.getFormExtraModel().isFreestyle()) {
            sendToLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(
                            getActivity(),
                            "发送给",
                            1,
                            null,
                            sendToUserSelectedList,
                            sendToGroupSelectedList,
                            sendToOrganizationSelectedList,
                            null,
                            null,
                            null,
                            null,
                            null
                    );
                    // Handles the selector result. On RESULT_OK, all three send-to lists are
                    // cleared and refilled from the "user", "group" and "organization" extras,
                    // which must be non-null lists. Any other result code leaves the previous
                    // selection untouched.
                    startActivityForResult(intent, Objects.requireNonNull(getBaseActivity()).new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                sendToUserSelectedList.clear();
                                List<SelectorModel> users = (List<SelectorModel>) data.getSerializableExtra("user");
                                for(SelectorModel user : users) {
                                    sendToUserSelectedList.add(user.getId());
                                }

                                sendToGroupSelectedList.clear();
                                List<SelectorModel> groups = (List<SelectorModel>) data.getSerializableExtra("group");
                                for(SelectorModel group : groups) {
                                    sendToGroupSelectedList.add(group.getId());
                                }

                                sendToOrganizationSelectedList.clear();
                                List<SelectorModel> organizations = (List<SelectorModel>) data.getSerializableExtra("organization");
                                for(SelectorModel group : organizations) {
                                    sendToOrganizationSelectedList.add(group.getId());
                                }

                                displaySendToView();
                                // Only the user count decides the counter-sign panel; groups and
                                // organizations are ignored. For example, 2 users opens it, while
                                // 1 user plus 3 groups collapses it, which also unchecks the
                                // switch.
                                if(sendToUserSelectedList.size() > 1) {
                                    showCounterSignLayout();
                                }
                                else {
                                    hideCounterSignLayout();
                                }
                            }
                        }
                    });
                }
            });
            sendToIndicator.setVisibility(View.VISIBLE);
        }
        else {
            sendToIndicator.setVisibility(View.INVISIBLE);
            // A placeholder label is shown when the model gives no description of the next actor.
            if(TextUtils.isEmpty(lastApproveModel.getActorDescription())) {
                sendToView.setText("下一步处理人");
            }
            else {
                sendToView.setText(lastApproveModel.getActorDescription());
            }

            sendToLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-name dialog only appears when the label is truncated; tapping a
                    // label that fits does nothing.
                    if(ViewUtil.isElipsized(sendToView)) {
                        new AlertDialog.Builder(getActivity())
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setTitle("收件人全名称")
                                .setMessage(sendToView.getText())
                                .show();
                    }
                }
            });
        }

        // CC is editable only when the model supplies no CC candidate description. When a
        // description exists, it is shown read-only with the same truncation dialog as send-to.
        if(TextUtils.isEmpty(lastApproveModel.getCcCandidatesDesc())) {
            ccToLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(
                            getActivity(),
                            "抄送给",
                            5,
                            null,
                            ccToUserSelectedList,
                            ccToGroupSelectedList,
                            ccToOrganizationSelectedList,
                            null,
                            null,
                            null,
                            null,
                            null
                    );
                    startActivityForResult(intent, Objects.requireNonNull(getBaseActivity()).new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            // Same replace-on-OK handling as the send-to selector, refreshing the
                            // CC label afterwards. No counter-sign logic applies to CC.
                            if (resultCode == Activity.RESULT_OK) {
                                ccToUserSelectedList.clear();
                                List<SelectorModel> users = (List<SelectorModel>) data.getSerializableExtra("user");
                                for(SelectorModel user : users) {
                                    ccToUserSelectedList.add(user.getId());
                                }

                                ccToGroupSelectedList.clear();
                                List<SelectorModel> groups = (List<SelectorModel>) data.getSerializableExtra("group");
                                for(SelectorModel group : groups) {
                                    ccToGroupSelectedList.add(group.getId());
                                }

                                ccToOrganizationSelectedList.clear();
                                List<SelectorModel> organizations = (List<SelectorModel>) data.getSerializableExtra("organization");
                                for(SelectorModel group : organizations) {
                                    ccToOrganizationSelectedList.add(group.getId());
                                }

                                displayCcToView();
                            }
                        }
                    });
                }
            });
            ccToIndicator.setVisibility(View.VISIBLE);
        }
        else {
            ccToView.setText(lastApproveModel.getCcCandidatesDesc());
            ccToLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ViewUtil.isElipsized(ccToView)) {
                        new AlertDialog.Builder(getActivity())
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setTitle("抄送人全名称")
                                .setMessage(ccToView.getText())
                                .show();
                    }
                }
            });
            ccToIndicator.setVisibility(View.INVISIBLE);
        }

        // Builds a single-choice list from the opinions' content strings. Picking one overwrites
        // whatever is in the comment box. Errors, such as a null opinion list, are printed and no
        // dialog is shown.
        procOpinionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    List<TWFormOpinionModel> optionsList = curRemoteFormView.getFormExtraModel().getOpinionsList();
                    final String[] items = new String[optionsList.size()];
                    for(int i = 0, len = items.length; i < len; i++) {
                        TWFormOpinionModel opinionModel = optionsList.get(i);
                        items[i] = opinionModel.getContent();
                    }

                    new AlertDialog.Builder(getActivity())
                            .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    commentView.setText(items[which]);
                                    dialog.dismiss();
                                }
                            })
                            .setTitle("请选择处理选项")
                            .show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Title text comes from the intent. CC names are rendered only when CC is editable, so the
     * read-only candidate description set in initListeners is not overwritten.
     */
    protected void setViews() {
        Intent intent = getIntent();
        titleView.setText(intent.getStringExtra("title"));
        displaySendToView();
        if(TextUtils.isEmpty(lastApproveModel.getCcCandidatesDesc())) {
            displayCcToView();
        }
    }

    protected void submit() {
        // Only freestyle forms are validated. A non-freestyle form goes straight to submission,
        // skipping even the empty-comment check. The keyboard is hidden and a non-cancelable
        // progress dialog is shown before work starts.
        if(!curRemoteFormView.getFormExtraModel().isFreestyle() || checkData()) {
            InputMethodManager.hideSoftInputFromWindow();
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("提交中...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // sendSubmit does blocking work, so it runs off the main thread. Any exception it
            // throws takes the error path, and the screen stays open for another attempt.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sendSubmit();
                        progressDialog.success("提交成功！", new Method.Action() {
                            @Override
                            public void invoke() {
                                // On success, the task id is broadcast and RESULT_OK is returned
                                // to the caller before the screen closes.
                                TeamWorkUtil.sendDataChangedBroadcast(TeamWorkUtil.SUBMIT_NEXT_ACTION, taskId);
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        progressDialog.error("提交失败！", null);
                    }
                }

            }.start();
        }
    }

    /**
     * Rules are checked in order, and the first failure shows a toast and returns false. The order
     * is: no user chosen; counter-sign with fewer than 2 users; counter-sign requested while the
     * previous step is already a counter-sign; then the comment check. For example, prevFlowType
     * "countersign" with the switch on and 3 users fails on the third rule.
     */
    protected boolean checkData() {
        boolean result = false;
        if(sendToUserSelectedList == null || sendToUserSelectedList.size() == 0) {
            Toast.makeText(getActivity(), "请选择处理人！", Toast.LENGTH_LONG).show();
        }
        else if(counterSignView.isChecked() && sendToUserSelectedList.size() < 2) {
            Toast.makeText(getActivity(), "会签必须选择多个处理人！", Toast.LENGTH_LONG).show();
        }
        else if(prevFlowType.equals("countersign") && counterSignView.isChecked()) {
            Toast.makeText(getActivity(), "当前已经在会签中，不能再选择会签！", Toast.LENGTH_LONG).show();
        }
        else {
            result = checkComment();
        }

        return result;
    }

    /**
     * A comment counts as missing when the box is empty; a comment of only spaces passes.
     */
    protected boolean checkComment() {
        boolean result = true;
        String comment = commentView.getText().toString();
        if(TextUtils.isEmpty(comment)) {
            Toast.makeText(getActivity(), "请先填写审批意见！", Toast.LENGTH_LONG).show();
            result = false;
        }

        return result;
    }

    /**
     * The form's own submit runs first, so the form data sent afterwards reflects whatever that
     * step did. Only send-to user ids and CC user and organization ids are passed; the group
     * selections are used for display only. Exceptions propagate to the caller's catch.
     */
    protected void sendSubmit() throws Exception {
        curRemoteFormView.submit();
        TeamWorkBusiness.approveTweamWorkForm(
                taskId,
                flowType,
                counterSignView.isChecked(),
                curRemoteFormView.getFormData().toString(),
                commentView.getText().toString(),
                sendToUserSelectedList,
                ccToUserSelectedList,
                ccToOrganizationSelectedList);
    }

    /**
     * Names are joined with commas in the order users, groups, organizations. For a non-freestyle
     * form the label is left as the actor description set in initListeners.
     */
    protected void displaySendToView() {
        if(curRemoteFormView.getFormExtraModel().isFreestyle()) {
            ArrayList<String> names = new ArrayList<String>();
            for(String uid : sendToUserSelectedList) {
                names.add(DUserModel.getUserById(uid).getName());
            }

            for(String gid : sendToGroupSelectedList) {
                names.add(DGroupModel.getById(gid).getName());
            }

            for(String oid : sendToOrganizationSelectedList) {
                names.add(DOrganizationModel.getById(oid).getName());
            }

            sendToView.setText(ArrayUtil.join(names, ","));
        }
    }

    /**
     * Renders CC selections with the same ordering and separator as send-to, without any freestyle
     * condition.
     */
    protected void displayCcToView() {
        ArrayList<String> names = new ArrayList<String>();
        for(String uid : ccToUserSelectedList) {
            names.add(DUserModel.getUserById(uid).getName());
        }

        for(String gid : ccToGroupSelectedList) {
            names.add(DGroupModel.getById(gid).getName());
        }

        for(String oid : ccToOrganizationSelectedList) {
            names.add(DOrganizationModel.getById(oid).getName());
        }

        ccToView.setText(ArrayUtil.join(names, ","));
    }

    /**
     * Expands from 0 to the recorded height over 300 ms, after a 300 ms delay. It is skipped when
     * the row is already at full height, so repeated multi-user selections do not replay it.
     */
    protected void showCounterSignLayout() {
        final ViewGroup.LayoutParams lp = counterSignLayout.getLayoutParams();
        if(lp.height != counterSignLayoutHeight) {
            ValueAnimator animator = ValueAnimator.ofInt(0, counterSignLayoutHeight).setDuration(300);
            animator.setStartDelay(300);
            animator.start();

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each animation frame writes the interpolated height back into the shared
                    // layout params.
                    lp.height = (Integer) valueAnimator.getAnimatedValue();
                    counterSignLayout.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Collapses from the recorded height to 0 with the same timing. It is skipped when the row is
     * already closed.
     */
    protected void hideCounterSignLayout() {
        final ViewGroup.LayoutParams lp = counterSignLayout.getLayoutParams();
        if(lp.height != 0) {
            ValueAnimator animator = ValueAnimator.ofInt(counterSignLayoutHeight, 0).setDuration(300);
            animator.setStartDelay(300);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The switch is unchecked once the row is fully hidden, so a collapsed panel
                    // never leaves counter-sign on for checkData and sendSubmit.
                    counterSignView.setChecked(false, false);
                }
            });

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    lp.height = (Integer) valueAnimator.getAnimatedValue();
                    counterSignLayout.setLayoutParams(lp);
                }
            });
        }
    }
}
