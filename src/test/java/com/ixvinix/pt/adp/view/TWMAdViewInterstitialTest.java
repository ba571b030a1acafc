/*
 * Follows a TWMAdViewInterstitial from load to display. activeAd preloads and reports onReceiveAd.
 * show then starts TWMAdViewActivity with the ids and test flag as string extras, and that screen
 * builds its own TWMAdView next to a close bar. The second test checks that the screen finishes at
 * once when slotId or vendorId is missing.
 */
package com.ixvinix.pt.adp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TWMAdViewInterstitialTest {

	@Test
	public void interstitialLoadsAndShowsTheAdUnderACloseButton() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecordingListener listener = new RecordingListener();
		TWMAdViewInterstitial interstitial = new TWMAdViewInterstitial(activity);
		interstitial.setTWMAdViewListener(listener);
		// Collections before the load and before show check that the interstitial and its listener
		// survive without extra references.
		System.gc();
		interstitial.activeAd("slot1", "vendor1", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("onReceiveAd"), listener.events);
		System.gc();

		interstitial.show();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TWMAdViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("slot1", intent.getStringExtra("slotId"));
		assertEquals("vendor1", intent.getStringExtra("vendorId"));
		// The test flag travels as the string "true", not as a boolean extra.
		assertEquals("true", intent.getStringExtra("isTest"));

		TWMAdViewActivity screen = Robolectric.buildActivity(TWMAdViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup frame = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		frame = (ViewGroup) frame.getChildAt(0);
		TWMAdView adView = (TWMAdView) frame.getChildAt(0);
		String url = shadowOf((WebView) adView.getChildAt(0)).getLastLoadedUrl();
		// The interstitial page URL carries no adFormat, and the true test flag appears as
		// testFlag=1.
		assertTrue(url, url.contains("slotSubId=slot1") && url.contains("venderId=vendor1")
				&& url.contains("testFlag=1") && !url.contains("adFormat"));
		assertEquals(320, adView.getLayoutParams().width);
		assertEquals(470, adView.getLayoutParams().height);

		// Index 1 of the frame is the close bar, and its child 0 is the button whose click
		// finishes the screen.
		ViewGroup closeBar = (ViewGroup) frame.getChildAt(1);
		assertFalse(screen.isFinishing());
		closeBar.getChildAt(0).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theAdScreenFinishesWithoutTheIds() {
		// With no extras at all, or with only slotId, the screen finishes during setup.
		assertTrue(Robolectric.buildActivity(TWMAdViewActivity.class).setup().get().isFinishing());
		Intent noVendor = new Intent().putExtra("slotId", "slot1");
		assertTrue(Robolectric.buildActivity(TWMAdViewActivity.class, noVendor).setup().get().isFinishing());
	}
}
