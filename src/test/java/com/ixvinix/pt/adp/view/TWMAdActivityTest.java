/*
 * Tests TWMAdActivity, which gets its target URL in the "_Url" extra. Market links and media files
 * are handed off by ACTION_VIEW and nothing is added to the content. Other URLs load into its
 * WebView, whose client keeps ordinary links and hands YouTube links off. Back goes through the
 * WebView history before finishing, and a restart neither relaunches nor rebuilds the page.
 */
package com.ixvinix.pt.adp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class TWMAdActivityTest {

	private static TWMAdActivity open(String url) {
		// setup() runs create, start and resume, so any hand-off done in onCreate has already
		// happened on return.
		return Robolectric.buildActivity(TWMAdActivity.class, new Intent().putExtra("_Url", url)).setup().get();
	}

	@Test
	public void whiteListedUrlsAndMediaFilesLeaveByActionView() {
		// The uppercase .MP4 checks that the media-file match ignores case.
		for (String url : new String[] { "market://details?id=com.example", "http://example.com/clip.MP4" }) {
			TWMAdActivity screen = open(url);
			Intent intent = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(url, intent.getDataString());
			assertEquals(0, ((ViewGroup) screen.findViewById(android.R.id.content)).getChildCount());
		}
	}

	@Test
	public void comingBackToTheAdScreenKeepsItsPageAndDoesNotLeaveAgain() {
		ActivityController<TWMAdActivity> market = Robolectric.buildActivity(TWMAdActivity.class,
				new Intent().putExtra("_Url", "market://details?id=com.example")).setup();
		// Pops the first hand-off, so the null checked after the restart means no second
		// ACTION_VIEW was started.
		shadowOf(market.get()).getNextStartedActivity();
		market.pause().stop().restart().start().resume();
		assertNull(shadowOf(market.get()).getNextStartedActivity());

		ActivityController<TWMAdActivity> landing = Robolectric.buildActivity(TWMAdActivity.class,
				new Intent().putExtra("_Url", "http://example.com/landing")).setup();
		View page = ((ViewGroup) landing.get().findViewById(android.R.id.content)).getChildAt(0);
		landing.pause().stop().restart().start().resume();
		// assertSame requires the very same WebView instance after the restart, not a rebuilt one.
		assertSame(page, ((ViewGroup) landing.get().findViewById(android.R.id.content)).getChildAt(0));
	}

	@Test
	public void theAdScreenKeepsOtherLinksAndGoesBackInItsHistory() {
		TWMAdActivity screen = open("http://example.com/landing");
		assertNull(shadowOf(screen).getNextStartedActivity());
		// Walks content, then its root layout, then the frame whose child 0 is the page's WebView.
		ViewGroup frame = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		WebView webView = (WebView) frame.getChildAt(0);
		ShadowWebView page = shadowOf(webView);

		// false lets the WebView load the link itself; true means the screen took the URL and
		// started an ACTION_VIEW for it.
		assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/next"));
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.youtube.com/watch?v=1"));
		assertEquals("http://www.youtube.com/watch?v=1", shadowOf(screen).getNextStartedActivity().getDataString());

		// The shadow fakes history: with a back entry, back calls goBack and keeps the screen;
		// without one, back finishes it.
		page.setCanGoBack(true);
		screen.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(screen.isFinishing());

		page.setCanGoBack(false);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}
}
