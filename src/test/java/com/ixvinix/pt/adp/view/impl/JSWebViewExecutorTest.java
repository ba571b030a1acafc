/*
 * Calls the JSWebViewExecutor that TWMAdView registers on its WebView as the "android" JavaScript
 * interface, directly, as the ad page would. displayByType routes a URL: type "0" opens
 * TWMAdActivity, "1" starts ACTION_VIEW, a tel: URL dials whatever the type, and other types start
 * nothing. getLocation returns the Base64 of "longitude|latitude|accuracy" for the newest known
 * fix, and the same value goes into the banner URL as cLoc.
 */
package com.ixvinix.pt.adp.view.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixvinix.pt.adp.view.TWMAdActivity;
import com.ixvinix.pt.adp.view.TWMAdView;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the ad page calls on the "android" interface of a banner. */
@RunWith(RobolectricTestRunner.class)
public class JSWebViewExecutorTest {

	private Activity activity;
	private TWMAdView adView;
	private JSWebViewExecutor page;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new TWMAdView(activity);
		// The interface is registered when TWMAdView is constructed, before any ad is requested.
		page = (JSWebViewExecutor) shadowOf((WebView) adView.getChildAt(0)).getJavascriptInterface("android");
	}

	private Intent displayByType(String url, String type) {
		page.displayByType(url, type);
		// Idles so any work displayByType posts to the main looper has run before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void displayByTypeOpensTheAdScreenOrTheBrowser() {
		Intent intent = displayByType("http://example.com/landing", "0");
		// Type "0" opens TWMAdActivity, and the activity loads the URL in its own WebView.
		assertEquals(TWMAdActivity.class.getName(), intent.getComponent().getClassName());
		TWMAdActivity screen = Robolectric.buildActivity(TWMAdActivity.class, intent).setup().get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("http://example.com/landing", shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl());

		intent = displayByType("http://example.com/landing", "1");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/landing", intent.getDataString());
	}

	@Test
	public void telDialsAndOtherTypesDoNothing() {
		Intent intent = displayByType("tel:0800000123", "1");
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:0800000123", intent.getDataString());

		// null: no activity was started for types "2" and "x".
		assertNull(displayByType("http://example.com/landing", "2"));
		assertNull(displayByType("http://example.com/landing", "x"));
		// A tel: URL with an empty type still dials, so the tel: scheme is checked before the
		// type.
		assertEquals(Intent.ACTION_DIAL, displayByType("tel:0800000123", "").getAction());
	}

	private void knownLocation(double longitude, double latitude, float accuracy, long time) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAccuracy(accuracy);
		location.setTime(time);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	private static String base64(String text) {
		// NO_WRAP leaves out the trailing newline, so the value compares equal to what getLocation
		// returns.
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	@Test
	public void getLocationGivesTheNewestKnownLocationInBase64() {
		// With no known location the result is the empty string, not null.
		assertEquals("", page.getLocation());

		knownLocation(121.5, 25.05, 20f, 1000);
		// For example, 121.5, 25.05 and 20f give "121.5|25.05|20.0"; the float accuracy prints
		// with ".0".
		assertEquals(base64("121.5|25.05|20.0"), page.getLocation());
		adView.activeAd("slot1", "vendor1", false, TWMAdView.AdSize.BANNER_320x320);
		String url = shadowOf((WebView) adView.getChildAt(0)).getLastLoadedUrl();
		// getQueryParameter undoes the URL encoding, so cLoc must equal the Base64 value itself.
		assertEquals(base64("121.5|25.05|20.0"), Uri.parse(url).getQueryParameter("cLoc"));

		// A later fix on the same provider replaces the earlier one.
		knownLocation(121.6, 25.1, 5f, 2000);
		assertEquals(base64("121.6|25.1|5.0"), page.getLocation());
	}
}
