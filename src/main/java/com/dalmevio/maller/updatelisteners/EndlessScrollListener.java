package com.dalmevio.maller.updatelisteners;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to within VISIBLE_THRESHOLD rows of its end.
 * It asks once per page: after a call it waits until the list has grown before it can ask again,
 * and it never asks while the list is empty. A list that shrinks (a refresh) starts over.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so the first rows that arrive count as a loaded page, not as a reason to ask.
     */
    private boolean loading = true;

    public EndlessScrollListener() {
    }

    /**
     * @param page            the page to load, 1 for the page after the first one shown
     * @param totalItemsCount the number of rows in the list now
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shrinking list is a refresh: paging starts over from 0 and waits for the list to grow
        // again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = true;
        }
        // Growth ends the wait for the page asked for.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        if (!loading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            // The first call asks for page 1.
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
