/*
 * Base for the view of one form field. The constructors inflate a shared frame with a container
 * and an error area. setting(model) prepares the model and gets the field's own layout from
 * createContentView, which must contain name_view and required_view. It then fills the name and
 * required marker, attaches the layout and calls setViews. validate copies view values into the
 * model with fillValueWithViews and lets the model judge, and setValue writes the model and then
 * refreshes the views. FIELD_TYPE_MAP links field type names to view classes.
 */
package com.quaviro.sled.form.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.sled.common.R;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.util.OObject;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseFormItemView extends FrameLayout
{
    /**
     * Keys are case-sensitive, and several names share one class. For example, Timestamp, Date and
     * Time all map to DatetimeFormItemView, and "Boolean" maps to the single-choice view.
     */
    public static Map<String, Class<?>> FIELD_TYPE_MAP;

    static
    {
        FIELD_TYPE_MAP = new HashMap<>();
        FIELD_TYPE_MAP.put("SingleLineText", SingleTextFormItemView.class);
        FIELD_TYPE_MAP.put("MultiLineText", MultiTextFormItemView.class);
        FIELD_TYPE_MAP.put("RichText", RichTextFormItemView.class);
        FIELD_TYPE_MAP.put("Qrcode", QrcodeFormItemView.class);
        FIELD_TYPE_MAP.put("Timestamp", DatetimeFormItemView.class);
        FIELD_TYPE_MAP.put("DateTime", DatetimeFormItemView.class);
        FIELD_TYPE_MAP.put("Temporal", DatetimeFormItemView.class);
        FIELD_TYPE_MAP.put("Date", DatetimeFormItemView.class);
        FIELD_TYPE_MAP.put("Time", DatetimeFormItemView.class);
        FIELD_TYPE_MAP.put("FloatNumber", NumberFormItemView.class);
        FIELD_TYPE_MAP.put("Double", NumberFormItemView.class);
        FIELD_TYPE_MAP.put("Float", NumberFormItemView.class);
        FIELD_TYPE_MAP.put("Decimal", NumberFormItemView.class);
        FIELD_TYPE_MAP.put("Percent", NumberFormItemView.class);
        FIELD_TYPE_MAP.put("Int", IntegerFormItemView.class);
        FIELD_TYPE_MAP.put("Integer", IntegerFormItemView.class);
        FIELD_TYPE_MAP.put("SmallInt", IntegerFormItemView.class);
        FIELD_TYPE_MAP.put("BigInt", IntegerFormItemView.class);
        FIELD_TYPE_MAP.put("Select", SingleChoiceFormItemView.class);
        FIELD_TYPE_MAP.put("Radio", SingleChoiceFormItemView.class);
        FIELD_TYPE_MAP.put("SingleOption", SingleChoiceFormItemView.class);
        FIELD_TYPE_MAP.put("MutiSelect", MultiChoiceFormItemView.class);
        FIELD_TYPE_MAP.put("MultiSelect", MultiChoiceFormItemView.class);
        FIELD_TYPE_MAP.put("Checkbox", MultiChoiceFormItemView.class);
        FIELD_TYPE_MAP.put("Boolean", SingleChoiceFormItemView.class);
        FIELD_TYPE_MAP.put("File", FileFormItemView.class);
        FIELD_TYPE_MAP.put("Attachment", FileFormItemView.class);
        FIELD_TYPE_MAP.put("Video", FileFormItemView.class);
        FIELD_TYPE_MAP.put("Upload", FileFormItemView.class);
        FIELD_TYPE_MAP.put("MultiUpload", FileFormItemView.class);
        FIELD_TYPE_MAP.put("Picture", ImageFormItemView.class);
        FIELD_TYPE_MAP.put("Photo", ImageFormItemView.class);
        FIELD_TYPE_MAP.put("Icon", ImageFormItemView.class);
        FIELD_TYPE_MAP.put("MultiPhoto", ImageFormItemView.class);
        FIELD_TYPE_MAP.put("Email", SingleTextFormItemView.class);
        FIELD_TYPE_MAP.put("Password", PasswordTextFormItemView.class);
        FIELD_TYPE_MAP.put("Url", SingleTextFormItemView.class);
        FIELD_TYPE_MAP.put("Telephone", TelephoneFormItemView.class);
        FIELD_TYPE_MAP.put("CascadeOption", CascadeOptionFormItemView.class);
        FIELD_TYPE_MAP.put("CascadeOptionPopup", CascadeOptionFormItemView.class);
    }

    protected ViewGroup containerLayout;
    protected View errorLayout;
    protected TextView errorTextView;

    protected boolean isValidate = true;
    protected boolean isReadOnly = false;

    protected TextView nameView;
    public View requiredView;

    protected BaseFormItemModel model;

    protected LayoutInflater layoutInflater;
    protected View contentView;

    public BaseFormItemView(Context context)
    {
        super(context);
        initialize();
    }

    public BaseFormItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public BaseFormItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize();
    }

    protected void initialize()
    {
        // The context must be an Activity, or this cast throws ClassCastException.
        layoutInflater = ((Activity)getContext()).getLayoutInflater();
        // Inflating with this view as root attaches the layout, so the findViewById calls below
        // can find its children.
        layoutInflater.inflate(R.layout.form_item_view, this);

        containerLayout = (ViewGroup) findViewById(R.id.container_layout);
        errorLayout = findViewById(R.id.error_layout);
        errorTextView = (TextView) findViewById(R.id.error_text_view);
    }

    public void setting(BaseFormItemModel model) throws Exception
    {
        this.model = model;
        // The model is prepared before createContentView so the subclass can read a set-up model.
        model.setting();

        contentView = createContentView();
        // If the content layout lacks these ids, findViewById returns null and the setText below
        // throws.
        nameView = (TextView) contentView.findViewById(R.id.name_view);
        requiredView = contentView.findViewById(R.id.required_view);

        nameView.setText(this.model.getDisplayName());
        requiredView.setVisibility(this.model.isRequired() ? VISIBLE : GONE);
        clearError();

        // Default parameters (full width, wrap height) are applied only when the layout set none.
        if(contentView.getLayoutParams() == null)
        {
            contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        containerLayout.addView(contentView);
        // Unlike handleSetViews, this does not call afterSetValue.
        setViews();
    }

    public BaseFormItemModel getModel()
    {
        return model;
    }

    /**
     * The result is kept in isValidate for tFocus. The error area is always cleared first, then
     * highlighted or shown as the flags ask. tUnFocus passes (true, false), so it highlights
     * without a message.
     */
    public boolean validate(boolean isHighlightError, boolean isShowError)
    {
        OObject<String> errorMsg = new OObject<>();
        isValidate = validate(errorMsg);

        this.clearError();
        if(!isValidate)
        {
            if(isHighlightError)
            {
                highlightError();
            }
            if(isShowError)
            {
                this.showError(errorMsg.get());
            }
        }

        return isValidate;
    }

    /**
     * 加载验证代码，如果不通过，需要在错误提示框中显示defaultMsg并返回false
     * @param errorMsg 用于返回错误提示内容
     */
    protected boolean validate(OObject<String> errorMsg)
    {
        // The views are copied into the model first, so validation sees what is on screen and not
        // the last stored value.
        fillValueWithViews();
        return this.model.validate(errorMsg);
    }

    /**
     * 从视图中得到并修改模型
     */
    public void fillValueWithViews(){}

    protected void highlightError(){}

    protected void showError(String errorString)
    {
        // clearAnimation stops a running show animation so that a repeated error plays again from
        // the start.
        Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.show_from_bottom);
        errorTextView.setText(errorString);
        errorLayout.setVisibility(VISIBLE);
        errorLayout.clearAnimation();
        errorLayout.startAnimation(anim1);
    }

    protected void clearError()
    {
        // 很矛盾，但是测试发现，清除错误提示应该设置为INVISIBLE才不会产生界面的抖动
        errorLayout.setVisibility(INVISIBLE);
    }

    protected void tFocus()
    {
        // Re-validates, showing the message, only if the last check failed.
        if(!this.isValidate){
            validate(true, true);
        }
    }

    protected void tUnFocus()
    {
        validate(true, false);
    }

    protected void handleSetViews()
    {
        setViews();
        afterSetValue();
    }

    public void readOnly()
    {
        // Here this only sets the flag and hides the required marker.
        this.isReadOnly = true;
        this.requiredView.setVisibility(GONE);
    }

    public void hidden()
    {
        this.setVisibility(GONE);
    }

    public boolean isVisible()
    {
        // INVISIBLE and GONE both count as not visible.
        return this.getVisibility() == VISIBLE;
    }

    public boolean submit() throws Exception
    {
        // The default has nothing to submit and reports success. AbstractFileItemView overrides it
        // to upload files.
        return true;
    }

    public final void setValue(Object value)
    {
        // Being final, every value change writes the model, then runs setViews and afterSetValue.
        this.model.setValue(value);
        handleSetViews();
    }

    abstract public View createContentView();

    abstract protected void setViews();

    protected void afterSetValue()
    {

    }

    public final View getContentView()
    {
        // Null until setting has run.
        return this.contentView;
    }
}
