package com.valrimex.xql.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.valrimex.xql.adapter.CardAdapter;
import com.valrimex.xql.vo.Dongtai;

import java.util.List;

/**
 * A stack of feed cards made by a CardAdapter: the card of the current top position lies on top,
 * up to two more peek out below it, each itemSpace lower. The top card follows the finger; let go
 * far or fast enough it flies off, the next card comes up and onCardDown reports the position that
 * left. A tap without dragging reports onCardClick for the top card.
 */
public class CardView extends FrameLayout {

    private static final int MAX_VISIBLE = 3;
    /** Tilt in degrees of the top card dragged one full width sideways. */
    private static final float MAX_ROTATION = 15f;
    private static final int ANIM_DURATION = 250;

    private CardAdapter<?> adapter;
    private List<Dongtai> datas;
    private int topPosition;
    private int itemSpace;
    private boolean isLastView;
    private OnCardClickListener onCardClickListener;
    private OnCardDownListener onCardDownListener;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    private boolean dragging;
    private boolean animating;

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 8;
    }

    public interface OnCardClickListener {
        void onCardClick(View view, int position, List<Dongtai> dongtais);
    }

    public interface OnCardDownListener {
        void onCardDown(int position, List<Dongtai> dongtais);
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        onCardClickListener = listener;
    }

    public void setOnCardDownListener(OnCardDownListener listener) {
        onCardDownListener = listener;
    }

    /** The list handed to the listeners; its positions are the adapter's. */
    public void setDatas(List<Dongtai> datas) {
        this.datas = datas;
    }

    public void setItemSpace(int itemSpace) {
        this.itemSpace = itemSpace;
    }

    /** Starts the stack again from the first card; call it before setting the adapter. */
    public void setTopPosition() {
        topPosition = 0;
        removeAllViews();
    }

    /** True once the last card has gone: the stack stays empty until set false and filled again. */
    public void setIsLastView(boolean isLastView) {
        this.isLastView = isLastView;
        if (isLastView) {
            removeAllViews();
        }
    }

    public void setAdapter(CardAdapter<?> adapter) {
        this.adapter = adapter;
        fillCards();
    }

    private void fillCards() {
        removeAllViews();
        if (adapter == null || isLastView) {
            return;
        }
        int count = Math.min(MAX_VISIBLE, adapter.getCount() - topPosition);
        // Deepest card first, so the top card is the last child and is drawn over the others.
        for (int depth = count - 1; depth >= 0; depth--) {
            View card = adapter.getView(topPosition + depth, null, this);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.bottomMargin = itemSpace * (MAX_VISIBLE - 1);
            addView(card, lp);
            card.setTranslationY(itemSpace * depth);
        }
    }

    private View getTopCard() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getTopCard() == null || animating) {
            return false;
        }
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag is taken from a card's own clickable views too; a tap stays theirs.
                return Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View top = getTopCard();
        if (top == null || animating) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    dragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                    top.setRotation(getWidth() == 0 ? 0 : MAX_ROTATION * dx / getWidth());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    if (onCardClickListener != null) {
                        onCardClickListener.onCardClick(top, topPosition, datas);
                    }
                } else {
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    float vy = velocityTracker.getYVelocity();
                    boolean far = Math.hypot(dx, dy) > Math.min(getWidth(), getHeight()) / 3f;
                    boolean fast = Math.hypot(vx, vy) > minFlingVelocity && (vx * dx + vy * dy) > 0;
                    if (far || fast) {
                        flyOut(top, dx, dy);
                    } else {
                        snapBack(top);
                    }
                }
                recycleTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    snapBack(top);
                }
                recycleTracker();
                break;
            default:
                break;
        }
        return true;
    }

    private void recycleTracker() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void snapBack(View top) {
        top.animate().translationX(0).translationY(0).rotation(0)
                .setDuration(ANIM_DURATION).setListener(null).start();
    }

    /** Throws the top card off along the drag, then shows the next one and reports the old one. */
    private void flyOut(final View top, float dx, float dy) {
        animating = true;
        double length = Math.max(1d, Math.hypot(dx, dy));
        float distance = 1.5f * Math.max(getWidth(), getHeight());
        top.animate()
                .translationX((float) (dx / length * distance))
                .translationY((float) (dy / length * distance))
                .setDuration(ANIM_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        top.animate().setListener(null);
                        animating = false;
                        int position = topPosition;
                        topPosition++;
                        fillCards();
                        if (onCardDownListener != null) {
                            onCardDownListener.onCardDown(position, datas);
                        }
                    }
                }).start();
    }
}
