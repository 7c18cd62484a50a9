/*
 * Shows one contact's user card. The user model comes from the intent's serialized "model" extra,
 * then from a local lookup by the "userId" extra, and otherwise from a remote fetch behind a
 * loading overlay. initWithModel stores the model and any pending friend application for that
 * user, then calls setViews. setViews is the single render step and also runs again after a
 * content-observer reload, a friend approval or a friend removal. The two shared fields userModel
 * and applyFriendUserModel decide which friendship button appears, and setViews relies on the
 * views bound in initViews.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.EmailToModel;
import com.quaviro.sled.model.EntityFieldModel;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.model.form.TextFormItemModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.ClipboardManagerUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.util.XmlUtil;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.ImageBroswer;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.ViewUtil;
import com.quaviro.sled.view.extend.EMenuView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONObject;
import org.w3c.dom.Node;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The card is rebuilt in place: every render clears the dynamic containers and rebinds all click
 * listeners, so calling setViews repeatedly does not stack rows or handlers.
 */
public class ContactUserCardFragment extends CMBaseFragment {

    private static final String TAG = "ContactUserCardFragment";

    protected TextView nameView;
    protected TextView postView;
    protected TextView orgView;
    protected View applyFriendReceiveLayout;
    protected TextView applyFriendReceiveContentView;
    protected View chatView;
    protected ImageView photoView;
    protected ProgressDialog progressDialog;
    protected TextView attentionTv;
    protected TextView chatTv;
    protected ViewGroup extendFieldsLayout;
    protected ViewGroup extensionLayout;
    protected LinearLayout attentionLlyt;
    protected View backView;
    protected ViewGroup menuLayout;
    protected View managerFriendLayout;
    protected View applyFriendLayout;
    protected View cancelFriendLayout;
    protected View approveFriendLayout;
    protected View remoteLoadLayout;
    protected View loadingView;
    protected TextView errorView;

    protected ImageBroswer imageViewer;

    protected DUserModel userModel;
    protected ApplyFriendUserModel applyFriendUserModel;

    /**
     * Runs on BaseApplication.uiHandler, so setViews here touches views on that handler's thread.
     * It re-reads the user from local storage by id and re-renders only when that read returns a
     * row. A missing row leaves the current card as it is.
     */
    protected ContentObserver dataChangedContentObserver = new ContentObserver(BaseApplication.uiHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(userModel != null){
                DUserModel reloadModel = DUserModel.getUserById(userModel.getUserId());
                if(reloadModel != null){
                    userModel = reloadModel;
                    setViews();
                }
            }
        }
    };

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container.
        return inflater.inflate(R.layout.contact_user_card_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The overlay views are bound here rather than in initViews because the remote load below
        // may need them before the card is rendered.
        remoteLoadLayout = findViewById(R.id.remote_load_layout);
        loadingView = findViewById(R.id.loadingView);
        errorView = (TextView) findViewById(R.id.errorView);

        // Tapping the error text retries the remote fetch, which hides the error again and shows
        // the spinner.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUserModelFromRemote();
            }
        });

        // This local shadows the userModel field; the field is only assigned inside initWithModel.
        DUserModel userModel = getUserModelFromIntent();
        // A null result means neither the intent nor local storage has the user, so the card is
        // filled from the server.
        if(userModel == null) {
            loadUserModelFromRemote();
        } else {
            initWithModel(userModel);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The serialized extra takes priority; the "userId" lookup is only tried when it is absent.
     * Returns null when both fail, which the caller treats as "fetch remotely".
     */
    protected DUserModel getUserModelFromIntent() {
        Intent intent = getIntent();
        DUserModel userModel = (DUserModel) intent.getSerializableExtra("model");
        if (userModel == null) {
            String userId = intent.getStringExtra("userId");
            userModel = DUserModel.getUserById(userId);
        }
        return userModel;
    }

    /**
     * Always fetches by the "userId" extra. The request runs on the io scheduler and results
     * arrive on the main thread, so onNext and onError may touch views directly.
     */
    protected void loadUserModelFromRemote(){
        String userId = getIntent().getStringExtra("userId");
        remoteLoadLayout.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        ContactService.getUserById(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DUserModel>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // The error text is built by CustomException.formatMessage with a fixed
                        // failure string as its second argument. It stays on screen until the user
                        // taps it to retry.
                        String errorMsg = CustomException.formatMessage(e, "加载失败！");
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(errorMsg);
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(DUserModel userModel) {
                        // The fetched copy is stamped with a last-updated date of epoch time (0
                        // ms) before it is shown.
                        userModel.setLastUpdatedDate(new Date(0));
                        initWithModel(userModel);
                    }
                });
    }

    /**
     * Also called directly when the intent already supplies a model. Order matters: the fields are
     * set before setViews reads them, and the observer is registered on this user's content URI
     * afterwards, so later local changes re-render the card.
     */
    protected void initWithModel(DUserModel userModel) {
        this.userModel = userModel;
        // Looks up a pending friend application for the same user id; null means there is none,
        // which setViews and removeFriend both check for.
        applyFriendUserModel = ApplyFriendUserModel.get(userModel.getUserId());
        remoteLoadLayout.setVisibility(View.GONE);
        setViews();
        registerContentObserver(userModel.createContentProviderUri(), false, dataChangedContentObserver);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        photoView = (ImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        postView = (TextView) findViewById(R.id.post_view);
        orgView = (TextView) findViewById(R.id.org_view);
        applyFriendReceiveLayout = findViewById(R.id.apply_friend_receive_layout);
        applyFriendReceiveContentView = (TextView) findViewById(R.id.apply_friend_receive_content_view);
        chatView = findViewById(R.id.chat_view);
        attentionTv = (TextView) findViewById(R.id.attention_tv);
        extendFieldsLayout = (ViewGroup) findViewById(R.id.extend_fields_layout);
        extensionLayout = (ViewGroup) findViewById(R.id.extension_layout);
        menuLayout = (ViewGroup) findViewById(R.id.menu_layout);
        attentionLlyt = (LinearLayout) findViewById(R.id.attention_llyt);
        managerFriendLayout = findViewById(R.id.manager_friend_layout);
        applyFriendLayout = findViewById(R.id.apply_friend_layout);
        cancelFriendLayout = findViewById(R.id.cancel_friend_layout);
        approveFriendLayout = findViewById(R.id.approve_friend_layout);
        imageViewer = new ImageBroswer(getActivity());
    }

    /**
     * Rebuilds the bottom menu from the XML config node Menu whose type is "child" and key is
     * "usercard". When no such node exists, menuLayout is left empty.
     */
    protected void initExtendsView() {
        menuLayout.removeAllViews();

        Node configNode = XmlConfig.getConfig();
        Node node = XmlUtil.getNode(configNode, "Menu", new String[]{"type", "key"}, new String[]{"child", "usercard"});
        if (node != null) {
            EMenuView menuView = new EMenuView(getActivity());
            // The single flag is true when microblogging is off in this build, or when the user is
            // neither in the same company nor a friend. It is passed together with the key
            // "BlogCard".
            menuView.excludeKeys(new boolean[]{!ATCompileUtil.MICROBLOG_ENABLED || !LoginInfo.isSameCompanyOrIsFriend(userModel)}, new String[]{"BlogCard"});
            menuView.setMenuNode(node);
            Properties properties = menuView.getDefaultParams();
            // Only non-empty values are written, so a user without a login id or name leaves those
            // menu parameters at their defaults. The same id fills both "userId" and "accountId".
            if (!TextUtils.isEmpty(userModel.getUserId())) {
                properties.setProperty("userId", userModel.getUserId());
                properties.setProperty("accountId", userModel.getUserId());
            }
            if (!TextUtils.isEmpty(userModel.getLoginId())) {
                properties.setProperty("loginId", userModel.getLoginId());
            }
            if (!TextUtils.isEmpty(userModel.getName())) {
                properties.setProperty("userName", userModel.getName());
                properties.setProperty("accountName", userModel.getName());
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            menuLayout.addView(menuView, lp);
        }
    }

    /**
     * Called from every setViews, so each listener below is replaced on each render and always
     * reads the current userModel field.
     */
    protected void initListeners2() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer opens at once with a snapshot of the thumbnail. The full image
                // replaces it only if the loader completes; a failed load keeps the snapshot.
                imageViewer.showFromTargetView(photoView);
                imageViewer.setBitmap(GraphicsHelper.view2Bitmap(photoView));
                String photoUrl = ContactAvatarManager.packRequestUrl(1, userModel.getUserId(), 0, 0);
                if (!TextUtils.isEmpty(photoUrl)) {
                    ImageLoader.getInstance().loadImage(photoUrl, new EmptyImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            imageViewer.setBitmap(loadedImage);
                        }
                    });
                }
            }
        });

        orgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the organization's full path by walking parent ids up from the user's
                // org. Each name is inserted at index 0, so the root comes first. For example,
                // Team under Dept under Company yields "Company > Dept > Team".
                ArrayList<String> organFullNameList = new ArrayList<String>();
                if (TextUtils.isEmpty(userModel.getOrgId()))
                    Toast.makeText(getActivity(), "找不到该" + getResources().getString(R.string._contact_tab_organization_text), Toast.LENGTH_LONG).show();
                else {
                    DOrganizationModel orgModel = DOrganizationModel.getById(userModel.getOrgId());
                    while (orgModel != null) {
                        organFullNameList.add(0, orgModel.getName());
                        // The walk stops at an org with an empty parent id, or when a parent id
                        // has no local record.
                        if (TextUtils.isEmpty(orgModel.getParentId()))
                            orgModel = null;
                        else
                            orgModel = DOrganizationModel.getById(orgModel.getParentId());
                    }
                    String organFullName;
                    // When the user's org id is set but no org record is found locally, the dialog
                    // falls back to the org name stored on the user.
                    if (organFullNameList.size() == 0)
                        organFullName = userModel.getOrgName();
                    else
                        organFullName = ArrayUtil.join(organFullNameList, " > ");
                    new AlertDialog.Builder(getActivity()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).setTitle(getResources().getString(R.string._contact_tab_organization_text) + "全名称").setMessage(organFullName).show();
                }
            }
        });

        final EmailToModel emailToModel = new EmailToModel();
        emailToModel.setAddress(userModel.getEmail());
        emailToModel.setPersonal(userModel.getName());
        chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a private conversation keyed by the user's enterprise code, user id and
                // display name.
                ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), userModel.getECode(), userModel.getUserId(), userModel.getName(), BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
            }
        });

        applyFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the friend-request screen hosted in NormalFragmentActivity and passes the
                // current model under "model". Objects.requireNonNull throws if no base activity
                // is attached.
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ContactApplyFriendFragment.class);
                intent.putExtra("model", userModel);
                startActivityForResult(intent, Objects.requireNonNull(getBaseActivity()).new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK) {
                        }
                    }
                });
            }
        });

        cancelFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal only starts after the user confirms the dialog.
                new CommonDialog(getActivity()).showCommonDialog("解除好友", "解除后将失去好友关系，请确认是否解除？", new Method.Action1<String>() {
                    @Override
                    public void invoke(String p) {
                        removeFriend();
                    }
                });
            }
        });

        approveFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The approve button is only visible when applyFriendUserModel is a received
                // application, so that non-null model is what gets submitted. The non-cancelable
                // dialog blocks further taps until the request ends.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("提交中...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                ContactHelper.approveFriend(applyFriendUserModel)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Object>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                progressDialog.error(CustomException.formatMessage(e, "提交失败！"), null);
                            }

                            @Override
                            public void onNext(Object object) {
                                // The success callback marks the user as a friend locally,
                                // re-renders so the cancel button replaces approve, and then jumps
                                // straight into a private chat.
                                progressDialog.success("提交成功！", new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        userModel.setFriend(true);
                                        setViews();

                                        ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), userModel.getECode(), userModel.getUserId(), userModel.getName(), BaseMessageModel.TALK_WITH_TYPE_PRIVATE);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Removes the friendship on the server, then reloads the user so the card shows the server's
     * view of the relationship. Exceptions thrown while building the chain are only logged, and no
     * dialog is shown for them.
     */
    protected void removeFriend() {
        try {
            // This local dialog shadows the progressDialog field; only the local instance is shown
            // and closed here.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("正在解除好友，请等候...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            ContactService.Instance.friendRemove(userModel.getUserId())
                    .flatMap(new Func1<DataResult<Object>, Observable<DataResult<Object>>>() {
                        @Override
                        public Observable<DataResult<Object>> call(final DataResult<Object> dataResult) {
                            // Reload the user after removal; a captured error fails the chain
                            final OObject<Throwable> error = new OObject<>();
                            ContactService.getUserById(userModel.getUserId())
                                    .subscribe(new Action1<DUserModel>() {
                                        @Override
                                        public void call(DUserModel userModel) {
                                            // The lambda parameter shadows the field, so the field
                                            // is replaced with the reloaded user and that copy is
                                            // saved locally.
                                            ContactUserCardFragment.this.userModel = userModel;
                                            userModel.save();
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            error.set(throwable);
                                        }
                                    });
                            if (error.get() == null) {
                                // Any stored application for this user is deleted only when one
                                // was loaded, so that no stale approve button returns after the
                                // removal.
                                if (applyFriendUserModel != null)
                                    ApplyFriendUserModel.remove(userModel.getUserId());
                                return Observable.just(dataResult);
                            } else {
                                return Observable.error(error.get());
                            }
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DataResult<Object>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            progressDialog.error(CustomException.formatMessage(e, "解除失败！"), null);
                        }

                        @Override
                        public void onNext(DataResult<Object> dataResult) {
                            // After the success message, the in-memory application is cleared and
                            // the card re-renders from the reloaded userModel. That model's friend
                            // flag decides the button that is shown next.
                            progressDialog.success("解除成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    applyFriendUserModel = null;
                                    setViews();
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Render order: listeners, then header texts, chat button, photo, friendship buttons, extended
     * fields, extension items and finally the configured menu. Every container is cleared before
     * it is refilled.
     */
    protected void setViews() {
        initListeners2();
        // In the external build variant, the attention row is hidden for users outside the same
        // org. Nothing in this method makes it visible again once it is hidden.
        if (ATCompileUtil.IS_GZMTR_EXTERNAL && !ContactHelper.isGzmtrExternalSameOrg(userModel.getUserId())) {
            attentionLlyt.setVisibility(View.GONE);
        }
        // The chat button is allowed unless the intent explicitly passes false.
        boolean isShowChatButton = getIntent().getBooleanExtra("isShowChatButton", true);
        nameView.setText(userModel.getName());
        if (userModel.getPostDescription() == null || TextUtils.isEmpty(userModel.getPostDescription())) {
            // The post text is still set below even when the view is hidden, so showing it later
            // needs no extra step.
            postView.setVisibility(View.GONE);
        } else {
            postView.setVisibility(View.VISIBLE);
        }
        postView.setText(userModel.getPostDescription());
        orgView.setText(userModel.getOrgName());
        if (userModel.getOrgName() == null || TextUtils.isEmpty(userModel.getOrgName())) {
            orgView.setVisibility(View.GONE);
        } else {
            orgView.setVisibility(View.VISIBLE);
        }
        // Reset to GONE first, so a re-render after the relationship changes hides the button
        // again. It is shown only when the build has user chat, the intent allows it, and the user
        // shares the company or is a friend.
        chatView.setVisibility(View.GONE);
        if (ATCompileUtil.ATContact.HAS_USER_CHAT && isShowChatButton
                && (LoginInfo.isSameCompany(userModel.getECode()) || userModel.isFriend())) {
            chatView.setVisibility(View.VISIBLE);
        }

        ContactHelper.setUserPhoto(photoView, userModel);

        String loginUserId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();

        applyFriendReceiveLayout.setVisibility(View.GONE);
        // Viewing your own card hides all friendship controls. Otherwise exactly one of apply,
        // cancel and approve is shown, and the other two are INVISIBLE so the row keeps its layout
        // space.
        if (userModel.getUserId().equals(loginUserId)) {
            managerFriendLayout.setVisibility(View.GONE);
        } else {
            managerFriendLayout.setVisibility(View.VISIBLE);
            if (userModel.isFriend()) {
                applyFriendLayout.setVisibility(View.INVISIBLE);
                cancelFriendLayout.setVisibility(View.VISIBLE);
                approveFriendLayout.setVisibility(View.INVISIBLE);
            } else if (applyFriendUserModel != null && applyFriendUserModel.isReceiver()) {
                applyFriendLayout.setVisibility(View.INVISIBLE);
                cancelFriendLayout.setVisibility(View.INVISIBLE);
                approveFriendLayout.setVisibility(View.VISIBLE);

                applyFriendReceiveLayout.setVisibility(View.VISIBLE);
                applyFriendReceiveContentView.setText(applyFriendUserModel.getContent());
            } else {
                applyFriendLayout.setVisibility(View.VISIBLE);
                cancelFriendLayout.setVisibility(View.INVISIBLE);
                approveFriendLayout.setVisibility(View.INVISIBLE);
            }
        }

        initExtendFieldsLayout();

        extensionLayout.removeAllViews();
        // Each configured map supplies a "text" label and an "actionParam" for the discovery API.
        // A failing action is logged and does not crash the card.
        if (ATCompileUtil.ATContact.USERCARD_ITEMS.size() > 0) {
            for (final HashMap<String, String> map : ATCompileUtil.ATContact.USERCARD_ITEMS) {
                View itemView = inflater.inflate(R.layout.item_extension, null);
                TextView textView = (TextView) itemView.findViewById(R.id.text_view);
                final String text = map.get("text");
                final String actionParam = map.get("actionParam");
                textView.setText(text);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ModuleApiManager.getDiscoveryApi().invoke(getActivity(), actionParam, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                extensionLayout.addView(itemView);
            }
        }
        // The item style is applied even when the extension list is empty.
        ViewUtil.setItemStyle(extensionLayout, ViewUtil.BG_RES2);
        initExtendsView();
    }

    /**
     * The first row is always a fixed company row ("公司") filled from getEName. The other rows come
     * from the user model's declared extend fields, with values read from the user's flattened
     * properties.
     */
    protected void initExtendFieldsLayout() {
        try {
            extendFieldsLayout.removeAllViews();
            View itemView = inflater.inflate(R.layout.contact_extend_field_item_view, null);
            TextView nameView = (TextView) itemView.findViewById(R.id.name_view);
            EditText valueView = (EditText) itemView.findViewById(R.id.value_view);
            nameView.setText("公司");
            valueView.setText(userModel.getEName());
            extendFieldsLayout.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            ViewUtil.makeReadOnlyTextView(valueView);
            // Long-press copying is attached only when the company name is non-empty.
            if (!TextUtils.isEmpty(userModel.getEName()))
                valueView.setOnLongClickListener(ClipboardManagerUtil.createSaveToClipboardLongClickListener(getBaseActivity(), userModel.getEName(), true));

            JSONObject values = userModel.flatProperties();
            List<EntityFieldModel> extraFieldList = DUserModel.getExtendFields();
            // For each declared field, the form item class is chosen by field type from
            // FIELD_TYPE_MAP and created through its public no-argument constructor. Unmapped
            // types fall back to a plain text item.
            for (EntityFieldModel entityFieldModel : extraFieldList) {
                BaseFormItemModel itemModel = null;
                if (BaseFormItemModel.FIELD_TYPE_MAP.containsKey(entityFieldModel.getFieldType())) {
                    Class<?> itemModelCls = BaseFormItemModel.FIELD_TYPE_MAP.get(entityFieldModel.getFieldType());
                    Constructor<?> constructor = itemModelCls.getConstructor();
                    itemModel = (BaseFormItemModel) constructor.newInstance();
                } else {
                    itemModel = new TextFormItemModel();
                }
                itemModel.initWithEntityFieldModel(entityFieldModel);
                itemModel.setting();
                // A field whose name is not a key in the flattened properties keeps whatever value
                // initWithEntityFieldModel and setting gave it.
                if (values.has(itemModel.getName())) {
                    Object value = values.get(itemModel.getName());
                    itemModel.setValue(value);
                }
                final String val = itemModel.getDisplayValue().trim();

                itemView = inflater.inflate(R.layout.contact_extend_field_item_view, null);
                nameView = (TextView) itemView.findViewById(R.id.name_view);
                valueView = (EditText) itemView.findViewById(R.id.value_view);
                nameView.setText(itemModel.getDisplayName());
                // Rows start disabled; only telephone and email rows with a value are re-enabled
                // below so that they can receive taps.
                valueView.setEnabled(false);
                extendFieldsLayout.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ViewUtil.makeReadOnlyTextView(valueView);
                valueView.setText(val);
                // Blank values get no handlers at all. A telephone or email value is shown in blue
                // (0xFF0072c6) with a tap action and a long-press action, and any other type only
                // offers copy on long-press.
                if (!StringUtil.isNullOrWhiteSpace(itemModel.getDisplayValue())) {
                    if ("Telephone".equals(itemModel.getFieldType())) {
                        valueView.setTextColor(0xFF0072c6);
                        valueView.setFocusable(true);
                        valueView.setEnabled(true);
                        valueView.setOnClickListener(ClipboardManagerUtil.createPhoneClicklistener(val, getBaseActivity()));
                        valueView.setOnLongClickListener(ClipboardManagerUtil.createPhoneLongClicklistener(val, getBaseActivity()));
                    } else if ("Email".equals(itemModel.getFieldType())) {
                        valueView.setTextColor(0xFF0072c6);
                        valueView.setFocusable(true);
                        valueView.setEnabled(true);
                        valueView.setOnClickListener(ClipboardManagerUtil.createEmailClicklistener(val, getBaseActivity()));
                        valueView.setOnLongClickListener(ClipboardManagerUtil.createEmailLongClicklistener(val, getBaseActivity()));
                    } else {
                        valueView.setOnLongClickListener(ClipboardManagerUtil.createSaveToClipboardLongClickListener(getBaseActivity(), val, true));
                    }
                }
            }

        } catch (Exception ex) {
            // An exception here, for example from reflection or JSON access, ends the loop but
            // keeps the rows already added. The visibility and style steps below still run because
            // they sit outside the try.
            ex.printStackTrace();
        }
        // The container is hidden only when not even the company row was added, for example when
        // inflation failed before the first addView.
        extendFieldsLayout.setVisibility(extendFieldsLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        // Four backgrounds are passed to setItemStyle, named for a single row and for the top,
        // middle and bottom rows of a group.
        ViewUtil.setItemStyle(extendFieldsLayout, new int[] {
                R.drawable.single_item_click_bg2,
                R.drawable.top_item_click_bg2,
                R.drawable.middle_item_click_bg2,
                R.drawable.bottom_item_click_bg2 });
    }

}
