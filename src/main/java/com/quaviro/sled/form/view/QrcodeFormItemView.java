/*
 * A form field for a text value that can be typed or filled by scanning a code. Focus changes are
 * forwarded as tFocus/tUnFocus, and a tap on a read-only, ellipsized field opens a dialog with the
 * full display value. The scan button starts the zxing CaptureActivity and puts its result into
 * the edit text. The model receives the text only when fillValueWithViews runs.
 */
package com.quaviro.sled.form.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.form.BaseFormItemModel;
import com.quaviro.sled.util.UnitConverter;
import com.quaviro.sled.view.ViewUtil;
import com.google.zxing.CaptureActivity;

public class QrcodeFormItemView extends BaseFormItemView {
	protected EditText editText;
	protected View scanView;
	public QrcodeFormItemView(Context context) {
		super(context);
	}

	@Override
	protected void initialize() {
		super.initialize();
	}

	@Override
	public View createContentView() {
		View convertView = inflate(getContext(), R.layout.form_item_qrcode_view, null);
		editText=(EditText)convertView.findViewById(R.id.text_view);
		scanView = convertView.findViewById(R.id.scan_view);
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					tFocus();
				else {
					tUnFocus();
				}
			}
		});
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fires only when the field is read-only and the text is cut off; otherwise the
				// tap does nothing extra.
				if(isReadOnly && ViewUtil.isElipsized(editText)){
					new AlertDialog.Builder(getContext()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setTitle("全显示").setMessage(model.getDisplayValue()).show();
				}
			}
		});
		scanView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BaseActivity activity = BaseActivity.currentActivity;
				Intent intent = new Intent(activity,CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");
				
				// The scan size is 200dp converted to pixels, passed as both SCAN_HEIGHT and
				// SCAN_WIDTH.
				int scanSize = UnitConverter.dip2px(activity, 200.0F);
				intent.putExtra("SCAN_HEIGHT", scanSize);
				intent.putExtra("SCAN_WIDTH", scanSize);
				activity.startActivityForResult(intent, activity.new ActivityResultAction() {
					@Override
					public void run(Integer requestCode, Integer resultCode, Intent data) {
						if(resultCode == Activity.RESULT_OK)
						{
							// An empty or missing result shows a toast and keeps the current text;
							// only a non-empty result replaces it.
							String res=data.getExtras().getString("result");
							if(TextUtils.isEmpty(res))
								Toast.makeText(BaseActivity.currentActivity, "抱歉,什么都没扫描到!", Toast.LENGTH_LONG).show();
							else
								editText.setText(res);
						}
					}
				});
			}
		});
		return convertView;
	}

	@Override
	public void setting(BaseFormItemModel model) throws Exception {
		super.setting(model);
		// The summary serves as the hint, but only when it is non-empty.
		if(!TextUtils.isEmpty(model.getSummary()))
			editText.setHint(model.getSummary());
	}
	
	@Override
	protected void setViews() {
		editText.setText(model.getDisplayValue());
	}

	@Override
	public void fillValueWithViews() {
		model.setValue(editText.getText().toString());
	}
	
	@Override
	public void readOnly() {
		// Read-only mode stops focus and drops the scan button's listener, so neither typing nor
		// scanning can change the text.
		super.readOnly();
		editText.setFocusable(false);
		editText.setOnTouchListener(null);
		editText.setOnKeyListener(null);
		editText.setOnKeyListener(null);
		scanView.setOnClickListener(null);
	}
}
