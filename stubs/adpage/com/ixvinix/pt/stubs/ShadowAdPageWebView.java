/*
 * Stand-in for the browser engine with the ad server's page in it, which cannot be had here:
 * Robolectric's WebView runs no script and calls no WebViewClient callback. Registered for every
 * Robolectric run in robolectric.properties. Once the main looper runs, a loaded URL ends as the
 * real page ends it: the page's script calls onloadFinish() on the JavaScript interface that the
 * view registered as "android", and the view's WebViewClient hears that the page finished. With
 * no connected network by then, the load fails instead.
 */
package com.ixvinix.pt.stubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowAdPageWebView extends ShadowWebView {

    @RealObject
    private WebView realWebView;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishLoad(url);
            }
        });
    }

    private void finishLoad(String url) {
        WebViewClient client = getWebViewClient();
        ConnectivityManager conn = (ConnectivityManager) realWebView.getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conn.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            if (client != null) {
                // Only this old four-argument callback is made, while a real WebView makes the
                // WebResourceRequest form, whose default passes main-frame errors on to this one.
                client.onReceivedError(realWebView, WebViewClient.ERROR_HOST_LOOKUP,
                    "net::ERR_INTERNET_DISCONNECTED", url);
            }
            return;
        }
        Object android = getJavascriptInterface("android");
        if (android != null) {
            try {
                Method onloadFinish = android.getClass().getMethod("onloadFinish");
                if (onloadFinish.isAnnotationPresent(JavascriptInterface.class)) {
                    // Called on the main thread here, while a real WebView calls
                    // JavaScript-interface methods on a background thread of its own.
                    onloadFinish.invoke(android);
                }
            } catch (NoSuchMethodException e) {
                // the page's script finds no such function and calls nothing
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (client != null) {
            client.onPageFinished(realWebView, url);
        }
    }
}
