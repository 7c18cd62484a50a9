/*
 * Lets the logged-in user type one mobile number and send an invitation for it. initViews binds
 * the widgets and hides the join option for non-admins. initListeners wires the back button to
 * close the screen. It wires the confirm button to check the number with validMobile, show a
 * blocking progress dialog and call ContactService.enterpriseInvite on an IO thread, passing the
 * checkbox state as its flag. The dialog reports the outcome on the main thread, and a successful
 * send closes the screen.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.PatternUtil;
import com.quaviro.sled.view.ProgressDialog;

import javax.annotation.Nullable;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactInputFragment extends CMBaseFragment {
    private ImageView backView;
    private EditText numEdt;
    private TextView okTv;
    private CheckBox checkBox;
    private LinearLayout layoutInvite;
    private TextView companyTvView;
    /**
     * Read once when the fragment instance is constructed, so a later change of the login's admin
     * status is not seen by this screen.
     */
    private boolean isAdmin = ModuleApiManager.getAuthApi().getLoginInfo().isAdmin();

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_input_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = (ImageView) findViewById(R.id.back_view);
        numEdt = (EditText) findViewById(R.id.num_edt);
        okTv = (TextView) findViewById(R.id.ok_tv);
        checkBox = (CheckBox) findViewById(R.id.checkbox_invite);
        layoutInvite = (LinearLayout) findViewById(R.id.layout_invite);
        companyTvView = (TextView) findViewById(R.id.company_tv_view);
        if(!isAdmin){ // 不是管理员的时候是隐藏的
            // INVISIBLE keeps the row's space in the layout. A hidden checkbox receives no
            // touches, so for non-admins it keeps whatever checked state the layout gives it.
            layoutInvite.setVisibility(View.INVISIBLE);
        }
        DUserModel self = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
        // The label is built from the enterprise name in the logged-in user's model.
        companyTvView.setText("邀请Ta加入“"+self.getEName()+"”");
    }
    /**
     * Returns true when the number may be sent. Otherwise it posts a toast for the first failing
     * check, which is empty input first and then a mismatch with PatternUtil.MOBILE_PATTERN. Both
     * checks are skipped when isTestMobile() is true. For example, field text "9912" gives true
     * without any pattern match.
     */
    public boolean validMobile(String mobile) {
        boolean valid = true;
        if (!isTestMobile()) {
            if (TextUtils.isEmpty(mobile)) {
                BaseApplication.Instance.postToast("手机号不能为空", Toast.LENGTH_SHORT);
                valid = false;
            } else if (!PatternUtil.MOBILE_PATTERN.matcher(mobile).matches()) {
                BaseApplication.Instance.postToast("手机号错误", Toast.LENGTH_SHORT);
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Reads the edit text directly, not validMobile's argument, so the bypass depends on what is
     * on screen. Any text starting with "99", of any length, counts.
     */
    protected boolean isTestMobile() {
        return numEdt.getText().toString().startsWith("99");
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
        okTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = numEdt.getText().toString();
                if (validMobile(mobile)) {
                    // A new dialog is made on each valid tap. It is not cancelable, so the user
                    // cannot dismiss it while the request runs, and it closes only through error()
                    // or success() below.
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("正在发送邀请，请稍候...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // The two branches differ only in the boolean given to enterpriseInvite, which
                    // matches the checkbox: checked sends true, unchecked sends false.
                    if(checkBox.isChecked()){
                        // The request is subscribed on the IO scheduler and its results are
                        // delivered on the main thread, because the callbacks update the dialog.
                        ContactService.Instance.enterpriseInvite(mobile, true).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<DataResult<Object>>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // CustomException.formatMessage builds the shown text from
                                        // the error, with the given fallback. The screen stays
                                        // open after a failure, so the user can try again.
                                        progressDialog.error(CustomException.formatMessage(e, "邀请失败！"), null);
                                    }

                                    @Override
                                    public void onNext(DataResult<Object> objectDataResult) {
                                        // The fragment closes only from the success dialog's
                                        // action, after the confirmation has been shown.
                                        progressDialog.success("发送邀请成功！", new Method.Action() {
                                            @Override
                                            public void invoke() {
                                                finish();
                                            }
                                        });
                                    }
                                });
                    }else{
                        ContactService.Instance.enterpriseInvite(mobile, false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<DataResult<Object>>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        progressDialog.error(CustomException.formatMessage(e, "邀请失败！"), null);
                                    }

                                    @Override
                                    public void onNext(DataResult<Object> objectDataResult) {
                                        progressDialog.success("发送邀请成功！", new Method.Action() {
                                            @Override
                                            public void invoke() {
                                                finish();
                                            }
                                        });
                                    }
                                });
                    }
                }
            }
        });
    }
}
