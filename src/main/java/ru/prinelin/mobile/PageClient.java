/*
 * Routes WebView page events back to MainActivity. Main-frame link clicks go through navigate. A
 * page start shows the header, hides the error view, shows the progress bar and records the URL
 * for retry. Commit and finish both inject the compact-controls script. Only main-frame errors
 * replace the page with the error view.
 */
package ru.prinelin.mobile;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class PageClient extends WebViewClient {
    final MainActivity activity;

    PageClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Subframe requests are never overridden, so iframes load inside the WebView whatever
        // their host.
        return request.isForMainFrame() && activity.navigate(request.getUrl());
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        activity.appHeader.setVisibility(View.VISIBLE);
        activity.retryUrl = url;
        activity.showError(false);
        activity.progress.setVisibility(View.VISIBLE);
    }

    @Override public void onPageFinished(WebView view, String url) {
        activity.progress.setVisibility(View.GONE);
        CookieManager.getInstance().flush();
        // Runs one more injection 250 ms after the page finishes, on top of the one made at
        // commit.
        view.postDelayed(() -> activity.applyCompactControls(view), 250);
    }

    @Override public void onPageCommitVisible(WebView view, String url) {
        activity.applyCompactControls(view);
    }

    @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) { activity.progress.setVisibility(View.GONE); activity.showError(true); }
    }
}
