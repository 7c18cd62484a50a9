/*
 * Fills the current user's profile tab each time the tab resumes, and opens the profile details
 * and, when develop mode is on, a developer screen. onFragmentResume calls initLayout. initLayout
 * looks up the logged-in user by id, fills the avatar, name, department and position, and shows
 * the developer entry only in develop mode. It also resets this tab's menu notify value.
 * initWithThemes recolours the tagged background icons. saveMicroblogNotReadData parses a JSON
 * result, and setNumTip formats a count badge.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.activity.ResizeNormalFragmentActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.UserSettingUtil;
import com.quaviro.sled.view.ViewUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySelfFragment extends TabItemFragment implements View.OnClickListener {

    private TextView nameTv;
    private TextView positionTv;
    private TextView departmentTv;
    private ImageView photoIv;
    private LinearLayout infoLlyt;
    private int dynamicNum;
    private DUserModel user;
    protected View developModeView;

    private static final int INIT_DATA_CODE = 1;
    private static final int DYNAMIC_REQUEST_CODE = 99;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_myself_layout, null);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Reloading on every resume shows the latest stored user data each time the tab appears.
        initLayout();
    }

    @Override
    protected void initViews() {
        super.initViews();
        nameTv = (TextView) findViewById(R.id.name_tv);
        positionTv = (TextView) findViewById(R.id.position_tv);
        departmentTv = (TextView) findViewById(R.id.department_tv);
        photoIv = (ImageView) findViewById(R.id.photo_iv);
        infoLlyt = (LinearLayout) findViewById(R.id.info_llyt);
        developModeView = findViewById(R.id.develop_mode_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        infoLlyt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                startNewActivity(PersonalInfoFragment.class);
            }
        });
        developModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModuleApiManager.getBingoTouchApi().startBTDevelopActivity(getActivity());
            }
        });
    }

    private void initLayout() {
        user = DUserModel.getUserById(ModuleApiManager.getAuthApi().getLoginInfo().getUserId());
        // When no user is found for the login id, the views keep whatever they held, but the tab's
        // notify value below is still reset.
        if (user != null) {
            ModuleApiManager.getContactApi().setAvatar(photoIv, 1, user.getUserId(), user.getName());
            nameTv.setText(user.getName());
            // TextUtils.isEmpty treats null as empty, so a missing department or post hides its
            // line instead of showing it blank.
            if (TextUtils.isEmpty(user.getOrgName())) {
                departmentTv.setVisibility(View.GONE);
            } else {
                departmentTv.setText(user.getOrgName());
                departmentTv.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(user.getPostDescription())) {
                positionTv.setVisibility(View.GONE);
            } else {
                positionTv.setText(user.getPostDescription());
                positionTv.setVisibility(View.VISIBLE);
            }
            developModeView.setVisibility(UserSettingUtil.isDevelopMode() ? View.VISIBLE : View.GONE);
        }
        // Sets this tab's menu notify value to an empty string on every layout load, whether or
        // not a user was found.
        TabActivity.setMenuNotifyStatic(MySelfFragment.class, "");
    }

    /**
     * Badge text: 150 shows 99+ and 42 shows 42. A count of 0 or less makes the view INVISIBLE, so
     * it still keeps its space.
     */
    private void setNumTip(TextView tv, int num) {
        if (num > 0) {
            if (num >= 100) {
                tv.setText("99+");
            } else {
                tv.setText(num + "");
            }
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 启动承载指定Fragment的activity
     */
    private void startNewActivity(Class<? extends CMBaseFragment> fclass) {
        Intent intent = ResizeNormalFragmentActivity.makeIntent(getBaseActivity(), fclass);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {

    }

    public boolean saveMicroblogNotReadData(final Context context, final String result) {
        boolean isSuccess = false;
        try {
            JSONObject jsonObject;
            // Expects result to be a JSON array and uses its third element (index 2) as the unread
            // data object.
            JSONArray jsonArray = new JSONArray(result);
            jsonObject = jsonArray.getJSONObject(2);
            isSuccess = ModuleApiManager.getMicroblogApi().saveMicroblogNotReadData(context, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSuccess;
    }

    @Override
    public void initWithThemes() {
        super.initWithThemes();
        initIcons();
    }

    /***
     * 初始化view的各个背景，需要在调用本方法前初始化view
     *
     */
    protected void initIcons() {
        // Only ImageViews tagged bgtheme under rootView are recoloured with COMMON_BG, and those
        // without a drawable are skipped.
        List<ImageView> views = ViewUtil.findViewsByTag(rootView, "bgtheme");
        for (ImageView imageView : views) {
            if (imageView.getDrawable() != null) {
                theme.setImageBitmap(imageView, imageView.getDrawable(), ATCompileUtil.ATColor.COMMON_BG);
            }
        }
    }
}
