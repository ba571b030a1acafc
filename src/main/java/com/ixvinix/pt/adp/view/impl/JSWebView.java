/*
 * Shows ads in a WebView and builds the query string used to request them. Construction registers
 * a JavaScript bridge under the name "android" and a WebViewClientBase, then reads location,
 * device, network and screen data into a sorted parameter map. loadUrl merges per-request values
 * into that map and loads the base URL with the map appended as a query. When the page script
 * calls the bridge's onloadFinish, onPageFinished resizes the view and posts a receive event to
 * the external TWMAdViewListener. Load errors reported by the client reach that listener through
 * onFailedToReceiveAd.
 */
package com.ixvinix.pt.adp.view.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ixvinix.pt.adp.view.TWMAdViewListener;
import com.ixvinix.pt.util.Log;
import com.ixvinix.pt.util.location.LocationHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * These viewer provides a generic web component definition which can be used
 * for displaying ads and communicating with ads server through prepared web
 * service parameters and enhanced JavaScript function groups.
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class JSWebView extends WebView implements JSExecutingListener, TWMAdViewListener {

	/** The Constant JS_FUNCTION_GROUP. */
	private static final String JS_FUNCTION_GROUP = "android";

	private static final String CHARSET_UTF8 = "UTF-8";

	/** The Constant TAG. */
	private static final String TAG = JSWebView.class.getSimpleName();

	/** The is interstitial. */
	private boolean isInterstitial = false;

	/**
	 * Display size in pixels, set from the default display during construction and -1 before that.
	 * It is sent as screenWidth and screenHeight and used as the interstitial layout size.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;

	/** The is ready to pop event. */
	private boolean isReadyToPopEvent = false;

	/**
	 * Base URL of the last request; the query string is appended to it when the page is loaded.
	 */
	private String previousUrl = "";
	/**
	 * Banner size parsed from the adSize argument of the five-argument loadUrl. It stays -1 until
	 * such a call, and -1 as a LayoutParams dimension equals MATCH_PARENT.
	 */
	private int formatWidth = -1;
	private int formatHeight = -1;

	/**
	 * Bound to the Looper of the thread that constructs the view, so posted receive events run on
	 * that thread.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Held weakly so the view does not keep the context alive; init and its helpers read it while
	 * the constructor's argument is still referenced.
	 */
	private WeakReference<Context> contextRef = null;
	private TWMAdViewListener twmAdViewListener = null;
	/**
	 * The TreeMap orders keys alphabetically, so the query lists parameters in sorted order, and a
	 * later put for the same key replaces the earlier value.
	 */
	private Map<String, String> webParam = new TreeMap<String, String>();
	/**
	 * Base64 form of "longitude|latitude|accuracy", or null until a location has been read.
	 */
	private String currentLocationStr = null;
	private boolean hasWindow = false;

	/**
	 * Initialing for WebView.
	 */
	private void init() {
		// Location is read before buildWebParams so that the cLoc parameter can already hold a
		// value. The bridge goes in before any page loads so that scripts can call
		// android.onloadFinish() and android.getLocation().
		this.hasWindow = true;
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// This view is passed both as the page-finished listener and as the view whose location
		// the bridge reports.
		addJavascriptInterface(new JSWebViewExecutor(contextRef.get(), this, this), JS_FUNCTION_GROUP);
		WebViewClientBase wvcb = new WebViewClientBase();
		this.setWebViewClient(wvcb);
		// With this view as listener, every page finish comes back to onReceiveAd and every load
		// error comes back to onFailedToReceiveAd.
		wvcb.setListener(this);
		// Location update
		this.initLocation();
		this.updateLocation();

		// stores parameters for fetching ads
		this.buildWebParams();

		// update screen size values
		this.updateScreenSize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebView#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// JavaScript runs only while the window has focus
		if (hasWindowFocus) {
			this.getSettings().setJavaScriptEnabled(true);
			this.hasWindow = true;
			Log.d(TAG, "onWindowFocusChanged(TRUE) invoked");
		} else {
			// Turning scripting off also stops page scripts from calling the bridge until focus
			// returns.
			this.getSettings().setJavaScriptEnabled(false);
			this.hasWindow = false;
			Log.d(TAG, "onWindowFocusChanged(FALSE) invoked");
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}

	/**
	 * Update screen size.
	 */
	private void updateScreenSize() {
		// Raw display pixels, not density-independent units, so interstitial layouts fill the
		// physical screen.
		WindowManager wm = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
	}

	/**
	 * Instantiates a new jS web view.
	 * 
	 * @param context
	 *            the context
	 */
	public JSWebView(Context context) {
		super(context);
		// The context reference has to be in place before init, because init and every helper it
		// calls dereference it.
		this.contextRef = new WeakReference<Context>(context);
		init();
	}

	/**
	 * Instantiates a new jS web view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public JSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.contextRef = new WeakReference<Context>(context);
		init();
	}

	/**
	 * Instantiates a new jS web view.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public JSWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.contextRef = new WeakReference<Context>(context);
		init();
	}

	/**
	 * Sets the TWM adview listener.
	 * 
	 * @param twmAdViewListener
	 *            the new TWM adview listener
	 */
	public void setTWMAdViewListener(TWMAdViewListener twmAdViewListener) {
		// The field is read only when a receive event runs or a failure arrives, so a listener set
		// after loadUrl still gets the events. While it is null, events are logged and dropped.
		this.twmAdViewListener = twmAdViewListener;
	}

	/**
	 * This method will be triggered when received an ad in WebView level.
	 * 
	 * @param twmAdView
	 *            the twm ad view
	 */
	public void onReceiveAd(View twmAdView) {
		// WebViewClientBase calls this on every page finish and it only logs. The external
		// listener is notified from onPageFinished, which the page script triggers, not from here.
		if (!isReadyToPopEvent) {
			Log.d(TAG, "onReceiveAd (internel)");
		} else {
			Log.d(TAG, "onReceiveAd (internel+external)");
		}
	}

	/**
	 * This method will be triggered when failed to receive ad from ad server.
	 * 
	 * @param twmAdView
	 *            the twm ad view
	 */
	public void onFailedToReceiveAd(View twmAdView) {
		Log.d(TAG, "onFailedToReceiveAd invoked!!");
		// The failure is forwarded with this view as the argument; with no listener set it returns
		// after logging.
		if (twmAdViewListener == null) {
			Log.d(TAG, "onFailedToReceiveAd invoked(2)");
			return;
		}
		Log.d(TAG, "onFailedToReceiveAd invoked(3)");
		twmAdViewListener.onFailedToReceiveAd(this);
	}

	/**
	 * As an inner class it reads the outer twmAdViewListener when it runs, not when it is posted.
	 */
	private class PopEventRunnable implements Runnable {

		private WeakReference<JSWebView> jsWebViewRef = null;

		public PopEventRunnable(JSWebView jsWebView) {
			// Weak so a queued event does not keep the view alive. If the view was collected
			// first, the listener receives null.
			jsWebViewRef = new WeakReference<JSWebView>(jsWebView);
		}

		@Override
		public void run() {
			if (twmAdViewListener == null) {
				Log.d(TAG, "Sending onReceive() event failed: twmAdViewListener = null");
				return;
			}
			twmAdViewListener.onReceiveAd(jsWebViewRef.get());
			Log.d(TAG, "Sending onReceive() event success.");
		}

	}

	/**
	 * To pop this view to the listener. Passes the instance of this
	 * {@code twmAdView}.
	 */
	private void popTWMAdViewListenerOnReceive() {
		Log.d(TAG, "Sending onReceive() event");
		// Posting defers the listener call until the handler thread reaches this message, after
		// onPageFinished has returned.
		mHandler.post(new PopEventRunnable(this));
	}

	/**
	 * Load url.
	 * 
	 * @param baseUrl
	 *            the base url
	 * @param slot
	 *            the slot
	 * @param vendorId
	 *            the vendor id
	 * @param isTestMode
	 *            the is test mode
	 * @param adSize
	 *            the ad size
	 */
	public void loadUrl(String baseUrl, String slot, String vendorId, String isTestMode, String adSize) {
		// adSize must be "WIDTHxHEIGHT". For example, "320x50" stores adFormat=320x50, formatWidth
		// 320 and formatHeight 50. A non-numeric part throws NumberFormatException, and a value
		// with no "x" throws ArrayIndexOutOfBoundsException, both before anything loads.
		this.updateWebParam(PARAM_AD_FORMAT, adSize);
		String[] sizeParts = adSize.split("x");
		formatWidth = Integer.parseInt(sizeParts[0]);
		formatHeight = Integer.parseInt(sizeParts[1]);
		this.loadUrl(baseUrl, slot, vendorId, isTestMode);
	}

	/**
	 * Load url.
	 * 
	 * @param baseUrl
	 *            the base url
	 * @param slot
	 *            the slot
	 * @param vendorId
	 *            the vendor id
	 * @param isTestMode
	 *            the is test mode
	 */
	public void loadUrl(String baseUrl, String slot, String vendorId, String isTestMode) {
		// refresh location parameter
		this.updateWebParam(PARAM_C_LOC, this.getCurrentLocationStr());

		// These values overwrite those of the previous request. A null is still stored and is
		// emitted as an empty "key=" pair.
		this.updateWebParam(PARAM_SLOT_SUB_ID, slot);
		this.updateWebParam(PARAM_VENDER_ID, vendorId);
		this.updateWebParam(PARAM_TEST_FLAG, isTestMode);

		previousUrl = baseUrl;
		Log.d(TAG, "load: " + previousUrl + this.getWebParam());
		loadUrl(previousUrl + this.getWebParam());
	}

	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
	}

	@Override
	public void onPageFinished() {
		// change screen size
		if (isInterstitial) {
			// The interstitial flag decides the layout each time a page signals that it has
			// finished.
			this.adjustLayoutInterstitial();
		} else {
			this.adjustLayoutBanner(formatWidth, formatHeight);
		}
		isReadyToPopEvent = true;
		// The external onReceiveAd is reached only from this path, once for each onloadFinish call
		// from the page.
		popTWMAdViewListenerOnReceive();
		isReadyToPopEvent = false;
	}

	/**
	 * Adjust layout interstitial.
	 */
	private void adjustLayoutInterstitial() {
		Log.d(TAG, "setLayout(richMedia): width: " + screenWidth + ", height: " + screenHeight);
		// The view takes the full display size as RelativeLayout parameters.
		this.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, screenHeight));
	}

	/**
	 * Adjust layout banner.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	private void adjustLayoutBanner(int width, int height) {
		// Block format hack
		if (width == 640 && height == 100) { // block format
			// A 640x100 format is scaled to the display width, keeping its aspect ratio. For
			// example, width 1080 gives 1080*100/640 = 168, because integer division truncates
			// 168.75.
			WindowManager wm = (WindowManager) contextRef.get().getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			width = d.getWidth();
			height = width * 100 / 640;
			Log.d(TAG, "setLayout(richMedia): width: " + width + ", height: " + height);
			this.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			return;
		}
		Log.d(TAG, "setLayout(richMedia): width: " + width + ", height: " + height);
		// Any other format is applied as raw pixels, including -1 if no size was ever parsed.
		this.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
	}

	/**
	 * Gets the web param.
	 * 
	 * @return the web param
	 */
	private String getWebParam() {
		StringBuilder res = new StringBuilder();
		for (String k : webParam.keySet()) {
			// The first pair is prefixed with "?" and each later pair with "&".
			if (res.length() <= 0) {
				res.append("?");
			} else {
				res.append("&");
			}
			res.append(k);
			res.append("=");
			String v = webParam.get(k);
			// Values are URL-encoded as UTF-8, so a space becomes "+" and the Base64 characters
			// "+", "/" and "=" become percent escapes.
			if (v != null) {
				try {
					res.append(URLEncoder.encode(v, CHARSET_UTF8));
				} catch (UnsupportedEncodingException e) {
					// If encoding fails, the key is still written with an empty value.
					Log.d(TAG, e.getMessage(), e);
				}
			}
		}

		// contain previous settings
		if (webParam.size() > 0) {
			// The screen size is not stored in the map, so it always comes last, unencoded, and is
			// left out when the map is empty, which makes the whole result "".
			res.append("&" + PARAM_SCREEN_WIDTH + "=" + screenWidth);
			res.append("&" + PARAM_SCREEN_HEIGHT + "=" + screenHeight);
		}

		return res.toString();
	}

	/**
	 * Update web param.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	protected void updateWebParam(String key, String value) {
		// Writes only the map; the change reaches the server on the next loadUrl.
		webParam.put(key, value);
	}

	/**
	 * Enable the view type of interstitial.
	 * 
	 * @param isInterstitial
	 *            true to lay the view out as an interstitial
	 */
	public void setIsInterstitial(boolean isInterstitial) {
		this.isInterstitial = isInterstitial;
		// Setting true resizes at once. Setting false keeps the current size until the next
		// onPageFinished applies the banner size.
		if (isInterstitial) {
			this.adjustLayoutInterstitial();
		}
	}

	/**
	 * Represents the instance of <code>LocationHelper</code>
	 */
	private LocationHelper locationHelper = null;

	/**
	 * Initialize the instance of <code>locationHelper</code>.
	 */
	private void initLocation() {
		// Only the network provider (priority 1) and the passive provider (priority 2) are
		// registered; GPS is not.
		locationHelper = new LocationHelper(contextRef.get());
		locationHelper.resetProvidersPriority();
		locationHelper.addPriority(LocationManager.NETWORK_PROVIDER, 1);
		locationHelper.addPriority(LocationManager.PASSIVE_PROVIDER, 2);
	}

	/**
	 * The last location that was accepted. detectDistance is true and not changed in this class,
	 * so every later fix is compared against the cache.
	 */
	private Location cacheLocation = null;
	private boolean detectDistance = true;

	/**
	 * Update location.
	 */
	protected void updateLocation() {
		Location lastKnownLocation = null;
		if (locationHelper == null) {
			return;
		}
		try {
			// A missing location permission surfaces as SecurityException; the method then returns
			// and keeps the previous location string.
			lastKnownLocation = locationHelper.getLastKnownLocationByTime();
		} catch (SecurityException e) {
			// ACCESS_COARSE_LOCATION permission needed.
			return;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return;
		}
		if (lastKnownLocation == null) {
			Log.d(TAG, "No last known location!!");
			return;
		}
		// The first fix sets only the string. The cLoc parameter picks it up in buildWebParams
		// during init and again on every loadUrl.
		if (cacheLocation == null) {
			cacheLocation = lastKnownLocation;
			setCurrentLocation(cacheLocation);
		} else {
			if (detectDistance) {
				float distance = cacheLocation.distanceTo(lastKnownLocation);
				Log.d(TAG, "Distance between cached and current location in meter is " + distance);
				// distanceTo gives meters, so 0 means the same spot and nothing is refreshed.
				if (distance <= 0) {
					return;
				}
			}
			cacheLocation = lastKnownLocation;
			setCurrentLocation(cacheLocation);
			// A moved fix is also written straight into the parameter map.
			this.updateWebParam(PARAM_C_LOC, this.getCurrentLocationStr());
		}
	}

	/**
	 * Sets the current location.
	 * 
	 * @param location
	 *            the new current location
	 */
	private void setCurrentLocation(Location location) {
		if (location == null) {
			return;
		}
		// For example, longitude 121.5, latitude 25.0 and accuracy 30.0 give "121.5|25.0|30.0",
		// which is then Base64-encoded on one line with NO_WRAP.
		currentLocationStr = location.getLongitude() + "|" + location.getLatitude() + "|" + location.getAccuracy();
		try {
			currentLocationStr = Base64.encodeToString(currentLocationStr.getBytes(CHARSET_UTF8), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is unavailable, the plain pipe-separated string is kept.
			Log.d(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Gets the current location str.
	 * 
	 * @return the current location str
	 */
	protected String getCurrentLocationStr() {
		// An unknown location becomes an empty string, so callers and the page never receive null.
		if (currentLocationStr == null) {
			return "";
		}
		return currentLocationStr;
	}

	private static final String MSG_ENCODING = "MD5";

	/**
	 * Builds the web parameters sent with ad requests.
	 */
	private void buildWebParams() {
		Context context = contextRef.get();
		// Once the context has been collected, no parameters are added at all.
		if (context == null) {
			return;
		}
		// deviceModel
		String deviceModel = this.getSettings().getUserAgentString();
		// The WebView user-agent string is sent under the deviceModel key.
		this.updateWebParam(PARAM_DEVICE_MODEL, deviceModel);

		// mobileNetwork
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getSimOperator gives the operator's MCC+MNC digits, or an empty string without a SIM.
		String networkType = manager.getSimOperator();
		this.updateWebParam(PARAM_MOBILE_NET_ID, networkType);

		// currentLocation
		this.updateWebParam(PARAM_C_LOC, this.getCurrentLocationStr());

		// language
		String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		this.updateWebParam(PARAM_LANGUAGE, language);

		// appName
		String appName = context.getPackageName();
		this.updateWebParam(PARAM_APP_NAME, appName);

		// networkType
		String sNetworkType = "";
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connMgr.getActiveNetworkInfo();
		// No active network leaves the value empty. Any type other than Wi-Fi ("0") or mobile
		// ("1") is also sent empty.
		if (network != null) {
			switch (network.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				sNetworkType = "0";
				break;
			case ConnectivityManager.TYPE_MOBILE:
				sNetworkType = "1";
				break;
			default:
				sNetworkType = "";
				break;
			}
		}
		this.updateWebParam(PARAM_NETWORK_TYPE, sNetworkType);

		// macAddress
		String macAddress = "";
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// A null address is stored as null and sent as "macAddress=". Otherwise, the colons are
		// removed and only the MD5 hex digest is sent.
		macAddress = wifiInfo.getMacAddress();
		if (macAddress != null) {
			macAddress = getMd5Hash(macAddress.replaceAll(":", ""));
		}
		this.updateWebParam(PARAM_MAC_ADDRESS, macAddress);
	}

	/**
	 * Convert input to a MD5 hash.
	 * 
	 * @param input
	 *            the input
	 * @return the md5 hash
	 */
	private String getMd5Hash(String input) {
		// Returns an empty string for null input or when MD5 is unavailable.
		String md5 = "";
		if (input == null) {
			return md5;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance(MSG_ENCODING);
			digest.update(input.getBytes());
			// Signum 1 makes the digest a positive number. Its hex form drops leading zeros, so a
			// digest starting with byte 0x0a yields 31 digits, and the loop pads it back to 32.
			BigInteger number = new BigInteger(1, digest.digest());
			md5 = number.toString(16);
			while (md5.length() < 32) {
				md5 = "0" + md5;
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e(MSG_ENCODING, e.getMessage());
		}
		return md5;
	}

	/**
	 * Query keys as the server receives them; screenWidth and screenHeight are appended separately
	 * by getWebParam.
	 */
	private static final String PARAM_SLOT_SUB_ID = "slotSubId";
	private static final String PARAM_VENDER_ID = "venderId";
	private static final String PARAM_TEST_FLAG = "testFlag";
	private static final String PARAM_AD_FORMAT = "adFormat";
	private static final String PARAM_DEVICE_MODEL = "deviceModel";
	private static final String PARAM_MOBILE_NET_ID = "mobileNetworkId";
	private static final String PARAM_C_LOC = "cLoc";
	private static final String PARAM_LANGUAGE = "language";
	private static final String PARAM_APP_NAME = "appName";
	private static final String PARAM_NETWORK_TYPE = "networkType";
	private static final String PARAM_MAC_ADDRESS = "macAddress";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_SCREEN_WIDTH = "screenWidth";
	private static final String PARAM_SCREEN_HEIGHT = "screenHeight";

}
