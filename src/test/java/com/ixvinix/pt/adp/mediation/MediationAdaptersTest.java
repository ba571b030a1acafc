/*
 * Drives TAMediaBanner and TAMediaInterstitial the way a mediation host does: each is built by
 * reflection and given a shared Host that records every callback name in order and keeps the
 * banner view. Every request passes "vendor1" as the label and "slot1" as the server parameter.
 * The tests then drain the main looper so the WebView load and the posted callbacks run. Finally
 * they check the recorded events and the URL the banner's WebView loaded.
 */
package com.ixvinix.pt.adp.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.ixvinix.pt.adp.view.TWMAdView;
import com.ixvinix.pt.adp.view.TWMAdViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The adapters as an AdMob mediation host runs them: made by class name, with its listeners. */
@RunWith(RobolectricTestRunner.class)
public class MediationAdaptersTest {

    /** The host's side: records each callback and keeps the banner view. */
    private static class Host implements CustomEventBannerListener, CustomEventInterstitialListener {
        final List<String> events = new ArrayList<String>();
        /**
         * The view from the last onReceivedAd(View), or null until a banner is received, so
         * bannerUrl throws before that.
         */
        View view;

        public void onReceivedAd(View view) { this.view = view; events.add("onReceivedAd"); }
        public void onReceivedAd() { events.add("onReceivedAd"); }
        public void onFailedToReceiveAd() { events.add("onFailedToReceiveAd"); }
        public void onClick() { events.add("onClick"); }
        public void onPresentScreen() { events.add("onPresentScreen"); }
        public void onDismissScreen() { events.add("onDismissScreen"); }
        public void onLeaveApplication() { events.add("onLeaveApplication"); }
    }

    private Activity activity;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list; banner and
     * interstitial events share it, so order is checked across both.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static Object make(String className) throws Exception {
        // Fails unless the class has a public no-argument constructor, which the host needs too.
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private CustomEventBanner requestBanner(AdSize size) throws Exception {
        CustomEventBanner banner = (CustomEventBanner) make("com.ixvinix.pt.adp.mediation.TAMediaBanner");
        banner.requestBannerAd(host, activity, "vendor1", "slot1", size, new MediationAdRequest(), null);
        return banner;
    }

    private CustomEventInterstitial requestInterstitial() throws Exception {
        CustomEventInterstitial interstitial = (CustomEventInterstitial) make("com.ixvinix.pt.adp.mediation.TAMediaInterstitial");
        interstitial.requestInterstitialAd(host, activity, "vendor1", "slot1", new MediationAdRequest(), null);
        return interstitial;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String bannerUrl() {
        return shadowOf((WebView) ((TWMAdView) host.view).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void bannerHandsTheHostTheTWMViewAt300x250() throws Exception {
        CustomEventBanner banner = requestBanner(AdSize.IAB_MRECT); // kept, as the host keeps it
        shadowOf(Looper.getMainLooper()).runOneTask(); // the page has loaded, its call is queued
        // A collection between the page load and delivery checks that the queued callback still
        // reaches the host while only this test holds the adapter.
        System.gc();
        idle();

        assertEquals(Arrays.asList("onReceivedAd"), host.events);
        // IAB_MRECT maps to a 300x250 TWM format, seen both in the layout params and in adFormat.
        assertEquals(300, host.view.getLayoutParams().width);
        assertEquals(250, host.view.getLayoutParams().height);
        String url = bannerUrl();
        assertTrue(url, url.contains("slotSubId=slot1") && url.contains("venderId=vendor1")
                && url.contains("adFormat=300x250"));
    }

    @Test
    public void interstitialIsReceivedAndShownInTheAdScreen() throws Exception {
        CustomEventInterstitial interstitial = requestInterstitial();
        // Collections before delivery and before show check that the interstitial keeps what it
        // needs reachable.
        System.gc();
        idle();
        assertEquals(Arrays.asList("onReceivedAd"), host.events);

        System.gc();
        interstitial.showInterstitial();
        // The intent was started from the activity passed to requestInterstitialAd.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TWMAdViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("slot1", intent.getStringExtra("slotId"));
        assertEquals("vendor1", intent.getStringExtra("vendorId"));
    }

    @Test
    public void sizesWithoutATWMFormatFallBack() throws Exception {
        // Sizes with no TWM format of their own fall back: BANNER loads 640x100 and
        // IAB_WIDE_SKYSCRAPER loads 110x700.
        requestBanner(AdSize.BANNER);
        idle();
        assertTrue(bannerUrl(), bannerUrl().contains("adFormat=640x100"));

        // host.view is replaced by this second banner, so bannerUrl now reads its WebView.
        requestBanner(AdSize.IAB_WIDE_SKYSCRAPER);
        idle();
        assertTrue(bannerUrl(), bannerUrl().contains("adFormat=110x700"));
    }

    @Test
    public void aFailedLoadGivesOnFailedToReceiveAd() throws Exception {
        ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network both adapters fail; after idle the banner's failure is recorded
        // before the interstitial's.
        shadowOf(conn).setActiveNetworkInfo(null);
        requestBanner(AdSize.IAB_MRECT);
        requestInterstitial();
        idle();
        assertEquals(Arrays.asList("onFailedToReceiveAd", "onFailedToReceiveAd"), host.events);
    }

    @Test
    public void screenEventsAreRelayedWithPresentAsClickThenPresent() throws Exception {
        TAMediaBanner banner = (TAMediaBanner) requestBanner(AdSize.IAB_MRECT);
        // The Ad argument can be null. A banner's present screen reaches the host as onClick
        // followed by onPresentScreen, while an interstitial's reaches it as onPresentScreen
        // alone.
        banner.onPresentScreen(null);
        banner.onDismissScreen(null);
        banner.onLeaveApplication(null);
        TAMediaInterstitial interstitial = (TAMediaInterstitial) requestInterstitial();
        interstitial.onPresentScreen(null);
        interstitial.onDismissScreen(null);
        interstitial.onLeaveApplication(null);

        assertEquals(Arrays.asList("onClick", "onPresentScreen", "onDismissScreen", "onLeaveApplication",
                "onPresentScreen", "onDismissScreen", "onLeaveApplication"), host.events);
    }

    @Test
    public void afterDestroyNoCallbackReachesTheHost() throws Exception {
        TAMediaBanner banner = (TAMediaBanner) requestBanner(AdSize.IAB_MRECT);
        TAMediaInterstitial interstitial = (TAMediaInterstitial) requestInterstitial();
        // Destroying before idle drops the loads' queued callbacks as well as later relayed screen
        // events, so the host hears nothing.
        banner.destroy();
        interstitial.destroy();
        idle();
        banner.onPresentScreen(null);
        interstitial.onDismissScreen(null);

        assertEquals(Collections.emptyList(), host.events);
    }
}
