/*
 * Sign-in screen that lets the user pick their current location, choose who can see the sign-in
 * and who gets a message, add a remark with images, and submit it. Location updates arrive through
 * the BDLocationView listener and are copied into the latitude, longitude and address fields that
 * sendSignIn later reads. The selector and remark screens return through result callbacks that
 * replace the stored id lists or the description and image views. Submitting first uploads any
 * pending images on a worker thread, then sends the sign-in, and on success returns its JSON to
 * the caller and finishes.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.contact.selector.SelectorModel;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.RichActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.business.SignInBusiness;
import com.quaviro.sled.db.ContactModelHelper;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.signin.R;
import com.quaviro.sled.util.ExpressionsFactory;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.AbstractFileFieldView;
import com.quaviro.sled.view.BDLocationView;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.FileUploadDialog;
import com.quaviro.sled.view.FileUploadView;
import com.quaviro.sled.view.ImagesFieldView;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class SignInMainFragment extends CMBaseFragment {
    protected final static int QC_REMARK = 1;
    /**
     * Static, so a value set through setFromGroupId is shared by every instance of this fragment.
     */
    protected static String fromGroupId;

    /**
     * Copied from curLocationInfo by setLocation; these three values are what sendSignIn passes to
     * the server.
     */
    protected double latitude;
    protected double longitude;
    protected String address;

    protected View backView;
    protected View okView;

    protected View headBarLayout;
    protected View scrollView;
    protected BDLocationView locationSelector;
    protected TextView locationView;
    protected View checkinLayout;
    protected TextView checkinView;

    protected View messageLayout;
    protected TextView messageView;

    protected TextView descriptionView;
    protected View remarkLayout;

    protected ImagesFieldView imagesFieldView;
    protected View listLayout;

    /**
     * These four lists hold selected user or group ids; any of them can be null when the starting
     * intent omits the matching extra.
     */
    protected ArrayList<String> checkInUserList;
    protected ArrayList<String> checkInGroupList;
    protected ArrayList<String> messageUserList;
    protected ArrayList<String> messageGroupList;

    /**
     * Stays null until the location view reports its first location; sendSignIn refuses to submit
     * while it is null or has no address.
     */
    protected BDLocationView.LocationInfo curLocationInfo;

    /**
     * Read from the intent in initData, defaulting to true; when set, the sign-in list is opened
     * after a successful send.
     */
    protected boolean gotoListAfterSendSuccess;

    protected boolean isExpandInfoLayout = false;

    public static void setFromGroupId(String groupId) {
        fromGroupId = groupId;
    }

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.signin_main_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setCheckin and setMessage write to checkinView and messageView, so the views must
        // already be bound when this runs.
        initData();
        locationSelector.addCurrentLocationView();
    }

    protected void initData() {
        Intent intent = getIntent();
        // Each list extra may be absent, in which case null is stored and displayText receives
        // null lists.
        gotoListAfterSendSuccess = intent.getBooleanExtra("gotoListAfterSendSuccess", true);
        ArrayList<String> checkinUser = intent.getStringArrayListExtra("checkinUser");
        ArrayList<String> checkinGroup = intent.getStringArrayListExtra("checkinGroup");
        ArrayList<String> messageUser = intent.getStringArrayListExtra("messageUser");
        ArrayList<String> messageGroup = intent.getStringArrayListExtra("messageGroup");
        setCheckin(checkinUser, checkinGroup);
        setMessage(messageUser, messageGroup);
    }

    @Override
    public void onResume() {
        super.onResume();
        locationSelector.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationSelector.onPause();
    }

    @Override
    public void onDestroy() {
        // The location view is torn down before the superclass destroys the fragment.
        locationSelector.destory();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Location state is saved and restored only while isActive is true.
        if (this.isActive) {
            locationSelector.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (this.isActive) {
            locationSelector.onRestoreInstanceState(savedInstanceState);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);

        headBarLayout = findViewById(R.id.head_bar_layout);
        scrollView = findViewById(R.id.scroll_view);
        locationSelector = (BDLocationView) findViewById(R.id.location_selector);
        locationView = (TextView) findViewById(R.id.location_view);
        checkinLayout = findViewById(R.id.checkin_layout);
        checkinView = (TextView) findViewById(R.id.checkin_view);

        messageLayout = findViewById(R.id.message_layout);
        messageView = (TextView) findViewById(R.id.message_view);

        remarkLayout = findViewById(R.id.remark_layout);
        descriptionView = (TextView) findViewById(R.id.description_view);
        imagesFieldView = (ImagesFieldView) findViewById(R.id.images_field_view);
        // Images cannot be edited here; they only change through the result of the remark editor
        // below.
        imagesFieldView.readOnly(true);

        listLayout = findViewById(R.id.list_layout);
        
        // The caller can hide the shortcut to the sign-in list by passing showList=false; it is
        // shown by default.
        listLayout.setVisibility(getIntent().getBooleanExtra("showList", true) ? View.VISIBLE : View.GONE);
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
        okView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String tipMessage;
                // The confirmation text depends only on the check-in lists: if either list has an
                // entry, the sign-in is described as visible to the selected users, otherwise to
                // all users. The sign-in is sent only after the dialog's confirm callback fires.
                if ((checkInUserList != null && checkInUserList.size() > 0) || (checkInGroupList != null && checkInGroupList.size() > 0)) {
                    tipMessage = "此签到对选定的用户可见";
                } else {
                    tipMessage = "此签到对所有用户可见";
                }
                new CommonDialog(getActivity()).showCommonDialog("发起签到", tipMessage, new Method.Action1<String>() {
                    @Override
                    public void invoke(String value) {
                        sendSignIn();
                    }
                });
            }
        });
        locationSelector.setOnBDLocationViewListener(new BDLocationView.OnBDLocationViewListener() {
            @Override
            public void onLocationInfoChanged(BDLocationView.LocationInfo li) {
                // Each reported location replaces the previous one, so the last report before
                // submitting is the one that is sent.
                curLocationInfo = li;
                setLocation();
                LogPrint.debug("SIGNIN", "Latitude:" + li.getLatitude() + ",Longitude:" + li.getLongitude() + ",Address:" + li.getAddress());
            }

            @Override
            public void onFail() {
                BaseApplication.Instance.postToast("定位失败！", Toast.LENGTH_LONG);
            }
        });
        checkinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int dataType = IContactApi.DATATYPE_USER | IContactApi.DATATYPE_GROUP;
                // When IS_GZMTR_EXTERNAL is set, the check-in selector offers groups only, with no
                // users.
                if (ATCompileUtil.IS_GZMTR_EXTERNAL) {
                    dataType = IContactApi.DATATYPE_GROUP;
                }
                IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                paramContext.setTitle("请选择签到接收对象");
                paramContext.setDataType(dataType);
                // The current selection is passed in so the selector opens with those entries
                // already checked.
                paramContext.setUserSelectedList(checkInUserList);
                paramContext.setGroupSelectedList(checkInGroupList);
                Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(getActivity(), paramContext, null);

                startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        // A cancelled selector leaves the previous selection untouched. On OK, the
                        // whole selection is replaced by the ids taken from the "user" and "group"
                        // result lists.
                        if (resultCode == BaseActivity.RESULT_OK) {
                            ArrayList<String> userIdList = new ArrayList<String>();
                            ArrayList<String> groupIdList = new ArrayList<String>();
                            for (SelectorModel selectorModel : (List<SelectorModel>) data.getSerializableExtra("user")) {
                                userIdList.add(selectorModel.getId());
                            }
                            for (SelectorModel selectorModel : (List<SelectorModel>) data.getSerializableExtra("group")) {
                                groupIdList.add(selectorModel.getId());
                            }

                            setCheckin(userIdList, groupIdList);
                        }
                    }
                });
            }
        });
        messageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IContactApi.SelectorParamContext paramContext = new IContactApi.SelectorParamContext();
                paramContext.setTitle("请选择消息接收对象");
                paramContext.setDataType(IContactApi.DATATYPE_USER | IContactApi.DATATYPE_GROUP);
                paramContext.setUserSelectedList(messageUserList);
                paramContext.setGroupSelectedList(messageGroupList);
                Intent intent = ModuleApiManager.getContactApi().makeContact2MulitSelectorIntent(getActivity(), paramContext, null);

                startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == BaseActivity.RESULT_OK) {
                            ArrayList<String> userIdList = new ArrayList<String>();
                            ArrayList<String> groupIdList = new ArrayList<String>();
                            for (SelectorModel selectorModel : (List<SelectorModel>) data.getSerializableExtra("user")) {
                                userIdList.add(selectorModel.getId());
                            }
                            for (SelectorModel selectorModel : (List<SelectorModel>) data.getSerializableExtra("group")) {
                                groupIdList.add(selectorModel.getId());
                            }
                            // Unlike the check-in selector, the message selector always allows
                            // both users and groups.
                            setMessage(userIdList, groupIdList);
                        }
                    }
                });
            }
        });
        remarkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The editor opens with the current description text and image list, so its result
                // replaces both rather than adding to them.
                Intent intent = RichActivity.makeIntent(getActivity(), descriptionView.getText().toString(), imagesFieldView.getValue());
                intent.putExtra("hint", "说点什么吧...");
                startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if (resultCode == BaseActivity.RESULT_OK) {
                            String text = data.getStringExtra("text");
                            // A null text is normalised to an empty string so the checks below
                            // never see null.
                            if (text == null || text.equals("")) {
                                text = "";
                            }
                            ArrayList<Object> imageList = (ArrayList<Object>) data.getSerializableExtra("imageList");

                            if (TextUtils.isEmpty(text)) {
                                descriptionView.setVisibility(View.GONE);
                                descriptionView.setText(text);
                            } else {
                                descriptionView.setVisibility(View.VISIBLE);
                                // Non-empty text is rendered through the expression parser before
                                // display; empty text hides the view.
                                SpannableStringBuilder ssb = ExpressionsFactory.getInstance().parseExpressionsOfContent(2, text);
                                descriptionView.setText(ssb);

                            }
                            if (imageList.size() == 0) {
                                imagesFieldView.setVisibility(View.GONE);
                                // An empty result hides the image view and resets it to a fresh
                                // empty list.
                                imagesFieldView.setValue(new ArrayList<Object>());
                            } else {
                                imagesFieldView.setVisibility(View.VISIBLE);
                                imagesFieldView.setValue(imageList);
                            }
                            // The new text and images change the content height, so the scroll
                            // view limit is worked out again.
                            measureScrollViewHeight();
                        }
                    }
                });
            }
        });
        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), SignInListMainFragment.class);
                // The list is opened with showSignIn=false.
                intent.putExtra("showSignIn", false);
                startActivity(intent);
            }
        });
    }

    // Limits the scroll view height so that at least 160dp of the map stays visible.
    protected void measureScrollViewHeight() {
        // The head bar is measured with unspecified specs so its height is known even before
        // layout.
        headBarLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int mapMinHeight = (int) UnitConverter.applyDimension(getActivity(), TypedValue.COMPLEX_UNIT_DIP, 160);
        // Example: a 1920px display with a 60px status bar, a 120px head bar and 160dp = 480px at
        // density 3 gives 1920 - 60 - 120 - 480 = 1260px.
        final int maxScrollView = UnitConverter.getDisplayHeight(getActivity()) -
                UnitConverter.getStatuBarHeight(getActivity()) -
                headBarLayout.getMeasuredHeight() - mapMinHeight;

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so each call checks the height on only one
                // layout pass.
                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The height is only ever lowered to the limit, never raised; a scroll view
                // already within the limit is left alone.
                if (scrollView.getHeight() > maxScrollView) {
                    LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                    llp.height = maxScrollView;
                    scrollView.setLayoutParams(llp);
                }
            }
        });
    }

    protected void setCheckin(ArrayList<String> userList, ArrayList<String> groupList) {
        checkInUserList = userList;
        checkInGroupList = groupList;
        // The check-in summary gets a non-empty default label for when nothing is selected, while
        // the message summary below gets an empty one.
        checkinView.setText(ContactModelHelper.displayText("所有人可见", userList, groupList, null, null));
    }

    protected void setMessage(ArrayList<String> userList, ArrayList<String> groupList) {
        messageUserList = userList;
        messageGroupList = groupList;
        messageView.setText(ContactModelHelper.displayText("", userList, groupList, null, null));
    }

    /**
     * Requires curLocationInfo to be non-null; it is called only from the location listener right
     * after that field is set.
     */
    protected void setLocation() {
        latitude = curLocationInfo.getLatitude();
        longitude = curLocationInfo.getLongitude();
        address = curLocationInfo.getAddress();
        locationView.setText(address);
    }

    protected void sendSignIn() {
        // Without a location that has an address, a toast is shown and nothing is sent.
        if (curLocationInfo == null || TextUtils.isEmpty(curLocationInfo.getAddress())) {
            Toast.makeText(getActivity(), "未获取到地理信息。", Toast.LENGTH_SHORT).show();
            return;
        }
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("正在发送签到信息...");
        // The progress dialog cannot be cancelled, so the screen stays blocked until the worker
        // thread reports success or error.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Image upload and the network send run off the UI thread; the success handling is posted
        // back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // A false result from submitImages turns into an exception, so the
                    // upload-failure message reaches the progress dialog through the catch block
                    // below.
                    if (!submitImages()) {
                        throw new Exception("图片上传失败！");
                    }
                    // The images are read back as DiskFileModel files, which the upload in
                    // submitImages is meant to have produced, so the order upload-then-send
                    // matters.
                    final String signinJson = SignInBusiness.sendSignIn(getActivity(), imagesFieldView.getFiles(DiskFileModel.class), latitude, longitude, address, descriptionView.getText().toString(), checkInUserList, checkInGroupList, messageUserList, messageGroupList);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.success("签到成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    // The list screen, if wanted, is started before this screen
                                    // finishes, and the caller still receives RESULT_OK with the
                                    // sign-in JSON.
                                    if (gotoListAfterSendSuccess) {
                                        Intent intent = NormalFragmentActivity.makeIntent(getActivity(), SignInListMainFragment.class);
                                        startActivity(intent);
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("signinJson", signinJson);
                                    setResult(BaseActivity.RESULT_OK, intent);
                                    finish();
                                }
                            });
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    progressDialog.error(e.getMessage(), null);
                }
            }
        }.start();
    }

    /**
     * Blocks the calling thread until the upload ends, so it must run off the UI thread as
     * sendSignIn does. It returns true at once when there is nothing to upload, otherwise the
     * result of imagesFieldView.submit(); any exception or error during the upload gives false
     * instead of propagating.
     */
    protected boolean submitImages() throws Exception {
        boolean success = false;
        if (imagesFieldView.getSubmitList().size() == 0) {
            success = true;
        } else {
            final FileUploadDialog uploadDialog = new FileUploadDialog(getActivity());
            uploadDialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling the dialog asks the image view to stop the upload, which ends the
                    // blocking submit call.
                    imagesFieldView.cancelSubmit();
                }
            });
            imagesFieldView.setOnUploadListener(new AbstractFileFieldView.OnUploadListener() {
                @Override
                public void onUploadProgress(AbstractFileFieldView itemView, final List<Object> submitList, final int number, final int percent) throws Exception {
                    // Each progress callback waits 200ms on the uploading thread before posting
                    // the UI update.
                    Thread.sleep(200);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileUploadView fileUploadView = uploadDialog.getFileUploadView();
                            // number is zero-based, so the label shows number + 1; for example,
                            // the first of three images shows 1/3.
                            fileUploadView.change(percent, String.format("正在上传：图片   (%s/%s)", number + 1, submitList.size()));
                        }
                    });
                }
            });
            try {
                try {
                    uploadDialog.show();
                    // success is assigned only if submit returns normally; if it throws, success
                    // keeps its initial false.
                    success = imagesFieldView.submit();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception is logged and rethrown so the outer handler can hide the
                    // dialog and return false.
                    throw e;
                }
            } catch (Throwable e1) {
                // Any Throwable, errors included, is caught here, so the dialog is hidden whether
                // or not the upload completes.
                uploadDialog.hide();
                return success;
            }
            uploadDialog.hide();
        }
        return success;
    }
}
