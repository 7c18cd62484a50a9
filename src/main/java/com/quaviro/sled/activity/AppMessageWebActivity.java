/*
 * Shows a message in a WebView, with the source chosen from intent extras. A local system message
 * with content shows a bundled raw HTML page, action type 2 renders actionParam as HTML, and
 * action type 1 loads actionParam as a URL. onCreate reads the extras, initViews configures the
 * WebView and starts the load, and initListeners installs the page client. A link to the authorize
 * scheme gets a login ticket on a worker thread, then loads the decoded return URL with the ticket
 * appended. The url field and the redirectUrls list are shared with onBackPressed, which uses them
 * to choose between stepping back in history and leaving.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.SSOClientBuilder;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.download.WebViewDownloadListener;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.MyWebChromeClient;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.SharedPrefManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

public class AppMessageWebActivity extends CMBaseActivity {

	private TextView titleTV;
	private String title;
	private String content;
	private String msgId;
	private String actionParam;

	/**
	 * A value of 1 loads actionParam as a URL and 2 renders it as HTML. Any other value loads
	 * nothing unless the local system message branch applies.
	 */
	private int actionType;

	private ProgressBar progressBar;
	private Button backBtn;
	private WebView webView;

	private static final int LOAD_URL_TYPE = 0;
	private static final int LOAD_DATA_BASE_URL_TYPE = 1;
	/**
	 * Set once the bundled page is chosen, so the actionType branch below is skipped.
	 */
	private boolean isDeal = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title = getIntent().getStringExtra("title");
		msgId = getIntent().getStringExtra("msg_id");
		actionParam = getIntent().getStringExtra("action_param");
		content = getIntent().getStringExtra("content");
		actionType = getIntent().getIntExtra("action_type",0);
		setContentView(R.layout.activity_app_message_web_layout);
	}

	@Override
	protected void initViews() {
		super.initViews();
		titleTV = (TextView) findViewById(R.id.head_bar_title_view);
		backBtn = (Button) findViewById(R.id.back_btn);
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		webView = (WebView) findViewById(R.id.webView);

		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true);
		setting.setAllowFileAccess(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setAppCacheEnabled(true);
		setting.setLoadsImagesAutomatically(true);
		setting.setSavePassword(true);
		setting.setLightTouchEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		webView.setWebChromeClient(new MyWebChromeClient(new WebChromeClient()){
			@Override
			public void openFileChooser(final ValueCallback<Uri> uploadFile) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				AppMessageWebActivity.this.startActivityForResult(
						Intent.createChooser(i, "请选择文件"), new ActivityResultAction() {
							
							@Override
							public void run(Integer requestCode, Integer resultCode, Intent data) {
								Uri uri = data != null && resultCode == RESULT_OK ? data.getData() : null;
								uploadFile.onReceiveValue(uri);
							}
						});
			}

			@Override
			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}
		});

		// Prepends a fixed token to the existing user agent string instead of replacing it.
		webView.getSettings().setUserAgentString("linkmessenger "
				+ webView.getSettings().getUserAgentString());
		titleTV.setText(title);

		// content only selects this branch; the page shown is the bundled raw resource, read line
		// by line and joined with CRLF.
		if(content != null && !content.equals("") && msgId.equals("MSG_CTR_LOCAL_SYS_MSG")){
			isDeal = true;
			progressBar.setVisibility(View.INVISIBLE);
			try{
				InputStream is = getResources().openRawResource(
						R.raw._index);
				StringBuilder builder = new StringBuilder();
				InputStreamReader isReader = new InputStreamReader(is, "utf-8");
				BufferedReader reader = new BufferedReader(isReader);
				String str = reader.readLine();
				while(str != null){
					builder.append(str).append("\r\n");
					str = reader.readLine();
				}
				loadDataThread(webView, builder.toString(), LOAD_DATA_BASE_URL_TYPE);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		if(!isDeal){
			if(actionType == 2){
				progressBar.setVisibility(View.INVISIBLE);
				loadDataThread(webView, actionParam, LOAD_DATA_BASE_URL_TYPE);
			}
			else if(actionType == 1){
				loadDataThread(webView, actionParam, LOAD_URL_TYPE);
			}
		}



	}

	/**
	 * Posts the load to the WebView's queue. For LOAD_URL_TYPE it also stores the URL in the url
	 * field, which onBackPressed compares against history. HTML data is loaded with a null base
	 * URL and a null history URL.
	 */
	private void loadDataThread(final WebView webView, final String url, final int load_type){
		webView.post(new Runnable(){
			@Override
			public void run() {
				if(load_type == LOAD_URL_TYPE){
					AppMessageWebActivity.this.url = url;
					webView.loadUrl(url);
				}
				else if (load_type == LOAD_DATA_BASE_URL_TYPE){
					webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
				}
			}
		});
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppMessageWebActivity.this.onBackPressed();
			}
		});
		
		webView.setDownloadListener(new WebViewDownloadListener(getActivity()));
		
		webView.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Every SSL error cancels the load.
				handler.cancel();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				final WebView.HitTestResult hr = view.getHitTestResult();
				
				// With no hit test result, the URL is treated as a redirect and remembered, so
				// onBackPressed leaves instead of stepping back when it lands on that URL.
				if(hr == null)
					redirectUrls.add(url);
				final String schemaLink = "link://cgi-bin/authorize";
				final String schemaLinkWithReturnUrl = schemaLink + "?returnUrl=";
				if(url.startsWith(schemaLinkWithReturnUrl)){
					// The text after returnUrl= is URL-decoded, so for example %3F becomes ?. The
					// login only goes ahead when HttpRequest.isAppServerUrl accepts the result.
					final String returnUrl = URLDecoder.decode(url.substring(schemaLinkWithReturnUrl.length()));
					if(!HttpRequest.isAppServerUrl(returnUrl))
						return false;
					new Thread(){
						// Asks for a login ticket with the stored TGT token. On
						// AuthenticationException it refreshes the token and retries with one try
						// fewer. Started with 2, it makes up to three ticket requests; after that
						// it throws, and that failure, like any other, ends in a login-failed
						// toast.
						public void doLogin(int tryTime) {
							try{
								SSOClientBuilder builder = new SSOClientBuilder();
								builder.setClientId("clientId")
										.setClientSecret("clientSecret")
										.setSsoBaseEndpoint(ATCompileUtil.SSO_URL);
								SSOClient ssoClient = builder.build();

								String ticket = null;
								try{
									ticket = ssoClient.issueLoginTicket(SharedPrefManager.getInstance(AppMessageWebActivity.this).getTgtToken());
								}
								catch(AuthenticationException e){
									e.printStackTrace();
									if(tryTime <= 0)
										throw new Exception("try fail!");
									HttpRequestClient.updateRefreshToken();
									doLogin(tryTime - 1);
									return;
								}

								// A return URL that already has a query, such as ...?a=1, gets
								// &login_ticket=...; one without a query gets ?login_ticket=....
								String catChar = returnUrl.contains("?") ? "&" : "?";
								final String url = returnUrl + catChar + "login_ticket="  + URLEncoder.encode(ticket);
								LogPrint.debug(returnUrl);
								// This runs on a worker thread, so the load is posted back to the
								// WebView's own thread.
								view.post(new Runnable() {
									@Override
									public void run() {
										view.loadUrl(url);
									}
								});
							}
							catch(Exception e){
								CMBaseApplication.Instance.postToast("登录失败！", Toast.LENGTH_LONG);
								e.printStackTrace();
							}
						}
						
						@Override
						public void run() {
							doLogin(2);
						}
					}.start();
					// Shows a placeholder page while the ticket request runs.
					view.loadData("登录中...", "text/html; charset=UTF-8", null);
				}
				else
					view.loadUrl(url);
				return false;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
				webView.setVisibility(View.VISIBLE);
				super.onPageFinished(view, url);
			};
		});
	}

	Html.ImageGetter imageGetter = new Html.ImageGetter(){

		@Override
		public Drawable getDrawable(String source) {
			URL url;
			Drawable drawable = null;
			try {
				url = new URL(source);
				drawable = Drawable.createFromStream(url.openStream(), "");
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	};
	Html.TagHandler tagHandler = new Html.TagHandler() {

		@Override
		public void handleTag(boolean opening, String tag, Editable output,
				XMLReader xmlReader) {
			// Shows each tag name the HTML parser reports, for both opening and closing tags.
			Toast.makeText(AppMessageWebActivity.this, tag, 2000).show();
		}
	};

	/**
	 * The last URL loaded through LOAD_URL_TYPE; onBackPressed treats it as the starting page.
	 */
	protected String url;
	protected List<String> redirectUrls = new ArrayList<String>();
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			// WebView.onResume is called through reflection, so a lookup or call failure is only
			// logged.
			webView.getClass().getMethod("onResume").invoke(webView, (Object[])null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try{
			webView.getClass().getMethod("onPause").invoke(webView, (Object[])null);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// If the current entry carries a login ticket or is not an http(s) URL, finish() is
		// called, but the method keeps going. It steps back only when the current page is neither
		// the starting url nor a recorded redirect. Otherwise the default back handling runs.
		if(webView.canGoBack()){
			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			if(webBackForwardList.getSize() > 0){
				String historyUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()).getUrl();
				if(historyUrl.contains("login_ticket=") || 
						!historyUrl.toLowerCase().startsWith("http"))
					finish();
				
				if(!historyUrl.equals(url) && !redirectUrls.contains(historyUrl)){
					webView.goBack();
					return;
				}
			}
		}
		super.onBackPressed();
	}
}
