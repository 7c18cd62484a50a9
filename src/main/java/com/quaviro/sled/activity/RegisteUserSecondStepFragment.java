/*
 * Second step of sign-up: it takes the mobile number from the "mobile" intent extra plus a user
 * name and password, and registers the account through AuthService with the password MD5-hashed.
 * When registration succeeds, the same io-thread chain logs in with the number and the plain
 * password by running a LoginThread and blocking until it ends. The main-thread observer therefore
 * sees either registration plus login together, or one error. On success it opens the contact
 * module's create-or-join-company screen, finishes itself and finishes the activity below it in
 * ActivityManager's list. The complete button is enabled only for a name of 1–16 characters and a
 * password of 6–16.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import bingo.security.utils.MD5;

import com.quaviro.sled.authentication.LoginThread;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.AuthService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ProgressDialog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisteUserSecondStepFragment extends CMBaseFragment {

    protected View backView;
    protected EditText nameView;
    protected EditText passwordView;
    protected View completeButton;

    protected String mobile;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.registe_user_second_step_fragment, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is set by the first step; if it is absent, mobile is null and is passed as-is
        // to both register and login.
        mobile = getIntent().getStringExtra("mobile");
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        nameView = (EditText) findViewById(R.id.name_view);
        passwordView = (EditText) findViewById(R.id.password_view);
        completeButton = findViewById(R.id.complete_button);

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
        completeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("注册中...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                final String name = nameView.getText().toString();
                final String password = passwordView.getText().toString();
                
                // Only the MD5 hash goes to the register call, while the login below receives the
                // plain password.
                AuthService.Instance.userRegister(name, mobile, MD5.encrypt(password))
                        .doOnEach(new Observer<DataResult<Object>>() {
                            // Carries an exception from the login thread back to this observer,
                            // since it cannot be thrown across threads.
                            Exception loginException;
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {

                            }

                            @Override
                            public void onNext(DataResult<Object> dataResult) {
                                try {
                                    // Log in with the new account and block until the login thread is done
                                    LoginThread loginThread = new LoginThread(getActivity(),
                                            mobile,
                                            password, true) {

                                        @Override
                                        public void run() {
                                            try {
                                                // Runs the normal login; any exception is recorded
                                                // rather than ending the thread uncaught.
                                                super.run();

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                loginException = e;
                                            } finally {
                                                // notifyAll is called on the thread object itself,
                                                // the same monitor the waiting code below holds.
                                                synchronized (this) {
                                                    notifyAll();
                                                }
                                            }

                                        }
                                    };
                                    loginThread.start();
                                    // Waits until the login thread has ended; the isAlive loop
                                    // covers wakeups that come before the thread has actually
                                    // finished, and a thread already finished before waiting is
                                    // caught by the isAlive check.
                                    synchronized (loginThread) {
                                        while (loginThread.isAlive()) {
                                            loginThread.wait();
                                        }
                                    }

                                    if (loginException != null) {
                                        throw loginException;
                                    }

                                    // Even without an exception, a session that is still not
                                    // logged in counts as a failure.
                                    if (!ModuleApiManager.getAuthApi().isLogin()) {
                                        throw new CustomException("登录失败！");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // The RuntimeException thrown inside doOnEach becomes an error
                                    // on the stream, so the subscriber below shows it with the
                                    // fallback failure text instead of taking the success path.
                                    throw new RuntimeException(e);
                                }
                            }
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.error(CustomException.formatMessage(e, "注册失败！"), null);
                    }

                    @Override
                    public void onNext(Object t) {
                        // The next screen opens from the callback handed to success.
                        progressDialog.success("注册成功！", new Method.Action() {

                            @Override
                            public void invoke() {
                                Intent intent = ModuleApiManager.getContactApi().
                                        makeCreateOrJoinCompanyFragmentIntent(getActivity());
                                intent.putExtra("title", "欢迎使用");
                                getActivity().startActivity(intent);
                                finish();
                                // Besides this activity, the second-to-last entry in
                                // ActivityManager's list is finished too; for example, with three
                                // entries, index 1 is closed. The size check skips this when the
                                // list has only one entry.
                                List<Activity> activityList = ActivityManager.getActivities();
                                if (activityList.size() > 1)
                                    activityList.get(activityList.size() - 2).finish();
                            }
                        });
                    }
                });
            }
        });

        TextWatcher completeButtonStateListener = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Allowed ranges are 1–16 characters for the name and 6–16 for the password; a
                // 5-character password keeps the button disabled, and 6 enables it.
                completeButton.setEnabled(nameView.getText().length() > 0
                        && nameView.getText().length() < 17
                        && passwordView.getText().length() > 5
                        && passwordView.getText().length() < 17);
            }
        };
        nameView.addTextChangedListener(completeButtonStateListener);
        passwordView.addTextChangedListener(completeButtonStateListener);
        // Sets the initial state with null; the argument is never read.
        completeButtonStateListener.afterTextChanged(null);
    }

    /**
     * True only when the whole string is one or more ASCII letters or digits; an empty string
     * gives false, and the pattern is compiled again on every call.
     */
    private boolean isMatch(String keywords) {
        String regex = "^[A-Za-z0-9]+$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(keywords);
        if (m.matches()) {
            return true;
        }
        return false;
    }

}
