/*
 * A filter form for the business center list, prefilled from the static
 * BusinessCenterFragment.mFilterParams map. Keyword, start and end dates, and an initiator chosen
 * through the contact selector are edited on screen. Confirm collects the non-empty values into a
 * HashMap and returns it in the result intent under FILTER_PARAMS, reusing the same keys the
 * prefill reads. Reset clears both the widgets and the held initiator id and name. The static
 * getModuleArray builds the module list, sorted by display order, with a fallback to cached
 * config.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaviro.sled.businesscenter.R;
import com.quaviro.sled.module.IContactApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DateUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.DatetimePickerView;
import com.quaviro.sled.view.OneSelectView;
import com.quaviro.sled.widget.FilterEditView;
import com.quaviro.sled.widget.FilterTextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.EntityModuleUtil;

import view.SelectTimeView;

public class FilterPageForBusinessCenter extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "FilterPageForBusinessCenter";

    private View mResetView;

    private FilterEditView mKeyWordView;
    private FilterTextView mStartTimeView;
    private FilterTextView mEndTimeView;
    private FilterTextView mModuleTypeView;
    private FilterTextView mInitiatorView;

    /**
     * Cleared on reset; no other assignment exists in this class.
     */
    private String mModuleSelectKey;
    /**
     * The initiator id and name are always assigned together: on prefill, in the selector callback
     * and on reset. getParams sends them from these fields, not from the widget text.
     */
    private String mInitiatorId;
    private String mInitiatorName;
    /**
     * Both pickers are built lazily on the first call of their show method and reused afterwards.
     */
    private SelectTimeView mSelectTimeView;
    private SelectTimeView mSelectDateView;

    /**
     * Tags passed to showTimeSelect and compared with equals, to choose which field supplies the
     * default date and receives the picked one.
     */
    private final String END_TIME ="endTime";
    private final String START_TIME = "startTime";
    /**
     * Extra key under which getParams puts the filter HashMap in the result intent.
     */
    public static final String FILTER_PARAMS = "FILTER_PARAMS";
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout's own layout parameters are not applied.
        return inflater.inflate(R.layout.filter_page_4_business_center,null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mKeyWordView = (FilterEditView) findViewById(R.id.key_word_filter_page_4_business_center);
        mStartTimeView = (FilterTextView) findViewById(R.id.start_time_filter_page_4_business_center);
        mEndTimeView = (FilterTextView) findViewById(R.id.end_time_filter_page_4_business_center);
        mModuleTypeView = (FilterTextView) findViewById(R.id.module_type_filter_page_4_business_center);
        mInitiatorView = (FilterTextView) findViewById(R.id.initiator_filter_page_4_business_center);
        mResetView = findViewById(R.id.reset_view_filter_page_4_business_center);
        // Runs after every field view is looked up, because setViewData writes into them.
        setViewData();
    }

    private void setViewData(){
        // With no earlier filter, the fields keep their layout defaults.
        if (BusinessCenterFragment.mFilterParams==null||BusinessCenterFragment.mFilterParams.isEmpty())return;
        String keyWord = BusinessCenterFragment.mFilterParams.get("keyWord");
        if (!TextUtils.isEmpty(keyWord)){
            mKeyWordView.setText(keyWord);
        }
        String searchUserName = BusinessCenterFragment.mFilterParams.get("userName");
        String searchUserId=BusinessCenterFragment.mFilterParams.get("searchUserId");
        // The initiator is restored only when both name and id are present, so the pair never ends
        // up half filled.
        if (!TextUtils.isEmpty(searchUserName)&&!TextUtils.isEmpty(searchUserId)){
            mInitiatorId = searchUserId;
            mInitiatorName = searchUserName;
            mInitiatorView.setInputText(searchUserName);
        }

        String startTime = BusinessCenterFragment.mFilterParams.get("startTime");
        String endTime = BusinessCenterFragment.mFilterParams.get("endTime");
        if (!TextUtils.isEmpty(startTime)){
            mStartTimeView.setInputText(startTime);
        }
        if (!TextUtils.isEmpty(endTime)){
            mEndTimeView.setInputText(endTime);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Sorts in place by ascending displayOrderNo. For example, orders 3 and 1 compare as 3-1=2, so
     * the item with 1 comes first. A null or empty list is left untouched. Collections.sort is
     * stable, so equal orders keep their input order.
     */
    private static void sortList(List<JSONObject> jsonArray){

        Comparator<JSONObject> comparator = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                int lhsDisplayOrderNo = JsonUtil.getInteger(lhs,"displayOrderNo");
                int rhsDisplayOrderNo = JsonUtil.getInteger(rhs,"displayOrderNo");


                return lhsDisplayOrderNo-rhsDisplayOrderNo;
            }
        };
        if (jsonArray!=null&&jsonArray.size()>0) {
            Collections.sort(jsonArray, comparator);
        }

    }

    /**
     * Sorts the entity modules, then keeps those meant for the filter page. If that yields null,
     * it parses the cached EntityModuleUtil.ServiceConfig string instead. A parse failure is
     * printed, and null is returned.
     */
    public static JSONArray getModuleArray(){
        List<JSONObject> jsonArray = EntityModuleUtil.getModules();
        sortList(jsonArray);
         JSONArray mModuleArray = EntityModuleUtil.getModuleInFilterPage(jsonArray);

        if (mModuleArray==null) {
            String cacheStr = EntityModuleUtil.ServiceConfig;
            try {
                if(!TextUtils.isEmpty(cacheStr))
                    mModuleArray = EntityModuleUtil.getModuleInFilterPage(new JSONArray(cacheStr));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return mModuleArray;
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        findViewById(R.id.back_view).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        mResetView.setOnClickListener(this);
        // Listeners go on each widget's inner input view. onClick therefore matches these by
        // object equality rather than by id.
        mStartTimeView.getInputVeiw().setOnClickListener(this);
        mEndTimeView.getInputVeiw().setOnClickListener(this);
        mModuleTypeView.getInputVeiw().setOnClickListener(this);
        mInitiatorView.getInputVeiw().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id==R.id.back_view){
            finish();
        }else if (id == R.id.tv_confirm){
            getParams();
        }else if (id==R.id.reset_view_filter_page_4_business_center){
            mKeyWordView.setText("");
            mStartTimeView.setInputText("");
            mEndTimeView.setInputText("");
            // Reset puts the placeholder text into the initiator and module fields, while the date
            // fields become empty. getParams never sends the initiator text, so the placeholder
            // does not leak into the filter.
            mInitiatorView.setInputText("全部");
            mModuleTypeView.setInputText("全部");
            mModuleSelectKey = null;
            mInitiatorId = null;
            mInitiatorName = null;
        }else if (v.equals(mEndTimeView.getInputVeiw())){

            // The same yyyy-MM-dd pattern that ymdToDate parses. A date written back can therefore
            // be read again as the default next time.
            showTimeSelect("yyyy-MM-dd",END_TIME);

        }else if (v.equals(mStartTimeView.getInputVeiw())){

            showTimeSelect("yyyy-MM-dd",START_TIME);

        }else if (v.equals(mModuleTypeView.getInputVeiw())){
            // module type clicks do nothing
        }else if (v.equals(mInitiatorView.getInputVeiw())){
            IContactApi.SelectorParamContext selectorParamContext = new IContactApi.SelectorParamContext();
            selectorParamContext.setTitle("请选择用户");
            selectorParamContext.setDataType(IContactApi.DATATYPE_USER);
            // The listener runs when a user is picked. It shows the name and stores the id and
            // name for getParams, then returns whatever the base listener returns.
            Intent intent = ModuleApiManager.getContactApi().makeContact2SingleSelectorIntent(getBaseActivity(),
                    selectorParamContext, new IContactApi.OnSingleSelectedListener() {
                @Override
                public boolean onSelected(Activity activity, String id, String name, Object model) {
                    LogPrint.debug(TAG,"发起人 mInitiatorView:id->"+id+"\tname:"+name);
                    mInitiatorView.setInputText(name);
                    mInitiatorId = id;
                    mInitiatorName = name;
                    return super.onSelected(activity, id, name, model);
                }
            });
            startActivity(intent);
        }

    }

    /**
     * Only non-empty values are added. For example, with just a keyword "abc" typed, the map holds
     * only keyWord=abc. The module field text is read but only logged.
     */
    private void getParams(){
        String keyWord = mKeyWordView.getText();
        String startTime = mStartTimeView.getInputText();
        String endTime = mEndTimeView.getInputText();
        String moduleName = mModuleTypeView.getInputText();

        LogPrint.debug(TAG,"moduleName:"+moduleName);
        HashMap<String, String> filterParams = new HashMap<>();
        if (!TextUtils.isEmpty(keyWord))
            filterParams.put("keyWord",keyWord);
        if (!TextUtils.isEmpty(startTime))
            filterParams.put("startTime",startTime);
        if (!TextUtils.isEmpty(endTime))
            filterParams.put("endTime",endTime);
        if (!TextUtils.isEmpty(mInitiatorId))
            filterParams.put("searchUserId",mInitiatorId);
        if (!TextUtils.isEmpty(mInitiatorName))
            filterParams.put("userName",mInitiatorName);


        LogPrint.debug(TAG,"filterParams:"+filterParams);
        Intent intent = new Intent();
        intent.putExtra(FILTER_PARAMS, filterParams);
        // The result carries RESULT_OK and the map, then the page closes. The caller reads it back
        // through FILTER_PARAMS.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Builds, once, an hour-minute picker whose callback only logs the selection, then shows it.
     */
    private void showTimeSelect(){
        if (mSelectTimeView==null){
            mSelectTimeView = new SelectTimeView(getBaseActivity()).setTimeType("TIME_TYPE_HM").setSelectCallback(new OneSelectView.OnSelectCallback() {
                @Override
                public void success(JSONObject jsonObject) {
                    LogPrint.debug(TAG,"showTimeSelect:"+jsonObject);
                }
            });
        }
        mSelectTimeView.showDate();
    }

    /**
     * Like the no-argument showTimeSelect, but its picker is limited to the years 2000 to 2046,
     * and its callback also only logs.
     */
    private void showDateSelect(){
        if (mSelectDateView==null) {
            mSelectDateView = new SelectTimeView(getBaseActivity()).setTimeType("TIME_TYPE_HM").setMinYear(2000).setMaxYear(2046).setSelectCallback(new OneSelectView.OnSelectCallback() {
                @Override
                public void success(JSONObject jsonObject) {
                    LogPrint.debug(TAG, "showTimeSelect:" + jsonObject);
                }
            });
        }
        mSelectDateView.showDate();

    }

    /**
     * Creates a new picker and dialog on every call. The default date is parsed from the field's
     * current text, or is the current time when the field is empty.
     */
    private void showTimeSelect(String formatStr, final String timeType){

        final SimpleDateFormat dateFormat  = new SimpleDateFormat(formatStr);
        final Date mDate = new Date();
        Date defaultDate = new Date();

        if (START_TIME.equals(timeType)){
            String startTimeStr = mStartTimeView.getInputText();
            if (!TextUtils.isEmpty(startTimeStr))
                defaultDate = ymdToDate(startTimeStr);
        }else if (END_TIME.equals(timeType)){
            String endTimeStr = mEndTimeView.getInputText();

            if (!TextUtils.isEmpty(endTimeStr))
                defaultDate = ymdToDate(endTimeStr);
        }

        final DatetimePickerView datetimePickerView = new DatetimePickerView(getActivity(),mDate, dateFormat);

        datetimePickerView.setValue(defaultDate);

        // Any timeType other than START_TIME takes the end field's label as the dialog title.
        String s = timeType.equals(START_TIME)?mStartTimeView.getLabelStr():mEndTimeView.getLabelStr();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The picked date is formatted with the same dateFormat and written into the field
                // that timeType selects. Cancel leaves both fields unchanged.
                Date selectedDate = datetimePickerView.getSelectedDate();

                String dateString = dateFormat.format(selectedDate);

                LogPrint.debug(TAG,"timeType:"+timeType);
                LogPrint.debug(TAG,"selectedDate:"+DateUtil.dateToString(selectedDate));
                LogPrint.debug(TAG,"dateString:"+dateString);


                if (START_TIME.equals(timeType)){
                    mStartTimeView.setInputText(dateString);
                }else if (END_TIME.equals(timeType)){
                    mEndTimeView.setInputText(dateString);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setView(datetimePickerView).setTitle(s).create().show();
    }

    /**
     * Parses strict yyyy-MM-dd text with the default locale and time zone, giving midnight of that
     * day. SimpleDateFormat is lenient by default, so an out-of-range day rolls over instead of
     * failing. On any exception the stack trace is printed and null is returned.
     */
    public static Date ymdToDate(String dateStr){
        Date dateTime=null;

        try {
            String format = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            dateTime = sdf.parse(dateStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dateTime;

    }
}
