/*
 * Posted by ChooserRefreshListener on the chooser's handler; stops the swipe spinner and reloads
 * the chooser's WebView.
 */
package com.nhn.shwestream;

class ChooserRefreshRunnable implements Runnable {

    final ChooserRefreshListener listener;

    ChooserRefreshRunnable(ChooserRefreshListener refreshListener) {
        listener = refreshListener;
    }

    @Override
    public void run() {
        listener.swipeRefreshLayout.setRefreshing(false);
        listener.chooserActivity.webView.reload();

    }
}
