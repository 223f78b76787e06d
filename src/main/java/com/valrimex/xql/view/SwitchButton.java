/*
 * Draws a toggle switch by hand and keeps its state in two fields: checked is the logical value
 * and progress is where the knob is drawn. Both setChecked and a tap change checked and then call
 * moveKnob, which either snaps progress to its end or animates it there, redrawing on each frame.
 * onDraw reads only progress, so the track colour and knob position follow the animation rather
 * than checked.
 */
package com.valrimex.xql.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a rounded track, green when checked and grey when not, with a white knob on the
 * checked (right) or unchecked (left) side. A tap toggles it while it is enabled and tells the
 * listener; setChecked changes the state without telling it, so rebinding a recycled list row
 * does not report a change for the row it showed before. With the effect enabled the knob slides.
 */
public class SwitchButton extends View {

    private static final int COLOR_ON = Color.parseColor("#4CD964");
    private static final int COLOR_OFF = Color.parseColor("#DDDDDD");

    private boolean checked;
    /**
     * When false, moveKnob jumps the knob instead of animating it; the change applies from the
     * next state change on.
     */
    private boolean enableEffect = true;
    /** Knob position, 0 = unchecked side, 1 = checked side. */
    private float progress;
    private ValueAnimator animator;
    private OnCheckedChangeListener onCheckedChangeListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the view clickable so a tap reaches performClick, where the toggle happens.
        setClickable(true);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    public void setEnableEffect(boolean enable) {
        enableEffect = enable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Setting the value it already has does nothing, so no animation restarts.
        if (this.checked != checked) {
            this.checked = checked;
            moveKnob();
        }
    }

    @Override
    public boolean performClick() {
        // A disabled switch keeps its state and does not call the listener, but super.performClick
        // still runs, so a plain click listener and the accessibility event still fire.
        if (isEnabled()) {
            checked = !checked;
            moveKnob();
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(this, checked);
            }
        }
        return super.performClick();
    }

    private void moveKnob() {
        float target = checked ? 1f : 0f;
        // Cancelling the running animation first stops two animators from writing progress; the
        // new one starts from wherever the knob stopped, so a quick second tap reverses from
        // mid-track.
        if (animator != null) {
            animator.cancel();
        }
        if (!enableEffect) {
            progress = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 52 by 32 density-independent pixels plus padding, and resolveSize lets an exact
        // or smaller parent size win. Example: at density 2 with no padding the request is 104 by
        // 64 pixels.
        int width = resolveSize((int) (52 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (32 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = h / 2;
        // The knob outline is a sixteenth of the track height but at least one pixel. Example: h
        // 64 gives border 4, so the knob radius is 28.
        float border = Math.max(1f, h / 16);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        // The track changes colour at the halfway point rather than fading, so during a slide it
        // switches as the knob crosses the middle.
        paint.setColor(progress >= 0.5f ? COLOR_ON : COLOR_OFF);
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // The knob centre moves from radius to w - radius. Example: w 104 and h 64 give radius 32,
        // so cx runs from left + 32 at progress 0 to left + 72 at progress 1.
        float cx = left + radius + (w - 2 * radius) * progress;
        float cy = top + radius;
        paint.setColor(Color.WHITE);
        // White fill, then a grey stroke on the same circle; the stroke is centred on the circle's
        // edge, so half of its width lies outside the fill.
        canvas.drawCircle(cx, cy, radius - border, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(border);
        paint.setColor(Color.parseColor("#BBBBBB"));
        canvas.drawCircle(cx, cy, radius - border, paint);
        if (!isEnabled()) {
            // A greyed veil marks a switch that can't be toggled.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(110, 255, 255, 255));
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Redraws at once so the veil drawn in onDraw appears or goes away with the new state.
        invalidate();
    }
}
