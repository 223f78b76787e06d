/*
 * Turns vertical finger drags on a ListView into two stretchable rows: a header whose container
 * height grows while the list is at its top, and a footer whose bottom margin grows while the last
 * row is in view. onTouchEvent divides each move's distance by 1.8 and feeds it to
 * updateHeaderHeight or updateFooterHeight, which also switch the hint between normal and ready;
 * on release it starts a refresh or a load if the stretch passed its threshold, then animates both
 * rows back. The mPullRefreshing and mPullLoading flags block new pulls and repeat callbacks until
 * stopRefresh or stopLoadMore. The footer is added only by the first setAdapter call, so load-more
 * needs that call.
 */
package com.valrimex.xql.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrimex.xql.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ListView with pull-to-refresh and load-more. The refresh header is the list's first header row
 * (so the first adapter row is position 1 when no other header is added); pulling it down past its
 * full height and letting go calls onRefresh. The load-more footer follows the last row; a tap on
 * it, or pulling the list up past the footer, calls onLoadMore. Each stays busy until
 * stopRefresh / stopLoadMore.
 */
public class XListView extends ListView {

    /**
     * Header and footer share these states: normal shows the pull hint, ready shows the release
     * hint, and loading shows the progress bar.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;
    /** Finger travel per pixel of header / footer stretch. */
    private static final float OFFSET_RADIO = 1.8f;
    /**
     * Milliseconds the header and footer take to fold back.
     */
    private static final int SCROLL_DURATION = 300;

    /**
     * -1 marks that no drag is in progress; the first event after that only records the position,
     * so its delta is zero.
     */
    private float mLastY = -1;
    private IXListViewListener mListViewListener;
    private OnReSizeListener mReSizeListener;

    private View mHeaderView;
    private View mHeaderContainer;
    private View mHeaderContent;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private ProgressBar mHeaderProgress;
    /**
     * Full header height, read from the content view's layout params: pulling the container past
     * it arms a refresh, and a running refresh rests at it.
     */
    private int mHeaderHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing = false;
    private ValueAnimator mHeaderAnimator;

    private View mFooterView;
    private View mFooterContent;
    private TextView mFooterHint;
    private ProgressBar mFooterProgress;
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    /**
     * Set once setAdapter has added the footer; isAtBottom stays false until then.
     */
    private boolean mIsFooterReady = false;
    private int mPullLoadDelta;
    private ValueAnimator mFooterAnimator;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public interface OnReSizeListener {
        void onResize(int w, int h, int oldw, int oldh);
    }

    private void initWithContext(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the row's list layout params are set by hand.
        mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The list measures a header row by its content, so the stretch is the container's height.
        mHeaderContainer = mHeaderView.findViewById(R.id.xlistview_header_container);
        mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
        mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
        mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
        // Taken as a pixel count, which needs the header content to declare a fixed height in its
        // layout.
        mHeaderHeight = mHeaderContent.getLayoutParams().height;
        // Added in the constructor and not selectable, so it is always the first header row.
        addHeaderView(mHeaderView, null, false);

        mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
        mFooterView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
        mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
        // Footer stretch that arms a load-more: 50 dp, which is 100 px at density 2.
        mPullLoadDelta = (int) (50 * context.getResources().getDisplayMetrics().density);
        // The footer row exists but shows nothing until setPullLoadEnable(true).
        mFooterContent.setVisibility(View.GONE);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in once, after every header, so it stays the last row.
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            // Added before super.setAdapter, so the list wraps the adapter with header and footer
            // from the start.
            addFooterView(mFooterView, null, false);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    public void setSizeChangeListener(OnReSizeListener listener) {
        mReSizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mReSizeListener != null) {
            mReSizeListener.onResize(w, h, oldw, oldh);
        }
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // INVISIBLE keeps the content laid out but unseen; pulls stop because onTouchEvent checks
        // mEnablePullRefresh.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!enable) {
            hideFooter();
        } else {
            // Enabling clears a pending load, resets the hint and lets a tap on the footer start a
            // load.
            mPullLoading = false;
            mFooterContent.setVisibility(View.VISIBLE);
            setFooterState(STATE_NORMAL);
            mFooterView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    /** Hides the footer and stops offering load-more until it is shown again. */
    public void setHiddenFooter() {
        mEnablePullLoad = false;
        hideFooter();
    }

    /** Shows the footer again and offers load-more. */
    public void displayFooter() {
        setPullLoadEnable(true);
    }

    public void setFootText(String text) {
        mFooterHint.setText(text);
    }

    private void hideFooter() {
        mPullLoading = false;
        mFooterContent.setVisibility(View.GONE);
        // Removing the listener and clickability leaves taps on the empty footer row with no
        // effect.
        mFooterView.setOnClickListener(null);
        mFooterView.setClickable(false);
    }

    /**
     * Ends a running refresh and folds the header away; with updateTime the header shows now as
     * the last refresh time.
     */
    public void stopRefresh(boolean updateTime) {
        if (updateTime) {
            // Formats the current time to the minute, in the default locale and time zone.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            mHeaderTime.setText("最近更新：" + time);
        }
        // Without a running refresh only the time text changes; the header height is left to the
        // touch handling.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            // mPullRefreshing is already false here, so the header folds to zero height.
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            // The footer margin is not touched; it was folded back on release.
            setFooterState(STATE_NORMAL);
        }
    }

    /**
     * Runs only on release with the header past full height; the flag set here keeps
     * resetHeaderHeight at full height and blocks further pulls.
     */
    private void startRefresh() {
        mPullRefreshing = true;
        setHeaderState(STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onRefresh();
        }
    }

    private void startLoadMore() {
        // Guards both entry points, a footer tap and a release past the threshold, so only one
        // load runs at a time.
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        setFooterState(STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    private void setHeaderState(int state) {
        mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        switch (state) {
            case STATE_READY:
                mHeaderHint.setText("松开刷新数据");
                break;
            case STATE_LOADING:
                mHeaderHint.setText("正在加载...");
                break;
            default:
                mHeaderHint.setText("下拉刷新");
                break;
        }
    }

    private void setFooterState(int state) {
        // Loading shows the progress bar in place of the hint; normal and ready both show the
        // hint, with different text.
        mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        mFooterHint.setText(state == STATE_READY ? "松开载入更多" : "查看更多");
    }

    private int getVisibleHeight() {
        // The header's stretch is stored only in the container's layout height.
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        // Clamped at zero, so pushing up while stretched cannot give a negative height.
        lp.height = Math.max(0, height);
        mHeaderContainer.setLayoutParams(lp);
    }

    private int getBottomMargin() {
        // The cast needs the footer content to sit in a LinearLayout.
        return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
    }

    private void setBottomMargin(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
        lp.bottomMargin = Math.max(0, margin);
        mFooterContent.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        // Example: a 90 px finger move arrives as delta 50 and adds 50 px; the state becomes ready
        // once the height passes mHeaderHeight.
        setVisibleHeight((int) delta + getVisibleHeight());
        if (mEnablePullRefresh && !mPullRefreshing) {
            setHeaderState(getVisibleHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
        }
        // Keeps the list pinned to its first row while the header grows.
        setSelection(0);
    }

    private void updateFooterHeight(float delta) {
        // Delta is positive for upward finger moves, because the caller negates it.
        setBottomMargin(getBottomMargin() + (int) delta);
        if (mEnablePullLoad && !mPullLoading) {
            // Example: at density 2 the hint turns ready once the margin passes 100 px, which
            // takes 180 px of upward finger travel.
            setFooterState(getBottomMargin() > mPullLoadDelta ? STATE_READY : STATE_NORMAL);
        }
    }

    /** Folds the header to its full height while refreshing, else away. */
    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        int finalHeight = mPullRefreshing ? mHeaderHeight : 0;
        if (mHeaderAnimator != null) {
            mHeaderAnimator.cancel();
        }
        // No animation when the header is already at its target, or when it is refreshing but
        // shorter than full height, where it stays as it is.
        if (height == finalHeight || (mPullRefreshing && height < mHeaderHeight)) {
            return;
        }
        mHeaderAnimator = ValueAnimator.ofInt(height, finalHeight);
        mHeaderAnimator.setDuration(SCROLL_DURATION);
        mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setVisibleHeight((Integer) animation.getAnimatedValue());
            }
        });
        mHeaderAnimator.start();
    }

    private void resetFooterHeight() {
        int margin = getBottomMargin();
        if (mFooterAnimator != null) {
            mFooterAnimator.cancel();
        }
        // An unstretched footer has nothing to animate.
        if (margin == 0) {
            return;
        }
        mFooterAnimator = ValueAnimator.ofInt(margin, 0);
        mFooterAnimator.setDuration(SCROLL_DURATION);
        mFooterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setBottomMargin((Integer) animation.getAnimatedValue());
            }
        });
        mFooterAnimator.start();
    }

    private boolean isAtTop() {
        // At top means row 0 is shown and its top is not above the padding; a list with no child
        // views also counts.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    private boolean isAtBottom() {
        // getCount includes the header and footer rows, so this is true when the footer is the
        // last visible row.
        return mIsFooterReady && getLastVisiblePosition() == getCount() - 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If no down was seen since the last release, this event becomes the start point.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header is checked before the footer. Pulling down at the top grows it; once
                // it is stretched, moves in either direction resize it until it reaches zero.
                if (mEnablePullRefresh && !mPullRefreshing && isAtTop()
                        && (getVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && !mPullLoading && isAtBottom()
                        && (getBottomMargin() > 0 || deltaY < 0)) {
                    // At the bottom an upward move (negative deltaY) grows the footer margin; once
                    // it is stretched, moves in either direction resize it.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // Up, cancel and any other action end the drag, including a second finger lifting.
                mLastY = -1;
                // Decided before folding: startRefresh sets mPullRefreshing, so resetHeaderHeight
                // then rests the header at full height instead of zero.
                if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
                    startRefresh();
                }
                resetHeaderHeight();
                // Starts a load when released past mPullLoadDelta; the footer folds back either
                // way.
                if (mEnablePullLoad && !mPullLoading && getBottomMargin() > mPullLoadDelta) {
                    startLoadMore();
                }
                resetFooterHeight();
                break;
        }
        // The event still goes to ListView, so normal scrolling runs alongside the stretch.
        return super.onTouchEvent(ev);
    }
}
