/*
 * Full-screen host for an interstitial ad. onCreate reads slotId, vendorId and isTest from the
 * extras that TWMAdViewInterstitial.show supplies. It creates a TWMAdView and starts its
 * interstitial load, then lays the view out with a square close button in the top-right corner. If
 * either id is missing, the activity finishes before any layout.
 */
package com.ixvinix.pt.adp.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvinix.pt.util.Log;

import java.lang.ref.WeakReference;

public class TWMAdViewActivity extends Activity {

	private static final String TAG = TWMAdViewActivity.class.getSimpleName();
	/**
	 * Held only weakly; once the view is added to the frame, the view hierarchy keeps it alive.
	 */
	private WeakReference<TWMAdView> twmAdViewRef = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// retrieveIntent both validates the extras and starts the ad load, so the load begins
		// before the view is attached to the window.
		if(!retrieveIntent()) {
			Log.e(TAG, "You should call activeAd() first");
			finish();
			return;
		}

		initInterstitialLayout();
	}

	private boolean retrieveIntent() {
		Intent intent = this.getIntent();
		Bundle params = intent.getExtras();

		if(params == null || !params.containsKey("slotId")) {
			Log.e(TAG, "missing slot id for interstitial");
			return false;
		}
		String slotId = params.getString("slotId");

		if(!params.containsKey("vendorId")) {
			Log.e(TAG, "missing vendor id for interstitial");
			return false;
		}
		String vendorId = params.getString("vendorId");

		boolean isTest = false;
		if(params.containsKey("isTest")) {
			// isTest arrives as a string ("true"/"false"); parseBoolean ignores case and yields
			// false for anything else, as it does when the key is absent.
			isTest = Boolean.parseBoolean(params.getString("isTest"));
		}

		TWMAdView twmAdView = new TWMAdView(this);
		twmAdViewRef = new WeakReference<TWMAdView>(twmAdView);
		twmAdView.activeAd(slotId, vendorId, isTest);

		return true;
	}

	private void initInterstitialLayout() {

		if(twmAdViewRef == null) {
			Log.e(TAG, "Missing TWMAdView for interstitial");
			return;
		}
		TWMAdView twmAdView = twmAdViewRef.get();
		if(twmAdView == null) {
			Log.e(TAG, "Missing TWMAdView for interstitial");
			return;
		}


		// requestWindowFeature must run before setContentView, which is why it sits here and
		// setContentView comes last.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( 
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 


		RelativeLayout root = new RelativeLayout(this);
		root.setBackgroundDrawable(null);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));



		FrameLayout frame = new FrameLayout(this);
		frame.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT, Gravity.RIGHT));
		
		// The ad view is added before the button row, so the button is drawn over the ad.
		frame.addView(twmAdView);

		LinearLayout ll = new LinearLayout(this);
		
		ll.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, calculateSquareButtonSize()));
		ll.setGravity(Gravity.RIGHT);
		
		Button btn = new Button(this) {

			// keep the close button square
			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				// Using the height spec for both dimensions keeps the button square at the row
				// height.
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
		ll.addView(btn);
		
		frame.addView(ll);

		root.addView(frame);

		setContentView(root);

	}

	private final static float RATIO_OF_CLOSE_BUTTON_FIT_SCREEN = 0.1f;
	private final static int MIN_CLOSE_BUTTON_SIZE = 36;
	
	/**
	 * Button side: 10% of the shorter screen side in pixels, at least 36. For example, 720x1280
	 * gives 72.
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult invoked!!");
		super.onActivityResult(requestCode, resultCode, data);
		// Any result delivered to this activity closes it.
		finish();
	}

}
