/*
 * Offers four ways to invite people: a text share through Share, opening ContactScanFragment,
 * picking phone contacts, or typing a single number on ContactInputFragment. initViews binds the
 * entry rows, builds the shared ShareParam and caches the logged-in user's model, which the
 * listeners set up in initListeners read later. Picked contacts have their mobiles joined by
 * listToString into one comma-separated string, which is sent through
 * ContactService.enterpriseInvite. Admins use an action sheet to choose whether the flag is false
 * or true, while other users always send false. Progress and results show in a non-cancelable
 * dialog, and a success closes the contact picker's activity.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.sdk.share.Share;
import com.quaviro.sdk.share.ShareParam;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.PhoneContactModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactInviteFragment extends CMBaseFragment {
    private ImageView backImg;
    private View wechatLayout;
    private View contactLayout;
    private View codeLayout;
    private View inputLayout;
    private ShareParam param;
    private DUserModel userModel;
    /**
     * Read once when the fragment instance is constructed, so it reflects the admin status at that
     * moment only.
     */
    private boolean isAdmin = ModuleApiManager.getAuthApi().getLoginInfo().isAdmin();

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_invite_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        wechatLayout = findViewById(R.id.invite_wechat_layout);
        contactLayout = findViewById(R.id.invite_contact_layout);
        codeLayout = findViewById(R.id.invite_code_layout);
        inputLayout = findViewById(R.id.invite_input_layout);
        backImg = (ImageView) findViewById(R.id.back_img);
        initParams();
        userModel = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
    }

    /**
     * Fills the share payload once. The description is formatted from a string resource with the
     * user's name and ATCompileUtil.APP_UPGRADE, which is also the target URL. It reads the login
     * info directly because it runs before userModel is assigned in initViews.
     */
    private void initParams() {
        param = new ShareParam();
        param.setType("Text");
        param.setTitle("我正在使用link，赶紧下载试试吧！");
        param.setDesc(getResources().getString(R.string._str_link_invite_msg, ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName(), ATCompileUtil.APP_UPGRADE));
        param.setTargetUrl(ATCompileUtil.APP_UPGRADE);
    }

    /**
     * 判断是否安装某个应用
     *
     * @param context     上下文对象
     * @param packageName 应用包名
     * @return 已安装时返回 true
     */
    public boolean isAppInstalled(Context context, String packageName) {
        // Lists every installed package with flags 0 and copies their names into a list, then
        // checks whether the list contains the name. A null result leaves the list empty, so the
        // answer is false.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        wechatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share is tried only when the package named in this check is installed.
                // Otherwise a long toast asks the user to check for it.
                if(isAppInstalled(getContext(),"com.tencent.mm")){
                    Share share = new Share(ContactInviteFragment.this.getActivity());
                    // Sends param as a text share to the scene given as the first argument.
                    // Success shows nothing, while cancel and failure each show their own long
                    // toast.
                    share.share("WXSceneSession", "Text", param, new Share.Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(getContext(), "取消分享", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFail(String error) {
                            Toast.makeText(getContext(), "发送失败", Toast.LENGTH_LONG).show();
                        }
                    });
                }else{
                    Toast.makeText(getContext(), "没有检测到微信应用，请检查是否安装了微信？", Toast.LENGTH_LONG).show();
                }
            }
        });
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        codeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ContactScanFragment inside NormalFragmentActivity; nothing is passed back
                // to this screen.
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), ContactScanFragment.class);
                startActivity(intent);
            }
        });
        contactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is handed to PhoneContactFragment and runs after contacts are
                // chosen. At that point the context it receives, not this fragment, hosts the
                // sheet and the dialog and is the activity that gets finished.
                Intent intent = PhoneContactFragment.makeIntent(getContext(), new PhoneContactFragment.OnPhoneContactListener() {
                    @Override
                    public boolean onSelected(Context context, List<PhoneContactModel> results) {
                        // Assumes the picker's context is a BaseActivity; any other Context type
                        // throws ClassCastException at this cast.
                        final BaseActivity activity = (BaseActivity) context;

                        final ActionSheet actionSheet = new ActionSheet(activity);
                        // Passed to ActionSheet.show together with the two labels, one flag per
                        // entry, both false.
                        boolean[] flags = new boolean[]{false, false};
                        if (isAdmin) {

                            // Admins see two entries. Index 0 sends the invite with flag false,
                            // and index 1 sends it with flag true under the label naming
                            // userModel.getEName().
                            actionSheet.show(new String[]{"邀请用户使用", "邀请加入“" + userModel.getEName() + "”"}, flags, new Method.Action1<Integer>() {
                                @Override
                                public void invoke(Integer index) {
                                    // The sheet is hidden before the dialog appears. The dialog
                                    // then stays until the request reports back, because it cannot
                                    // be cancelled.
                                    actionSheet.hide();
                                    final ProgressDialog progressDialog = new ProgressDialog(context);
                                    progressDialog.setMessage("正在发送邀请，请稍候...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                    if (index == 0) {
                                        // All picked mobiles go out in one request; for example,
                                        // contacts with mobiles 111 and 222 are sent as "111,222".
                                        ContactService.Instance.enterpriseInvite(listToString(results, ','), false).subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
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
                                                                // Success finishes the picker's activity, not this
                                                                // fragment, which returns the user to the screen
                                                                // below the picker.
                                                                activity.finish();
                                                            }
                                                        });
                                                    }
                                                });
                                    } else if (index == 1) {
                                        ContactService.Instance.enterpriseInvite(listToString(results, ','), true).subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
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
                                                                activity.finish();
                                                            }
                                                        });
                                                    }
                                                });
                                    }

                                }
                            }, null, true);
                        } else {
                            // Non-admins skip the sheet and always send the invite with flag
                            // false, using the same dialog handling as the admin path.
                            final ProgressDialog progressDialog = new ProgressDialog(context);
                            progressDialog.setMessage("正在发送邀请，请稍候...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            ContactService.Instance.enterpriseInvite(listToString(results, ','), false).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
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
                                                    activity.finish();
                                                }
                                            });
                                        }
                                    });
                        }
                        // Returns true as soon as the request has been started, without waiting
                        // for its result.
                        return true;

                    }
                });
                // Launches the picker; the listener built above travels with the intent made by
                // PhoneContactFragment.makeIntent.
                startActivity(intent);
            }
        });
        inputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens ContactInputFragment, the single-number entry screen, inside
                // NormalFragmentActivity.
                Intent intent = NormalFragmentActivity.makeIntent(getContext(), ContactInputFragment.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Joins each contact's mobile with the separator between entries and none after the last.
     * Three contacts give "a,b,c", one contact gives just its mobile, and an empty list gives an
     * empty string. A null mobile is appended as the text "null" by StringBuilder.
     */
    private String listToString(List<PhoneContactModel> list, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i).getMobile());
            if (i < list.size() - 1) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }


}
