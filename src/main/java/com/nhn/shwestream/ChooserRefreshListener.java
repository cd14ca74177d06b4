/*
 * When the user swipes, shows the spinner and posts a ChooserRefreshRunnable on the chooser's
 * shared handler 10 ms later; that runnable stops the spinner and reloads the page.
 */
package com.nhn.shwestream;

import android.support.v4.widget.SwipeRefreshLayout;

class ChooserRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    final ChooserActivity chooserActivity;
    final SwipeRefreshLayout swipeRefreshLayout;

    ChooserRefreshListener(ChooserActivity activity, SwipeRefreshLayout refreshLayout) {
        chooserActivity = activity;
        swipeRefreshLayout = refreshLayout;
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        ChooserActivity.handler.postDelayed(new ChooserRefreshRunnable(this), 10);
    }
}
