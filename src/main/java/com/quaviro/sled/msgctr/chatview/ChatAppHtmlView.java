/*
 * Shows an HTML app message in a WebView that is built in addedToUi, not when data is set. The
 * first content item supplies the HTML, except for the local system message id, whose page comes
 * from a bundled raw resource read line by line. The custom WebView takes every touch itself,
 * turning a short tap into the first item's action and a hold into a delete popup. Measure and
 * layout passes are timed and logged.
 */
package com.quaviro.sled.msgctr.chatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.MessageContentItemModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.msgctr.NewChatManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.utils.ChatActionInvoker;
import com.quaviro.sled.view.CommonPopupWindow;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ChatAppHtmlView extends ChatBaseView {

	AppWebView webView;
	RelativeLayout layout_2;
	/**
	 * Filled by setData and read by addedToUi; if it is null or empty when the view is added, no
	 * WebView is created.
	 */
	List<MessageContentItemModel> appList;
	public ChatAppHtmlView(Context context, NewChatManager chatMgr, MessageModel msg) {
		super(context, chatMgr, msg, R.layout.ui_refresh_listview_cell_app_html, 11);
		layout_2 = (RelativeLayout) findViewById(R.id.cell_app_html_layout);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		long time_1 = System.currentTimeMillis();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		long time_2 = System.currentTimeMillis();
		LogPrint.debug("ChatAppHtmlView", "onMeasure:" + (time_2 - time_1));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		long time_1 = System.currentTimeMillis();
		super.onLayout(changed, l, t, r, b);
		long time_2 = System.currentTimeMillis();
		LogPrint.debug("ChatAppHtmlView", "onLayout:" + (time_2 - time_1));
	}
	
	@Override
	public void setData(MessageModel msg) {
		super.setData(msg);
		appList = MessageContentItemModel.getListFromMsg(msg);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void addedToUi() {
		super.addedToUi();
		
		if (appList != null && appList.size() > 0) {
			webView = new AppWebView(getContext());
			webView.setBackgroundColor(getResources().getColor(R.color.background_two));
			webView.setHapticFeedbackEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLightTouchEnabled(true);
			webSettings.setSupportZoom(true);
			
			
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					// Certificate errors cancel the load rather than proceeding.
					handler.cancel();
				}
				
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, final String url) {
					// Links open in this same WebView, and returning true tells the WebView the
					// navigation was handled.
					view.loadUrl(url);
					return true;
				}
			});
			
			// The local system message loads the bundled page instead of its item content; a read
			// failure is only logged, and the empty WebView is still added below.
			if (msg.getMsgId().equals("MSG_CTR_LOCAL_SYS_MSG")) {
				try {
					InputStream is = getContext().getResources().openRawResource(R.raw._default);
					try {
					StringBuilder builder = new StringBuilder();
					InputStreamReader isReader = new InputStreamReader(is, "utf-8");
					BufferedReader reader = new BufferedReader(isReader);
					
					// Each line is rejoined with CRLF, since readLine strips line endings.
					for (String s = reader.readLine();s != null;s = reader.readLine()) builder.append(s).append("\r\n");
					
					// With a null base URL the page loads as about:blank, so relative links have
					// no origin to resolve against.
					webView.loadDataWithBaseURL(null, builder.toString(), "text/html","UTF-8", null);
					} finally {
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
				webView.loadDataWithBaseURL(null, appList.get(0).getAppContent().toString(), "text/html","UTF-8", null);
			webView.setLongClickListener(new AppHtmlLongClickListener());
			webView.setClickListener(new AppHtmlClickListener());
			// Index 0 places the WebView first among the layout's children, so it is drawn beneath
			// the others.
			layout_2.addView(webView, 0, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
	}
	/**
	 * Only the first item's action runs, whatever part of the page was tapped.
	 */
	private void dealData() {
		MessageContentItemModel item = appList.get(0);
		ChatActionInvoker.invoke(getContext(), msg, item);
	}
	@Override
	public String[] getLongClickItem() {
		final String[] items = {"删除消息"};
		return items;
	}
	
	class AppWebView extends WebView {

		AppHtmlLongClickListener appHtmlLongClickListener;
		AppHtmlClickListener appHtmlClickListener;
		float downX,downY;
		/**
		 * Set when the delayed long press fires, so the following ACTION_UP is not treated as a
		 * tap.
		 */
		boolean hasShowLongDialog = false;
		/**
		 * Runs the long click when the delayed message is not cancelled, at most once per touch
		 * because of the flag check.
		 */
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if (!hasShowLongDialog) {
					hasShowLongDialog = true;
					if(appHtmlLongClickListener != null)
						appHtmlLongClickListener.onLongClick(AppWebView.this);
				}
			}
		};
		public AppWebView(Context context) {
			super(context);
		}
		public void setLongClickListener(AppHtmlLongClickListener appHtmlLongClickListener) {
			this.appHtmlLongClickListener = appHtmlLongClickListener;
		}
		public void setClickListener(AppHtmlClickListener appHtmlClickListener) {
			this.appHtmlClickListener = appHtmlClickListener;
		}
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			int act = ev.getAction();
			float  x = ev.getX();
			float  y = ev.getY();
			switch (act) {
				case MotionEvent.ACTION_DOWN:
					downX = x;
					downY = y;
					hasShowLongDialog = false;
					// The long press is scheduled 600 ms after touch-down; moving too far or
					// lifting earlier removes it.
					handler.sendEmptyMessageDelayed(0, 600);
					break;
				case MotionEvent.ACTION_MOVE:
					float dx = Math.abs(x - downX);
					float dy = Math.abs(y - downY);
					// Distance from the down point: dx 6 and dy 8 give exactly 10, which keeps the
					// timer, while dx 9 and dy 9 give about 12.7, which cancels it.
					if (Math.sqrt(dx*dx+dy*dy) > 10.0)
						handler.removeMessages(0);
					break;
				case MotionEvent.ACTION_UP:
					// ACTION_UP falls through to the default branch, so the pending long press is
					// removed after a tap as well.
					if(!hasShowLongDialog && appHtmlClickListener!=null)
						appHtmlClickListener.onClick(this);
				default://清除之前的延时
					handler.removeMessages(0);
					break;
			}
			// Since super is never called, the WebView receives no touches, so it never scrolls or
			// follows links by touch.
			return true;
		}
	}
	
	class AppHtmlLongClickListener implements View.OnLongClickListener {
		
		@Override
		public boolean onLongClick(View v) {	
			final String items[] = getLongClickItem();
			popupWindow.showPopupWindow(v, msg.getTalkWithName(), items, new CommonPopupWindow.PopupWindowItemClickListener() {
				@Override
				public void itemClick(int index) {
					if (items[index].contains("删除")) {
						chatManager.deleteMessage(msg);
					} 
				}
			});	
			// The handler that calls this ignores the return value.
			return false;
		}
	}
	
	class AppHtmlClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			LogPrint.debug("onClick");
			dealData();
		}
		
	}
}
