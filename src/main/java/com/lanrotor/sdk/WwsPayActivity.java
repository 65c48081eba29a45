/*
 * Hosts a payment web page in a full-screen WebView under a header bar with a close button.
 * onCreate first reads the launching intent's extras and a configuration object through initData.
 * It then builds the header, web area, spinner and retry panel in code, assembles a query URL from
 * the server id, user name and whitespace-stripped user data, and loads it. A WebViewClient
 * switches between spinner and page around each load and hands failures to refreshRunnable, which
 * swaps in the retry panel. Missing or oversized parameters show a blocking dialog that closes the
 * activity, and finish reports the user name and URL back through setResult.
 */
package com.lanrotor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lanrotor.sdk.data.WwsReadXml;
import com.lanrotor.sdk.data.WwsXMLData;

import java.io.IOException;

public class WwsPayActivity extends Activity implements OnClickListener {
    
    /**
     * Static, so the last URL built by any instance survives here and is what finish reports; it
     * stays null until the first onCreate reaches the URL-building step.
     */
    private static StringBuffer url;
	private RelativeLayout webRelativeLayout;
	private ProgressBar progressBar;
	private LinearLayout refreshLinearLayout;
	private Button refreshButton;
	private WebView myWebView;
	private Handler mHandler = new Handler();
	private LinearLayout mLinearLayout;
	private ImageView cancelImageView;
	/**
	 * Result code passed to setResult in finish, so callers must match on this value rather than
	 * RESULT_OK.
	 */
	public final static int WWS_SDK_PAY_RESOUT = 2137167107;
	private String username;
	private String userData;
	private String userDataString;
	private String test;
	private String serverid;
	private WwsXMLData wwsXMLData;
	/**
	 * View id given to the close image so onClick can tell it apart from other clicked views.
	 */
	private static final int ID_CANCEL_IMAGE = 2131047024;
	@SuppressLint("SetJavaScriptEnabled") @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must run before setContentView, which happens later in this method, or the window
			// feature request is rejected.
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			Bundle bundle = getIntent().getExtras();
			// Runs before any view exists, so the dialogs it may show come up over a still-empty
			// window; onCreate keeps building the layout afterwards.
			initData(bundle);
			
			WindowManager wmManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
			int windowWidth = wmManager.getDefaultDisplay().getWidth();
			int windowHeight = wmManager.getDefaultDisplay().getHeight();
			
			mLinearLayout = new LinearLayout(this);
			mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			mLinearLayout.setOrientation(LinearLayout.VERTICAL);

			RelativeLayout headerLayout = new RelativeLayout(this);
			try {
				headerLayout.setBackgroundDrawable(new BitmapDrawable(
						BitmapFactory.decodeStream(this.getAssets().open("head_background_wws.png"))
						));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			TextView mTextView = new TextView(this, null, android.R.attr.textAppearanceMedium);
			mTextView.setTextColor(Color.WHITE);
			mTextView.setText("专业手机游戏尽在gamesite.example");
			
			cancelImageView = new ImageView(this);
			try {
				cancelImageView.setImageDrawable(new BitmapDrawable(
						BitmapFactory.decodeStream(this.getAssets().open("cancel_wws.png"))
						));
			} catch (IOException e) {
				e.printStackTrace();
			}
			cancelImageView.setId(ID_CANCEL_IMAGE);
			cancelImageView.setOnClickListener(this);
			LayoutParams textLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textLayout.setMargins(8, 4, 0, 4);
			textLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			textLayout.addRule(RelativeLayout.CENTER_VERTICAL);

			LayoutParams imageLayout = null;
			// Sizes the close icon from the longer screen side for its width and the shorter side
			// for its height, whatever the orientation; e.g. a 540x960 portrait screen gives
			// 960*52/960 = 52 by 540*64/540 = 64 pixels.
			if (windowHeight > windowWidth) {
				imageLayout = new LayoutParams(windowHeight * 52 / 960, windowWidth * 64 / 540);
			} else {
				imageLayout = new LayoutParams(windowWidth * 52 / 960, windowHeight * 64 / 540);
			}
			imageLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imageLayout.setMargins(0, 4, 12, 4);
			imageLayout.addRule(RelativeLayout.CENTER_VERTICAL);

			headerLayout.addView(mTextView, textLayout);
			headerLayout.addView(cancelImageView, imageLayout);
			
			webRelativeLayout = new RelativeLayout(this);
			webRelativeLayout.setBackgroundColor(Color.WHITE);
			LayoutParams webRelativeLayoutParams = new LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			
			LayoutParams progressBarLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			progressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
			progressBar.setVisibility(View.GONE);

			// Shown in place of the web view when a page fails to load
			refreshLinearLayout = new LinearLayout(this);
			LayoutParams refreshLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			refreshLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			refreshLinearLayout.setOrientation(LinearLayout.VERTICAL);
			TextView refreshTextView = new TextView(this);
			refreshTextView.setText("连接超时，请重试");
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
			buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
			buttonParams.setMargins(0, 0, 0, 8);
			refreshTextView.setLayoutParams(buttonParams);
			refreshButton = new Button(this);
			refreshButton.setText("重试");
			refreshButton.setLayoutParams(buttonParams);
			refreshLinearLayout.addView(refreshTextView);
			refreshLinearLayout.addView(refreshButton);
			refreshLinearLayout.setVisibility(View.GONE);

			myWebView = new WebView(this);
			// Clearing the cache at creation, and again in finish, makes each payment session
			// fetch pages fresh.
			myWebView.clearCache(true);
			myWebView.requestFocus();
			myWebView.requestFocusFromTouch();
			myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			myWebView.setVerticalScrollBarEnabled(false);
			myWebView.setHorizontalScrollBarEnabled(false);

			LayoutParams myWebViewParams = new LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			myWebViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			webRelativeLayout.addView(myWebView, myWebViewParams);
			webRelativeLayout.addView(progressBar,
					progressBarLayoutParams);
			webRelativeLayout.addView(refreshLinearLayout,
					refreshLayoutParams);

			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT
				);
			
			mLinearLayout.addView(headerLayout, mLayoutParams);
			mLinearLayout.addView(webRelativeLayout, webRelativeLayoutParams);
			setContentView(mLinearLayout);

			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			
			myWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Keeps every non-tel link inside this WebView; tel links are consumed by
					// returning true and nothing is opened, so no dialer starts.
					if (url.indexOf("tel:") < 0) {
						view.loadUrl(url);
					}                                        
					return true;
				}

				@Override
				public void onReceivedSslError(WebView view,
						SslErrorHandler handler, SslError error) {
					// Any certificate error aborts the load instead of proceeding.
					handler.cancel();
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// Hides the page and any retry panel while a load runs, so only the spinner is
					// visible until onPageFinished.
					progressBar.setVisibility(View.VISIBLE);
					myWebView.setVisibility(View.GONE);
					refreshLinearLayout.setVisibility(View.GONE);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					progressBar.setVisibility(View.GONE);
					myWebView.setVisibility(View.VISIBLE);
					super.onPageFinished(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Posted through the handler so the view swap in refreshRunnable runs on the
					// main thread after this callback returns.
					mHandler.post(new refreshRunnable(failingUrl));
				}
			});

	    // Uses the production base URL unless the config's test flag is exactly "test", including
	    // when reading the config failed and test stayed null.
	    if (test == null || !"test".equals(test)) {
	        url = new StringBuffer("https://pay.gamesite.example/?");
        } else {
            url = new StringBuffer("http://test-server.example:82/?");
        }
	    // The server id is appended unencoded, while username and userdata go through Uri.encode;
	    // e.g. serverid "3", username "a b" and no userdata give "...?serverid=3&username=a%20b&".
	    if (serverid != null && !"".equals(serverid)) {
	        url.append("serverid=").append(serverid).append("&");
	    }
	    if (username != null && !"".equals(username)) {
            url.append("username=").append(Uri.encode(username)).append("&");
        } 
	    if (userDataString != null && !"".equals(userDataString)) {
            url.append("userdata=").append(Uri.encode(userDataString));
        } 
	    // Nothing is loaded without a user name, which matches initData showing the
	    // missing-parameter dialog in that case.
	    if (username != null) {
	        myWebView.loadUrl(url.toString());
	    }
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Replaces the WebView's own alert with a non-cancelable dialog; the page's script
				// stays blocked until "ok" calls result.confirm().
				AlertDialog.Builder builder = new AlertDialog.Builder(WwsPayActivity.this)
						.setTitle("提示").setMessage(message)
						.setPositiveButton("ok", new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				// Returning true tells the WebView the alert was handled here.
				return true;
			}
		});
	}
	
	/**
	 * Reads the extras and the XML config, then validates them, opening dialog 1 when username is
	 * absent and dialog 2 when the stripped user data exceeds 100 characters.
	 */
	private void initData(Bundle bundle) {
		if (bundle != null) {
		    username = bundle.getString("username");
		    userData = bundle.getString("userData");
		}
		// A failed config read is only logged; test and serverid then stay null, giving the
		// production URL with no serverid parameter.
		try {
            wwsXMLData = WwsReadXml.getXmlData(this);
            test = wwsXMLData.getTest();
            serverid = wwsXMLData.getServerId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (username == null) {
            showDialog(1);
        } else if (userData != null && "" != userData) {
            // The "\\s" pattern removes every whitespace character, newlines included, before the
            // length check, so "a b\nc" becomes "abc" and counts as 3 characters.
            userDataString = userData.replaceAll("\\s", "")
            		.replaceAll("\n", "");
            if (userDataString.length() > 100) {
            	showDialog(2);
            }
        }
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		// Back first walks the WebView's history; only on its first page does the key fall through
		// to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
			myWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
	/**
	 * Only the close image reaches this handler; it ends the activity through the overridden
	 * finish, so results are still set.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case ID_CANCEL_IMAGE :
				finish();
				break;
			default :
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Builds the dialogs requested by showDialog in initData; both are non-cancelable, so the user
	 * can leave only through the button, which drops the cached dialog and finishes.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        switch(id){
        case 1:{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("参数不齐全").setTitle("提示")
            .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                            finish();
                        }
                    });
             builder.setCancelable(false);
    		return builder.create();
            }
        case 2:{
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("userData最大长度为100").setTitle("提示")
            .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            removeDialog(id);
                            finish();
                        }
                    });
             builder.setCancelable(false);
             return builder.create();
        	}
            
        default:    
            // Any other id gets the platform's default handling.
            return super.onCreateDialog(id);
        }
    }
	
	@Override
	protected void onResume() {
		// Forces portrait on every resume, requesting it only when a different orientation is set.
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	// Swaps the web view for the retry panel; the retry button reloads the failed URL
	private class refreshRunnable implements Runnable {
        /**
         * URL that failed, kept so the retry button can reload that exact page.
         */
        private String refreshUrl;
		
		public refreshRunnable(String url) {
			refreshUrl = url;
		}
		
		public void run() {
			// Takes the web view out of the layout entirely, so onPageFinished making it visible
			// again cannot cover the retry panel.
			webRelativeLayout.removeView(myWebView);
			refreshLinearLayout.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Re-adds the web view only if it is detached, so repeated taps do not add it
					// twice; the next onPageStarted then hides the retry panel again.
					if (myWebView.getParent() == null) {
						webRelativeLayout.addView(myWebView);
					}
					myWebView.loadUrl(refreshUrl);
				}
			});
		}
	}
	
	@Override
    public void finish() {
	    // Overridden so every exit path, including the dialogs and the close icon, sets the result
	    // before closing.
	    myWebView.clearCache(true);
	    Bundle bundle = new Bundle();
	    if(username != null) {
	    	bundle.putString("userName", username);
	    }
        if(url != null) {
        	bundle.putString("url", url.toString());
        }
        // Merges the user name (under key "userName") and the URL into the launching intent's
        // extras and returns that intent as the result data.
        setResult(WWS_SDK_PAY_RESOUT, getIntent().putExtras(bundle));
        super.finish();
    }
}
