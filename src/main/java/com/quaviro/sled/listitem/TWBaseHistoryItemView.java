package com.quaviro.sled.listitem;

import android.content.Context;
import android.widget.FrameLayout;

import com.quaviro.link.model.TWFlowHistoryModel;
import com.quaviro.link.model.TWProcInstModel;

/**
 * Base of one entry of a teamwork flow history: it holds the process and, when the entry is a
 * handled step, that step's history record (null otherwise).
 */
public class TWBaseHistoryItemView extends FrameLayout {

	protected TWProcInstModel procInstModel;
	protected TWFlowHistoryModel historyModel;

	public TWBaseHistoryItemView(Context context, TWProcInstModel procInstModel, TWFlowHistoryModel historyModel) {
		super(context);
		this.procInstModel = procInstModel;
		this.historyModel = historyModel;
	}

	public TWProcInstModel getProcInstModel() {
		return procInstModel;
	}

	public TWFlowHistoryModel getHistoryModel() {
		return historyModel;
	}
}
