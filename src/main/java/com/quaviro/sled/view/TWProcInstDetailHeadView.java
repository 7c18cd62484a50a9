/*
 * Builds four stacked text lines in code. setModel then fills them from the process instance
 * inside the given approval model: a title chosen by status, the starter, the formatted start time
 * and a status label.
 */
package com.quaviro.sled.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaviro.link.model.LastApproveModel;
import com.quaviro.link.model.TWFormExtraModel;
import com.quaviro.link.model.TWProcInstModel;
import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.util.TeamWorkUtil;

/**
 * Head of a started collaboration's detail: title, starter, start time and the status mark.
 */
public class TWProcInstDetailHeadView extends LinearLayout {

	protected TextView titleView, starterNameView, startTimeView, statusView;

	public TWProcInstDetailHeadView(Context context) {
		super(context);
		initialize();
	}

	public TWProcInstDetailHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	protected void initialize() {
		setOrientation(VERTICAL);
		// 12 dp converted to pixels for the current screen density.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		setPadding(pad, pad, pad, pad);
		setBackgroundColor(Color.WHITE);
		titleView = addText(17, Color.BLACK);
		starterNameView = addText(14, Color.DKGRAY);
		startTimeView = addText(13, Color.GRAY);
		statusView = addText(13, Color.WHITE);
	}

	/**
	 * Each call appends the next line, so the order of calls in initialize is the order on screen.
	 */
	protected TextView addText(int sp, int color) {
		TextView view = new TextView(getContext());
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		view.setTextColor(color);
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return view;
	}

	public void setModel(LastApproveModel lastApproveModel, TWFormExtraModel formExtraModel) throws Exception {
		TWProcInstModel procInstModel = lastApproveModel.getProcInstModel();
		// Status 10 puts the ending user's name in the title; every other status uses the
		// starter's name.
		if (procInstModel.getStatus() == 10)
			titleView.setText(procInstModel.getEndUserName() + "结束了本次协作");
		else
			titleView.setText(procInstModel.getStarterName() + "发起的协作");
		starterNameView.setText("发起人：" + procInstModel.getStarterName());
		// The start time goes through the shared formatter in AppGlobal.
		startTimeView.setText(AppGlobal.sdf1.format(procInstModel.getStartTime()));
		// TeamWorkUtil sets up the status view from the status code.
		TeamWorkUtil.setApproveStatusView(statusView, procInstModel.getStatus());
	}
}
