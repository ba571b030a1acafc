/*
 * Runs the SDK end to end from a plain main: the ids go into system properties, then JUnit runs
 * this class under Robolectric, which supplies the Android runtime. One test method drives
 * everything in order on a single empty activity: a banner, an interstitial whose listener shows
 * it on receipt, then both mediation adapters with Host listeners. After each request the main
 * looper is drained so queued page loads and callbacks run before anything is printed. Each
 * started TWMAdViewActivity is built by hand from the intent it was asked for.
 */
package com.ixvinix.pt.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.ixvinix.pt.adp.view.TWMAdView;
import com.ixvinix.pt.adp.view.TWMAdViewActivity;
import com.ixvinix.pt.adp.view.TWMAdViewInterstitial;
import com.ixvinix.pt.adp.view.TWMAdViewListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the SDK as an app and an AdMob mediation host do, with Robolectric as the Android host:
 * a banner, an interstitial, then the two mediation adapters made by class name.
 * Arguments: [slotId [vendorId]].
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {

	public static void main(String[] args) {
		// The properties must be set before JUnit creates the test instance, because the fields
		// slotId and vendorId read them when the instance is constructed.
		System.setProperty("example.slotId", args.length > 0 ? args[0] : "demo-slot");
		System.setProperty("example.vendorId", args.length > 1 ? args[1] : "demo-vendor");
		// runClasses honours @RunWith, so the test runs under RobolectricTestRunner and gets an
		// Android environment without a device.
		Result result = JUnitCore.runClasses(AdExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Exits 0 only when every test passed, and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Read once per instance; if the class is run by a test runner rather than main, nothing sets
	 * these properties and both are null.
	 */
	private final String slotId = System.getProperty("example.slotId");
	private final String vendorId = System.getProperty("example.vendorId");
	private Activity activity;
	/**
	 * A field rather than a local, because the anonymous interstitialListener calls show() on it.
	 */
	private TWMAdViewInterstitial interstitial;
	private CustomEventBanner mediationBanner;
	private CustomEventInterstitial mediationInterstitial;

	/** Prints each event of a TWMAdView or TWMAdViewInterstitial. */
	private class PrintingListener implements TWMAdViewListener {
		private final String name;

		PrintingListener(String name) {
			this.name = name;
		}

		@Override
		public void onReceiveAd(View view) {
			System.out.println(name + ": onReceiveAd");
		}

		@Override
		public void onFailedToReceiveAd(View view) {
			System.out.println(name + ": onFailedToReceiveAd");
		}
	}

	/** The mediation host's listeners: print each callback. */
	private final class Host implements CustomEventBannerListener, CustomEventInterstitialListener {
		private final String name;

		Host(String name) {
			this.name = name;
		}

		/**
		 * Banner callback: this assumes the view already has layout params, as the adapter's
		 * banner view does in the tests.
		 */
		public void onReceivedAd(View view) {
			System.out.println(name + ": onReceivedAd(" + view.getClass().getSimpleName() + " "
				+ view.getLayoutParams().width + "x" + view.getLayoutParams().height + ")");
		}

		/**
		 * The no-argument form is the interstitial's receipt callback.
		 */
		public void onReceivedAd() {
			System.out.println(name + ": onReceivedAd");
		}

		public void onFailedToReceiveAd() {
			System.out.println(name + ": onFailedToReceiveAd");
		}

		public void onClick() {
			System.out.println(name + ": onClick");
		}

		public void onPresentScreen() {
			System.out.println(name + ": onPresentScreen");
		}

		public void onDismissScreen() {
			System.out.println(name + ": onDismissScreen");
		}

		public void onLeaveApplication() {
			System.out.println(name + ": onLeaveApplication");
		}
	}

	private final PrintingListener bannerListener = new PrintingListener("banner");
	/** Shows the interstitial once it is received. */
	private final PrintingListener interstitialListener = new PrintingListener("interstitial") {
		@Override
		public void onReceiveAd(View view) {
			super.onReceiveAd(view);
			interstitial.show();
		}
	};
	private final Host bannerHost = new Host("mediation banner");
	private final Host interstitialHost = new Host("mediation interstitial");

	/**
	 * Runs every task now queued on the main looper, so callbacks posted by the SDK happen only
	 * when this is called.
	 */
	private static void runLooper() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String loadedUrl(TWMAdView adView) {
		// Child 0 of a TWMAdView is its WebView; the shadow gives the last URL passed to loadUrl,
		// or null if none was.
		return shadowOf((WebView) adView.getChildAt(0)).getLastLoadedUrl();
	}

	/** Starts the TWMAdViewActivity that was asked for and prints what it shows. */
	private void startAdScreen(String by) {
		// Pops the oldest intent started from the activity; if nothing was started it is null and
		// the next line throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		System.out.println(by + " asked for " + intent.getComponent().getShortClassName() + " with slotId="
			+ intent.getStringExtra("slotId") + ", vendorId=" + intent.getStringExtra("vendorId"));
		// show() only records the intent, because Robolectric launches nothing by itself, so the
		// screen is built here from that intent.
		TWMAdViewActivity screen = Robolectric.buildActivity(TWMAdViewActivity.class, intent).setup().get();
		runLooper();
		// Walks content, then its root layout, then the frame whose child 0 is the TWMAdView; the
		// close bar sits beside it at index 1.
		ViewGroup frame = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		TWMAdView adView = (TWMAdView) frame.getChildAt(0);
		System.out.println(screen.getLocalClassName() + " shows a TWMAdView " + adView.getWidth() + "x"
			+ adView.getHeight() + " under a close button, loading " + loadedUrl(adView));
	}

	@Test
	public void run() throws Exception {
		System.out.println("slotId=" + slotId + ", vendorId=" + vendorId);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		System.out.println("opened " + activity.getLocalClassName());

		TWMAdView banner = new TWMAdView(activity);
		activity.setContentView(banner);
		banner.setTWMAdViewListener(bannerListener);
		banner.activeAd(slotId, vendorId, true, TWMAdView.AdSize.BANNER_640x100);
		runLooper();
		System.out.println("banner: " + banner.getWidth() + "x" + banner.getHeight() + ", loaded " + loadedUrl(banner));

		interstitial = new TWMAdViewInterstitial(activity);
		interstitial.setTWMAdViewListener(interstitialListener);
		interstitial.activeAd(slotId, vendorId, true);
		runLooper();
		startAdScreen("interstitial");

		// Built by class name with the no-argument constructor, as a mediation host builds a
		// custom event.
		mediationBanner = (CustomEventBanner) Class.forName("com.ixvinix.pt.adp.mediation.TAMediaBanner")
			.getDeclaredConstructor().newInstance();
		// The adapter takes the label (the third argument) as the vendor id and the server
		// parameter as the slot id; IAB_MRECT becomes a 300x250 view.
		mediationBanner.requestBannerAd(bannerHost, activity, vendorId, slotId, AdSize.IAB_MRECT,
			new MediationAdRequest(), null);
		runLooper();

		mediationInterstitial = (CustomEventInterstitial) Class.forName(
			"com.ixvinix.pt.adp.mediation.TAMediaInterstitial").getDeclaredConstructor().newInstance();
		mediationInterstitial.requestInterstitialAd(interstitialHost, activity, vendorId, slotId,
			new MediationAdRequest(), null);
		runLooper();
		// Starts the ad screen from the activity given to requestInterstitialAd, which
		// startAdScreen then reads back.
		mediationInterstitial.showInterstitial();
		startAdScreen("mediation interstitial");

		// After destroy the adapters pass no further callbacks to the host.
		mediationBanner.destroy();
		mediationInterstitial.destroy();
	}
}
