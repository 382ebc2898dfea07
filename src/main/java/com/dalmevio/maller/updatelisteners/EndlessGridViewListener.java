/*
 * Scroll listener for endless lists: on each scroll callback it records the largest item count
 * seen and calls the subclass's load() when the end of the list is near.
 */
package com.dalmevio.maller.updatelisteners;

import android.widget.AbsListView;

import com.dalmevio.maller.screens.BaseFragmentScreen;

public abstract class EndlessGridViewListener implements AbsListView.OnScrollListener {

    private BaseFragmentScreen parent;
    int previewTotal;
    int visibleTreshold;

    public EndlessGridViewListener(BaseFragmentScreen parent, int previewTotal, int visibleTreshold) {
        this.parent = parent;
        this.previewTotal = previewTotal;
        this.visibleTreshold = visibleTreshold;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        // previewTotal only grows; nothing in this class reads it but this update.
        if (totalItemCount > previewTotal) {
            previewTotal = totalItemCount;
        }

        // Fires when no more than visibleTreshold items lie past the visible window; with 40
        // items, 10 visible and a threshold of 5, load runs once firstVisibleItem reaches 25, and
        // again on every later callback while this still holds.
        if (totalItemCount - visibleItemCount <= firstVisibleItem + visibleTreshold) {
            load();
        }
    }

    protected abstract void load();
}
