/*
 * Runs the SDK's login page in a full-screen WebView and returns the login outcome to the calling
 * activity as a result intent. onCreate first calls initData, which collects the channel, version,
 * test flag, timestamp, device id, request signature and any saved session id from the intent
 * extras, an XML config, provider data and SharedPreferences. It then builds the layout and the
 * logon URL from those fields and loads it. The page reports back through the JavaScript object
 * wwslogin: sendJson2Android decodes the page's JSON on the main thread, then either calls
 * toLoginOk or shows a message and reloads the logon URL. toLoginOk checks the page's signature
 * and stores the session id and user fields, and setWwsResult packs them into the result before
 * the activity finishes.
 */
package com.lanrotor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotor.sdk.dao.ProviderDataDao;
import com.lanrotor.sdk.data.WwsProviderData;
import com.lanrotor.sdk.data.WwsProviderUserData;
import com.lanrotor.sdk.data.WwsReadXml;
import com.lanrotor.sdk.data.WwsXMLData;
import com.lanrotor.sdk.so.WwsLoginMd5;
import com.lanrotor.sdk.util.JsonObjectCoder;
import com.lanrotor.sdk.util.WwsSdkUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Fields fill in three stages: initData sets the request parameters, sendJson2Android sets the raw
 * JSON, state and server sign, and toLoginOk sets the user fields that setWwsResult copies into
 * the result bundle.
 */
public class WwsLoginActivity extends Activity {

	//	登录回来的结果
	public static final int WWS_SDK_Longin_RESOUT = R.id.WWS_SDK_Longin_RESOUT;
	/**
	 * Read from the extras in initData (0 when absent) and passed unchanged to WwsNoticeActivity
	 * by sendActivity.
	 */
	private int icon;
	private WebView myWebView;
	private LinearLayout mLinearLayout;
	private LinearLayout refreshLinearLayout;
	private Button refreshButton;
	private int windowWidth;
	private ProgressBar progressBar;
	private RelativeLayout webRelativeLayout;
	private WwsXMLData wwsXMLData;
	/**
	 * Created with the activity on the main thread, so tasks posted from the JavaScript bridge and
	 * from onReceivedError change views on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private String channel;
	private String dateline;
	private String imei;
	private String sign;
	private String v;
	// 这个不是必须的
	private String serverId;
	private String test;
	// 时间戳
	private String time;
	// 用户名
	private String userName;
	// 昵称
	private String nickName;
	// UID
	private String userId;
	// 游戏名字
	private String gameName;
	// 性别
	private String gender;
	// 头像
	private String avatar;
	// 区服数据
	private String serverdata;
	// 从html传回来的json
	private String jsonFromHtml;
	// 用户是否取得正确的从html传回来的json
	private String stateFromHtml;
	// 返回给游戏的json
	private String serversign;
	// 从本地保存的数据中拿到的登录标识，如果有这个标识的话，那么就使用这个。如果为空就使用SharedPreferences中的sid
	private String loginOkLog;
	// 从html传回来的签名
	private String signFromHtml;
	// 验证传回来的签名
	private String signFromMD5;
	/**访问网络的url请求*/
	private StringBuffer url;
	private JsonObjectCoder jsonObjectCoder = new JsonObjectCoder();
	/**
	 * Replaced on every sendJson2Android call and read later by toLoginOk in the same handler
	 * task, so it always matches the current jsonFromHtml.
	 */
	private Map<String, ?> mapDataFromHtml;
	private ProviderDataDao providerDataDao;
	private SharedPreferences wwSharedPreferences;
	/**
	 * Session id saved under wws_log_sid after a verified login; used for the sid parameter only
	 * when loginOkLog is null or empty.
	 */
	private String wwsSharedPreferencesSid;

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle savedState = getIntent().getExtras();
		// Runs first so that channel, sign, sid and the other request fields are set before the
		// logon URL is assembled further down.
		initData(savedState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager wmManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		int mWidth = wmManager.getDefaultDisplay().getWidth();
		int mHeight = wmManager.getDefaultDisplay().getHeight();
		// windowWidth is the shorter screen side; on a square display that is the width.
		if (mHeight >= mWidth) {
			windowWidth = mWidth;
		}
		if (mHeight < mWidth) {
			windowWidth = mHeight;
		}
		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mLinearLayout.setOrientation(android.widget.LinearLayout.VERTICAL);

		ImageView logoImage = new ImageView(this);
		// A missing or unreadable asset only logs the IOException; the ImageView stays empty but
		// keeps the size set below.
		try {
			logoImage.setImageBitmap(BitmapFactory.decodeStream(getAssets().open(
					"wws_sdk_logo.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
		logoImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Logo is windowWidth wide and a third as tall; on a 720x1280 screen that gives 720x240.
		logoImage.getLayoutParams().width = (windowWidth);
		logoImage.getLayoutParams().height = (windowWidth / 3);

		webRelativeLayout = new RelativeLayout(this);
		webRelativeLayout.setBackgroundColor(Color.WHITE);
		webRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		progressBar.setVisibility(View.GONE);

		myWebView = new WebView(this);
		// Passing true also deletes disk files, so each launch fetches the login page fresh;
		// finish clears the cache again.
		myWebView.clearCache(true);
		myWebView.setFocusable(true);
		myWebView.requestFocus();
		myWebView.requestFocusFromTouch();
		myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		//		隐藏消失的滚动条 代码如下：
		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);
		RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		webViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		/*
		 * 刷新的布局 开始
		 */
		refreshLinearLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams refreshParams = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		refreshParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		refreshLinearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView refreshText = new TextView(this);
		refreshText.setText("连接超时，请重试");
		LinearLayout.LayoutParams refreshItemParams = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		refreshItemParams.gravity = Gravity.CENTER_HORIZONTAL;
		refreshItemParams.setMargins(0, 0, 0, 8);
		refreshText.setLayoutParams(refreshItemParams);
		refreshButton = new Button(this);
		refreshButton.setText("重试");
		refreshButton.setLayoutParams(refreshItemParams);
		refreshLinearLayout.addView(refreshText);
		refreshLinearLayout.addView(refreshButton);
		// Starts hidden; refreshRunnable shows it and attaches the retry click listener once the
		// failing URL is known.
		refreshLinearLayout.setVisibility(View.GONE);
		/*
		 * 刷新的布局 结束
		 */

		webRelativeLayout.addView(myWebView, webViewParams);
		// Children added later draw on top, so the spinner and the retry panel sit above the
		// WebView added just before.
		webRelativeLayout.addView(progressBar, progressParams);
		webRelativeLayout.addView(refreshLinearLayout, refreshParams);
		mLinearLayout.addView(logoImage);
		mLinearLayout.addView(webRelativeLayout);
		setContentView(mLinearLayout);
		WebSettings webSettings = myWebView.getSettings();
		// Keeps credentials typed into the page out of the WebView's own saved-password and form
		// storage.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Exposed to page scripts as wwslogin; WebView calls such methods on its own background
		// thread, which is why sendJson2Android hands its work to mHandler.
		Object mWwsSDKHtml = new Object() {
			//html向sdk传送json
			public void sendJson2Android(final String str) {
				mHandler.post(new Runnable() {
					public void run() {
						jsonFromHtml = str;
						// Reset so a JSON without a state field falls to the final branch instead
						// of reusing the state from an earlier call.
						stateFromHtml = null;
						mapDataFromHtml = jsonObjectCoder.decode(jsonFromHtml, null);
						if (mapDataFromHtml != null) {
							if (mapDataFromHtml.get("state") != null) {
								// String.valueOf accepts whatever type the decoder produced for
								// state, so the string comparisons below can be used. When
								// decoding yields null, state stays null and the final branch
								// runs.
								stateFromHtml = String.valueOf(mapDataFromHtml.get("state"));
							}
							if (mapDataFromHtml.get("serversign") != null) {
								// Kept across calls and returned to the game by setWwsResult; the
								// cast expects the decoder to give a String here.
								serversign = (String) mapDataFromHtml.get("serversign");
							}
						}
						// State 0 is the page's claim of success, which toLoginOk still checks
						// against the signature. Each other known code shows its own message and
						// reloads the logon URL; a missing or unknown state shows the generic
						// damaged-config message.
						if (stateFromHtml != null && stateFromHtml.equals("0")) {
							toLoginOk();
						} else if (stateFromHtml != null && stateFromHtml.equals("27")) {
							showMessage("用户名或密码不正确");
							loadView();
						} else if (stateFromHtml != null && stateFromHtml.equals("2")) {
							showMessage("用户名必须为5-17位数字或字母");
							loadView();
						} else if (stateFromHtml != null && stateFromHtml.equals("3")) {
							showMessage("密码必须为6-17位");
							loadView();
						} else if (stateFromHtml != null && stateFromHtml.equals("8")) {
							showMessage("两次密码不相同");
							loadView();
						} else if (stateFromHtml != null && stateFromHtml.equals("4")) {
							showMessage("密码含有特殊字符");
							loadView();
						} else if (stateFromHtml != null && stateFromHtml.equals("9")) {
							showMessage("此用户已存在");
							loadView();
						} else {
							showMessage("配置文件受损");
							loadView();
						}
					}
				});
			}

			// Opens the given URL in WwsNoticeActivity with the icon id; this activity is not
			// finished, so the login page remains beneath it.
			public void sendActivity(String str) {
				Intent mIntent = new Intent(WwsLoginActivity.this, WwsNoticeActivity.class);
				mIntent.putExtra("url", str);
				mIntent.putExtra("icon", icon);
				startActivity(mIntent);
			}

		};
		myWebView.addJavascriptInterface(mWwsSDKHtml, "wwslogin");

		WebViewClient mWebViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(
					WebView view, String url) {
				// A URL containing tel: anywhere is dropped and nothing loads. A URL on the same
				// site as the logon URL loads inside this WebView; any other goes to an external
				// app through ACTION_VIEW, and a missing handler is only logged.
				if (url.indexOf("tel:") < 0) {
					if (isLoginPage(url)) {
						view.loadUrl(url);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				// Returning true in every case stops the WebView from navigating by itself; pages
				// load only through the loadUrl call above.
				return true;
			}

			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// 证书无效时不继续加载
				handler.cancel();
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// While a page loads only the spinner shows; the WebView and the retry panel are
				// hidden until onPageFinished or the error path runs.
				progressBar.setVisibility(View.VISIBLE);
				myWebView.setVisibility(View.GONE);
				refreshLinearLayout.setVisibility(View.GONE);
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {

				progressBar.setVisibility(View.GONE);
				myWebView.setVisibility(View.VISIBLE);
				myWebView.setFocusable(true);
				// Focus is requested again after every load so the page's input fields take
				// keyboard input.
				myWebView.requestFocus();
				myWebView.requestFocusFromTouch();
				super.onPageFinished(view, url);
			}

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				myWebView.stopLoading();
				// Stops the failed load and posts the retry setup with failingUrl, so the retry
				// button reloads the page that failed, not necessarily the logon URL.
				mHandler.post(new refreshRunnable(failingUrl));
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
		myWebView.setWebViewClient(mWebViewClient);
		// 选择测试或正式的登录地址
		if (test != null && "test".equals(test)) {
			// Chosen only when the config's test value is exactly test; null or any other value
			// selects the production address in the else branch.
			url = new StringBuffer("https://login-test.example:4431/?ac=logon");
		} else {
			url = new StringBuffer("https://login.example/?ac=logon");
		}
		// Each parameter is appended only when non-null and non-empty. With time 100, device id
		// 123, sign ab and channel c1, the query becomes ?ac=logon&time=100&sn=123&sign=ab&fid=c1.
		if (dateline != null && !("".equals(dateline))) {
			url.append("&time=").append(dateline);
		}
		if (imei != null && !("".equals(imei))) {
			url.append("&sn=").append(imei);
		}
		if (sign != null && !("".equals(sign))) {
			url.append("&sign=").append(sign);
		}
		if (channel != null && !("".equals(channel))) {
			url.append("&fid=").append(channel);
		}
		// The sid from provider data takes priority; the SharedPreferences copy is used only as a
		// fallback, and with neither the sid parameter is left out.
		if (loginOkLog != null && !"".equals(loginOkLog)) {
			url.append("&sid=").append(loginOkLog);
		} else {
			if (wwsSharedPreferencesSid != null && !"".equals(wwsSharedPreferencesSid)) {
				url.append("&sid=").append(wwsSharedPreferencesSid);
			}
		}
		if (v != null && !"".equals(v)) {
			url.append("&v=").append(v);
		}
		if (serverId != null && !"".equals(serverId)) {
			url.append("&serverid=").append(serverId);
		}
		myWebView.loadUrl(url.toString());
		// Any download the page starts is handed to an external app through ACTION_VIEW instead of
		// being saved by the WebView.
		myWebView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		myWebView.setWebChromeClient(new WebChromeClient() {

			// Returning true tells the WebView this client handles the alert; the dialog cannot be
			// dismissed without its button, so result.confirm always releases the waiting script.
			public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {

				AlertDialog.Builder builder = new AlertDialog.Builder(WwsLoginActivity.this).setTitle("提示")
						.setMessage(message)
						.setPositiveButton("ok", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}

			/* 需要处理js的确定按钮事件 */
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// Maps the two buttons to confirm and cancel; setCancelable(false) makes sure the
				// script gets one of those two answers.
				AlertDialog.Builder builder = new AlertDialog.Builder(WwsLoginActivity.this);
				builder.setMessage(message);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				});
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				result.confirm();
				return super.onJsPrompt(view, url, message, message, result);
			}
		});
	}

	/**
	 * The outer catch only logs, so a failure part-way leaves the later fields null, and their URL
	 * parameters are then skipped.
	 */
	private void initData(Bundle savedState) {
		try {
			String mChannel = "";
			if (savedState != null) {
				icon = savedState.getInt("icon");
				mChannel = savedState.getString("channel");
			}
			wwSharedPreferences = getSharedPreferences("WwsChannel", MODE_PRIVATE);
			wwsSharedPreferencesSid = wwSharedPreferences.getString(
					"wws_log_sid", null);
			wwsXMLData = WwsReadXml.getXmlData(this);
			// An empty or missing channel extra falls back to the channel from the XML config.
			if (mChannel == null || "".equals(mChannel)) {
				channel = wwsXMLData.getChannel();
			} else {
				channel = mChannel;
			}
			v = wwsXMLData.getV();
			test = wwsXMLData.getTest();
			serverId = wwsXMLData.getServerId();
			// Falls back to a generic game name, which appears in the exit dialog shown by
			// onKeyDown.
			if (wwsXMLData.getGameName() == null || "".equals(wwsXMLData.getGameName())) {
				gameName = "游戏";
			} else {
				gameName = wwsXMLData.getGameName();
			}
			dateline = WwsSdkUtil.getWwsSdkUtil(this).getTimestamp();
			imei = WwsSdkUtil.getWwsSdkUtil(this).getIMEI(this);

			try {
				// The request signature is taken over timestamp, device id and version joined in
				// that order; if signing throws, sign stays null and the sign parameter is
				// omitted.
				sign = WwsLoginMd5
						.sendLogin(new StringBuffer(dateline).append(imei)
								.append(v).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			providerDataDao = new ProviderDataDao();
			List<WwsProviderData> sdkDatas = providerDataDao
					.getWwsSdkProviderData(this);
			// When several entries carry the key wws_login_ok, the last one read wins.
			if (sdkDatas != null && sdkDatas.size() != 0) {
				for (WwsProviderData wwsSdkData : sdkDatas) {
					if (wwsSdkData.getKey() != null) {
						if (wwsSdkData.getKey().equals("wws_login_ok")) {
							loginOkLog = wwsSdkData.getValue();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the WebView out for the retry panel. Detaching the WebView removes it from the layout;
	 * a click re-attaches it only when it has no parent, so repeated clicks never add it twice.
	 */
	private class refreshRunnable implements Runnable {

		private String refreshUrl;

		public refreshRunnable(String refreshUrl) {
			this.refreshUrl = refreshUrl;
		}

		public void run() {
			webRelativeLayout.removeView(myWebView);
			progressBar.setVisibility(View.GONE);
			refreshLinearLayout.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (myWebView.getParent() == null) {
						webRelativeLayout.addView(myWebView);
					}
					myWebView.loadUrl(refreshUrl);
				}
			});
		}
	}

	private void showMessage(String messge) {
		Toast.makeText(this, messge, Toast.LENGTH_SHORT).show();
	}

	private boolean isLoginPage(String pageUrl) {
		return url != null && WwsSdkUtil.isSameSite(url.toString(), pageUrl);
	}

	/**
	 * Reloads the URL built in onCreate, so the time and sign parameters are the ones computed at
	 * launch.
	 */
	private void loadView() {
		myWebView.loadUrl(url.toString());
	}

	/*
	 * 验证login ok是否是被加密的了
	 */
	private void toLoginOk() {
		// The signed text is rebuilt by cutting the raw JSON at the first ,"sign" and closing it
		// with }. For {"state":0,"uid":5,"sign":"ab"} the hashed text is {"state":0,"uid":5}; any
		// fields after sign are left out of the hash.
		if (mapDataFromHtml.get("sign") != null) {
			signFromHtml = String.valueOf(mapDataFromHtml.get("sign"));
		}
		try {
			String strings = jsonFromHtml.split(",\"sign\"")[0];
			signFromMD5 = WwsLoginMd5.getLogin(strings + "}");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// When the signatures differ, or either one is null, the logon URL is reloaded and the
		// activity stays open.
		if (signFromHtml != null && signFromMD5 != null && signFromHtml.equals(signFromMD5)) {
			if (mapDataFromHtml != null) {
				WwsProviderUserData wwsProviderUserData = new WwsProviderUserData();
				if (mapDataFromHtml.get("username") != null) {
					userName = String.valueOf(mapDataFromHtml
							.get("username"));
					wwsProviderUserData.setUserName(userName);
				}
				if (mapDataFromHtml.get("time") != null) {
					time = String.valueOf(mapDataFromHtml.get("time"));
				}
				if (mapDataFromHtml.get("nickname") != null) {
					nickName = String.valueOf(mapDataFromHtml
							.get("nickname"));
					wwsProviderUserData.setNickName(nickName);
				}
				// Without a nickname the user name stands in, matching what setWwsResult does for
				// the result bundle.
				if (mapDataFromHtml.get("nickname") == null) {
					wwsProviderUserData.setNickName(userName);
				}
				if (mapDataFromHtml.get("gender") != null) {
					gender = String.valueOf(mapDataFromHtml.get("gender"));
					wwsProviderUserData.setSex(gender);
				}
				if (mapDataFromHtml.get("uid") != null) {
					userId = String.valueOf(mapDataFromHtml.get("uid"));
					wwsProviderUserData.setUserId(userId);
				}
				if (mapDataFromHtml.get("avatar") != null) {
					avatar = String.valueOf(mapDataFromHtml.get("avatar"));
					wwsProviderUserData.setAvatar(avatar);
				}
				if (mapDataFromHtml.get("serverdata") != null) {
					// Re-encoded to a JSON string so it fits in the result bundle; the cast
					// expects the decoder to give a Map here.
					serverdata = jsonObjectCoder.encode((Map) mapDataFromHtml.get("serverdata"),
							null);
				}
				// The sid goes into provider data only when none was loaded at startup, but the
				// SharedPreferences copy is overwritten on every verified login. commit writes it
				// before the activity finishes.
				if (mapDataFromHtml.get("sid") != null && !"".equals(mapDataFromHtml.get("sid"))) {
					wwsProviderUserData.setLogok(String
							.valueOf(mapDataFromHtml.get("sid")));
					if (loginOkLog == null) {
						providerDataDao.setWwsSdkProviderData(this, "wws_login_ok",
								wwsProviderUserData);
					} else {
						if (loginOkLog.equals("")) {
							providerDataDao.setWwsSdkProviderData(this,
									"wws_login_ok", wwsProviderUserData);
						}
					}
					SharedPreferences.Editor ed = wwSharedPreferences.edit();
					ed.putString("wws_log_sid",
							String.valueOf(mapDataFromHtml.get("sid")));
					ed.commit();
				}
			}
			// Success and the exit dialog both return this resource id as the result code, so the
			// caller tells them apart by the stata extra: 0 here, 789 from the dialog.
			setWwsResult(WWS_SDK_Longin_RESOUT);
			finish();
		} else {
			loadView();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never closes the page directly. Confirming the dialog sets state 789 and returns
		// the usual result; the negative button does nothing and leaves the login page open.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			new AlertDialog.Builder(this)
					.setTitle("退出")
					.setMessage(
							new StringBuffer("确定要退出").append(gameName).append("?")
									.toString())
					.setPositiveButton("退出游戏",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									stateFromHtml = "789";
									setWwsResult(WWS_SDK_Longin_RESOUT);
									finish();
								}
							})
					.setNegativeButton("返回",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		// Forces portrait every time the activity resumes, whatever orientation the caller
		// launched it in.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	public void finish() {
		// Both the verified login and the exit dialog end here, so the WebView cache is cleared on
		// each of those exits.
		myWebView.clearCache(true);
		super.finish();
	}

	/*
	 * 给游戏返回结果：1.登录成功 2.用户取消了操作
	 */
	private void setWwsResult(int resut) {
		// Only non-null fields are added, except that nickName falls back to userName. The extras
		// are merged into the launching intent, so keys the caller passed in, such as icon and
		// channel, also come back.
		Bundle mBundle = new Bundle();
		if (userName != null) {
			mBundle.putString("userName", userName);
		}
		if (time != null) {
			mBundle.putString("time", time);
		}
		if (stateFromHtml != null) {
			// Carries the page state, or 789 when the user left through the exit dialog.
			mBundle.putString("stata", stateFromHtml);
		}
		if (nickName != null) {
			mBundle.putString("nickName", nickName);
		}
		if (nickName == null) {
			mBundle.putString("nickName", userName);
		}
		if (userId != null) {
			mBundle.putString("uId", userId);
		}
		if (gender != null) {
			mBundle.putString("gender", gender);
		}
		if (avatar != null) {
			mBundle.putString("avatar", avatar);
		}
		if (serverdata != null) {
			mBundle.putString("serverData", serverdata);
		}
		if (serversign != null) {
			mBundle.putString("serversign", serversign);
		}
		// Always added; onCreate builds url before any path can reach this method.
		mBundle.putString("url", url.toString());
		WwsLoginActivity.this.setResult(resut, getIntent().putExtras(mBundle));
	}
}
