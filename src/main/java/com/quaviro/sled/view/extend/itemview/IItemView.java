package com.quaviro.sled.view.extend.itemview;

import android.view.View;

import java.util.HashMap;

/**
 * A row of an extend menu (EMenuView), built by EViewFactory from one config node.
 */
public interface IItemView {
	View getView();

	/** Shows the node's attributes (key, operateKey, icon, text, …). */
	void bindData(HashMap<String, String> data, Object otherData);

	/** Called on a click, before the row's action runs. */
	void onViewClick();

	/** Returns true to stop the row's action from running. */
	boolean beforeInvoker();

	void afterInvoker();
}
