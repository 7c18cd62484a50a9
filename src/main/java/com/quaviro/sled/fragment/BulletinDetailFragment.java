/*
 * Shows one group bulletin and lets group owners or admins resend or delete it. The bulletin
 * arrives either whole, as the "model" intent extra, or as a "bulletinId" extra. load renders a
 * given model at once; otherwise it fetches the bulletin by id on a background thread and renders
 * on the UI thread, or turns the loader into a tap-to-retry state on failure. Rendering marks the
 * matching top message as read, broadcasts that locally, then fills in the text, author, date and
 * pictures. The option button toggles a popup built on first use: its resend item opens the send
 * screen with this bulletin, and its delete item confirms before calling the static delete, which
 * works on its own thread and reports through a progress dialog.
 */
package com.quaviro.sled.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.bulletin.BulletinListItemView;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.TopMessageModel;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.LoaderView;
import com.quaviro.sled.view.LogoLoaderView;
import com.quaviro.sled.view.ProgressDialog;

public class BulletinDetailFragment extends CMBaseFragment {

    protected String bulletinId;
    protected BulletinModel model;

    protected LogoLoaderView loaderView;
    protected View contentLayout;

    protected View backView;
    protected View optionView;
    protected TextView titleView;
    protected TextView nameView;
    protected TextView dateView;
    protected TextView contentView;
    protected ViewGroup picLayout;
    protected PopupWindow optionPopupWindow;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initDatas();
        return inflater.inflate(R.layout.bulletin_detail_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        load();
    }

    protected void initDatas() {
        Intent intent = getIntent();
        bulletinId = intent.getStringExtra("bulletinId");
        model = (BulletinModel) intent.getSerializableExtra("model");
        // A passed model wins over the extra; its id replaces bulletinId so setReaded and delete
        // use the model's id.
        if(model != null)
            bulletinId = model.getBulletinId();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        optionView = findViewById(R.id.option_view);

        loaderView = (LogoLoaderView) findViewById(R.id.loader_view);
        contentLayout = findViewById(R.id.content_layout);
        titleView = (TextView) findViewById(R.id.title_view);
        nameView = (TextView) findViewById(R.id.name_view);
        dateView = (TextView) findViewById(R.id.date_view);
        contentView = (TextView) findViewById(R.id.content_view);
        picLayout = (ViewGroup) findViewById(R.id.pic_layout);

        // Content and options stay hidden until setViews runs; the options are shown only to the
        // group's owner or an admin.
        loaderView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
        optionView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        optionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupWindow popWin = getOptionPopupWindow();
                if(popWin.isShowing()){
                    popWin.dismiss();
                }
                else{
                    // y is the button's screen top plus its height minus its top padding. For
                    // example, top 100, height 48 and padding 8 place the popup at 140, with x
                    // taken from the button's left edge.
                    int[] location = new int[2];
                    optionView.getLocationOnScreen(location);
                    //显示在按钮下方
                    popWin.showAtLocation(optionView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, location[0], location[1] + optionView.getHeight() - optionView.getPaddingTop());
                }
            }
        });

        loaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a tap in the RELOAD state retries; taps while loading do nothing.
                if(loaderView.getStatus() == LoaderView.Status.RELOAD)
                    load();
            }
        });

    }

    protected PopupWindow getOptionPopupWindow(){
        // The popup is built on the first tap and reused afterwards. Its item listeners read
        // optionPopupWindow, which is assigned below before any item can be clicked.
        if(optionPopupWindow == null){
            View optionPopupLayout = inflater.inflate(R.layout.bulletin_detail_operate_popup_view, null);
            View resendView = optionPopupLayout.findViewById(R.id.resend_view);
            View delView = optionPopupLayout.findViewById(R.id.del_view);

            resendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionPopupWindow.dismiss();
                    Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BulletinSendFragment.class);
                    intent.putExtra("groupId", model.getGroupId());
                    intent.putExtra("model", model);
                    startActivity(intent);
                    // This screen is closed after the send screen is started.
                    getActivity().finish();
                }
            });

            delView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionPopupWindow.dismiss();
                    new AlertDialog.Builder(getActivity()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On success the host activity finishes. The confirm dialog is
                            // dismissed right away while the delete runs in the background.
                            delete(getActivity(), model.getBulletinId(), new Method.Action(){

                                @Override
                                public void invoke() {
                                    getActivity().finish();
                                }
                            });
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setTitle("提示").setMessage("确定要删除该公告吗？").create().show();
                }
            });

            optionPopupWindow = new PopupWindow(optionPopupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT) {
                @Override
                public void showAtLocation(View parent, int gravity, int x, int y) {
                    super.showAtLocation(parent, gravity, x, y);
                }

                @Override
                public void dismiss() {
                    super.dismiss();
                }
            };
            // A background drawable together with outside-touchable lets touches outside the popup
            // dismiss it, and focusable lets the back key close it.
            optionPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            optionPopupWindow.setFocusable(true);
            optionPopupWindow.setOutsideTouchable(true);
            optionPopupWindow.setAnimationStyle(R.style.PopDown_Right);
        }
        return optionPopupWindow;
    }

    protected void load(){
        // Only a missing model triggers a fetch; once a model exists, load renders without any
        // network call.
        if(model == null){
            loaderView.setStatus(LoaderView.Status.LOADING);
            new Thread(){
                protected Exception ex;
                @Override
                public void run(){
                    try {
                        // setReaded runs here off the UI thread and again in setViews. Each call
                        // saves and broadcasts only if a top message with this id exists.
                        setReaded();
                        // The model is written on this thread and read by setViews on the UI
                        // thread after the post below.
                        model = ContactBusiness.getBulletinById(bulletinId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ex = e;
                    }

                    // Views may only be touched on the UI thread, so the result is posted there;
                    // ex decides between the retry state and rendering.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(ex != null){
                                // The exception's message is formatted with a fallback
                                // load-failed, tap-to-reload text, and the loader switches to
                                // RELOAD so the click listener can retry.
                                loaderView.setStatus(LoaderView.Status.RELOAD, CustomException.formatMessage(ex,"加载失败，点击重新加载！"));
                            }
                            else{
                                setViews();
                            }
                        }
                    });
                }
            }.start();
        }
        else{
            setViews();
        }
    }

    protected void setViews(){
        // Any failure while rendering is caught and shown as a long toast instead of propagating.
        try {
            setReaded();
            loaderView.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            DGroupModel group = DGroupModel.getById(model.getGroupId());
            // The group is looked up by the bulletin's group id; a group that is not found keeps
            // the option button hidden.
            if(group != null && (ContactBusiness.isGroupOwner(group) || ContactBusiness.isGroupAdmin(group))) {
                optionView.setVisibility(View.VISIBLE);
            }
            DUserModel userModel = DUserModel.getUserById(model.getCreatedBy());
            // A creator that cannot be found is shown with a fallback "unknown" label.
            String userName = (userModel == null) ? "未知" : userModel.getName();
            titleView.setText(model.getTitle());
            nameView.setText(userName);
            dateView.setText(DateUtil.displayTime(model.getCreatedDate()));
            contentView.setText(model.getContent());
            BulletinListItemView.setResources(getActivity(), picLayout, model.getResourceList());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "界面渲染失败！", Toast.LENGTH_LONG).show();
        }
    }

    protected void setReaded(){
        // The top message whose ref id equals bulletinId is updated; if there is none, nothing is
        // saved or broadcast.
        TopMessageModel topMessageModel = TopMessageModel.getByRefId(bulletinId);
        if(topMessageModel != null){
            topMessageModel.setReaded(true);
            topMessageModel.save();
            // The local broadcast carries the bulletin id under "id" so receivers can tell which
            // bulletin was read.
            Intent intent = new Intent(CommonStatic.ACTION_BULLETIN_READED);
            intent.putExtra("id", bulletinId);
            CMBaseApplication.Instance.sendLocalBroadcast(intent);
        }
    }

    /**
     * Static, so any Context can delete a bulletin by id. The progress dialog cannot be cancelled,
     * so it stays until the thread reports success or error.
     */
    public static void delete(final Context context, final String bulletinId, final Method.Action successAction){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("提交中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(){
            @Override
            public void run(){
                try {
                    ContactBusiness.deleteGroupBulletin(bulletinId);
                    // After the server delete, observers of this bulletin's content URI are
                    // notified of the change.
                    Uri uri = ContentProvider.createUri(BulletinModel.class, bulletinId);
                    Cache.getContext().getContentResolver().notifyChange(uri, null);
                    // On success the dialog shows its message and is handed successAction; on
                    // failure it shows the formatted error with no follow-up action.
                    progressDialog.success("删除成功！", successAction);
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.error(CustomException.formatMessage(e, "删除失败"), null);
                }
            }
        }.start();
    }
}
