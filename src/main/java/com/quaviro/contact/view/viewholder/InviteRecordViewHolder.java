/*
 * An invite-record row in a RecyclerView shows an inviting enterprise's name, invite time and
 * avatar, and has two tap targets: join and open the enterprise card. A tap calls join, which
 * checks the logged-in user's enterprise code. If that code is "sole.com" it joins at once. If the
 * user is already in the inviting enterprise it shows a toast. Otherwise it asks for confirmation
 * first. joinCore sends the accept-invite request on an io thread and switches the local
 * enterprise when the result arrives, then opens the data-sync screen and finishes every tracked
 * activity.
 */
package com.quaviro.contact.view.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.ActivityManager;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.ContactEnterpriseCardFragment;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.InviteRecordModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.EnterpriseUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InviteRecordViewHolder extends RecyclerView.ViewHolder {
    protected TextView textView;
    protected ImageView avatarImg;
    protected Context context;
    /**
     * Rows are recycled, so clicks act on whatever record setModel stored last for this holder.
     */
    protected InviteRecordModel model;
    public View joinView;
    protected TextView inviteTimeView;

    public InviteRecordViewHolder(Context context) {
        // The layout is inflated with no parent, so the root view gets no layout params from a
        // parent.
        this(LayoutInflater.from(context).inflate(R.layout.invite_record_view_holder, null));
    }

    public InviteRecordViewHolder(View itemView) {
        super(itemView);

        // The context comes from the item view, and join casts it to Activity, so the view must be
        // inflated with an Activity context.
        this.context = itemView.getContext();
        initialize();
    }

    protected void initialize() {
        textView = (TextView) itemView.findViewById(R.id.text_view);
        joinView = itemView.findViewById(R.id.join_view);
        inviteTimeView = (TextView) itemView.findViewById(R.id.inviteTime_view);
        avatarImg = (ImageView) itemView.findViewById(R.id.avatar_img);

        // A single listener serves both tap targets and tells them apart by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if(id == R.id.join_view){
                    join((Activity) context, model);
                } else if (id == R.id.tv_show_enterprise_info_invite_record) {
                    // The card fragment receives the whole record under the extra key
                    // "intent_invite_record_model".
                    Intent intent = NormalFragmentActivity.makeIntent(context, ContactEnterpriseCardFragment.class);
                    intent.putExtra("intent_invite_record_model", model);
                    context.startActivity(intent);
                }
            }
        };

        joinView.setOnClickListener(clickListener);
        itemView.findViewById(R.id.tv_show_enterprise_info_invite_record).setOnClickListener(clickListener);

    }

    public void setModel(InviteRecordModel model) {
        this.model = model;
        textView.setText(model.geteName());
        {
            inviteTimeView.setText(AppGlobal.sdf3.format(model.getInviteTime()));

            // The default icon is set before any remote load because holders are reused; without
            // it, a record with no avatar would keep the previous row's image.
            avatarImg.setImageResource(R.drawable.contact_company_icon);
            if (model.getAvatar() != null) {
                ImageLoader.getInstance().displayImage(HttpRequestClient.getFileUrl(model.getAvatar()),
                        avatarImg, CommonStatic.genDisplayImageOptions(CommonStatic.ROUND_SIZE));
            }
        }
    }

    public InviteRecordModel getModel() {
        return model;
    }

    /**
     * 加入组织
     */
    public static void join(final Activity context, final InviteRecordModel inviteRecordModel) {
        // The user model is reloaded on every call, so the comparisons below use the current
        // enterprise code rather than a cached one.
        DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().reloadUserModel();
        if ("sole.com".equals(userModel.getECode())) {
            joinCore(context, inviteRecordModel);
        } else {
            // A null invite code skips the already-a-member check and goes straight to the
            // confirmation dialog.
            if (inviteRecordModel.getInviteEcode() != null && inviteRecordModel.getInviteEcode().equals(userModel.getECode())) {
                BaseApplication.Instance.postToast("已经在该组织,不需要切换", Toast.LENGTH_SHORT);
            } else {
                CommonDialog commonDialog = new CommonDialog(context);
                // Only the confirming button ("马上同意") gets an action, which runs joinCore; no
                // action is passed for the other button.
                commonDialog.showCommonDialog("提示", false, "是否同意加入 “" + inviteRecordModel.geteName() + "” ？", "稍后处理", "马上同意", new Method.Action1<String>() {
                    @Override
                    public void invoke(String data) {
                        joinCore(context, inviteRecordModel);
                    }
                }, null);
            }
        }
    }

    /**
     * 加入到指定组织
     */
    public static void joinCore(final Context context, final InviteRecordModel inviteRecordModel) {
        // The dialog cannot be cancelled, so the user stays on this screen while the request runs.
        // isRequestEnterpriseChanging is set to true right after it and is cleared in both
        // terminal callbacks below.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("加入中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        //请求过程中表示组织切换，在同步该标志
        CommonStatic.isRequestEnterpriseChanging = true;

        //修改当前企业id
        ContactService.Instance.enterpriseAcceptInvite(inviteRecordModel.getId())
                .doOnEach(new Observer<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    // doOnEach sits before observeOn, so changeEnterprise runs on the io thread
                    // for each result. The local enterprise is therefore switched before the
                    // main-thread observer shows success.
                    @Override
                    public void onNext(DataResult<Object> dataResult) {
                        //切换企业
                        EnterpriseUtil.changeEnterprise(inviteRecordModel.getInviteEcode(), inviteRecordModel.geteName());
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataResult<Object>>() {
                    @Override
                    public void onCompleted() {
                        // This resets the flag set before the request, on normal completion.
                        CommonStatic.isRequestEnterpriseChanging = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The flag is also cleared on failure, so a failed join does not leave an
                        // enterprise change marked as running.
                        CommonStatic.isRequestEnterpriseChanging = false;
                        // The failure text comes from the exception, with "加入失败！" as the fallback.
                        progressDialog.error(CustomException.formatMessage(e, "加入失败！"), null);
                    }

                    @Override
                    public void onNext(DataResult<Object> dataResult) {
                        // Navigation is held back until the success dialog runs its action.
                        progressDialog.success("加入成功！", new Method.Action() {
                            @Override
                            public void invoke() {
                                //跳转到同步界面进行数据同步
                                String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                                // The sync screen opens for the current login's user id so data is
                                // pulled again for the enterprise just joined.
                                Intent intent = ModuleApiManager.getAuthApi().makeSyncDataActivityIntent(context, userId);
                                context.startActivity(intent);

                                //结束之前的所有页面
                                for (Activity activity : ActivityManager.getActivities()) {
                                    // The sync screen is started first, then every activity
                                    // ActivityManager tracks is finished, so the user continues
                                    // only from the sync flow.
                                    activity.finish();
                                }
                            }
                        });

                    }
                });
    }
}
