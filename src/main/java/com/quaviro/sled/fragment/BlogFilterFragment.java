/*
 * Lets the user edit a post filter made of a keyword, a project category and a start and end date,
 * and hands the filter back to the caller. The caller passes the BlogFilterModel and the
 * hasCategoryCondition flag in the intent. A null model stands for no filter:
 * checkBlogFilterModelInit creates one before any edit, and reset sets it back to null. Each edit
 * updates the model and calls setViews, which redraws every field from it. Only the OK button
 * returns the model, under "filterModel" with RESULT_OK; the back button calls onBackPressed
 * instead.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quaviro.link.model.BlogFilterModel;
import com.quaviro.link.model.BlogProjectCategoryModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.microblog.R;
import com.quaviro.sled.view.DatetimePickerView;

import java.util.Date;

public class BlogFilterFragment extends CMBaseFragment {

    protected View backView;
    protected View okView;

    protected View keywordLayout;
    protected EditText keywordView;
    protected View categoryLayout;
    protected TextView categoryView;
    protected View startTimeLayout;
    protected TextView startTimeView;
    protected View endTimeLayout;
    protected TextView endTimeView;
    protected View resetView;

    /**
     * Captured once when the fragment is created; while there is no model, the date pickers start
     * at this moment.
     */
    protected Date now = new Date();

    protected BlogFilterModel blogFilterModel;
    /**
     * Defaults to true when the caller sends no such extra, which shows the category row.
     */
    protected boolean hasCategoryCondition;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.blog_filter_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = getIntent();
        blogFilterModel = (BlogFilterModel)intent.getSerializableExtra("filterModel");
        hasCategoryCondition = intent.getBooleanExtra("hasCategoryCondition", true);

        setViews();
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        keywordLayout = findViewById(R.id.keyword_layout);
        keywordView = (EditText) findViewById(R.id.keyword_view);
        categoryLayout = findViewById(R.id.category_layout);
        categoryView = (TextView) findViewById(R.id.category_view);
        startTimeLayout = findViewById(R.id.start_time_layout);
        startTimeView = (TextView) findViewById(R.id.start_time_view);
        endTimeLayout = findViewById(R.id.end_time_layout);
        endTimeView = (TextView) findViewById(R.id.end_time_view);
        resetView = findViewById(R.id.reset_view);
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

        // Returns the model as it currently stands and closes the screen.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("filterModel", blogFilterModel);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        keywordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Each change stores the trimmed text, so "  abc " becomes "abc", creating the model
            // first if needed. setViews also triggers this when it calls setText, so redrawing
            // writes the displayed keyword back into the model.
            @Override
            public void afterTextChanged(Editable s) {
                checkBlogFilterModelInit();
                blogFilterModel.setKeyword(s.toString().trim());
            }
        });

        keywordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboard actions arrive without a key event
                if(event != null && event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
                    return true;
                }
                return false;
            }
        });

        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current category, if there is one, goes out under "value", and the chosen
                // category comes back under the same key. A result other than RESULT_OK leaves the
                // model untouched.
                Intent intent = NormalFragmentActivity.makeIntent(getActivity(), BlogFilterProjectCategoryListFragment.class);
                if(blogFilterModel != null){
                    intent.putExtra("value", blogFilterModel.getProjectCategoryModel());
                }
                startActivityForResult(intent, activity.new ActivityResultAction() {
                    @Override
                    public void run(Integer requestCode, Integer resultCode, Intent data) {
                        if(resultCode == Activity.RESULT_OK){
                            checkBlogFilterModelInit();
                            BlogProjectCategoryModel projectCategoryModel = (BlogProjectCategoryModel) data.getSerializableExtra("value");
                            blogFilterModel.setProjectCategoryModel(projectCategoryModel);
                            setViews();
                        }
                    }
                });
            }
        });

        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no model the picker starts at now; otherwise it starts at the model's start
                // time, which may be null after a clear.
                final DatetimePickerView datetimePickerView = new DatetimePickerView(getContext(), blogFilterModel == null ? now : blogFilterModel.getStartTime(), AppGlobal.sdf2);
                DatetimePickerView view = datetimePickerView;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Date d = datetimePickerView.getSelectedDate();
                            checkBlogFilterModelInit();
                            // Truncates the picked date to the start of its day: sdf2's text for
                            // the date, with " 00:00:00" appended, is parsed back by sdf1, so
                            // whatever time of day the picker returns, midnight of that day is
                            // stored. If formatting or parsing throws, the error is printed and
                            // the start time keeps its previous value.
                            blogFilterModel.setStartTime(AppGlobal.sdf1.parse(AppGlobal.sdf2.format(d) + " 00:00:00"));
                            setViews();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).setNeutralButton("清除", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkBlogFilterModelInit();
                        // Clearing keeps the model and removes only this bound.
                        blogFilterModel.setStartTime(null);
                        setViews();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setView(view)
                .setTitle("开始时间")
                .create()
                        .show();
            }
        });

        endTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DatetimePickerView datetimePickerView = new DatetimePickerView(getContext(), blogFilterModel == null ? now : blogFilterModel.getEndTime(), AppGlobal.sdf2);
                DatetimePickerView view = datetimePickerView;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Date d = datetimePickerView.getSelectedDate();
                            checkBlogFilterModelInit();
                            // The end bound is set to 23:59:59 of the picked day, so a start and
                            // end on the same day cover that whole day.
                            blogFilterModel.setEndTime(AppGlobal.sdf1.parse(AppGlobal.sdf2.format(d) + " 23:59:59"));
                            setViews();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).setNeutralButton("清除", new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkBlogFilterModelInit();
                        blogFilterModel.setEndTime(null);
                        setViews();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                        .setView(view)
                        .setTitle("结束时间")
                        .create()
                        .show();
            }
        });

        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops every condition at once; setViews then shows placeholders for all fields.
                blogFilterModel = null;
                setViews();
            }
        });
    }

    /**
     * Category row visibility follows hasCategoryCondition on every call. Dates are shown through
     * sdf2 only, so the stored midnight or 23:59:59 time is never displayed.
     */
    protected void setViews(){
        categoryLayout.setVisibility(hasCategoryCondition ? View.VISIBLE : View.GONE);
        if(blogFilterModel == null){
            // Once the keyword watcher is attached, this setText creates an empty model through
            // checkBlogFilterModelInit, so blogFilterModel is no longer null when this branch
            // finishes.
            keywordView.setText(null);
            categoryView.setText("选择");
            startTimeView.setText("选择");
            endTimeView.setText("选择");
        }else{
            keywordView.setText(blogFilterModel.getKeyword());
            if(blogFilterModel.getProjectCategoryModel() != null){
                categoryView.setText(blogFilterModel.getProjectCategoryModel().getName());
            }else{
                categoryView.setText("选择");
            }
            if(blogFilterModel.getStartTime() != null){
                startTimeView.setText(AppGlobal.sdf2.format(blogFilterModel.getStartTime()));
            }else{
                startTimeView.setText("选择");
            }
            if(blogFilterModel.getEndTime() != null){
                endTimeView.setText(AppGlobal.sdf2.format(blogFilterModel.getEndTime()));
            }else{
                endTimeView.setText("选择");
            }
        }
    }

    /**
     * Every edit path calls this so that the setters never run on null. An existing model,
     * including one passed in by the caller, is kept and changed in place.
     */
    protected void checkBlogFilterModelInit(){
        if(blogFilterModel == null){
            blogFilterModel = new BlogFilterModel();
        }
    }
}
