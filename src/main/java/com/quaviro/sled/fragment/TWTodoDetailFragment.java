/*
 * Shows one team-work to-do task and lets the user act on it. The task model, task id and process
 * instance id come from the launching intent. load() fetches the approval detail on a worker
 * thread and fills lastApproveModel, then setModel() on the UI thread starts loading the remote
 * form for the process's business type. When the form reports it has loaded, its listener fills in
 * values and permissions and builds the action bar, the head view and the history track. Pressing
 * the action validates the form first, then opens the submit-next or submit-end screen, and this
 * screen finishes when that one returns RESULT_OK.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.LastApproveModel;
import com.quaviro.link.model.TWFormExtraModel;
import com.quaviro.link.model.TWProcInstModel;
import com.quaviro.link.model.TWStepConfigModel;
import com.quaviro.link.model.TWTodoTaskModel;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.InputMethodManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.TeamWorkUtil;
import com.quaviro.sled.view.KeyboardListenFrameLayout;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.LogoLoaderView;
import com.quaviro.sled.view.SegmentView;
import com.quaviro.sled.view.SheetLayout;
import com.quaviro.sled.view.TWFormView;
import com.quaviro.sled.view.TWHistoryTrackView;
import com.quaviro.sled.view.TWRemoteFormView;
import com.quaviro.sled.view.TWTodoApproveHeadView;
import com.quaviro.sled.view.TWTodoHeadView;
import com.quaviro.sled.view.TWTodoReadHeadView;

import java.util.ArrayList;

import org.json.JSONObject;

public class TWTodoDetailFragment extends CMBaseFragment {
    protected KeyboardListenFrameLayout keyboardListenFrameLayout;
    protected View backView;
    protected TextView titleView;
    protected LogoLoaderView loaderView;
    protected View optionLayout;
    protected TextView optionTextView;
    protected View optionView;
    protected ViewGroup headViewLayout;
    protected View containerScrollView;
    protected SegmentView segmentView;
    protected ViewGroup segmentContentLayout;
    protected TWRemoteFormView remoteFormView;
    protected TWHistoryTrackView historyTrackView;

    protected TWTodoTaskModel todoTaskModel;
    protected TWStepConfigModel stepConfigModel;
    /**
     * Set by load() on the worker thread once the detail JSON has been parsed, and null until
     * then; the form callback, initOptionLayout and both submit paths all read it.
     */
    protected LastApproveModel lastApproveModel;
    protected String taskId;
    protected String procInstId;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The extras are read before any view exists; taskId and procInstId are only used later,
        // in load().
        Intent intent = getIntent();
        this.todoTaskModel = (TWTodoTaskModel) intent.getSerializableExtra("todoTaskModel");
        this.taskId = intent.getStringExtra("taskId");
        this.procInstId = intent.getStringExtra("procInstId");
        return inflater.inflate(R.layout.tw_todo_detail_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        // The inflated root is cast to KeyboardListenFrameLayout, so the layout's root element
        // must be of that type; check() asks it whether the keyboard is showing.
        this.keyboardListenFrameLayout = (KeyboardListenFrameLayout) rootView;
        this.backView = findViewById(R.id.back_view);
        this.titleView = (TextView) findViewById(R.id.head_bar_title_view);
        this.loaderView = (LogoLoaderView) findViewById(R.id.loader_view);
        this.optionLayout = findViewById(R.id.option_layout);
        this.optionTextView = (TextView) findViewById(R.id.option_text_view);
        this.optionView = findViewById(R.id.option_view);
        this.headViewLayout = (ViewGroup) findViewById(R.id.head_view_layout);
        this.containerScrollView = findViewById(R.id.container_scroll_view);
        this.segmentView = (SegmentView) findViewById(R.id.segment_view);
        this.segmentContentLayout = (ViewGroup) findViewById(R.id.segment_content_layout);
        this.remoteFormView = (TWRemoteFormView) findViewById(R.id.remote_form_view);
        this.historyTrackView = (TWHistoryTrackView) findViewById(R.id.history_track_view);

        // Until the form has loaded, the action bar stays hidden and the loader spins;
        // initOptionLayout() later decides whether the bar becomes visible.
        this.optionLayout.setVisibility(View.GONE);
        this.loaderView.setVisibility(View.VISIBLE);
        this.loaderView.setStatus(LoaderView.Status.LOADING);

        load();
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        this.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Any touch on the scroll area dismisses the keyboard; returning false lets the scroll
        // view still handle the touch itself.
        this.containerScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager.hideSoftInputFromWindow();
                return false;
            }
        });
        this.segmentView.setOnIndexChangedListener(new SegmentView.OnIndexChangedListener() {
            @Override
            public void onChanged(SegmentView view, int index) {
                // Shows only the child at the selected segment index, so the segments and the
                // content layout's children must line up one to one. Index 1 gets the F1 grey
                // background, and every other index gets the lighter F8 grey.
                int len = segmentContentLayout.getChildCount();
                for (int i = 0; i < len; i++) {
                    segmentContentLayout.getChildAt(i).setVisibility(View.GONE);
                }
                segmentContentLayout.getChildAt(index).setVisibility(View.VISIBLE);
                if (index == 1) {
                    rootView.setBackgroundColor(0xFFF1F1F1);
                }
                else {
                    rootView.setBackgroundColor(0xFFF8F8F8);
                }
            }
        });
        // Everything that needs the form's extra model is built in this callback rather than in
        // setModel(), because remoteFormView.load() only starts the form loading.
        this.remoteFormView.setListener(new TWFormView.TWFormViewListener() {
            @Override
            public void onLoaded() {
                try {
                    // Values come from the last approval record. Read tasks lock the whole form,
                    // and other tasks get the step permissions looked up by the task's activity
                    // name.
                    remoteFormView.setValues(lastApproveModel.getFormData(), lastApproveModel.getFormRefData());
                    if (todoTaskModel.getTodoType() == TeamWorkUtil.TODO_TYPE_READ) {
                        remoteFormView.readOnly();
                    }
                    else {
                        remoteFormView.setPermissions(
                                remoteFormView.getFormExtraModel()
                                        .getProcPermissionList(todoTaskModel.getActName()));
                    }

                    initOptionLayout();

                    // Cleared first so that each call leaves exactly one header in the layout.
                    headViewLayout.removeAllViews();
                    TWTodoHeadView headView;
                    if (todoTaskModel.getTodoType() == TeamWorkUtil.TODO_TYPE_READ) {
                        headView = new TWTodoReadHeadView(getActivity());
                    }
                    else {
                        headView = new TWTodoApproveHeadView(getActivity());
                    }
                    headView.setModel(todoTaskModel,
                            lastApproveModel, remoteFormView.getFormExtraModel());
                    headViewLayout.addView(headView);

                    historyTrackView.setModel(lastApproveModel, remoteFormView.getFormExtraModel());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoadError() {

            }
        });
    }

    /**
     * Hides the action bar for read tasks and for finished process instances. Otherwise it labels
     * the button 处理 and picks its handler from the form: a free-style form under countersign goes
     * straight to the end screen, any other free-style form opens a four-button sheet, and a fixed
     * form goes to the next-step screen. Anything this throws is caught and printed by onLoaded.
     */
    protected void initOptionLayout() throws Exception {
        if (this.todoTaskModel.getTodoType() == TeamWorkUtil.TODO_TYPE_READ ||
                lastApproveModel.getProcInstModel().getStatus() == TeamWorkUtil.STATUS_FINISH
        ) {
            this.optionLayout.setVisibility(View.GONE);
        }
        else {
            this.optionLayout.setVisibility(View.VISIBLE);

            final Method.Action handle;
            TWFormExtraModel formExtraModel = remoteFormView.getFormExtraModel();
            if (formExtraModel.isFreestyle()) {
                this.optionTextView.setText("处理");
                if (lastApproveModel.isCountersign()) {
                    handle = new Method.Action() {
                        @Override
                        public void invoke() {
                            gotoEnd(optionTextView.getText().toString());
                        }
                    };
                }
                else {
                    handle = new Method.Action() {
                        @Override
                        public void invoke() {
                            // Sheet choices: button 1 sends the task on with its creator
                            // preselected as the only recipient, button 2 sends it on with no
                            // preselected recipients, button 3 ends it, and button 4 just closes
                            // the sheet. Each label is taken from the matching text view.
                            final SheetLayout sheetLayout = new SheetLayout(getActivity());

                            View optionLayout = getActivity().getLayoutInflater().inflate(R.layout.tw_next_option_layout, null);

                            final View button1View = optionLayout.findViewById(R.id.button1_view);
                            final View button2View = optionLayout.findViewById(R.id.button2_view);
                            final View button3View = optionLayout.findViewById(R.id.button3_view);
                            final View button4View = optionLayout.findViewById(R.id.button4_view);

                            final TextView text1View = (TextView) optionLayout.findViewById(R.id.text1_view);
                            final TextView text2View = (TextView) optionLayout.findViewById(R.id.text2_view);
                            final TextView text3View = (TextView) optionLayout.findViewById(R.id.text3_view);

                            button4View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sheetLayout.hide();
                                }
                            });
                            button1View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ArrayList<String> sendtoList = new ArrayList<String>();
                                    // If the creator id cannot be read, the exception is printed
                                    // and gotoNext still runs with an empty list.
                                    try {
                                        sendtoList.add(todoTaskModel.getCreatorId());
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    gotoNext(text1View.getText().toString(), sendtoList);
                                    sheetLayout.hide();
                                }
                            });
                            button2View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    gotoNext(text2View.getText().toString());
                                    sheetLayout.hide();
                                }
                            });
                            button3View.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    gotoEnd(text3View.getText().toString());
                                    sheetLayout.hide();
                                }
                            });

                            sheetLayout.setContentView(optionLayout);
                            sheetLayout.show();
                        }
                    };
                }
            }
            else {
                this.optionTextView.setText("处理");
                handle = new Method.Action() {
                    @Override
                    public void invoke() {
                        gotoNext(optionTextView.getText().toString());
                    }
                };
            }

            final Method.Action finalHandle = handle;
            this.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen handler runs only when validation passes; on failure checkCore
                    // has already scrolled to the first invalid item.
                    check(new Method.Action1<Boolean>() {
                        @Override
                        public void invoke(Boolean aBoolean) {
                            if (aBoolean) {
                                finalHandle.invoke();
                            }
                        }
                    });
                }
            });
        }

    }

    /**
     * Replaces the header title only when the caller supplied a non-empty title extra; otherwise
     * the layout's own title stays.
     */
    protected void setViews() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            this.titleView.setText(title);
        }
    }

    /**
     * Runs the network call off the UI thread and parses the detail JSON for taskId and procInstId
     * into both models. A failure while fetching or parsing shows a failed-to-fetch toast and
     * leaves the loader spinning. A failure inside setModel shows a failed-to-render toast
     * instead.
     */
    protected void load() {
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject d = TeamWorkBusiness.approveTeamWorkDetail(taskId, procInstId);
                    final LastApproveModel model = new LastApproveModel();
                    stepConfigModel = new TWFormExtraModel();
                    ModelHelper.fill(model, d);
                    ModelHelper.fill(stepConfigModel, d);
                    // Assigned only after both fills succeed, so other code never sees a
                    // half-filled model in this field.
                    lastApproveModel = model;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setModel(model);
                            } catch (Exception e) {
                                e.printStackTrace();
                                CMBaseApplication.Instance.postToast("渲染界面失败！", 1);
                            }
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();
                    CMBaseApplication.Instance.postToast("获取数据失败！", 1);
                }
            }
        }.start();
    }

    /**
     * Detaches the loader from its parent instead of hiding it, so this expects to run once, while
     * the loader is still attached. It then loads the form for the instance's business type, and
     * the rest of the rendering happens in the form's onLoaded callback.
     */
    protected void setModel(LastApproveModel model) throws Exception {
        ((ViewGroup)this.loaderView.getParent()).removeView(this.loaderView);
        TWProcInstModel procInstModel = model.getProcInstModel();
        this.remoteFormView.load(procInstModel.getBusinessType(), 0);
    }

    /**
     * Reports the validation result through callback. If the keyboard is up, it is hidden first
     * and validation runs 200 ms later on the UI thread, so the callback is asynchronous in that
     * case and synchronous otherwise.
     */
    protected void check(final Method.Action1<Boolean> callback) {
        if (this.keyboardListenFrameLayout.hasKeyboard()) {
            InputMethodManager.hideSoftInputFromWindow();
            this.rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean valid = checkCore();
                    callback.invoke(valid);
                }
            }, 200);
        }
        else {
            boolean valid = checkCore();
            callback.invoke(valid);
        }
    }
    /**
     * On failure, scrolls the container to the first invalid item and keeps X. For example, with
     * the form's top at 300 px and the item's top at 120 px within its parent, scroll Y becomes
     * 420.
     */
    protected boolean checkCore() {
        boolean valid = true;
        if (!this.remoteFormView.validate()) {
            valid = false;
            this.containerScrollView.scrollTo(this.containerScrollView.getScrollX(),
                    this.remoteFormView.getTop() + this.remoteFormView.getFirstErrorItemView().getTop());
        }
        return valid;
    }

    /**
     * Same as the two-argument form, with no preselected recipients.
     */
    protected void gotoNext(String title) {
        gotoNext(title, null);
    }

    /**
     * Opens TWSubmitNextFragment with the normal flow type. The form view goes through a static
     * field on TWSubmitNextFragment rather than the intent, so it is set before the screen starts.
     * On RESULT_OK this screen finishes too; any other result leaves it open. Errors are printed
     * and no screen opens.
     */
    protected void gotoNext(String title, ArrayList<String> sendToUserSelectedList) {
        try {
            TWSubmitNextFragment.curRemoteFormView = remoteFormView;
            Intent intent = NormalFragmentActivity.makeIntent(getActivity(), TWSubmitNextFragment.class);
            intent.putExtra("title", title);
            intent.putExtra("lastApproveModel", lastApproveModel);
            intent.putExtra("flowType", "normal");
            intent.putExtra("sendToUserSelectedList", sendToUserSelectedList);
            startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        finish();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like gotoNext, but opens TWSubmitEndFragment, sends no recipient list, and passes
     * countersign or finish as the flow type, depending on the last approval.
     */
    protected void gotoEnd(String title) {
        try {
            TWSubmitNextFragment.curRemoteFormView = remoteFormView;
            Intent intent = NormalFragmentActivity.makeIntent(getActivity(), TWSubmitEndFragment.class);
            intent.putExtra("title", title);
            intent.putExtra("lastApproveModel", lastApproveModel);
            intent.putExtra("flowType", lastApproveModel.isCountersign() ? "countersign" : "finish");
            startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                @Override
                public void run(Integer requestCode, Integer resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        finish();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
