/*
 * Shows a message whose content is an HTML string, in a WebView built in code with scroll bars,
 * haptic feedback and zoom turned off and JavaScript turned on.
 */
package com.quaviro.message.view.viewholder;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quaviro.message.view.ChatRecycleView;
import com.quaviro.sled.model.ComplexMessageContentItemModel;
import com.quaviro.sled.model.DMessageModel;

public class ComplexHtmlMessageViewHolder extends MessageViewHolder {
	protected WebView webView;

	public ComplexHtmlMessageViewHolder(View itemView, ChatRecycleView.Adapter adapter) {
		super(itemView, adapter);
	}

	@Override
	public void initialize() {
		super.initialize();
		webView = new WebView(context);
		webView.setBackgroundColor(0xfff8f8f8);
		webView.setHapticFeedbackEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setSupportZoom(false);

		addContentViewToLayout(webView);
	}

	@Override
	public void setMessageEntity(DMessageModel msgEntity) {
		super.setMessageEntity(msgEntity);
		ComplexMessageContentItemModel contentItemModel = ComplexMessageContentItemModel.getFromMsg(msgEntity);
		// Passing null for both the base URL and the history URL loads the item's content as
		// inline text/html decoded as UTF-8.
		webView.loadDataWithBaseURL(null,contentItemModel.getContent(), "text/html", "UTF-8", null);
	}

}
