package com.quaviro.sled.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.quaviro.link.model.LastApproveModel;
import com.quaviro.link.model.TWFormExtraModel;
import com.quaviro.link.model.TWTodoTaskModel;

/**
 * Head of a teamwork to-do's detail. Subclasses inflate their own layout in initialize (with
 * layoutInflater) and show the models in setModel after calling this one, which keeps them.
 */
public class TWTodoHeadView extends FrameLayout {

	protected LayoutInflater layoutInflater;
	protected TWTodoTaskModel todoTaskModel;
	protected LastApproveModel lastApproveModel;
	protected TWFormExtraModel formExtraModel;

	public TWTodoHeadView(Context context) {
		super(context);
		initialize();
	}

	public TWTodoHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public TWTodoHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	protected void initialize() {
		layoutInflater = getContext() instanceof Activity ? ((Activity) getContext()).getLayoutInflater()
				: LayoutInflater.from(getContext());
	}

	public void setModel(TWTodoTaskModel todoTaskModel, LastApproveModel lastApproveModel, TWFormExtraModel formExtraModel)
			throws Exception {
		this.todoTaskModel = todoTaskModel;
		this.lastApproveModel = lastApproveModel;
		this.formExtraModel = formExtraModel;
	}
}
