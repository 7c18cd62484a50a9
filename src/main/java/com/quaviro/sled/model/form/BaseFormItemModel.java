/*
 * Base for one typed form field: it holds the field's metadata, converts raw input of any kind
 * into the typed value T, validates it and renders it for display and for submission. setValue is
 * the single entry point for input; it sorts the input into null, already typed, string or other,
 * and subclasses change conversion by overriding the setValueIf* hooks, most often
 * setValueIfStringHaveValue. FIELD_TYPE_MAP picks the subclass for a server field type name. A
 * caller fills metadata with initWithEntityFieldModel, then calls setting(), which subclasses
 * extend to read options and type parameters and which applies the default value.
 */
package com.quaviro.sled.model.form;

import android.text.TextUtils;

import com.quaviro.sled.model.EntityFieldModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.OObject;
import com.quaviro.sled.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseFormItemModel<T> implements Serializable {
    private static final long serialVersionUID = 5755167107185486086L;

    /**
     * Keys are exact, case-sensitive field type names, and several aliases share one class, e.g.
     * both Int and BigInt give IntegerFormItemModel; a name absent from the map gets null.
     */
    public static Map<String, Class<?>> FIELD_TYPE_MAP = new HashMap<>();
    static {
        FIELD_TYPE_MAP.put("SingleLineText", TextFormItemModel.class);
        FIELD_TYPE_MAP.put("MultiLineText", TextFormItemModel.class);
        FIELD_TYPE_MAP.put("RichText", TextFormItemModel.class);
        FIELD_TYPE_MAP.put("Qrcode", TextFormItemModel.class);
        FIELD_TYPE_MAP.put("Timestamp", DatetimeFormItemModel.class);
        FIELD_TYPE_MAP.put("DateTime", DatetimeFormItemModel.class);
        FIELD_TYPE_MAP.put("Temporal", DatetimeFormItemModel.class);
        FIELD_TYPE_MAP.put("Date", DateFormItemModel.class);
        FIELD_TYPE_MAP.put("Time", TimeFormItemModel.class);
        FIELD_TYPE_MAP.put("FloatNumber", DoubleFormItemModel.class);
        FIELD_TYPE_MAP.put("Double", DoubleFormItemModel.class);
        FIELD_TYPE_MAP.put("Float", DoubleFormItemModel.class);
        FIELD_TYPE_MAP.put("Decimal", DoubleFormItemModel.class);
        FIELD_TYPE_MAP.put("Percent", DoubleFormItemModel.class);
        FIELD_TYPE_MAP.put("Int", IntegerFormItemModel.class);
        FIELD_TYPE_MAP.put("Integer", IntegerFormItemModel.class);
        FIELD_TYPE_MAP.put("SmallInt", IntegerFormItemModel.class);
        FIELD_TYPE_MAP.put("BigInt", IntegerFormItemModel.class);
        FIELD_TYPE_MAP.put("Select", SingleChoiceFormItemModel.class);
        FIELD_TYPE_MAP.put("Radio", SingleChoiceFormItemModel.class);
        FIELD_TYPE_MAP.put("SingleOption", SingleChoiceFormItemModel.class);
        FIELD_TYPE_MAP.put("MutiSelect", MultiChoiceFormItemModel.class);
        FIELD_TYPE_MAP.put("MultiSelect", MultiChoiceFormItemModel.class);
        FIELD_TYPE_MAP.put("Checkbox", MultiChoiceFormItemModel.class);
        FIELD_TYPE_MAP.put("Boolean", BooleanFormItemModel.class);
        FIELD_TYPE_MAP.put("File", FileFormItemModel.class);
        FIELD_TYPE_MAP.put("Attachment", FileFormItemModel.class);
        FIELD_TYPE_MAP.put("Video", FileFormItemModel.class);
        FIELD_TYPE_MAP.put("Upload", FileFormItemModel.class);
        FIELD_TYPE_MAP.put("MultiUpload", FileFormItemModel.class);
        FIELD_TYPE_MAP.put("Picture", FileFormItemModel.class);
        FIELD_TYPE_MAP.put("Photo", FileFormItemModel.class);
        FIELD_TYPE_MAP.put("Icon", FileFormItemModel.class);
        FIELD_TYPE_MAP.put("MultiPhoto", FileFormItemModel.class);
        FIELD_TYPE_MAP.put("Email", EmailFormItemModel.class);
        FIELD_TYPE_MAP.put("Url", UrlFormItemModel.class);
        FIELD_TYPE_MAP.put("Telephone", TextFormItemModel.class);
        FIELD_TYPE_MAP.put("Password", TextFormItemModel.class);
        FIELD_TYPE_MAP.put("CascadeOption", CascadeOptionFormItemModel.class);
        FIELD_TYPE_MAP.put("CascadeOptionPopup", CascadeOptionFormItemModel.class);
    }


    protected String name;
    protected String displayName;
    protected String fieldType;
    /**
     * fieldTypeParams, options and the listener list are transient, so Java serialization drops
     * them and they are null on a deserialized item.
     */
    protected transient JSONObject fieldTypeParams;
    protected T value;
    /**
     * Raw class tested by setValue to decide whether input already has the value type; for a
     * generic type such as HashMap any HashMap passes.
     */
    protected Class<?> valueClazz;
    /**
     * Maximum length; -1 from the constructor, and the validators enforce it only when it is
     * greater than zero.
     */
    protected long length;
    protected String defaultValue;
    protected transient JSONArray options;

    protected String summary;
    protected boolean required;

    protected transient List<Method.Action1E<T>> onValueChangedListenerList;

    public BaseFormItemModel(Class<?> valueClazz) {
        this.valueClazz = valueClazz;
        this.length = -1;
        this.required = false;
    }

    public abstract Object getValueForSubmit();

    public String getDisplayValue() {
        return Util.toString(value);
    }

    /**
     * 子类覆盖此方法来进行初始化
     */
    public void setting() throws Exception {
        // Goes through setValue, so the default text is converted like user input and any
        // registered listeners fire.
        if(getDefaultValue() != null) {
            setValue(getDefaultValue());
        }
    }

    public T getValue() {
        return value;
    }

    /**
     * Dispatch for an integer item: Integer 5 is stored as is, "12" is parsed to 12, "" clears the
     * value, and a Long 5L becomes "5" and is parsed. Any exception from a conversion hook or a
     * listener is printed and swallowed, so on a parse failure the old value stays and no listener
     * runs.
     */
    public void setValue(Object v) {
        try {
            if (v == null || v == JSONObject.NULL)
                setValueIfNull();
            else if (valueClazz.isInstance(v))
                setValueIfSameType((T)v);
            else if (v instanceof String)
                setValueIfString((String)v);
            else
                setValueIfOther(v);
            // Listeners get the converted value, not the raw input, in registration order; a
            // throwing listener stops the rest while the new value is already kept.
            invokeOnValueChangedListenerList(getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies metadata only, not the default value. options and fieldTypeParams arrive as JSON
     * text; text that does not parse is logged and the field keeps its previous content. Subclass
     * setting() methods read these fields, so they see them only when called after this method.
     */
    public void initWithEntityFieldModel(EntityFieldModel entityFieldModel) {
        setName(entityFieldModel.getName());
        setDisplayName(entityFieldModel.getDisplayName());
        setRequired(entityFieldModel.isRequired());
        setLength(entityFieldModel.getLength());
        setSummary(entityFieldModel.getSummary());
        setFieldType(entityFieldModel.getFieldType());
        if (!TextUtils.isEmpty(entityFieldModel.getOptions())) {
            try {
                setOptions(new JSONArray(entityFieldModel.getOptions()));
            } catch (Exception e) {
                LogPrint.debug("error_options:" + entityFieldModel.getOptions());
            }
        }
        if(!TextUtils.isEmpty(entityFieldModel.getFieldTypeParams())) {
            try {
                setFieldTypeParams(new JSONObject(entityFieldModel.getFieldTypeParams()));
            } catch (Exception e) {
                LogPrint.debug("error_fieldTypeParams:" + entityFieldModel.getFieldTypeParams());
            }
        }
    }

    protected void setValueIfNull() throws Exception {
        value = null;
    }

    protected void setValueIfSameType(T v) throws Exception {
        value = v;
    }

    /**
     * Empty means null or zero length; a string of only spaces counts as having a value.
     */
    protected final void setValueIfString(String v) throws Exception {
        if (TextUtils.isEmpty(v))
            setValueIfStringEmpty();
        else
            setValueIfStringHaveValue(v);

    }

    protected void setValueIfStringEmpty() throws Exception {
        value = null;
    }

    /**
     * Stores text only when the value type is String; for any other type the value is left
     * unchanged, so typed subclasses override this.
     */
    protected void setValueIfStringHaveValue(String v) throws Exception {
        if (String.class.equals(valueClazz))
            value = (T) v;
    }

    /**
     * Falls back to the input's string form, so an object whose toString gives the right text
     * still converts.
     */
    protected void setValueIfOther(Object v) throws Exception {
        setValueIfString(v.toString());
    }

    /**
     * Accepts everything; subclasses override it to check required and length, putting the message
     * into errorMsg and returning false.
     */
    public boolean validate(OObject<String> errorMsg) {
        return true;
    }

    public String makeRequiredErrorMsg() {
        // Display name followed by a Chinese "must not be empty" message.
        return String.format("%s不能为空!", getDisplayName());
    }

    public String makeMaxLengthErrorMsg() {
        // Display name and length in a Chinese "length must not exceed" message.
        return String.format("%s长度不能大于%s!", getDisplayName(), getLength());
    }

    public void addOnValueChangedListener(Method.Action1E<T> l) {
        // Created on first use, so an item without listeners has a null list, which
        // invokeOnValueChangedListenerList allows.
        if(onValueChangedListenerList == null)
            onValueChangedListenerList = new ArrayList<>();
        onValueChangedListenerList.add(l);
    }

    protected void invokeOnValueChangedListenerList(T value) throws Exception {
        if(onValueChangedListenerList != null) {
            for (Method.Action1E<T> l : onValueChangedListenerList) {
                l.invoke(value);
            }
        }
    }



    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public JSONObject getFieldTypeParams() {
        return fieldTypeParams;
    }

    public void setFieldTypeParams(JSONObject fieldTypeParams) {
        this.fieldTypeParams = fieldTypeParams;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public JSONArray getOptions() {
        return options;
    }

    public void setOptions(JSONArray options) {
        this.options = options;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
