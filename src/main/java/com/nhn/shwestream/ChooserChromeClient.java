/*
 * Passes the WebView's page-load progress, from 0 to 100, straight to the chooser activity's
 * progressBar.
 */
package com.nhn.shwestream;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ChooserChromeClient extends WebChromeClient {

    final ChooserActivity activity;
    ChooserChromeClient(ChooserActivity chooserActivity) {
        activity = chooserActivity;
    }

    @Override
    public void onProgressChanged(WebView view, int progress){
        activity.progressBar.setProgress(progress);
    }
}
