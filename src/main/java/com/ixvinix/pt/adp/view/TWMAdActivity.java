/*
 * Shows an ad address passed in the "_Url" extra, full screen and without a title bar. onStart
 * checks the address against a prefix list and a media-extension list. A match is handed to
 * another app through ACTION_VIEW with startActivityForResult, and onActivityResult closes this
 * screen when that app returns. Any other address goes into a WebView with a square close button
 * over its top-right corner; onResume loads it once, and links tapped in the page go through the
 * same check. onPause, when the activity is finishing, tears down the WebView and drops every view
 * reference.
 */
package com.ixvinix.pt.adp.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvinix.pt.util.Log;

@SuppressLint("SetJavaScriptEnabled")
public class TWMAdActivity extends Activity {

	/**
	 * WebView whose only change is that an exception thrown while handling a touch is logged, and
	 * the touch is then reported as not handled (false) instead of being propagated.
	 */
	private class ClickWebView extends WebView {

		public ClickWebView(Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean flag = false;

			try {
				flag = super.onTouchEvent(event);
			} catch (Exception e) {
				Log.d(TAG, e.getMessage(), e);
			}

			return flag;
		}
	}

	/**
	 * Views built once in onStart; a non-null _root marks the layout as built, and onPause nulls
	 * all of these when the activity finishes.
	 */
	private RelativeLayout _root = null;
	private ClickWebView _webview = null;
	private FrameLayout _frame = null;
	private LinearLayout _ll = null;
	private Button btn = null;

    /**
     * Read from the "_Url" extra in onStart; onResume loads it into the WebView.
     */
    private String uriString = null;

	/**
	 * Matched with a case-sensitive startsWith against the raw address; a match sends the address
	 * to an external app instead of the WebView.
	 */
	private static final String[] _whiteList = { 
			"market://",
			"http://www.tamedia.com.tw/ad",
			"http://www.tamedia.net.tw/ad",
			"http://itunes.apple.com", 
			"http://www.youtube.com",
			"http://m.youtube.com",
			"http://m.market.match.net.tw",
			"tel:",
			"https://maps.google.com",
			"http://maps.google.com"
			};

	/**
	 * Matched with endsWith against the lower-cased address, so a link ending in ".MP4" also
	 * matches ".mp4" and is handed to an external viewer.
	 */
	private static final String[] _whiteextension = { 
			".3gp", ".mp4", ".mov", "m4v", ".flv", ".avi", ".wmv", ".rm", ".mp3" }; // 视频及音频文件格式

	private static final String TAG = "TWMAdActivity";

	@Override
	public void onBackPressed() {
		// Back first steps through the page history. It closes the activity only when there is no
		// history, or no WebView, as on the hand-off path.
		if (_webview != null) {
			if (_webview.canGoBack()) {
				_webview.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		Log.d(TAG, "onActivityResult invoked!!");
		
		super.onActivityResult(requestCode, resultCode, data);

		// Reached when an app started by onStart or by a tapped link returns; the ad has been
		// handed off, so this screen closes too. Both paths use request code 0.
		finish();
	}
	
	private final static float RATIO_OF_CLOSE_BUTTON_FIT_SCREEN = 0.1f;
	
	private final static int MIN_CLOSE_BUTTON_SIZE = 36;
	
	/**
	 * Side length of the close button: 10% of the shorter screen side in pixels, never below 36.
	 * For example, 1080x1920 gives 108, while 320x480 gives 32, which is raised to 36.
	 */
	private int calculateSquareButtonSize() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();

		int size = 0;
		
		if (displayWidth > displayHeight) {
			size = (int) (displayHeight * RATIO_OF_CLOSE_BUTTON_FIT_SCREEN);
		} else {
			size = (int) (displayWidth * RATIO_OF_CLOSE_BUTTON_FIT_SCREEN);
		}
		
		if (size < MIN_CLOSE_BUTTON_SIZE) {
			size = MIN_CLOSE_BUTTON_SIZE;
		}
		
		return size;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// built once: a restart keeps the page and does not leave for the white-listed app again
		if (_root != null) {
			return;
		}

		// -- add the button
		_ll = new LinearLayout(this);
		// The row spans the full width and is exactly one button tall; right gravity puts the
		// button in the top-right corner.
		_ll.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, calculateSquareButtonSize()));
		_ll.setGravity(Gravity.RIGHT);

		btn = new Button(this) {

			// keep the close button square
			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				// Measuring with the height spec for both dimensions makes the width equal the row
				// height, so the button stays square.
				super.onMeasure(heightMeasureSpec, heightMeasureSpec);
			}
		};
		btn.setBackgroundResource(android.R.drawable.ic_delete);
		btn.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		_ll.addView(btn);

		// -- add the frame container
		_frame = new FrameLayout(this);
		_frame.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.RIGHT));

		// -- main container
		_root = new RelativeLayout(this);
		uriString = getIntent().getStringExtra("_Url");
		
		Log.d(TAG, "_Url : " + uriString);

		// --- check valid.
		boolean _flag = isWhiteList(uriString);
		Log.d(TAG, "is white list(check1) ? " + _flag);
		// On the hand-off path no content view is set and _webview stays null, so onResume loads
		// nothing and back simply closes the activity.
		if (_flag) {
			// 利用intent 來開相關app
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uriString));
			// Started for a result so that onActivityResult can close this activity when the other
			// app returns.
			startActivityForResult(intent, 0);
		} else {

			_root.setBackgroundDrawable(null);
			_root.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			_webview = new ClickWebView(this);

			WebSettings s = _webview.getSettings();

			// JavaScript stays on for the ad page, file access is off, and caching is disabled, so
			// every load comes from the network.
			s.setJavaScriptEnabled(true);
			s.setAllowFileAccess(false);
			s.setCacheMode(WebSettings.LOAD_NO_CACHE);
			Log.d(TAG, "webview.UA : " + s.getUserAgentString());
			s.setPluginsEnabled(true);

			_webview.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					//將target相關的網站用跳出方式開啟
					boolean flag = isWhiteList(url);
					Log.d(TAG, "is white list(check2) ? " + flag);
					
					// Returning true consumes the tap so the WebView does not load a hand-off
					// address itself. Any other address falls through to the default handling and
					// loads in place.
					if(flag){
						// 利用intent 來開相關app
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivityForResult(intent, 0);
						
						return true;
					}
					
					return super.shouldOverrideUrlLoading(view, url);
					
				}
				
				
			});

			// The WebView is added before the button row, so the FrameLayout draws the button on
			// top of the page.
			_frame.addView(_webview);

			_frame.addView(_ll);

			_root.addView(_frame);

			setContentView(_root);
		}
	}
	
	/**
	 * Returns true when the address starts with any listed prefix, or its lower-cased form ends
	 * with any listed extension; the first match returns. For example, "tel:123" matches a prefix,
	 * and a link ending in ".MP4" matches ".mp4".
	 */
	private boolean isWhiteList(String url) {
		String extStrCompare = url.toLowerCase();

		Log.d(TAG, "isWhiteList.url : " + url);
		
		boolean flag = false; // true 表示網址本身對應的外部app載入
		// 判斷是否為外部app。
		for (String item : _whiteList) {
			Log.d(TAG, "white-list item : " + item);
			flag = url.startsWith(item);
			Log.d(TAG, "flag ? " + flag);

			if (flag) {
				return true;
			}
		}

		for (String item : _whiteextension) {
			Log.d(TAG, "file extension item : " + item);
			boolean flag2 = extStrCompare.endsWith(item);
			Log.d(TAG, "flag2 ? " + flag2);
			if (flag2) {
				return true;

			}
		}

		return false;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// getUrl is null only before the first load, so the address is loaded once; later resumes
		// keep the page the user has reached.
		if (_webview != null && _webview.getUrl() == null) {
			_webview.loadUrl(uriString);
		}
	}

	@Override
	protected void onPause() {
		
		Log.d(TAG, "onPause invoked!!");
		
		super.onPause();

		// Cleanup runs only when the activity is really closing, not on an ordinary pause. The
		// WebView is removed from its frame before destroy, and the view fields are then nulled.
		if (isFinishing()) {
			Log.d(TAG, "isFinishing");

			if (_webview != null) {
				_webview.clearAnimation();
				_webview.clearCache(true);
				_webview.clearDisappearingChildren();
				_webview.clearHistory();
				_webview.clearMatches();
				_webview.clearSslPreferences();
				_webview.clearView();
				_webview.freeMemory();
				_frame.removeView(_webview);
				_webview.destroy();

				_webview = null;
			}

			if (btn != null) {
				btn = null;
			}

			if (_ll != null) {
				_ll = null;
			}

			if (_frame != null) {
				_frame = null;
			}

			if (_root != null) {
				_root = null;
			}
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop invoked!!");
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy invoked!!");
		super.onDestroy();

	}
}
