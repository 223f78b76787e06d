/*
 * Wraps a RecyclerView in a SwipeRefreshLayout and turns two gestures into callbacks: the swipe
 * listener clears the adapter's no-more mark and the isLoadingMore flag before running the refresh
 * action, and the scroll listener asks loadMore to run the load-more action whenever the last row
 * is in view. The isLoadingMore flag is shared by all paths: loadMore sets it, while the adapter
 * data observer, showNoMore and a refresh clear it. Swipe-to-refresh stays disabled until
 * setRefreshAction is called.
 */
package com.valrimex.xql.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valrimex.xql.adapter.Action;
import com.valrimex.xql.adapter.RecyclerAdapter;

/**
 * A RecyclerView inside a SwipeRefreshLayout. Swiping down runs the refresh action; reaching the
 * adapter's footer runs the load-more action once, and again after new items arrive, until
 * showNoMore. A refresh offers load-more again.
 */
public class RefreshRecyclerView extends FrameLayout {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerAdapter<?> mAdapter;
    private Action mRefreshAction;
    private Action mLoadMoreAction;
    /** A load-more is running: set when its action runs, cleared when items come or none will. */
    private boolean isLoadingMore;

    public RefreshRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSwipeRefreshLayout = new SwipeRefreshLayout(context);
        mRecyclerView = new RecyclerView(context);
        mSwipeRefreshLayout.addView(mRecyclerView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSwipeRefreshLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Disabled until a refresh action is set, so a swipe with nothing to run does not show the
        // spinner.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the adapter's noMore mark and isLoadingMore first lets the refreshed
                // list offer load-more again, even if the last page ended it or a load was still
                // pending.
                if (mAdapter != null) {
                    mAdapter.setNoMore(false);
                }
                isLoadingMore = false;
                if (mRefreshAction != null) {
                    mRefreshAction.onAction();
                }
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Also called with 0, 0 after a layout that changed the rows in view.
                if (isLastItemVisible()) {
                    // loadMore guards against repeats, so firing on every scroll step while the
                    // footer stays in view runs the action only once per load.
                    loadMore();
                }
            }
        });
    }

    public void setSwipeRefreshColors(int... colors) {
        mSwipeRefreshLayout.setColorSchemeColors(colors);
    }

    public void setLayoutManager(final RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof GridLayoutManager) {
            // The footer spans a whole row.
            final GridLayoutManager grid = (GridLayoutManager) layoutManager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Example: with 3 spans the footer position gets size 3 and every other
                    // position 1; before an adapter is set, every position gets 1.
                    return mAdapter != null && mAdapter.isFooter(position) ? grid.getSpanCount() : 1;
                }
            });
        }
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerAdapter<?> adapter) {
        mAdapter = adapter;
        mRecyclerView.setAdapter(adapter);
        // A full change or an insertion ends the pending load-more, so the next time the footer
        // scrolls into view another load can start; removals and range changes leave the flag as
        // it is.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                isLoadingMore = false;
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                isLoadingMore = false;
            }
        });
    }

    public void setRefreshAction(Action action) {
        mRefreshAction = action;
        // Setting any action, even null, enables the swipe gesture.
        mSwipeRefreshLayout.setEnabled(true);
    }

    public void setLoadMoreAction(Action action) {
        mLoadMoreAction = action;
    }

    public void showSwipeRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
    }

    public void dismissSwipeRefresh() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void showNoMore() {
        // Clears the pending flag; whether further loads are blocked then rests on what the
        // adapter's isNoMore reports after its showNoMore call.
        isLoadingMore = false;
        if (mAdapter != null) {
            mAdapter.showNoMore();
        }
    }

    private boolean isLastItemVisible() {
        RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so grids are checked too; any other
        // layout manager never triggers load-more.
        if (!(lm instanceof LinearLayoutManager) || mAdapter == null) {
            return false;
        }
        // Example: with getItemCount 21 this is true once position 20 is on screen. With an empty
        // adapter -1 >= -1 holds, which is why loadMore also checks for zero items.
        return ((LinearLayoutManager) lm).findLastVisibleItemPosition() >= mAdapter.getItemCount() - 1;
    }

    private void loadMore() {
        // Skips when no action or adapter is set, a load is already pending, the adapter reports
        // no more, it has no items, or a swipe refresh is running, so a refresh and a load never
        // overlap.
        if (mLoadMoreAction == null || mAdapter == null || isLoadingMore || mAdapter.isNoMore()
                || mAdapter.getItemCount() == 0 || mSwipeRefreshLayout.isRefreshing()) {
            return;
        }
        // Set before the call, so a scroll event raised while the action runs cannot start a
        // second load.
        isLoadingMore = true;
        mLoadMoreAction.onAction();
    }
}
