/*
 * Tests TWMAdView's banner path. activeAd builds a query URL for the ad page from the slot,
 * vendor, test flag, format, screen and device data, and loads it in the child WebView. It then
 * reports the outcome to the listener and sizes the view from the format. Format strings must be
 * WxH with numeric parts. A missing network gives onFailedToReceiveAd.
 */
package com.ixvinix.pt.adp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TWMAdViewTest {

	private Activity activity;
	private TWMAdView adView;
	private final RecordingListener listener = new RecordingListener();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		adView = new TWMAdView(activity);
		adView.setTWMAdViewListener(listener);
	}

	/**
	 * Idles first so the load queued by activeAd has run; the result is null when nothing was
	 * loaded.
	 */
	private String loadedUrl() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) adView.getChildAt(0)).getLastLoadedUrl();
	}

	@Test
	public void bannerLoadsTheAdAndTakesItsFormatSize() throws Exception {
		adView.activeAd("slot1", "vendor1", true, TWMAdView.AdSize.BANNER_300x250);
		String url = loadedUrl();

		assertEquals(Arrays.asList("onReceiveAd"), listener.events);
		assertTrue(url, url.startsWith("http://agent.tamedia.com.tw/rmadp/g/jsp/android-v5.jsp?"));
		for (String param : new String[] { "slotSubId=slot1", "venderId=vendor1", "testFlag=1",
				"adFormat=300x250", "screenWidth=320", "screenHeight=470" }) {
			assertTrue(url, url.contains(param));
		}
		// The URI constructor throws URISyntaxException on raw characters such as the spaces in a
		// user agent, so this passes only if every value is encoded.
		new URI(url); // well formed: each value is encoded
		WebView webView = (WebView) adView.getChildAt(0);
		// getQueryParameter decodes the value, so deviceModel must equal the WebView's user agent
		// exactly.
		assertEquals(webView.getSettings().getUserAgentString(), Uri.parse(url).getQueryParameter("deviceModel"));
		assertEquals(300, adView.getLayoutParams().width);
		assertEquals(250, adView.getLayoutParams().height);
		// The WebView child takes the format's height too.
		assertEquals(250, adView.getChildAt(0).getLayoutParams().height);
	}

	@Test
	public void aFormatThatIsNotWxHIsRefusedAndNothingLoads() {
		for (String format : new String[] { "640-100", "640x100x1", "640xabc" }) {
			// The string overload takes the test flag as "0"; each refused format logs one error
			// under the tag "TWMAdView" and starts no load and no callback.
			adView.activeAd("slot1", "vendor1", "0", format);
		}

		assertNull(loadedUrl());
		assertEquals(Collections.emptyList(), listener.events);
		assertEquals(3, ShadowLog.getLogsForTag("TWMAdView").stream()
				.filter(log -> log.type == Log.ERROR).count());
	}

	@Test
	public void noNetworkOrAFailedPageGivesOnFailedToReceiveAd() {
		ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first request is made while a network exists, so its URL is loaded; the network is
		// cleared before the looper runs, and that request still ends in onFailedToReceiveAd.
		adView.activeAd("slot1", "vendor1", false, TWMAdView.AdSize.BANNER_728x90);
		shadowOf(conn).setActiveNetworkInfo(null);
		String url = loadedUrl();
		assertTrue(url, url.contains("testFlag=0"));

		// With no network this request loads nothing new, as the unchanged URL shows. Its failure
		// is recorded before any idle, so it is reported at once.
		adView.activeAd("slot1", "vendor1", false, TWMAdView.AdSize.BANNER_728x90);
		assertEquals(Arrays.asList("onFailedToReceiveAd", "onFailedToReceiveAd"), listener.events);
		assertEquals(url, loadedUrl());
	}

	@Test
	public void banner640x100StretchesOnlyOnScreensUpTo720Wide() {
		adView.activeAd("slot1", "vendor1", false, TWMAdView.AdSize.BANNER_640x100);
		loadedUrl();
		// On the default screen 640x100 becomes MATCH_PARENT wide and 50 high, half the format's
		// height.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, adView.getLayoutParams().width);
		assertEquals(50, adView.getLayoutParams().height);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	public void banner640x100KeepsItsSizeOnWiderScreens() {
		adView.activeAd("slot1", "vendor1", false, TWMAdView.AdSize.BANNER_640x100);
		loadedUrl();
		assertEquals(640, adView.getLayoutParams().width);
		assertEquals(100, adView.getLayoutParams().height);
	}
}
