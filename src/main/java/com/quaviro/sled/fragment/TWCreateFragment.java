/*
 * Builds the screen that starts a new team-work process. It reads preset recipients, subject,
 * counter-sign flag and form values from the launching intent, then loads a remote form for the
 * process id. Once the form reports it has loaded, the step configuration decides whether handlers
 * and copy recipients can be picked through a contact selector or are fixed text, and it fills
 * default handlers. Submit, save draft and the back-press save option all go through check, which
 * validates the form, and then post from a background thread behind a blocking progress dialog.
 * Six id lists hold the selections and are shared by the display methods and the JSON builders.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.TWFormExtraModel;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TeamWorkUtil;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.SwitchView1;
import com.quaviro.sled.view.TWFormView;
import com.quaviro.sled.view.TWRemoteFormView;
import com.quaviro.sled.view.ViewUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWCreateFragment extends CMBaseFragment {
    protected TextView titleView;
    protected KeyboardListenFrameLayout keyboardListenFrameLayout;
    protected View backView;
    protected View submitView;
    protected View saveDraftView;
    protected View sendToLayout;
    protected TextView sendToView;
    protected View sendToIndicator;
    protected View ccToLayout;
    protected TextView ccToView;
    protected View ccToIndicator;
    protected View counterSignLayout;
    protected SwitchView1 counterSignView;
    protected EditText subjectView;
    protected View containerScrollView;
    protected TWRemoteFormView remoteFormView;
    protected View optionLayout;
    /**
     * Process id from the intent. When it is absent, setViews puts a fixed default in its place
     * before the remote form is loaded with it.
     */
    protected String procId;
    /**
     * Passed unchanged to the create and save calls and to the data-changed broadcast that follows
     * a success.
     */
    protected String businessId;

    /**
     * Optional saved form values parsed from the intent. They stay null when the extra is missing
     * or empty, and are applied together with formRefData only in onLoaded.
     */
    protected JSONObject formData;
    protected JSONObject formRefData;
    /**
     * Natural height of the counter-sign row, measured once on first layout. The show and hide
     * animations run between 0 and this value.
     */
    protected int counterSignLayoutHeight;

    /**
     * Selected handler ids, split by kind. A selector result replaces all three lists.
     * displaySendToView renders all three, but makeCandidatesJSONArray serializes only the user
     * ids.
     */
    protected ArrayList<String> sendToUserSelectedList= new ArrayList<>();
    protected ArrayList<String> sendToGroupSelectedList= new ArrayList<>();
    protected ArrayList<String> sendToOrganizationSelectedList= new ArrayList<>();

    /**
     * Selected copy-recipient ids. All three lists are shown, but makeCcCandidatesJSONArray reads
     * only the user and organization lists.
     */
    protected ArrayList<String> ccToUserSelectedList= new ArrayList<>();
    protected ArrayList<String> ccToGroupSelectedList= new ArrayList<>();
    protected ArrayList<String> ccToOrganizationSelectedList= new ArrayList<>();

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of this layout must be a KeyboardListenFrameLayout, because initViews casts
        // rootView to that type.
        return inflater.inflate(R.layout.tw_create_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setViews dereferences the view fields, so initViews must already have bound them at this
        // point.
        setViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // check depends on this root's hasKeyboard to decide whether to delay validation.
        keyboardListenFrameLayout = (KeyboardListenFrameLayout)this.rootView;
        titleView = (TextView) findViewById(R.id.head_bar_title_view);
        backView = findViewById(R.id.back_view);
        submitView = findViewById(R.id.submit_view);
        saveDraftView = findViewById(R.id.save_draft_view);
        sendToLayout = findViewById(R.id.send_to_layout);
        sendToView = (TextView) findViewById(R.id.send_to_view);
        sendToIndicator = findViewById(R.id.send_to_indicator);
        ccToLayout = findViewById(R.id.cc_to_layout);
        ccToView = (TextView) findViewById(R.id.cc_to_view);
        ccToIndicator = findViewById(R.id.cc_to_indicator);
        counterSignLayout = findViewById(R.id.counter_sign_layout);
        counterSignView = (SwitchView1) findViewById(R.id.counter_sign_view);
        subjectView = (EditText) findViewById(R.id.subject_view);
        containerScrollView = findViewById(R.id.container_scroll_view);
        remoteFormView = (TWRemoteFormView) findViewById(R.id.remote_form_view);
        optionLayout = findViewById(R.id.option_layout);

        // Start state before any intent data: the switch is off without animation and the option
        // row is gone. Submit stays invisible until onLoaded shows it, so the submit handler never
        // runs before the form model exists.
        counterSignView.setChecked(false, false);
        optionLayout.setVisibility(View.GONE);
        submitView.setVisibility(View.INVISIBLE);
    }

    protected void setViews(){
        Intent intent = getIntent();
        // setViews reads both ids here and does not check them; a missing procId is replaced
        // further down.
        procId = intent.getStringExtra("procId");
        businessId = intent.getStringExtra("businessId");

        String formDataString = intent.getStringExtra("formData");
        String formRefDataString = intent.getStringExtra("formRefData");

        // Any exception in this block, such as malformed JSON in formData, skips every remaining
        // step in it. Recipients, counter-sign state and subject then keep their defaults, while
        // the title and the form load below still run.
        try {
            if(!TextUtils.isEmpty(formDataString))
                formData = new JSONObject(formDataString);
            if(!TextUtils.isEmpty(formRefDataString))
                formRefData = new JSONObject(formRefDataString);

            // Handlers are seeded with user ids only; the group and organization handler lists
            // start empty.
            if(intent.hasExtra("sendToUser"))
                sendToUserSelectedList = intent.getStringArrayListExtra("sendToUser");

            // Rendered immediately so preset handlers show before the form loads. initStepConfig
            // may later overwrite this text for non-freestyle processes.
            displaySendToView();

            // Copy recipients are seeded with user and organization ids; the group list is not
            // read from the intent.
            if(intent.hasExtra("ccToUser"))
                ccToUserSelectedList = intent.getStringArrayListExtra("ccToUser");

            if(intent.hasExtra("ccToOrganization"))
                ccToOrganizationSelectedList = intent.getStringArrayListExtra("ccToOrganization");
            displayCcToView();

            counterSignView.setChecked(intent.getBooleanExtra("isCounterSign", false), false);

            // The same "title" extra fills both the editable subject and the header title.
            subjectView.setText(intent.getStringExtra("title"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing process id falls back to this fixed id, so load always receives a non-empty
        // value.
        if(TextUtils.isEmpty(procId))
            procId = "2ed0b476-ebcd-4b02-a3ef-df7717ea4b9f";

        titleView.setText(intent.getStringExtra("title"));

        remoteFormView.load(procId, 0);

        // The listener removes itself on its first call, so the height is measured once. The row
        // then collapses to height 0 unless the intent turned counter-sign on.
        // showCounterSignLayout and hideCounterSignLayout compare the current height against 0 and
        // this stored value.
        counterSignLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                counterSignLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                counterSignLayoutHeight = counterSignLayout.getHeight();
                if(!counterSignView.isChecked()){
                    ViewGroup.LayoutParams lp = counterSignLayout.getLayoutParams();
                    lp.height = 0;
                    counterSignLayout.setLayoutParams(lp);
                }
            }
        });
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

        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recipient rules apply only to freestyle processes: at least one handler, and at
                // least two when counter-sign is on. For example, counter-sign with one selected
                // user shows the second toast and stops. Non-freestyle processes go straight to
                // validation.
                if(remoteFormView.getFormExtraModel().isFreestyle()){
                    if(sendToUserSelectedList == null || sendToUserSelectedList.size() ==0){
                        Toast.makeText(getActivity(), "请选择处理人！", Toast.LENGTH_LONG).show();
                        // Scrolls to the top, where the recipient row sits, so the user sees what
                        // is missing.
                        containerScrollView.scrollTo(0, 0);
                        return;
                    }
                    if(counterSignView.isChecked() && sendToUserSelectedList.size() < 2){
                        Toast.makeText(getActivity(), "会签必须选择多个处理人！", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Validation may finish after a 200 ms delay, so submit is called from the
                // callback rather than inline.
                check(new Method.Action1<Boolean>() {
                    @Override
                    public void invoke(Boolean valid) {
                        if(valid)
                            submit();
                    }
                });
            }
        });

        saveDraftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drafts skip the recipient rules here and the subject check in submit; only form
                // validation applies.
                check(new Method.Action1<Boolean>() {
                    @Override
                    public void invoke(Boolean valid) {
                        if(valid)
                            saveDraft();
                    }
                });
            }
        });

        containerScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the scroll view still handles the touch after the keyboard is
                // hidden.
                InputMethodManager.hideSoftInputFromWindow();
                return false;
            }
        });

        remoteFormView.setListener(new TWFormView.TWFormViewListener() {
            @Override
            public void onLoaded() {
                // From here on getFormExtraModel is available, which the submit handler depends
                // on.
                submitView.setVisibility(View.VISIBLE);

                initStepConfig();
                try {
                    TWFormExtraModel formExtraModel = remoteFormView.getFormExtraModel();
                    // Field permissions come from the process permission list for the current
                    // activity name. A failure is only logged, and the saved values below are
                    // still applied.
                    remoteFormView.setPermissions(formExtraModel.getProcPermissionList(formExtraModel.getActName()));
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Saved values are applied only after the form has loaded. Without formData the
                // form keeps its own defaults.
                if(formData != null){
                    remoteFormView.setValues(formData, formRefData);
                }
            }

            @Override
            public void onLoadError() {
                // Goes through the application's postToast rather than Toast directly.
                CMBaseApplication.Instance.postToast("加载表单失败！", Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public boolean onBackPressedIntercept() {
        // Only unsaved form changes trigger the prompt; subject and recipient edits are not part
        // of checkHasChange.
        if(checkHasChange()){
            String [] texts = {"取消", "保存草稿"};
            ActionSheet actionSheet = new ActionSheet(getActivity());
            actionSheet.show(texts, null, new Method.Action1<Integer>() {
                @Override
                public void invoke(Integer index) {
                    actionSheet.hide();
                    // Index 1 is the second text, the draft option, which validates and then
                    // saves. Index 0 only closes the sheet and leaves the user on the screen.
                    if(index == 1){
                        check(new Method.Action1<Boolean>() {
                            @Override
                            public void invoke(Boolean valid) {
                                if(valid){
                                    saveDraft();
                                }
                            }
                        });
                    }
                }
            }, new Method.Func<Boolean>() {
                // Bound to the cancel button, which is relabelled below to discard edits; it
                // finishes the screen without saving.
                @Override
                public Boolean invoke() {
                    finish();
                    return true;
                }
            }, true);
            actionSheet.getCancelButton().setText("放弃编辑");
        }else {
            // With no form changes, the base class decides how to handle back.
            return super.onBackPressedIntercept();
        }

        // Reached only after the sheet is shown, so the back press counts as consumed.
        return true;
    }

    /**
     * Wires the recipient rows from the loaded form model. Freestyle processes let the user pick
     * handlers; other processes show a fixed actor description that opens a full-text dialog only
     * when the row text is ellipsized. Copy recipients are pickable only when the model has no cc
     * description. When no handler was preset, handlers default to the first-step actors.
     */
    protected void initStepConfig(){
        try {
            final TWFormExtraModel firstStepConfigModel = remoteFormView.getFormExtraModel();
            if(firstStepConfigModel != null) {

                if (remoteFormView.getFormExtraModel().isFreestyle()) {
                    sendToLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(getActivity(), "发送给", 1, null,
                                    sendToUserSelectedList, sendToGroupSelectedList, sendToOrganizationSelectedList,
                                    null, null, null, null, null);
                            startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                                @Override
                                public void run(Integer requestCode, Integer resultCode, Intent data) {
                                    // A canceled selector leaves the lists untouched. On OK, each
                                    // list is cleared and refilled with the returned ids, so the
                                    // result replaces the selection rather than merging with it.
                                    if (resultCode == Activity.RESULT_OK) {
                                        sendToUserSelectedList.clear();
                                        List<SelectorModel> users = (List<SelectorModel>) data.getSerializableExtra("user");
                                        for (SelectorModel user : users) {
                                            sendToUserSelectedList.add(user.getId());
                                        }

                                        sendToGroupSelectedList.clear();
                                        List<SelectorModel> groups = (List<SelectorModel>) data.getSerializableExtra("group");
                                        for (SelectorModel group : groups) {
                                            sendToGroupSelectedList.add(group.getId());
                                        }

                                        sendToOrganizationSelectedList.clear();
                                        List<SelectorModel> departs = (List<SelectorModel>) data.getSerializableExtra("organization");
                                        for (SelectorModel depart : departs) {
                                            sendToOrganizationSelectedList.add(depart.getId());
                                        }

                                        displaySendToView();
                                        // Counter-signing needs several users. Two selected users
                                        // expand the row; one or none collapses it, and the
                                        // collapse also turns the switch off when it ends.
                                        if (sendToUserSelectedList.size() > 1) {
                                            showCounterSignLayout();
                                        } else {
                                            hideCounterSignLayout();
                                        }
                                    }
                                }
                            });
                        }
                    });
                    sendToIndicator.setVisibility(View.VISIBLE);
                } else {
                    // The handler row is read-only here. Tapping it does nothing unless the text
                    // is cut off, in which case a dialog shows the full text.
                    sendToLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ViewUtil.isElipsized(sendToView)) {
                                new AlertDialog.Builder(getActivity()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setTitle("收件人全名称").setMessage(sendToView.getText()).show();
                            }
                        }
                    });
                    sendToIndicator.setVisibility(View.INVISIBLE);
                    sendToView.setText(firstStepConfigModel.getActorDescription());
                }

                // An empty cc description means the process leaves copy recipients to the user, so
                // the row opens the selector; otherwise the description is shown as read-only
                // text.
                if (TextUtils.isEmpty(firstStepConfigModel.getCcCandidatesDesc())) {
                    ccToLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(getActivity(), "抄送给", 5, null,
                                    ccToUserSelectedList, ccToGroupSelectedList, ccToOrganizationSelectedList,
                                    null, null, null, null, null);
                            startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                                @Override
                                public void run(Integer requestCode, Integer resultCode, Intent data) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        ccToUserSelectedList.clear();
                                        List<SelectorModel> users = (List<SelectorModel>) data.getSerializableExtra("user");
                                        for (SelectorModel user : users) {
                                            ccToUserSelectedList.add(user.getId());
                                        }
                                        ccToGroupSelectedList.clear();
                                        List<SelectorModel> groups = (List<SelectorModel>) data.getSerializableExtra("group");
                                        for (SelectorModel group : groups) {
                                            ccToGroupSelectedList.add(group.getId());
                                        }
                                        ccToOrganizationSelectedList.clear();
                                        List<SelectorModel> departs = (List<SelectorModel>) data.getSerializableExtra("organization");
                                        for (SelectorModel depart : departs) {
                                            ccToOrganizationSelectedList.add(depart.getId());
                                        }

                                        displayCcToView();
                                    }
                                }
                            });
                        }
                    });
                    ccToIndicator.setVisibility(View.VISIBLE);
                } else {
                    ccToView.setText(firstStepConfigModel.getCcCandidatesDesc());
                    ccToLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ViewUtil.isElipsized(ccToView)) {
                                new AlertDialog.Builder(getActivity()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setTitle("抄送人全名称").setMessage(ccToView.getText()).show();
                            }
                        }
                    });
                    ccToIndicator.setVisibility(View.INVISIBLE);
                }

                // Only fills defaults when nothing was preset from the intent, so intent-supplied
                // handlers win.
                if (sendToUserSelectedList == null || sendToUserSelectedList.size() <= 0) {//默认处理人取首步参与者
                    if (sendToUserSelectedList == null)
                        sendToUserSelectedList = new ArrayList<>();
                    List<Map<String, Object>> firstActors = firstStepConfigModel.getFirstStepActors();
                    if (firstActors != null && firstActors.size() != 0) {
                        for (int i = 0, len = firstActors.size(); i < len; i++) {
                            Map<String, Object> actorMap = firstActors.get(i);
                            String actorType = (String) actorMap.get("type");
                            String actorId = (String) actorMap.get("id");

                            // Only actors of type "user" that exist locally are added. For
                            // example, actors [{type:user,id:A},{type:dept,id:B}] with A known
                            // yield [A].
                            if (actorType.equals("user") && DUserModel.isExists(actorId)) {
                                sendToUserSelectedList.add(actorId);
                            }
                        }
                        displaySendToView();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected boolean checkHasChange(){
        return remoteFormView.hasChange();
    }

    /**
     * Calls the callback exactly once with the validation result. When the soft keyboard is up, it
     * first asks to hide it and validates 200 ms later on the UI thread via rootView; otherwise it
     * validates at once.
     */
    protected void check(Method.Action1<Boolean> callback){
        if(keyboardListenFrameLayout.hasKeyboard()){
            InputMethodManager.hideSoftInputFromWindow();
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean valid = checkCore();
                    callback.invoke(valid);
                }
            }, 200);
        }else {
            boolean valid = checkCore();
            callback.invoke(valid);
        }
    }

    /**
     * Returns the form's validation result. On failure it scrolls so the first invalid item is at
     * the top: the form's top plus the item's top within it, e.g. 400 + 250 gives a scroll y of
     * 650.
     */
    protected boolean checkCore(){
        if(remoteFormView.validate())
            return true;
        else {
            containerScrollView.scrollTo(containerScrollView.getScrollX(), remoteFormView.getTop() + remoteFormView.getFirstErrorItemView().getTop());
            return false;
        }
    }

    /**
     * Requires a non-empty subject, then submits on a worker thread. The progress dialog cannot be
     * canceled, so the user waits for success, which broadcasts the change and finishes, or for an
     * error, which keeps the screen open for another try.
     */
    protected void submit(){
        if(TextUtils.isEmpty(subjectView.getText().toString())){
            Toast.makeText(getActivity(), "主题不能为空！", Toast.LENGTH_LONG).show();
            containerScrollView.scrollTo(0, 0);
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("提交中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(){
            @Override
            public void run() {
                try {
                    // remoteFormView.submit runs before the form data is read for the request.
                    remoteFormView.submit();
                    // Note the argument order: createTeamWorkForm takes the counter-sign flag
                    // first, while saveTeamWorkForm takes it third.
                    TeamWorkBusiness.createTeamWorkForm(counterSignView.isChecked(), procId, businessId, subjectView.getText().toString(), makeCandidatesJSONArray(), makeCcCandidatesJSONArray(),
                            remoteFormView.getFormData());
                    progressDialog.success("提交成功！", new Method.Action() {
                        @Override
                        public void invoke() {
                            // The broadcast carries the create action and businessId so listeners
                            // can refresh before this screen closes.
                            TeamWorkUtil.sendDataChangedBroadcast(TeamWorkUtil.CREATE_ACTION, businessId);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from the form or the request ends up here; no retry is made.
                    progressDialog.error("提交失败！", null);
                }
            }
        }.start();
    }

    /**
     * Saves the form as a draft the same way submit sends it, but without the subject check, and
     * passes the form's item views instead of its form data.
     */
    protected void saveDraft(){
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("保存中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(){
            @Override
            public void run() {
                try {
                    remoteFormView.submit();
                    TeamWorkBusiness.saveTeamWorkForm(procId, businessId, counterSignView.isChecked(), subjectView.getText().toString(), makeCandidatesJSONArray(), makeCcCandidatesJSONArray(),
                            remoteFormView.getItemViews());
                    progressDialog.success("保存成功！", new Method.Action() {
                        @Override
                        public void invoke() {
                            // Uses the save-draft action so listeners can tell a draft from a
                            // created item.
                            TeamWorkUtil.sendDataChangedBroadcast(TeamWorkUtil.SAVE_DRAFT_ACTION, businessId);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.error("保存失败！", null);
                }
            }
        }.start();
    }

    /**
     * Resolves every selected id to a name through the local model lookups and joins them in
     * order: users, then groups, then organizations. For example, users A and B with organization
     * S display "A,B,S"; empty lists give an empty string.
     */
    protected void displaySendToView(){
        ArrayList<String> names = new ArrayList<>();
        if(sendToUserSelectedList != null) {
            for (String id : sendToUserSelectedList) {
                DUserModel user = DUserModel.getUserById(id);
                names.add(user.getName());
            }
        }

        if(sendToGroupSelectedList != null) {
            for (String id : sendToGroupSelectedList) {
                DGroupModel group = DGroupModel.getById(id);
                names.add(group.getName());
            }
        }

        if(sendToOrganizationSelectedList != null) {
            for (String id : sendToOrganizationSelectedList) {
                DOrganizationModel organization = DOrganizationModel.getById(id);
                names.add(organization.getName());
            }
        }

        // A plain comma with no space; the non-freestyle click handler shows this text in full
        // when the row is ellipsized.
        sendToView.setText(ArrayUtil.join(names, ","));
    }

    /**
     * Same rendering as displaySendToView, but for the copy-recipient lists and row.
     */
    protected void displayCcToView(){
        ArrayList<String> names = new ArrayList<>();
        if(ccToUserSelectedList != null) {
            for (String id : ccToUserSelectedList) {
                DUserModel user = DUserModel.getUserById(id);
                names.add(user.getName());
            }
        }

        if(ccToGroupSelectedList != null) {
            for (String id : ccToGroupSelectedList) {
                DGroupModel group = DGroupModel.getById(id);
                names.add(group.getName());
            }
        }

        if(ccToOrganizationSelectedList != null) {
            for (String id : ccToOrganizationSelectedList) {
                DOrganizationModel organization = DOrganizationModel.getById(id);
                names.add(organization.getName());
            }
        }

        ccToView.setText(ArrayUtil.join(names, ","));
    }

    /**
     * Expands the row from 0 to the measured height over 300 ms after a 300 ms delay. For example,
     * a 120 px row grows 0 to 120. It is skipped when the row already has that height.
     */
    protected void showCounterSignLayout(){
        final ViewGroup.LayoutParams lp = counterSignLayout.getLayoutParams();
        if(lp.height != counterSignLayoutHeight) {
            ValueAnimator animator = ValueAnimator.ofInt(0, counterSignLayoutHeight).setDuration(300);
            animator.setStartDelay(300);
            animator.start();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Each frame writes the animated height back through the shared LayoutParams
                    // so the row relayouts.
                    lp.height = (int) valueAnimator.getAnimatedValue();
                    counterSignLayout.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Collapses the row from the measured height to 0 with the same timing; it is skipped when the
     * row is already collapsed.
     */
    protected void hideCounterSignLayout(){
        final ViewGroup.LayoutParams lp = counterSignLayout.getLayoutParams();
        if(lp.height != 0) {
            ValueAnimator animator = ValueAnimator.ofInt(counterSignLayoutHeight, 0).setDuration(300);
            animator.setStartDelay(300);
            animator.start();
            // Turns the switch off once the row is hidden, so a collapsed row never leaves
            // counter-sign enabled for submit.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    counterSignView.setChecked(false, false);
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    lp.height = (int)valueAnimator.getAnimatedValue();
                    counterSignLayout.setLayoutParams(lp);
                }
            });
        }
    }

    /**
     * Builds one {id, name, type:"user"} entry per handler user id, in selection order. Selected
     * groups and organizations are not included; an empty or null list gives an empty array.
     */
    protected JSONArray makeCandidatesJSONArray() throws JSONException {
        JSONArray candidates = new JSONArray();
        if(sendToUserSelectedList != null){
            for (String id : sendToUserSelectedList){
                JSONObject data = new JSONObject();
                data.put("id", id);
                DUserModel user = DUserModel.getUserById(id);
                data.put("name", user.getName());
                data.put("type", "user");
                candidates.put(data);
            }
        }

        return candidates;
    }

    /**
     * User entries come first with type "user", then organization entries with type "dept". For
     * example, user U and organization D give [{U,user},{D,dept}]. Copy groups are not included.
     */
    protected JSONArray makeCcCandidatesJSONArray() throws JSONException {
        JSONArray ccCandidates = new JSONArray();
        if(ccToUserSelectedList != null){
            for (String id : ccToUserSelectedList){
                JSONObject data = new JSONObject();
                data.put("id", id);
                DUserModel user = DUserModel.getUserById(id);
                data.put("name", user.getName());
                data.put("type", "user");
                ccCandidates.put(data);
            }
        }
        if(ccToOrganizationSelectedList != null){
            for (String id : ccToOrganizationSelectedList){
                JSONObject data = new JSONObject();
                data.put("id", id);
                DOrganizationModel organization = DOrganizationModel.getById(id);
                data.put("name", organization.getName());
                data.put("type", "dept");
                ccCandidates.put(data);
            }
        }

        return ccCandidates;
    }
}
