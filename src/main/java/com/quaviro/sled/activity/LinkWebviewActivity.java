package com.quaviro.sled.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import bingo.sso.client.android.AuthenticationException;
import bingo.sso.client.android.SSOClient;
import bingo.sso.client.android.SSOClientBuilder;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.download.WebViewDownloadListener;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.httpclient.MyWebChromeClient;
import com.quaviro.sled.model.FileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.BingoUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ActionSheet;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class LinkWebviewActivity extends CMBaseActivity {

	protected String url;
	protected String title;
	protected View backView;
	protected View optionView;
	protected TextView titleView;
	protected View headBarLayout;
	protected WebView webView;
	protected boolean hasOperate;
	protected ProgressDialog mProgressDialog;
	protected String htmlTitle;
	/**
	 * Holds URLs loaded while the WebView reported no hit-test result; goBack treats these as
	 * redirects to skip.
	 */
	protected List<String> redirectUrls = new ArrayList<String>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		initDatas();
		setContentView(R.layout.link_webview_activity);
	}
	protected void initDatas(){
		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		hasOperate = intent.getBooleanExtra("hasOperate", true);
		if (!HttpRequest.isStartWithHTTP(url)) {
			url = "http://" + url;
		}
		LogPrint.debug("url:"+url);
	}

	protected void initViews(){
		super.initViews();
		backView = findViewById(R.id.back_view);
		optionView = findViewById(R.id.option_view);
		titleView = (TextView) findViewById(R.id.head_bar_title_view);
		headBarLayout = findViewById(R.id.head_bar_layout);
		webView = (WebView) findViewById(R.id.web_view);
		titleView.setGravity(Gravity.CENTER);
		if(TextUtils.isEmpty(title))
			titleView.setText(url);
		else
			titleView.setText(title);
		
		if(!hasOperate)
			optionView.setVisibility(View.INVISIBLE);
		webView.clearSslPreferences();
		webView.setHapticFeedbackEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		// The name "link" must match window.link.openImage in the script injected in
		// onPageFinished.
		webView.addJavascriptInterface(new JavascriptObject(), "link");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLightTouchEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		//设置cookie
		CookieManager cookieManager = CookieManager.getInstance();
		// Each cookie from the shared HTTP client store is set for this page's URL, so the page
		// joins the app's existing HTTP session.
		CookieStore cookieStore = HttpRequest.getCookieStore();
		if(cookieStore != null){
			List<Cookie>cookies = cookieStore.getCookies();
			for (Cookie cookie : cookies) {
				String cookieString = cookie.getName() + "="
						+ cookie.getValue() + "; domain="
						+ cookie.getDomain();
				cookieManager.setCookie(url, cookieString);
				CookieSyncManager.getInstance().sync();
			}
		}
		// 配置认证请求头
		final Map<String, String> map = new HashMap<String, String>();
		// The header map stays empty when there is no token. Every loadUrl below passes it only
		// when isAppServerUrl is true, so other hosts never receive the token.
		String tokenValue = SharedPrefManager.getInstance(BaseApplication.Instance).getAccessToken().token;
		if (!TextUtils.isEmpty(tokenValue)) {
			map.put("Authorization", "Bearer " + tokenValue);
		}
		//设置user Agent
		webSettings.setUserAgentString("linkmessenger "+webSettings.getUserAgentString());
		//开启DOM的缓存
		webSettings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel();
			};

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Only the first page start builds and shows the dialog. mProgressDialog is never
				// reset to null, so later navigations show no dialog.
				if(mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(getActivity());
					mProgressDialog.setCancelable(false);
					mProgressDialog.setMessage("加载中...");
					mProgressDialog.show();
				}
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				if(mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				super.onPageFinished(view, url);
				// For each img without an onclick, adds a handler that gathers the images whose
				// ancestors are not display:none. It finds the tapped image's position in that
				// list and passes all the src values with that position to openImage.
				String js = "var imgs = document.getElementsByTagName('img');\n" +
						"for (var i = 0, len = imgs.length; i < len; i++) {\n" +
						"    var img = imgs[i];\n" +
						"    if (!img.onclick) {\n" +
						"        (function () {\n" +
						"            img.onclick = function () {\n" +
						"\t\t\t\tvar imgs = [];\n" +
						"                var imgsTmp = document.getElementsByTagName('img');\n" +
						"\t\t\t\tfor (var i = 0, len = imgsTmp.length; i < len; i++) {\n" +
						"\t\t\t\t\tvar img = imgsTmp[i];\n" +
						"\t\t\t\t\tvar parent = img;\n" +
						"\t\t\t\t\tvar isVisible=true;\n" +
						"\t\t\t\t\twhile(parent){\n" +
						"\t\t\t\t\t\tif(parent.style.display=='none'){\n" +
						"\t\t\t\t\t\t\tisVisible=false;\n" +
						"\t\t\t\t\t\t\tbreak;\n" +
						"\t\t\t\t\t\t}\n" +
						"\t\t\t\t\t\tparent = parent.parentElement;\n" +
						"\t\t\t\t\t}\n" +
						"\t\t\t\t\tif(isVisible){\n" +
						"\t\t\t\t\t\timgs.push(img);\n" +
						"\t\t\t\t\t}\n" +
						"\t\t\t\t}\n" +
						"                var imgUrls = [];\n" +
						"                var index = 0;\n" +
						"                for (var i = 0, len = imgs.length; i < len; i++) {\n" +
						"                    var img = imgs[i];\n" +
						"                    if (img == this) {\n" +
						"                        index = i;\n" +
						"                    }\n" +
						"                    imgUrls.push(img.src);\n" +
						"                }\n" +
						"                window.link.openImage(imgUrls, index);\n" +
						"                return true;\n" +
						"            };\n" +
						"        })();\n" +
						"    }\n" +
						"}";
				webView.loadUrl("javascript:"+js, map);
			}

			public boolean shouldOverrideUrlLoading(final WebView view, final String url) 
			{
				// A null hit-test result counts as a navigation not made by a tap, so the URL is
				// remembered as a redirect for goBack.
				WebView.HitTestResult hr = view.getHitTestResult();
				if (hr == null)
					redirectUrls.add(url);
				final String schemaLink = "link://cgi-bin/authorize";
				final String s = schemaLink + "?returnUrl=";
				// Authorize links need a returnUrl parameter that decodes to an app-server URL;
				// otherwise nothing is loaded here.
				if(url.startsWith(schemaLink)){
					Map<String, String> params = RequestContext.getUrlParams(url);
					if(!params.containsKey("returnUrl")){
						BaseApplication.Instance.postToast("cgi路径缺省returnUrl", Toast.LENGTH_SHORT);
						return false;
					}
					final String returnUrl = URLDecoder.decode(params.get("returnUrl"));
					if(!HttpRequest.isAppServerUrl(returnUrl))
						return false;

					new Thread(){
						// Requests a login ticket with the stored TGT. On AuthenticationException
						// it refreshes the token and retries with tryTime one lower. Starting from
						// 2, the calls run with 2, 1 and 0, so there are three attempts, and the
						// exception is thrown on the third failure.
						protected void doLogin(int tryTime) throws Exception {
							SSOClientBuilder builder = new SSOClientBuilder();
							builder.setClientId("clientId")
									.setClientSecret("clientSecret")
									.setSsoBaseEndpoint(ATCompileUtil.SSO_URL);
							SSOClient ssoClient = builder.build();
							String ticket = null;
							try {
								ticket = ssoClient.issueLoginTicket(SharedPrefManager.getInstance(LinkWebviewActivity.this).getTgtToken());
							} catch (AuthenticationException e) {
								e.printStackTrace();
								if(tryTime <= 0)
									throw new Exception("try fail!");
								HttpRequestClient.updateRefreshToken();
								doLogin(--tryTime);
								return;
							}
							final String queryUrl = RequestContext.appendQueryParam(returnUrl, "login_ticket", ticket);
							LogPrint.debug(queryUrl);
							// The WebView must be used on its own thread, so the load is posted
							// back to it from this worker thread.
							view.post(new Runnable() {
								public void run() {
									view.loadUrl(queryUrl, map);
								}
							});
						}

						public void run() {
							try {
								doLogin(2);
							} catch (Exception e) {
								BaseApplication.Instance.postToast("登录失败！", Toast.LENGTH_LONG);
								e.printStackTrace();
							}
						};
					}.start();
					// Shows placeholder text while the ticket request runs.
					view.loadData("登录中...", "text/html; charset=UTF-8", null);
				}else{
					String scheme = null;
					try {
						URI uri = new URI(url);
						scheme = uri.getScheme();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Loads only URLs with no scheme or an HTTP scheme; other schemes are not
					// loaded by this branch.
					if(StringUtil.isNullOrWhiteSpace(scheme) || HttpRequest.isHttpScheme(scheme)){
						view.loadUrl(url, HttpRequest.isAppServerUrl(url) ? map : new HashMap<String, String>());
					}
				}

				// Every path through this method returns false.
				return false;
			};


		});


		webView.setWebChromeClient(new MyWebChromeClient(new WebChromeClient()){


			// Opens a system chooser for any openable file. The callback gets null when the result
			// is not RESULT_OK or carries no data, so the page still receives an answer.
			public void openFileChooser(final ValueCallback<Uri> uploadFile) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				LinkWebviewActivity.this.startActivityForResult(
						Intent.createChooser(i,"请选择文件"),
						new ActivityResultAction(){
							public void run(Integer requestCode, Integer resultCode,
									Intent data) {
								Uri uri = null;
								if(data != null && resultCode == RESULT_OK){
									uri = data.getData();
								}
								uploadFile.onReceiveValue(uri);

							}
						});
			}

			// This overload and the next pass the call to the single-argument version and ignore
			// acceptType and capture.
			public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(final ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				openFileChooser(uploadMsg);
			}

			// htmlTitle is kept for sharing even when the header shows the title from the extra,
			// which has priority.
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				htmlTitle = title;
				if(TextUtils.isEmpty(LinkWebviewActivity.this.title)){
					titleView.setText(title);
				}
			};


		});

		webView.setDownloadListener(new WebViewDownloadListener(getActivity()));
		webView.loadUrl(url, HttpRequest.isAppServerUrl(url) ? map : new HashMap<String, String>());

	}
	protected void initListeners(){
		super.initListeners();
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		optionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ActionSheet actionSheet = new ActionSheet(getActivity());
				actionSheet.show(new String[]{"分享到聊天", 
						"分享到动态", 
						"在其他浏览器打开", 
						"复制链接", "刷新网页"}, new boolean[]{false,ATCompileUtil.MICROBLOG_ENABLED==false, false,false}, new Method.Action1<Integer>() {
							public void invoke(Integer index) {
								actionSheet.hide();
								Intent shareIntent = null;
								// The shared text is the page title, two spaces and the URL, or
								// just the URL when no page title has arrived.
								String shareContent = url;

								if(!TextUtils.isEmpty(htmlTitle))
									shareContent = htmlTitle + "  "+ shareContent;
								switch (index) {
								case 0:
									try{
										// Uses the page title if there is one, otherwise the title
										// from the extra.
										ModuleApiManager.getMicroblogApi().shareLinkToChat(LinkWebviewActivity.this, null, TextUtils.isEmpty(htmlTitle) ? title : htmlTitle, url);
									}catch (Exception e) {
										e.printStackTrace();
										Toast.makeText(getActivity(), "class not found!", Toast.LENGTH_SHORT).show();
									}
									break;
								case 1:
									//分享到微博
									try {
										Intent wbIntent = new Intent(getActivity(), Class.forName("com.quaviro.sled.microblog.tweet.SharedToWbActivity"));
										wbIntent.setType("image/*");
										wbIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
										wbIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
										startActivity(wbIntent);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
										Toast.makeText(getActivity(), "class not found!", Toast.LENGTH_SHORT).show();
									}

									break;
								case 2:
									//在其他浏览器打开
									BingoUtil.openUrlWithOtherApp(getActivity(), url);
									break;
								case 3:
									//复制链接
									ClipboardManager clipboard = (ClipboardManager) getSystemService(
											Context.CLIPBOARD_SERVICE);
									clipboard.setText(url + " ");
									Toast.makeText(getActivity(), "复制成功", Toast.LENGTH_SHORT).show();
									break;
								case 4:
									//刷新网页
									webView.reload();
									break;
								default:
									break;
								}
								if(shareIntent != null){
									shareIntent.setType("image/*");
									shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
									shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
									startActivity(Intent.createChooser(shareIntent, getTitle()));
									finish();
								}
							}
						}, null, true);
			}
		});
	}


	/**
	 * Shows the options menu by default.
	 */
	public static void startActivity(Context context, String title, String url){
		startActivity(context, title, url, true);
	}
	public static void startActivity(Context context, String title, String url, boolean hasOperate){
		Intent intent = new Intent(context, LinkWebviewActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);
		intent.putExtra("hasOperate", hasOperate);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.destroy();
	}

	/**
	 * Closes the screen when the current history entry is the starting URL or a recorded redirect.
	 * Without this, back from the first page would land on a redirect that sends the user forward
	 * again. Other entries step back inside the WebView. If the WebView cannot go back, the
	 * default back action runs.
	 */
	private void goBack(){
		if(webView.canGoBack()){
			WebBackForwardList webBackForwardList = webView.copyBackForwardList();
			if(webBackForwardList.getSize()>0){
				String url = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()).getUrl();
				if(url.contains("login_ticket=") || 
						!url.toLowerCase().startsWith("http"))
					finish();
				if(url.equals(this.url)
						|| redirectUrls.contains(url))
					finish();
				else {
					webView.goBack();
					return;
				}
			}
		}
		super.onBackPressed();
	}
	
	/**
	 * Methods here are called from page script through the "link" interface, not on the UI thread.
	 */
	public class JavascriptObject{
		@JavascriptInterface
		public void openImage(String[] urls, int index){
			// The tapped URL is read first because index is then recomputed against the filtered
			// list. For example, with urls [data:…, a, b] and index 2, curUrl is b. The data:
			// entry is skipped, fileData becomes [a, b], and index becomes 1. If the tapped URL
			// appears twice, the later position wins.
			String curUrl = urls[index];
			index = 0;
			ArrayList<FileModel> fileData = new ArrayList<FileModel>();
			for(int i=0;i<urls.length;i++){
				String url = urls[i];
				boolean isCurUrl = false;
				if(!TextUtils.isEmpty(curUrl)
						&& curUrl.equals(url))
					isCurUrl = true;
				if(StringUtil.isNullOrWhiteSpace(url) || 
						url.toLowerCase().startsWith("data:"))
					continue;
				// For URLs under UAM_URL, the "size" query parameter is removed before the URL is
				// added to the list.
				if(url.startsWith(ATCompileUtil.UAM_URL)){
					String rawUrl = RequestContext.getRawUrl(url);
					Map<String, String> params = RequestContext.getUrlParams(url);
					if(params != null
							&& params.containsKey("size")){
						params.remove("size");
						url = RequestContext.makeQueryUrl(rawUrl, params);
					}
				}
				FileModel fileModel = new FileModel();
				fileModel.setFilePath(url);
				fileData.add(fileModel);
				if(isCurUrl){
					index = fileData.size() - 1;
				}
			}
			Intent intent = ModuleApiManager.getDiskApi().getPicBrowserIntent(getActivity());
			intent.putExtra("isView", true);
			intent.putExtra("currIndex", index);
			intent.putExtra("fileData", fileData);
			startActivity(intent);
		}
	}
}
