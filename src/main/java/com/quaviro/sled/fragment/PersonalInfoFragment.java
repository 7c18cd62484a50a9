/*
 * Lets the logged-in user edit their own profile: a photo, a secret level and a list of extended
 * fields built from the "user" entity's field metadata. onViewCreated loads the user and splits
 * the fields into required and optional lists, then setViews builds the rows. The list comes from
 * editingData, the user's stored values, and from beforeData, the baseline used for comparison.
 * Rows can be added and deleted. getChangedExtendData reads the form views back into editingData
 * and diffs the result against beforeData, and submit sends the diff with the user model and any
 * new photo bitmap on a background thread. Every path that alters the photo, the secret level or
 * the fields feeds the shared hasChanged flag, which decides whether leaving asks for confirmation
 * and whether submitting does anything.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.link.business.SettingBusiness;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.PictureHandleActivity;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.form.view.AbstractFileItemView;
import com.quaviro.sled.form.view.BaseFormItemView;
import com.quaviro.sled.form.view.TextFormItemView;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.EntityFieldModel;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.model.form.TextFormItemModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.ArrayUtil;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.FontBitmap;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.view.ActionSheet;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.PictureActionSheet;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.ViewUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PersonalInfoFragment extends CMBaseFragment {
    /**
     * Display labels for secret levels 0, 1 and 2; setSecretText looks the user's level up here,
     * so any other level maps to null.
     */
    protected static Map<Integer,String> secretLevelDisplays = new HashMap<Integer,String>();
    static {
        secretLevelDisplays.put(2, "保密");
        secretLevelDisplays.put(1, "申请可见");
        secretLevelDisplays.put(0, "完全公开");
    }

    /**
     * These fields have their own dedicated rows (photo and secret level), so onViewCreated drops
     * them from the generic field lists.
     */
    protected String[] excludeFields = new String[] { "picture", "secretLevel" };
    protected ScrollView scrollView;
    protected View backView;
    protected View okView;
    protected ImageView photoView;
    protected TextView secretLevelTextView;
    protected ViewGroup listLayout;
    protected View addView;
    protected View photoLayout;
    protected View secretLevelLayout;
    protected View photoIndicateView;
    protected View secretLevelIndicateView;

    protected JSONObject editingData; // 编辑中的数据
    protected JSONObject beforeData; // 进入编辑时的初始数据（后端）

    /**
     * Required fields first, then optional ones; this order is the order rows appear in listLayout
     * and the order fields are compared in getChangedExtendData.
     */
    protected List<EntityFieldModel> extendFieldList = new ArrayList<EntityFieldModel>(); //所有字段列表
    /**
     * Required fields always get a row and have no delete button.
     */
    protected List<EntityFieldModel> requireFieldList = new ArrayList<EntityFieldModel>();
    /**
     * Optional fields get a row only when they hold a value, can be deleted, and are offered again
     * through the add action.
     */
    protected List<EntityFieldModel> optionalFieldList = new ArrayList<EntityFieldModel>();

    protected DUserModel userModel;

    /**
     * Names of optional fields whose rows the user removed; getChangedExtendData sends them as
     * JSON null. Re-adding a field takes its name back out.
     */
    protected List<String> deletedFields = new ArrayList<String>(); // 删除的字段
    /**
     * Set by the photo, secret-level, add and delete actions and by getChangedExtendData when a
     * diff is found; cleared only after a successful submit.
     */
    protected boolean hasChanged;

    /**
     * Photo chosen in this session, passed to SettingBusiness on submit; null means the photo is
     * left as it is.
     */
    protected Bitmap bitmap;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.personal_info_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looks the current user up by the login id; with no match the fragment closes before any
        // list or view setup runs.
        userModel = DUserModel.getUserById(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        if(userModel == null) {
            Toast.makeText(getActivity(), "找不到当前用户！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Both loops skip any field named in excludeFields, found by ArrayUtil.indexOf returning
        // -1.
        for (EntityFieldModel entityFieldModel : EntityFieldModel.getRequireByEntityName("user"))
        {
            if (ArrayUtil.indexOf(excludeFields, entityFieldModel.getName()) == -1)
                requireFieldList.add(entityFieldModel);
        }
        for (EntityFieldModel entityFieldModel : EntityFieldModel.getOptionalByEntityName2("user"))
        {
            if (ArrayUtil.indexOf(excludeFields, entityFieldModel.getName()) == -1)
                optionalFieldList.add(entityFieldModel);
        }
        // Concatenating required then optional fields gives one list to iterate for building rows
        // and for diffing.
        extendFieldList.addAll(requireFieldList);
        extendFieldList.addAll(optionalFieldList);

        // Stored values, flattened into one JSON object keyed by field name; setViews hides the
        // field list when this is null.
        editingData = getDbExtendValues();

        setViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        photoLayout = findViewById(R.id.photo_layout);
        photoView = (ImageView)findViewById(R.id.photo_view);
        photoIndicateView = findViewById(R.id.photo_indicate_view);
        secretLevelLayout = findViewById(R.id.secret_level_layout);
        secretLevelTextView = (TextView)findViewById(R.id.secret_level_text_view);
        secretLevelIndicateView = findViewById(R.id.secret_level_indicate_view);
        listLayout = (ViewGroup)findViewById(R.id.list_layout);
        addView = findViewById(R.id.add_view);
    }

    /**
     * Builds the screen from userModel, editingData and the field lists, so it must run after
     * onViewCreated has filled them.
     */
    protected void setViews(){

        // 设置界面上的用户信息
        ModuleApiManager.getContactApi().setUserPhoto(photoView, userModel.getUserId());
        setSecretText();
        // With no extended fields, or no stored values, the list and add views are hidden. The
        // photo and secret-level rows still work, and the ok view stays for submitting them.
        if(extendFieldList.size() == 0 || editingData == null) {
            listLayout.setVisibility(View.GONE);
            addView.setVisibility(View.GONE);
            okView.setVisibility(View.VISIBLE);
        } else {
            // 动态构建列表布局
            initListLayout();

            listLayout.setVisibility(listLayout.getChildCount() == 0 ? View.GONE : View.VISIBLE);
            setAddViewState();
        }

        // 设置头像字段状态
        EntityFieldModel entityFieldModel = EntityFieldModel.get("user", "picture");
        // The indicator and click listener are set up first so that the field-state checks below
        // can hide or clear them; a null field model leaves the row visible and editable.
        photoIndicateView.setVisibility(View.VISIBLE);
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PictureActionSheet pictureActionSheet = new PictureActionSheet(getActivity());
                pictureActionSheet.show(getBaseActivity(), new Method.Action1<String>() {
                    @Override
                    public void invoke(String filePath) {
                        PictureHandleActivity.startPictureHandleActivity(getActivity(), filePath, handledListener);
                    }
                });
            }
        });
        // Hidden rows are removed entirely; visible but read-only rows keep their place but lose
        // the indicator and the click handler.
        if(entityFieldModel != null) {
            if(!entityFieldModel.isVisible())
                photoLayout.setVisibility(View.GONE);
            else if(!entityFieldModel.isCanEdit()) {
                photoIndicateView.setVisibility(View.INVISIBLE);
                photoLayout.setOnClickListener(null);
            }
        }

        // 保密等级字段状态
        entityFieldModel = EntityFieldModel.get("user", "secretLevel");
        secretLevelIndicateView.setVisibility(View.VISIBLE);
        secretLevelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), SecretLevelChangeFragment.class);
                intent.putExtra("secretLevel", userModel.getSecretLevel());
                // The chosen level is applied to userModel directly, and submit passes userModel
                // to SettingBusiness, so the new level reaches the server through the model rather
                // than through changedData.
                startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if(resultCode == Activity.RESULT_OK) {
                            // A missing extra falls back to 2; the text and hasChanged are updated
                            // only when the level actually differs, so choosing the current level
                            // again marks nothing as changed.
                            int secretLevel = data.getIntExtra("secretLevel", 2);
                            if(userModel.getSecretLevel() != secretLevel) {
                                userModel.setSecretLevel(secretLevel);
                                setSecretText();
                                hasChanged = true;
                            }
                        }
                    }
                });
            }
        });
        if(entityFieldModel != null) {
            if(!entityFieldModel.isVisible())
                secretLevelLayout.setVisibility(View.GONE);
            else if(!entityFieldModel.isCanEdit()) {
                secretLevelIndicateView.setVisibility(View.INVISIBLE);
                secretLevelLayout.setOnClickListener(null);
            }
        }

        // Styles the two fixed rows as one group; the list rows are styled separately by
        // setListLayoutStyle.
        ViewUtil.setItemStyle(new View[] { photoLayout, secretLevelLayout }, ViewUtil.BG_RES2, true);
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
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Submission stops at the first field view that fails validation.
                if(!validate())
                    return;
                submit();
            }
        });
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // forAdd holds the optional, editable fields with no row in listLayout; the action
                // sheet index maps straight back into it.
                final List<EntityFieldModel> forAdd = getForAdd();
                if(forAdd.size() == 0) {
                    Toast.makeText(getActivity(), "已没有可添加的数据了!", Toast.LENGTH_SHORT).show();
                    return;
                }
                List<String> forAddTexts = new ArrayList<String>();
                for(EntityFieldModel entityFieldModel : forAdd)
                    forAddTexts.add(entityFieldModel.getDisplayName());
                // The current rows must be valid before another row can be added.
                if(!validate())
                    return;
                String[] texts = forAddTexts.toArray(new String[0]);
                final ActionSheet actionSheet = new ActionSheet(getActivity());
                actionSheet.show(texts, null, new Method.Action1<Integer>() {
                    @Override
                    public void invoke(Integer index) {
                        actionSheet.hide();
                        hasChanged = true;
                        // Picking an entry marks the form as changed even if the new row stays
                        // empty.
                        EntityFieldModel entityFieldModel = forAdd.get(index);
                        OObject<BaseFormItemView> ooFormItemView = new OObject<BaseFormItemView>();
                        View listItemView = createItemView(entityFieldModel, ooFormItemView);
                        // Prefills the new row from editingData, which holds the stored value or,
                        // for a field deleted earlier, the value it had when it was removed. An
                        // absent key gives null.
                        ooFormItemView.get().setValue(JsonUtil.get(editingData, entityFieldModel.getName(), null));
                        listLayout.addView(listItemView);
                        // Re-adding a deleted field cancels its pending null in the submitted
                        // data.
                        deletedFields.remove(entityFieldModel.getName());
                        setAddViewState();
                        setListLayoutStyle();
                        // Delay before scrolling so the newly added row is laid out and the scroll
                        // reaches it at the bottom.
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        }, 500);
                    }
                }, null, true);
            }
        });
    }

    @Override
    public boolean onBackPressedIntercept() {
        boolean handled;
        // Called for its side effect: it refreshes hasChanged from the current field values, so
        // edits typed into a row count as unsaved even though no click set the flag.
        getChangedExtendData();
        // With unsaved changes the back press is consumed and only the dialog's confirm action
        // closes the fragment; otherwise the base class decides.
        if(hasChanged) {
            handled = true;
            new CommonDialog(getActivity())
                    .showCommonDialog("提示信息", "您的资料尚未保存，确定要退出吗？", new Method.Action1<String>() {
                        @Override
                        public void invoke(String id) {
                            finish();
                        }
                    }
            );
        }
        else
            handled = super.onBackPressedIntercept();
        return handled;
    }

    protected void setSecretText(){
        // A level outside 0 to 2 finds no label and passes null to setText.
        secretLevelTextView.setText(secretLevelDisplays.get(userModel.getSecretLevel()));
    }

    /**
     * Offers camera or gallery, then crops the chosen image to a square and keeps the result as
     * the new photo bitmap.
     */
    protected void startPhotoChange(){
        final ActionSheet actionSheet = new ActionSheet(getActivity());
        actionSheet.show(new String[] { "拍照", "选择图片" }, new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                actionSheet.hide();
                if(index == 0){
                    // The camera writes its full-size photo to the shared temp path, which is read
                    // back from the same File once the capture returns OK.
                    final File saveFile = new File(getTempCameraSavePath());
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(saveFile));
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                Uri uri = Uri.fromFile(saveFile);
                                startPhotoZoom(uri);
                            }
                        }
                    });
                }
                else if(index == 1){
                    // The gallery result carries the picked image's content Uri in data.getData().
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                        @Override
                        public void run(Integer requestCode, Integer resultCode, Intent data) {
                            //如果返回数据
                            if (resultCode == Activity.RESULT_OK) {
                                Uri originalUri = data.getData();        //获得图片的uri
                                startPhotoZoom(originalUri);
                            }
                        }
                    });
                }
            }

            protected void startPhotoZoom(Uri uri) {
                // Asks the system crop activity for a 1:1 crop scaled to 180 by 180, returned
                // inline as the "data" extra because return-data is true.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                // crop为true是设置在开启的intent中设置显示的view可以剪裁
                intent.putExtra("crop", "true");
                // aspectX aspectY 是宽高的比例
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                // outputX outputY 是剪裁图片的宽高
                intent.putExtra("outputX", 180);
                intent.putExtra("outputY", 180);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, getBaseActivity().new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if(resultCode == Activity.RESULT_OK){
                            Bundle extras = data.getExtras();
                            if (extras != null) {
                                // The previous bitmap is recycled before it is replaced, so only
                                // one cropped bitmap is held at a time.
                                if(bitmap != null && !bitmap.isRecycled())
                                    bitmap.recycle();
                                bitmap = extras.getParcelable("data");
                                if (bitmap != null) {
                                    // Here the stored bitmap becomes the rounded version, so that
                                    // is the one shown and later submitted.
                                    bitmap = FontBitmap.roundCorners(bitmap, photoView, 500);
                                    photoView.setImageBitmap(bitmap);
                                    hasChanged = true;

                                    // Overwrites the same temp file the camera used with the
                                    // rounded bitmap as a full-quality JPEG; write errors are
                                    // ignored and the in-memory bitmap is still kept.
                                    File myCaptureFile = new File(getTempCameraSavePath());
                                    BufferedOutputStream bos;
                                    try {
                                        bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
                                        //压缩处理
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                        bos.flush();
                                        bos.close();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds all rows from editingData and sets beforeData as the baseline for
     * getChangedExtendData; editingData must be non-null here.
     */
    protected void initListLayout() {
        try
        {
            listLayout.removeAllViews();
            // The baseline comes from a second reload of the stored values, separate from the call
            // that filled editingData.
            beforeData = (getDbExtendValues());
            for (EntityFieldModel entityFieldModel : extendFieldList) {
                Object value = null;
                if(editingData.has(entityFieldModel.getName()))
                    value = editingData.get(entityFieldModel.getName());
                // Optional fields with no value, an empty string or JSON null get no row; required
                // fields always get one.
                if(!entityFieldModel.isRequired()) {
                    if(TextUtils.isEmpty(Util.toString(value)) || JSONObject.NULL.equals(value))
                        continue;
                }
                OObject<BaseFormItemView> ooFormItemView = new OObject<BaseFormItemView>();
                View listItemView = createItemView(entityFieldModel, ooFormItemView);
                BaseFormItemView formItemView = ooFormItemView.get();
                BaseFormItemModel formItemModel = formItemView.getModel();

                formItemView.setValue(value);

                // A second check after setValue: an optional field whose form model shows an empty
                // display value is also skipped, even if the raw value was not empty.
                if(!entityFieldModel.isRequired()) {
                    if(TextUtils.isEmpty(formItemModel.getDisplayValue()))
                        continue;
                }
                listLayout.addView(listItemView);
                // For shown fields the baseline holds the model's submit value, the same form
                // getChangedExtendData later writes into editingData, so an untouched row compares
                // equal. For example, a stored value that the model converts on submit would
                // otherwise look changed.
                beforeData.put(formItemModel.getName(), formItemModel.getValueForSubmit());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Runs even if building the rows threw, so the list's visibility and style match however
        // many rows were added.
        setListLayoutStyle();
    }

    /**
     * Builds one list row for a field and hands its form view back through ooFormItemView; on any
     * exception it returns null and leaves the holder unset.
     */
    protected View createItemView(final EntityFieldModel entityFieldModel, OObject<BaseFormItemView> ooFormItemView){
        try {
            BaseFormItemView itemView;
            BaseFormItemModel itemModel;
            final ViewGroup listItemView = (ViewGroup) inflater.inflate(R.layout.person_info_list_item_view, null);
            ViewGroup contentLayout = (ViewGroup) listItemView.findViewById(R.id.content_layout);
            View delView = listItemView.findViewById(R.id.del_view);
            delView.setVisibility(entityFieldModel.isRequired() ? View.GONE : View.VISIBLE);
            // The view and model classes come from the field type only when both maps know it;
            // otherwise the field falls back to a plain text view and model.
            if(BaseFormItemView.FIELD_TYPE_MAP.containsKey(entityFieldModel.getFieldType())
                    && BaseFormItemModel.FIELD_TYPE_MAP.containsKey(entityFieldModel.getFieldType())) {
                Class<?> itemViewCls = (Class<?>)BaseFormItemView.FIELD_TYPE_MAP.get(entityFieldModel.getFieldType());
                // Reflection needs a public constructor taking a Context for the view class and a
                // public no-argument constructor for the model class.
                Constructor<?> constructor = itemViewCls.getConstructor(Context.class);
                itemView = (BaseFormItemView)constructor.newInstance(getActivity());

                Class<?> itemModelCls = (Class<?>)BaseFormItemModel.FIELD_TYPE_MAP.get(entityFieldModel.getFieldType());
                constructor = itemModelCls.getConstructor();
                itemModel = (BaseFormItemModel)constructor.newInstance();
            } else {
                itemView = new TextFormItemView(getActivity());
                itemModel = new TextFormItemModel();
            }
            itemModel.initWithEntityFieldModel(entityFieldModel);
            itemView.setting(itemModel);
            // The required marker is always hidden here; required rows are shown instead by having
            // no delete button.
            itemView.requiredView.setVisibility(View.GONE);
            contentLayout.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Read-only fields also lose the delete button, so they cannot be removed or edited.
            if(!entityFieldModel.isCanEdit())
            {
                delView.setVisibility(View.GONE);
                itemView.readOnly();
            }
            // The model is captured so the delete handler can save the row's current value before
            // the row goes away.
            final BaseFormItemModel model = itemModel;
            delView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Storing the current value lets a later re-add of this field restore what
                        // the user had typed; deletedFields then marks it to be sent as null
                        // unless it is re-added.
                        editingData.put(entityFieldModel.getName(), model.getValueForSubmit());
                        listLayout.removeView(listItemView);
                        deletedFields.add(entityFieldModel.getName());
                        setAddViewState();
                        setListLayoutStyle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // A null holder is allowed; the row is still built and returned.
            if(ooFormItemView != null)
                ooFormItemView.set(itemView);
            return listItemView;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An empty list is hidden rather than shown as an empty styled group.
     */
    protected void setListLayoutStyle(){
        if(listLayout.getChildCount() == 0)
            listLayout.setVisibility(View.GONE);
        else {
            ViewUtil.setItemStyle(listLayout, ViewUtil.BG_RES2, false);
            listLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the optional, editable fields with no row in listLayout, matched by field name. For
     * example, with optional fields A, B and C, B read-only and A shown, the result is [C].
     */
    protected List<EntityFieldModel> getForAdd(){
        List<EntityFieldModel> result = new ArrayList<EntityFieldModel>();
        List<BaseFormItemView> formItemViewList = ViewUtil.findViewsByType(listLayout, BaseFormItemView.class);
        for (EntityFieldModel m : optionalFieldList) {
            if(m.isCanEdit())
            {
                boolean isExists = false;
                for (BaseFormItemView itemView : formItemViewList)
                {
                    if(m.getName().equals(itemView.getModel().getName()))
                    {
                        isExists = true;
                        break;
                    }
                }
                if(!isExists)
                    result.add(m);
            }
        }
        return result;
    }

    protected void setAddViewState(){
        List<EntityFieldModel> forAdd = getForAdd();
        addView.setVisibility(forAdd.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Validates each form view in listLayout and returns false at the first one that fails; an
     * empty list is valid.
     */
    protected boolean validate()
    {
        boolean validate = true;
        List<BaseFormItemView> formItemViewList = ViewUtil.findViewsByType(listLayout, BaseFormItemView.class);
        for (BaseFormItemView baseFormItemView : formItemViewList) {
            if(!baseFormItemView.validate(true, true)) {
                validate = false;
                break;
            }
        }
        return validate;
    }

    protected void submit(){
        // Also refreshes hasChanged; changedData is null when nothing in the field list differs,
        // which can still be submitted if the photo or secret level changed.
        final JSONObject changedData = getChangedExtendData();
        try
        {
            // Nothing is sent unless the photo, the secret level or a field changed.
            if(!hasChanged) {
                CMBaseApplication.Instance.postToast("没有做任何修改！", Toast.LENGTH_SHORT);
            } else {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("正在提交个人信息...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The request runs off the UI thread behind a non-cancelable dialog, and success
                // and error are both reported through that dialog.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // bitmap may be null when the photo was not changed, and changedData
                            // may be null when only the photo or secret level changed.
                            SettingBusiness.changePersonInfo(bitmap, userModel, changedData);
                            // Cleared only after a successful submit, so a failed attempt keeps
                            // the unsaved state.
                            hasChanged = false;
                            progressDialog.success("修改个人信息成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.error(CustomException.formatMessage(e, "修改个人信息失败！"), null);
                        }
                    }
                }.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the user model from the login info and flattens its properties into one JSON object
     * keyed by field name.
     */
    protected JSONObject getDbExtendValues(){
        DUserModel userModel = ModuleApiManager.getAuthApi().getLoginInfo().reloadUserModel();
        return userModel.flatProperties();
    }

    /**
     * Copies the form values into editingData, applies deletions, and returns only the fields
     * whose text differs from beforeData, or null if none differ or on any failure.
     */
    protected JSONObject getChangedExtendData(){
        try
        {
            // Without editingData or beforeData there is no list to diff, which is the case when
            // setViews skipped building the rows.
            if(editingData == null)
                return null;
            if(beforeData == null)
                return null;
            // Only rows currently in listLayout are read back; deleted rows keep the value stored
            // in editingData by the delete handler.
            List<BaseFormItemView> formItemViewList = ViewUtil.findViewsByType(listLayout, BaseFormItemView.class);
            for (BaseFormItemView baseFormItemView : formItemViewList) {
                baseFormItemView.fillValueWithViews();
                BaseFormItemModel formItemModel = baseFormItemView.getModel();
                // File fields overwrite editingData only when their file was changed, so an
                // untouched file field keeps its stored value.
                if(baseFormItemView instanceof AbstractFileItemView) {
                    AbstractFileItemView fileItemView = (AbstractFileItemView)baseFormItemView;
                    if(fileItemView.hasChanged())
                        editingData.put(formItemModel.getName(), formItemModel.getValueForSubmit());
                }
                else
                    editingData.put(formItemModel.getName(), formItemModel.getValueForSubmit());
            }

            // Works on a copy so that the deletion markers below never enter editingData, whose
            // values a re-added row reads back.
            JSONObject editedData = new JSONObject();
            Iterator<String> keys = editingData.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                editedData.put(key, editingData.get(key));
            }
            // A deleted field is treated as cleared and compared as JSON null.
            for (String deletedField : deletedFields)
                editedData.put(deletedField, JSONObject.NULL);

            JSONObject changedObject = new JSONObject();
            // Values are compared as strings from Util.toString, so a value that differs only in
            // type but prints the same counts as unchanged.
            for (EntityFieldModel entityFieldModel : extendFieldList) {
                boolean hasChanged = false;
                String fieldName = entityFieldModel.getName();
                Object obj1 = JsonUtil.get(beforeData, fieldName);
                Object obj2 = JsonUtil.get(editedData, fieldName);
                String obj1String = Util.toString(obj1);
                String obj2String = Util.toString(obj2);
                // For example, before "Engineer" and edited "Engineer" leave the field out; before
                // "Engineer" and edited "Manager" put "Manager" into the result.
                if(!obj1String.equals(obj2String))
                    hasChanged = true;
                if(hasChanged) {
                    this.hasChanged = true;
                    // Sets the fragment's flag, not the loop's local variable of the same name;
                    // the flag is only ever raised here, never cleared.
                    changedObject.put(fieldName, JsonUtil.checkNull(obj2));
                }
            }

            // An empty diff is returned as null.
            if(changedObject.length() <= 0) {
                changedObject = null;
            }
            return changedObject;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The camera capture and the cropped photo share this one file, so each new capture overwrites
     * the previous one.
     */
    protected String getTempCameraSavePath(){
        return DirectoryUtil.getTempDirectory() + "/temp.jpg";
    }

    /**
     * Receives the bitmap from PictureHandleActivity after the photo row is tapped; the activity
     * is finished here once the image is applied.
     */
    protected Method.Action2<Activity, Bitmap> handledListener = new Method.Action2<Activity, Bitmap>() {
        @Override
        public void invoke(Activity activity, Bitmap handledBitmap) {
            // The bitmap as received is kept for submission; only the displayed copy is rounded.
            bitmap = handledBitmap;
            hasChanged = true;
            Bitmap roundBitmap = FontBitmap.roundCorners(bitmap, photoView, 500);
            photoView.setImageBitmap(roundBitmap);
            activity.finish();
        }
    };
}
