/*
 * Builds a vertical data-entry form from a JSON description, then fills it, applies permissions,
 * validates it, detects changes and submits it. The JSON's "formGroups" hold "metaFields". For
 * each field, the view and model classes are looked up by "fieldType" and created by reflection,
 * and unknown types fall back to text. Every field view goes into itemViews in build order, and
 * the later calls (setValues, setPermissions, validate, hasChange, submit) walk that list. So
 * initTeamWorkViews must run before them, and afterInitViews then links cascading option fields to
 * their parents.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.link.model.TWProcPermissionModel;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.form.view.AbstractFileItemView;
import com.quaviro.sled.form.view.BaseFormItemView;
import com.quaviro.sled.form.view.TextFormItemView;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.model.form.CascadeOptionFormItemModel;
import com.quaviro.sled.model.form.TextFormItemModel;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.ConvertUtil;
import com.quaviro.sled.util.JsonUtil;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.util.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * 表单
 */
public class TWFormView extends LinearLayout {
    /**
     * One entry per group, used by setPermissions to refresh group visibility. It is empty in the
     * single-group layout.
     */
    protected List<TWFormGroupView> groupViews = new ArrayList<>();
    /**
     * All field views in build order, across groups. Filling, validating, changing permissions and
     * submitting all follow this order.
     */
    protected List<BaseFormItemView> itemViews = new ArrayList<>();
    protected TWFormViewListener listener;
    /**
     * Baseline values passed to setValues. hasChange compares against it, or against field
     * defaults when it is null.
     */
    protected JSONObject beforeData;
    /**
     * Checked while each field is built, so calling readOnly() before initTeamWorkViews still
     * makes the new fields read-only.
     */
    protected boolean isReadOnly = false;
    /**
     * Set by validate to the first field that failed, or null when every field passed.
     */
    protected BaseFormItemView firstErrorItemView;

    public TWFormView(Context context) {
        super(context);
        initialize();
    }

    public TWFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public TWFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize() {
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 加载界面
     */
    public void initTeamWorkViews(String responseText) {
        try {
            JSONObject responseJsonObject = new JSONObject(responseText);
            String formDescription = JsonUtil.getString(responseJsonObject, "formDescription");
            JSONArray formGroupsJA = responseJsonObject.getJSONArray("formGroups");

            // Clearing lists and children first lets a repeated call rebuild the form without
            // duplicating fields.
            itemViews.clear();
            groupViews.clear();
            removeAllViews();

            boolean isOld = false;
            int groupLen = formGroupsJA.length();
            // 如果只有一个formGroup，且表单没有描述、该formGroup没有name和description，则视为旧模式
            if (groupLen == 1 && StringUtil.isNullOrWhiteSpace(formDescription)) {
                JSONObject formGroupsJO = formGroupsJA.getJSONObject(0);
                String groupName = JsonUtil.getString(formGroupsJO, "name");
                String groupDescript = JsonUtil.getString(formGroupsJO, "description");
                if (StringUtil.isNullOrWhiteSpace(groupName) &&
                        StringUtil.isNullOrWhiteSpace(groupDescript)) {
                    isOld = true;
                }
            }

            if (isOld) {
                JSONObject formGroupsJO = formGroupsJA.getJSONObject(0);
                JSONArray fieldsJA = formGroupsJO.getJSONArray("metaFields");
                int fieldLen = fieldsJA.length();
                for (int j = 0; j < fieldLen; j++) {
                    JSONObject fieldData = fieldsJA.getJSONObject(j);
                    String fieldType = JsonUtil.getString(fieldData, "fieldType");

                    BaseFormItemView itemView;
                    BaseFormItemModel itemModel;
                    // The view class needs a public (Context) constructor and the model class a
                    // public no-arg one. If the model map lacks this type, the lookup yields null,
                    // the call throws, and the catch below reports onLoadError.
                    if (BaseFormItemView.FIELD_TYPE_MAP.containsKey(fieldType)) {
                        Class<?> itemViewCls = BaseFormItemView.FIELD_TYPE_MAP.get(fieldType);
                        Constructor<?> constructor = itemViewCls.getConstructor(Context.class);
                        itemView = (BaseFormItemView) constructor.newInstance(getContext());
                        Class<?> itemModelCls = BaseFormItemModel.FIELD_TYPE_MAP.get(fieldType);
                        constructor = itemModelCls.getConstructor();
                        itemModel = (BaseFormItemModel) constructor.newInstance();
                    } else {
                        itemView = new TextFormItemView(getContext());
                        itemModel = new TextFormItemModel();
                    }
                    // The model is filled from the field JSON before setting() hands it to the
                    // view, so the view sees a complete model.
                    ModelHelper.fill(itemModel, fieldData);
                    itemView.setting(itemModel);
                    if (isReadOnly){
                        itemView.readOnly();
                    }
                    addView(itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    itemViews.add(itemView);
                    // In this layout a spacer follows every field, the last one included.
                    addSplitView();
                }
            } else {
                for (int i = 0; i < groupLen; i++) {
                    List<View> groupChildViews = new ArrayList<>();
                    JSONObject formGroupsJO = formGroupsJA.getJSONObject(i);
                    JSONArray fieldsJA = formGroupsJO.getJSONArray("metaFields");
                    String groupName = JsonUtil.getString(formGroupsJO, "name");
                    String groupDescript = JsonUtil.getString(formGroupsJO, "description");

                    TWFormGroupView groupView = new TWFormGroupView(getContext());
                    groupViews.add(groupView);
                    // The group is attached before its fields are added. The group name is then
                    // shown above the fields, and the description after them.
                    addView(groupView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                    if (!StringUtil.isNullOrWhiteSpace(groupName)) {
                        groupName = processHtmlText(groupName);
                        groupView.addDescriptView(groupName);
                    }

                    int fieldLen = fieldsJA.length();
                    for (int j = 0; j < fieldLen; j++) {
                        JSONObject fieldData = fieldsJA.getJSONObject(j);
                        String fieldType = JsonUtil.getString(fieldData, "fieldType");
                        BaseFormItemView itemView;
                        BaseFormItemModel itemModel;
                        if (BaseFormItemView.FIELD_TYPE_MAP.containsKey(fieldType)) {
                            Class<?> itemViewCls = BaseFormItemView.FIELD_TYPE_MAP.get(fieldType);
                            Constructor<?> constructor = itemViewCls.getConstructor(Context.class);
                            itemView = (BaseFormItemView) constructor.newInstance(getContext());
                            Class<?> itemModelCls = BaseFormItemModel.FIELD_TYPE_MAP.get(fieldType);
                            constructor = itemModelCls.getConstructor();
                            itemModel = (BaseFormItemModel) constructor.newInstance();
                        } else {
                            itemView = new TextFormItemView(getContext());
                            itemModel = new TextFormItemModel();
                        }
                        ModelHelper.fill(itemModel, fieldData);
                        itemView.setting(itemModel);
                        if (isReadOnly){
                            itemView.readOnly();
                        }
                        groupView.addItemView(itemView);
                        itemViews.add(itemView);
                        groupChildViews.add(itemView);
                    }
                    if (!StringUtil.isNullOrWhiteSpace(groupDescript)) {
                        groupDescript = processHtmlText(groupDescript);
                        groupView.addDescriptView(groupDescript);
                    }
                    // Runs after the group's last field is added.
                    groupView.setItemStyle();
                    // Spacers go only between groups, not after the last one.
                    if (i != groupLen - 1) {
                        addSplitView();
                    }
                }
            }

            // 添加表单描述
            if (!StringUtil.isNullOrWhiteSpace(formDescription)) {
                // The form description always sits at the end, after a spacer.
                addSplitView();
                addDescriptView(processHtmlText(formDescription));
            }

            // onLoaded fires before afterInitViews, so a listener runs before cascade fields are
            // linked.
            if (listener != null) {
                listener.onLoaded();
            }

            afterInitViews();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onLoadError();
        }
    }

    /**
     * 初始化完成后，对一些数据关联
     */
    protected void afterInitViews(){
        // For each cascade option field naming a parent field that is also a cascade option, this
        // links the models. It re-applies the child's value now that a parent is set, and clears
        // the child whenever the parent's value changes. A missing or non-cascade parent is
        // skipped.
        for(final BaseFormItemView formItemView : itemViews){
            BaseFormItemModel itemModel = formItemView.getModel();
            if(itemModel instanceof CascadeOptionFormItemModel){
                final CascadeOptionFormItemModel cascadeOptionFormItemModel = (CascadeOptionFormItemModel) itemModel;
                String parentField = cascadeOptionFormItemModel.getParentField();
                // 如果存在父级关联关系，则建立关联
                if(!TextUtils.isEmpty(parentField)){
                    // 获取父级组件
                    BaseFormItemView parentItemView = findItemView(parentField);
                    if(parentItemView != null && parentItemView.getModel() instanceof CascadeOptionFormItemModel){
                        CascadeOptionFormItemModel parentCascadeOptionFormItemModel = (CascadeOptionFormItemModel) parentItemView.getModel();
                        cascadeOptionFormItemModel.setParentItemModel(parentCascadeOptionFormItemModel);
                        formItemView.setValue(cascadeOptionFormItemModel.getValue());

                        // 添加父级数据改变事件，父级改变时清空本级的值
                        parentCascadeOptionFormItemModel.addOnValueChangedListener(new Method.Action1E<HashMap<String, String>>() {
                            @Override
                            public void invoke(HashMap<String, String> p) throws Exception {
                                formItemView.setValue(null);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Turns HTML text into plain text with line breaks. Entities are unescaped and the text is
     * parsed. Each div, br and p is wrapped in a marker, because doc.text() flattens all breaks.
     * Adjacent markers of length two to four then merge into one, so touching block boundaries
     * give one newline, not several. Each marker left becomes "\n". The marker has no regex
     * metacharacters, so replaceAll matches it literally.
     */
    protected String processHtmlText(String html) {
        Document doc = Jsoup.parse(StringEscapeUtils.unescapeHtml(html));
        String newLineChar = "▲▼●◆";
        doc.select("div").prepend(newLineChar).append(newLineChar);
        doc.select("br").prepend(newLineChar).append(newLineChar);
        doc.select("p").prepend(newLineChar).append(newLineChar);
        String result = doc.text();
        result = result.replaceAll(newLineChar + newLineChar + newLineChar + newLineChar, newLineChar);
        result = result.replaceAll(newLineChar + newLineChar + newLineChar, newLineChar);
        result = result.replaceAll(newLineChar + newLineChar, newLineChar);
        result = result.replaceAll(newLineChar, "\n");
        return result;
    }

    public View addSplitView() {
        View splitView = new View(getContext());
        // A fixed 20dp-high blank spacer.
        addView(splitView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UnitConverter.dip2px(getContext(), 20)));
        return splitView;
    }

    public View addDescriptView(String text) {
        // The cast requires the inflated layout's root to be a TextView.
        TextView textView = (TextView) inflate(getContext(), R.layout.tw_form_desription_view, null);
        textView.setText(text);
        addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    protected void clearAllFocus() {
        // Every EditText under this form loses focus before validation.
        ArrayList<EditText> editTexts = ViewUtil.findViewsByType(this, EditText.class);
        for (EditText editText : editTexts) {
            editText.clearFocus();
        }
    }

    /**
     * Every field is validated, so each shows its error state. Only the first failing field gets
     * true as the second argument, and it is recorded for getFirstErrorItemView. Returns true only
     * when none failed.
     */
    public boolean validate() {
        clearAllFocus();
        firstErrorItemView = null;
        for (BaseFormItemView formItemView : getItemViews()) {
            if (firstErrorItemView == null) {
                boolean isValidate = formItemView.validate(true, true);
                if (!isValidate) {
                    firstErrorItemView = formItemView;
                }
            } else {
                formItemView.validate(true, false);
            }
        }
        return firstErrorItemView == null;
    }

    public void fillValueWithViews() {
        for (BaseFormItemView formItemView : itemViews) {
            formItemView.fillValueWithViews();
        }
    }

    public View getFirstErrorItemView() {
        return firstErrorItemView;
    }

    public void setListener(TWFormViewListener listener) {
        this.listener = listener;
    }

    /**
     * formRefData wins over formData for each field name. Example: ref {a:1} and data {a:2, b:3}
     * give a=1, b=3. Fields absent from both keep their current value.
     */
    public void setValues(JSONObject formData, JSONObject formRefData) {
        beforeData = formData;
        for (BaseFormItemView formItemView : itemViews) {
            String fieldName = formItemView.getModel().getName();
            Object val = JsonUtil.get(formRefData, fieldName);
            if (val == null) {
                val = JsonUtil.get(formData, fieldName);
            }
            if (val != null) {
                formItemView.setValue(val);
            }
        }
    }

    /**
     * Each permission applies only to the first field with the same name. "accessdeny" and
     * "hidden" hide the field, "readonly" locks it, and other values do nothing. A null or empty
     * list returns early, so group visibility is not refreshed then.
     */
    public void setPermissions(List<TWProcPermissionModel> permissionList) {
        if (permissionList == null || permissionList.size() == 0)
            return;
        for (TWProcPermissionModel p : permissionList) {
            for (BaseFormItemView formItemView : itemViews) {
                if (p.getName().equals(formItemView.getModel().getName())) {
                    if ("accessdeny".equals(p.getPermission()) || "hidden".equals(p.getPermission())) {
                        formItemView.hidden();
                    } else if ("readonly".equals(p.getPermission())) {
                        formItemView.readOnly();
                    }
                    break;
                }
            }
        }
        for (TWFormGroupView groupView : groupViews) {
            groupView.visibleByChilds();
        }
    }

    /**
     * Pulls current view values into the models, then compares each field with the baseline. File
     * fields use their own hasChanged. Other fields compare the string forms of the submit value
     * and the baseline entry, and the first difference returns true. Any exception yields false.
     */
    public boolean hasChange() {
        try {
            fillValueWithViews();

            HashMap<String, Object> beforeDataMap;
            if (beforeData == null) {
                beforeDataMap = new HashMap<>();
                for (BaseFormItemView formItemView : itemViews) {
                    String fieldName = formItemView.getModel().getName();
                    beforeDataMap.put(fieldName, formItemView.getModel().getDefaultValue());
                }
            } else {
                beforeDataMap = ConvertUtil.jsonObjectToMap(beforeData);
            }

            for (BaseFormItemView formItemView : itemViews) {
                if (formItemView instanceof AbstractFileItemView) {
                    AbstractFileItemView fileItemView = (AbstractFileItemView) formItemView;
                    if (fileItemView.hasChanged()) {
                        return true;
                    }
                } else {
                    String fieldName = formItemView.getModel().getName();
                    String currentValue = Util.toString(formItemView.getModel().getValueForSubmit());
                    String beforeValue = Util.toString(beforeDataMap.get(fieldName));
                    if (!currentValue.equals(beforeValue)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Also sets the flag, so fields built later are read-only too.
     */
    public void readOnly() {
        isReadOnly = true;
        for (BaseFormItemView formItemView : itemViews) {
            formItemView.readOnly();
        }
    }

    public List<BaseFormItemView> getItemViews() {
        return itemViews;
    }

    /**
     * Returns the first field whose model name matches, or null when none does.
     */
    public BaseFormItemView findItemView(String fieldName) {
        for (BaseFormItemView view : itemViews) {
            if (view.getModel().getName().equals(fieldName)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Fields submit in build order, and the first exception stops the rest.
     */
    public void submit() throws Exception {
        for (BaseFormItemView formItemView : itemViews) {
            formItemView.submit();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The cache is reached through the class, not this instance, so one form detaching clears
        // it for every form.
        CascadeOptionFormItemModel.CACHE.clear();
    }

    /**
     * onLoaded is called after a successful build, and onLoadError when building throws.
     */
    public interface TWFormViewListener {
        void onLoaded();

        void onLoadError();
    }
}
