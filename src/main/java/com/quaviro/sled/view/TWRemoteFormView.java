/*
 * Wraps a TWFormView and fills it from a TWFormModel for a process id. A cached form is shown at
 * once; if there is none, a loading view is shown instead. The form is then fetched through
 * TeamWorkBusiness on a background thread. When the fetched form is new or has a different
 * version, it replaces formModel and the form is rebuilt on the UI thread through formView.post.
 * initTeamWorkViews parses the response text into formExtraModel before handing the text to the
 * form view. Most other public methods pass straight through to formView, while getFormData and
 * submit work over its item views.
 */
package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.link.model.TWFormExtraModel;
import com.quaviro.link.model.TWFormModel;
import com.quaviro.link.model.TWProcPermissionModel;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.form.view.AbstractFileItemView;
import com.quaviro.sled.form.view.BaseFormItemView;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.OObject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TWRemoteFormView extends FrameLayout {
    protected View loadingView;
    protected TWFormView formView;
    protected TWFormModel formModel;
    protected TWFormExtraModel formExtraModel;

    public TWRemoteFormView(Context context) {
        super(context);
        initialize();
    }

    public TWRemoteFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TWRemoteFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize() {
        final LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        inflater.inflate(R.layout.tw_remote_form_view, this);
        loadingView = findViewById(R.id.loading_view);
        formView = (TWFormView) findViewById(R.id.form_view);
    }

    public void load(final String procId, final int version) {
        // Version 0 asks for the newest cached form; any other value looks up that exact version.
        if(version == 0) {
            formModel = TWFormModel.getNewest(procId);
        } else {
            formModel = TWFormModel.get(procId, version);
        }
        if (formModel != null) {
            initTeamWorkViews();
            // A cached specific version whose extra model has a non-empty act name is used as it
            // is, and no fetch starts. In every other case a background refresh runs, even when a
            // cached copy is already shown.
            if (version > 0 && !TextUtils.isEmpty(formExtraModel.getActName())) {
                return;
            }
        } else {
            formView.setVisibility(GONE);
            loadingView.setVisibility(VISIBLE);
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    final TWFormModel m = TeamWorkBusiness.approveFormData(formModel, procId, version);
                    // Rebuilds only when nothing was cached or the versions differ. For example,
                    // cached version 3 and fetched version 3 leaves the form alone, while fetched
                    // version 4 replaces it.
                    if (formModel == null || m.getVersion() != formModel.getVersion()) {
                        // formModel is assigned on the background thread before the rebuild is
                        // posted, and initTeamWorkViews reads it later on the UI thread.
                        formModel = m;
                        formView.post(new Runnable() {
                            @Override
                            public void run() {
                                initTeamWorkViews();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure toast only appears when there is no cached form on screen.
                    if (formModel == null)
                        CMBaseApplication.Instance.postToast("获取表单失败！", Toast.LENGTH_LONG);
                }
            }
        }.start();
    }

    public TWFormExtraModel getFormExtraModel() {
        return formExtraModel;
    }

    /**
     * A parse failure is only logged, leaving formExtraModel as a fresh default instance. The form
     * view is still built from the same response text.
     */
    protected void initTeamWorkViews() {
        try {
            formExtraModel = new TWFormExtraModel();
            JSONObject responseJsonObject = new JSONObject(formModel.getResponseText());
            ModelHelper.fill(formExtraModel, responseJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        formView.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        formView.initTeamWorkViews(formModel.getResponseText());
    }

    public void setListener(TWFormView.TWFormViewListener listener) {
        formView.setListener(listener);
    }

    public List<BaseFormItemView> getItemViews() {
        return formView.getItemViews();
    }

    public TWFormModel getFormModel() {
        return formModel;
    }

    public boolean validate() {
        return formView.validate();
    }

    public void fillValueWithViews() {
        formView.fillValueWithViews();
    }

    public View getFirstErrorItemView() {
        return formView.getFirstErrorItemView();
    }


    public void setValues(JSONObject formData, JSONObject formRefData) {
        formView.setValues(formData, formRefData);
    }

    public void setPermissions(List<TWProcPermissionModel> permissionList) {
        formView.setPermissions(permissionList);
    }

    public boolean hasChange() {
        return formView.hasChange();
    }

    public void readOnly() {
        formView.readOnly();
    }

    /**
     * Builds submit data keyed by each item model's name, with each value passed through
     * JsonUtil.checkNull. Because JSONObject.put overwrites, a later item with the same name
     * replaces an earlier one.
     */
    public JSONObject getFormData() throws JSONException {
        JSONObject formData = new JSONObject();
        for (BaseFormItemView itemView : getItemViews()) {
            Object val = itemView.getModel().getValueForSubmit();
            formData.put(itemView.getModel().getName(), JsonUtil.checkNull(val));
        }
        return formData;
    }

    /**
     * Shows an upload dialog when any file item has pending files, then delegates to
     * formView.submit. The dialog is hidden in finally whether submission succeeds or throws, and
     * any exception is rethrown after logging.
     */
    public void submit() throws Exception {
        // 有待上传文件时显示上传进度对话框
        final OObject<FileUploadDialog> oobUploadDialog = new OObject<>();
        try {
            for (final BaseFormItemView formItemView : getItemViews())
                if (formItemView instanceof AbstractFileItemView) {
                    final AbstractFileItemView fileItemView = (AbstractFileItemView) formItemView;
                    if (fileItemView.getSubmitList().size() > 0) {
                        // Each file item with pending files puts a new dialog in the holder. The
                        // listeners read the holder only when progress arrives, so they update
                        // whichever dialog it holds at that moment.
                        oobUploadDialog.set(new FileUploadDialog(CMBaseActivity.currentActivity));
                        fileItemView.setOnUploadListener(new AbstractFileItemView.OnUploadListener() {
                            @Override
                            public void onUploadProgress(final BaseFormItemView itemView, final List<Object> submitList, final int number, final int percent) throws Exception {
                                // Progress may arrive off the UI thread, so the dialog update is
                                // posted through runOnUiThread. number is zero-based: file 0 of 3
                                // shows as 1/3.
                                CMBaseActivity.currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FileUploadView fileUploadView = oobUploadDialog.get().getFileUploadView();
                                        fileUploadView.change(percent, String.format("正在上传：%s   (%s/%s)", itemView.getModel().getDisplayName(), number + 1, submitList.size()));
                                    }
                                });
                            }
                        });
                    }
                }
            if (oobUploadDialog.get() != null)
                oobUploadDialog.get().show();
            formView.submit();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }finally {
            if (oobUploadDialog.get() != null)
                oobUploadDialog.get().hide();
        }
    }
}
