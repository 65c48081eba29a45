/*
 * Shows a web notice page in a WebView built entirely in code, and downloads APK files the page
 * offers, then opens the system installer for them. onCreate builds the layout and registers a
 * JavaScript bridge named wws_notice, which lets the page close the activity or record the title,
 * file name, toast position and duration used for the next download. The WebViewClient switches
 * between a spinner, a retry panel and the WebView as pages load or fail. A download request
 * starts a DownloaderTask keyed by "<fileName>.apk" in a per-thread map from WwsSdkUtil, so a
 * repeated request for the same name does not start a second task. The task resumes a ".dpws"
 * partial file with an HTTP Range header and a total size stored in shared preferences, shows an
 * ongoing notification, then renames the file and launches the installer.
 */
package com.lanrotor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotor.sdk.util.WwsSdkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WwsNoticeActivity extends Activity {

	/**
	 * Set only by addNotifycation; onPostExecute cancels a notification only when this is
	 * non-null.
	 */
	private NotificationManager notificationManager;
	public static final int WWS_SDK_PAY_RESOUT = 0x7f626829;

	private WebView myWebView;
	/**
	 * Start page from the launching intent's "url" extra and the reference site for isNoticePage;
	 * stays null without extras, and then nothing is loaded.
	 */
	private String url;
	private LinearLayout mLinearLayout;
	private LinearLayout refreshLinearLayout;
	private ProgressBar progressBar;
	private Button refreshButton;
	private RelativeLayout webRelativeLayout;
	/**
	 * Notification icon from the "icon" extra; getInt gives 0 when the key is absent.
	 */
	private int icon;

	private static final int HANDLER_MESSAGE_INDEX_CODE = 0x1;
	/**
	 * Per-thread map from WwsSdkUtil.threadLocalMaps, keyed by "<fileName>.apk" with the
	 * DownloaderTask for that file; onPostExecute removes the entry again.
	 */
	private Map<String, Object> threadLocalMap;
	private ThreadLocal<Map<String, Object>> threadLocalMaps;

	private DownloaderTask task;
	/**
	 * These four are written by the page through setToastInfo and read when a download starts and
	 * when its start toast is shown.
	 */
	private String currentTitle;
	private String currentFileName;
	private int currentPosition;
	private int currentDuration;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除顶部标题
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
			icon = bundle.getInt("icon");
		}

		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);

		webRelativeLayout = new RelativeLayout(this);
		webRelativeLayout.setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams web_layout_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		RelativeLayout.LayoutParams progress_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progress_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyle);
		progressBar.setVisibility(View.GONE);

		refreshLinearLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams refresh_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		refresh_params.addRule(RelativeLayout.CENTER_IN_PARENT);
		refreshLinearLayout.setOrientation(LinearLayout.VERTICAL);

		TextView refreshText = new TextView(this);
		refreshText.setText("连接超时，请重试");
		LinearLayout.LayoutParams lp_tv = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp_tv.gravity = Gravity.CENTER_HORIZONTAL;
		lp_tv.setMargins(0, 0, 0, 8);
		refreshText.setLayoutParams(lp_tv);

		refreshButton = new Button(this);
		refreshButton.setText("重试");
		refreshButton.setLayoutParams(lp_tv);

		refreshLinearLayout.addView(refreshText);
		refreshLinearLayout.addView(refreshButton);
		refreshLinearLayout.setVisibility(View.GONE);

		myWebView = new WebView(this);
		// Passing true also deletes cached files on disk, so the notice is fetched again rather
		// than served from cache.
		myWebView.clearCache(true);
		myWebView.requestFocus();
		myWebView.requestFocusFromTouch();
		myWebView.setFocusable(true);
		myWebView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		myWebView.setVerticalScrollBarEnabled(false);
		myWebView.setHorizontalScrollBarEnabled(false);

		RelativeLayout.LayoutParams wv_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		wv_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// Children added later draw on top, so the spinner and the retry panel overlay the
		// WebView.
		webRelativeLayout.addView(myWebView, wv_params);
		webRelativeLayout.addView(progressBar, progress_params);
		webRelativeLayout.addView(refreshLinearLayout, refresh_params);
		mLinearLayout.addView(webRelativeLayout, web_layout_params);

		setContentView(mLinearLayout);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		myWebView.addJavascriptInterface(new Object() {

			public void closeNotice() {
				finish();
			}
			
			// Must be called before the page triggers a download; with no file name the path
			// becomes ".../wws/null.apk". position picks the toast gravity (0 top, 1 center, 2
			// bottom) and duration is passed to Toast.makeText.
			public void setToastInfo(String title,String fileName,int position,int duration){

				currentTitle = title;
				currentFileName = fileName;
				currentPosition = position; 
				currentDuration = duration;
			}

		}, "wws_notice");

		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only pages on the notice's scheme and host stay in this WebView, which holds the
				// wws_notice bridge; anything else goes to an external app.
				if (url.indexOf("tel:") < 0) {
					if (isNoticePage(url)) {
						view.loadUrl(url);
					} else {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}
				// Returning true for every URL means the WebView never navigates on its own; tel:
				// links are swallowed with no action, and kept pages load through loadUrl above.
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error aborts the load instead of proceeding.
				handler.cancel();
			};

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The retry panel is hidden here too, so pressing retry clears it as soon as the
				// new load starts.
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
			};

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Posted to mHandler so the view swap runs on the main thread.
				mHandler.post(new refreshRunnable(failingUrl));
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

		if (url != null) {
			myWebView.loadUrl(url);
		}

		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The dialog cannot be dismissed without the button, and result.confirm() is what
				// lets the page's alert() call return; returning true tells the WebView the alert
				// was handled.
				AlertDialog.Builder b = new AlertDialog.Builder(WwsNoticeActivity.this)
						.setTitle("提示")
						.setMessage(message)
						.setPositiveButton("ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								});
				b.setCancelable(false);
				b.create();
				b.show();
				return true;
			}
		});

		myWebView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					Toast t = Toast
							.makeText(WwsNoticeActivity.this, "需要SD卡", Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					
					final String fileName = currentFileName;
					// For a file name "game" this is "<external storage>/wws/game.apk".
					File file = new File(getSDPath() + "/" + fileName+ ".apk");
					// A name that resolves outside the wws directory, such as "../x", fails this
					// check and the request is dropped without notice.
					if (!isInDownloadDir(file)) {
						return;
					}

					// Only the finished .apk counts here; a leftover .dpws partial falls through
					// to a new task that resumes it.
					if (file.exists()) {
						// 已经存在这个文件
						showToast(fileName + ",已经下载", currentDuration,
								currentPosition);
					} else {
						threadLocalMaps = WwsSdkUtil.threadLocalMaps;
						threadLocalMap = threadLocalMaps.get();

						if (threadLocalMap == null) {
							task = new DownloaderTask();
							threadLocalMap = new HashMap<String, Object>();
							threadLocalMap.put(fileName + ".apk", task);
							threadLocalMaps.set(threadLocalMap);

							task.execute(url, currentTitle, currentFileName,
									String.valueOf(currentPosition),
									String.valueOf(currentDuration));

						} else {
							// 判断有没有这个Task.
							if (threadLocalMap.get(fileName + ".apk") == null) {
								task = new DownloaderTask();
								threadLocalMap.put(fileName + ".apk", task);
								threadLocalMaps.set(threadLocalMap);

								task.execute(url, currentTitle,
										currentFileName,
										String.valueOf(currentPosition),
										String.valueOf(currentDuration));

							} else {
								// A task already registered for this name is kept and not executed
								// again.
								task = (DownloaderTask) threadLocalMap
										.get(fileName + ".apk");
							}
						}
					}
				}
			}
		});

		myWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back closes the activity rather than stepping back through web history.
				boolean ret = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_BACK)) {
					finish();
					ret = true;
				}
				return ret;
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onResume() {
		// Forces portrait on every resume.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void addNotifycation(int id, int icon, String tickerText,
			String contentTitle, String contentText) {
		notificationManager = ((NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE));

		Notification notification = new Notification(icon, tickerText,
				System.currentTimeMillis());
		// Ongoing and no-clear, so the user cannot swipe it away; only the cancel in onPostExecute
		// removes it.
		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		// The PendingIntent wraps an empty Intent, so it names no target.
		Intent intent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(
				WwsNoticeActivity.this, 0, intent, 0);
		notification.setLatestEventInfo(WwsNoticeActivity.this, contentTitle,
				contentText, pendingIntent);
		notificationManager.notify(id, notification);

	}

	/**
	 * Joins all arguments in order, e.g. ("/sd/wws", "/", "a.apk") gives "/sd/wws/a.apk"; a null
	 * argument is appended as "null", and no arguments gives null.
	 */
	public String splitStrings(String... sources) {
		if (sources.length != 0) {
			StringBuilder sb = new StringBuilder();
			for (String s : sources) {
				sb.append(s);
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Returns "<external storage>/wws", creating the directory when missing, or null when storage
	 * is not mounted; the mkdir result is not checked.
	 */
	public String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		String sdDir = null;
		if (sdCardExist) {
			File sd = Environment.getExternalStorageDirectory();
			File sdfile = new File(sd + "/wws");
			if (!sdfile.exists()) {
				sdfile.mkdir();
			}
			sdDir = sdfile.toString();
		}
		return sdDir;
	}

	private boolean isInDownloadDir(File file) {
		String base = getSDPath();
		if (base == null) {
			return false;
		}
		try {
			// The trailing separator keeps sibling folders out: with base "/sdcard/wws",
			// "/sdcard/wws2/a.apk" does not start with "/sdcard/wws/". Any IOException counts as
			// outside.
			String baseDir = new File(base).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(baseDir);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean isNoticePage(String pageUrl) {
		// Compares against the start page url, which is null when no extras were given.
		return WwsSdkUtil.isSameSite(url, pageUrl);
	}

	/**
	 * Codes other than 0, 1 or 2 keep the default toast position.
	 */
	private void showToast(String message, int duration, int gravity) {
		Toast t = Toast.makeText(this, message, duration);
		switch (gravity) {
		case 0:
			t.setGravity(Gravity.TOP, 0, 0);
			break;
		case 1:
			t.setGravity(Gravity.CENTER, 0, 0);
			break;
		case 2:
			t.setGravity(Gravity.BOTTOM, 0, 0);
			break;
		}
		t.show();
	}

	/**
	 * Created while the activity is constructed on the main thread, so it handles messages there;
	 * doInBackground uses it to show its toast.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MESSAGE_INDEX_CODE:

				// Reads the activity's current fields when handled, not the values the task
				// copied.
				showToast("开始下载 " + currentFileName, currentDuration,
						currentPosition);

				break;
			default:
				break;

			}
		};
	};

	public class DownloaderTask extends AsyncTask<String, Void, String> {

		private HttpURLConnection connection;
		private RandomAccessFile randomAccessFile;
		private File downloadFile;
		private File downloadingFile;
		/**
		 * Bytes already in the .dpws file, then the running write offset and byte count.
		 */
		private int beforedownload_all_size;
		private String fileExtension;
		private String saveFilePath;
		private Map<String, Object> wwsMap;
		private String downloadFileName;
		private String title;
		private String fileName;
		private int position;
		private int duration;

		private String countSize;
		private InputStream is;

		@Override
		protected String doInBackground(String... params) {
			// Parameters arrive as url, title, fileName, position, duration, all as strings.
			String filePath = params[0];

			saveFilePath = getSDPath();

			title = params[1];
			fileName = params[2];
			position = Integer.valueOf(params[3]);
			duration = Integer.valueOf(params[4]);

			wwsMap = WwsSdkUtil.wwsMap;
			// The millisecond clock cut to int serves as notification id, stored in wwsMap under
			// the bare file name so onPostExecute can cancel it.
			int id = (int) System.currentTimeMillis();
			wwsMap.put(fileName, id);

			if (title == null) {
				title = "553开始下载";
			}

			addNotifycation(id, icon, title, "正在下载", fileName + ".apk");

			// The toast itself must be shown on the main thread, hence the message.
			mHandler.sendEmptyMessage(HANDLER_MESSAGE_INDEX_CODE);


			try {
				downloadFile = new File(splitStrings(saveFilePath, File.separator, fileName + ".apk"));
				if (!isInDownloadDir(downloadFile)) {
					return null;
				}

				SharedPreferences sharedPreferences = WwsSdkUtil.getWwsSdkUtil(WwsNoticeActivity.this).getWwsSharedPreferences(WwsNoticeActivity.this);
				
				// Total size recorded from an earlier first response; 0 means none was recorded.
				int down_all_size = sharedPreferences.getInt("sdk_download_"+fileName+".apk", 0);
				
				// 未完成的下载文件，用于断点续传
				File beforedownloadFile = new File(saveFilePath + "/" + fileName + ".apk" + ".dpws");
				// length() of a missing file is 0; with no recorded total any partial file is
				// discarded and the download restarts from byte 0.
				beforedownload_all_size = (int) beforedownloadFile.length();
				if(down_all_size==0){
					if(beforedownloadFile.exists()){
						beforedownloadFile.delete();
						beforedownload_all_size = 0;
					}
				}
				connection = (HttpURLConnection) (new URL(filePath)).openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(10000);
				// With 40960 bytes on disk this sends "bytes=40960-".
				String start = "bytes=" + beforedownload_all_size + "-";
				connection.setRequestProperty("Range", start);

				is = connection.getInputStream();
				
				// Without a Content-Length the size stays unknown (0) and the whole stream is kept.
				countSize = connection.getContentLength() < 0 ? null : String.valueOf(connection.getContentLength());
				
				// Only a fresh download stores the total; on a resume Content-Length covers the
				// remainder, so the stored full size is kept.
				if(down_all_size==0&&countSize!=null){
					sharedPreferences.edit().putInt("sdk_download_"+fileName+".apk", Integer.parseInt(countSize)).commit();
					down_all_size = Integer.parseInt(countSize);
				}

				// "rwd" writes content through to the device on each write; seeking past the
				// existing bytes appends to the partial file.
				randomAccessFile = new RandomAccessFile(splitStrings(saveFilePath, File.separator,fileName + ".apk", ".dpws"), "rwd");
				randomAccessFile.seek(beforedownload_all_size);

				byte[] buffer = new byte[1024 * 50];
				int len = -1;
				while ((len = is.read(buffer)) != -1) {
					// An unknown total (0) keeps reading until the stream ends; otherwise reading
					// stops once the total is reached.
					if (down_all_size == 0 || beforedownload_all_size < down_all_size) {
						randomAccessFile.write(buffer, 0, len);
						beforedownload_all_size += len;
					} else {
						break;
					}
				}

				// A stream that ends short leaves the .dpws file to be resumed next time.
				if (beforedownload_all_size < down_all_size) {
					return null;
				}
				downloadingFile = new File(splitStrings(saveFilePath, File.separator,fileName + ".apk", ".dpws"));
				// The rename's result is not checked.
				downloadingFile.renameTo(downloadFile);

				downloadFileName = downloadFile.getName();
				// Always "apk" for these names; it stays null when the try block returns or throws
				// before this line, which keeps onPostExecute from opening the installer.
				fileExtension = downloadFileName.substring(downloadFileName.lastIndexOf(".") + 1, downloadFileName.length());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on the early returns too, so the file, stream and connection are released
				// in every case.
				try {
					if (randomAccessFile != null) {
						randomAccessFile.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			// The result is always null; onPostExecute relies on fileExtension instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(notificationManager!=null){
				notificationManager.cancel(((Integer) wwsMap.get(fileName)).intValue());
				wwsMap.remove(fileName);
			}
			// Dropping the entry lets a later request for the same name start a new task.
			if(threadLocalMap!=null){
				threadLocalMap.remove(fileName + ".apk");
			}
			// 显示一个安装窗口
			if (fileExtension != null) {
				if ("apk".equals(fileExtension)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Hands the finished file to the system package installer.
					intent.setDataAndType(Uri.fromFile(downloadFile),
							"application/vnd.android.package-archive");
					startActivity(intent);
				} 
			}
		}
	}

	private class refreshRunnable implements Runnable {

		private String refreshUrl;

		public refreshRunnable(String failingUrl) {
			refreshUrl = failingUrl;
		}

		@Override
		public void run() {
			// The WebView is detached so the retry panel shows alone; the button reloads the
			// failing URL.
			webRelativeLayout.removeView(myWebView);
			refreshLinearLayout.setVisibility(View.VISIBLE);
			refreshButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View refresh_view) {
					// addView throws if the view already has a parent, so it is re-attached only
					// when detached.
					if (myWebView.getParent() == null) {
						webRelativeLayout.addView(myWebView);
					}
					myWebView.loadUrl(refreshUrl);
				}
			});
		}
	}

}
