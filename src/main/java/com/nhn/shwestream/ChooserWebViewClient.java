/*
 * Keeps every navigation inside the chooser's WebView and ties the WebView and progress bar
 * visibility to the connection state and to load errors. A page start while offline hides the
 * content. A page finish shows the content and the bar when online, and hides the bar when
 * offline. A main-frame load error hides both and calls the activity's showDialog.
 */
package com.nhn.shwestream;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ChooserWebViewClient extends WebViewClient {

    final ChooserActivity activity;
    ChooserWebViewClient(ChooserActivity chooserActivity) {
        activity = chooserActivity;
    }
    /**
     * Returning false lets the WebView load the link itself instead of handing it to another app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtil.log("shwehninsi.ChooserActivity", "onPageStarted() url: "+ url);

        // Hides the content as the load begins, so a page started offline is not shown as it
        // fails.
        if(!AppUtil.isConnected(activity.getApplicationContext())) {
            activity.webView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LogUtil.log("shwehninsi.ChooserActivity", "onPageFinished() url: "+ url);
        // Only an online finish makes the content visible again after onPageStarted or an error
        // hid it.
        if(AppUtil.isConnected(activity.getApplicationContext())) {
            activity.webView.setVisibility(View.VISIBLE);
            activity.progressBar.setVisibility(View.VISIBLE);
        } else {
            activity.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Older platforms call this overload; both versions hide the content and show the same dialog,
     * the newer one only for the page itself.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
        LogUtil.log("shwehninsi.ChooserActivity", "onReceivedError() err: "+ errorCode +" desc: "+description+" failingUrl: " + failingUrl);
        activity.webView.setVisibility(View.GONE);
        activity.progressBar.setVisibility(View.GONE);
        activity.showDialog();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        LogUtil.log("shwehninsi.ChooserActivity", "onReceivedError() err: "+error);
        // Only the page itself failing hides it; a failed image or script leaves it showing
        if (!request.isForMainFrame())
            return;
        activity.webView.setVisibility(View.GONE);
        activity.progressBar.setVisibility(View.GONE);
        activity.showDialog();
    }
}
