/*
 * Keeps the two selections as fractions from 0 to 1 and converts them when needed.
 * normalizedToScreen maps a fraction to an x inside the track. screenToNormalized maps a touch x
 * back, clamped to 0..1. normalizedToValue maps a fraction into the absolute range, in the Number
 * type of the minimum. On touch down the thumb nearest the finger is chosen; each later move,
 * release or cancel sets that thumb's fraction without letting the minimum pass the maximum,
 * redraws and calls the listener. onDraw paints the grey track, the coloured selected span and
 * both thumbs from the same fractions.
 */
package com.valrimex.xql.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that select a range between an absolute minimum and maximum. The
 * listener hears the selected values while a thumb is dragged and when it is let go.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int COLOR_LINE = Color.parseColor("#DDDDDD");
    private static final int COLOR_RANGE = Color.parseColor("#769aff");

    /**
     * Only its runtime class is used after construction, to choose the boxed type that
     * normalizedToValue returns.
     */
    private final T absoluteMinValue;
    /**
     * Held as doubles so that one interpolation formula serves every Number type.
     */
    private final double absoluteMinValuePrim, absoluteMaxValuePrim;
    /** Selected positions, from 0 (absolute minimum) to 1 (absolute maximum). */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    /** Thumb being dragged: 0 none, 1 the minimum one, 2 the maximum one. */
    private int pressedThumb;
    /**
     * 12 dp and 4 dp in pixels; at density 3 that is 36 px and 12 px.
     */
    private final float thumbRadius;
    private final float lineHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absoluteMinValuePrim = absoluteMinValue.doubleValue();
        absoluteMaxValuePrim = absoluteMaxValue.doubleValue();
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    @SuppressWarnings("unchecked")
    private T normalizedToValue(double normalized) {
        // Linear interpolation: with a range of 0 to 100, a fraction of 0.25 gives 25.0.
        double v = absoluteMinValuePrim + normalized * (absoluteMaxValuePrim - absoluteMinValuePrim);
        Number n;
        // Only the minimum's class is checked. Integer types round to the nearest value, so 0.333
        // of 0..10 gives 3.33 and then 3. Types not listed fall through to a Double.
        if (absoluteMinValue instanceof Integer) {
            n = (int) Math.round(v);
        } else if (absoluteMinValue instanceof Long) {
            n = Math.round(v);
        } else if (absoluteMinValue instanceof Short) {
            n = (short) Math.round(v);
        } else if (absoluteMinValue instanceof Byte) {
            n = (byte) Math.round(v);
        } else if (absoluteMinValue instanceof Float) {
            n = (float) v;
        } else {
            n = v;
        }
        return (T) n;
    }

    private float normalizedToScreen(double normalized) {
        // Thumb centres are kept one radius inside the padding so a thumb at 0 or 1 is drawn
        // whole. Example: width 400, no padding, radius 24 maps 0 to 24, 1 to 376 and 0.5 to 200.
        return (float) (getPaddingLeft() + thumbRadius
                + normalized * (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        // A track width of zero or less, before layout or when the view is too narrow, gives 0
        // instead of dividing by zero or by a negative.
        if (width <= 0) {
            return 0d;
        }
        double result = (x - getPaddingLeft() - thumbRadius) / width;
        // Clamping pins a thumb at the track end when the finger moves past it.
        return Math.min(1d, Math.max(0d, result));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200 px is used when the parent sets no width limit.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The height is the thumb diameter plus vertical padding, and it is only ever reduced to
        // fit a limit from the parent.
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track and thumbs are centred vertically in whatever height the view gets.
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(COLOR_LINE);
        canvas.drawRect(getPaddingLeft() + thumbRadius, cy - lineHeight / 2,
                getWidth() - getPaddingRight() - thumbRadius, cy + lineHeight / 2, paint);
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        paint.setColor(COLOR_RANGE);
        canvas.drawRect(minX, cy - lineHeight / 2, maxX, cy + lineHeight / 2, paint);
        // The thumb being dragged is filled with the range colour; the other one stays white.
        drawThumb(canvas, minX, cy, pressedThumb == 1);
        drawThumb(canvas, maxX, cy, pressedThumb == 2);
    }

    private void drawThumb(Canvas canvas, float cx, float cy, boolean pressed) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? COLOR_RANGE : Color.WHITE);
        // The radius is reduced by half the line height, so the stroke of width lineHeight/2
        // centred on the circle still ends inside thumbRadius.
        canvas.drawCircle(cx, cy, thumbRadius - lineHeight / 2, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineHeight / 2);
        paint.setColor(COLOR_RANGE);
        canvas.drawCircle(cx, cy, thumbRadius - lineHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = nearestThumb(event.getX());
                setPressed(true);
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag once a thumb is pressed.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The chosen thumb jumps to the finger at once, so a tap on the track moves the
                // nearest thumb there.
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release position is applied and reported before pressedThumb is reset, so
                // the last values reach the listener.
                trackTouchEvent(event);
                pressedThumb = 0;
                setPressed(false);
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    private int nearestThumb(float x) {
        float toMin = Math.abs(x - normalizedToScreen(normalizedMinValue));
        float toMax = Math.abs(x - normalizedToScreen(normalizedMaxValue));
        // Equal distances also occur midway between two separate thumbs; there x lies right of the
        // minimum thumb, so the maximum thumb is chosen. With both thumbs at 200, a touch at 150
        // picks the minimum thumb and one at 250 picks the maximum.
        if (toMin == toMax) {
            // Both thumbs at one spot: the one that can still move towards the touch takes it.
            return x < normalizedToScreen(normalizedMinValue) ? 1 : 2;
        }
        return toMin < toMax ? 1 : 2;
    }

    private void trackTouchEvent(MotionEvent event) {
        // Without a pressed thumb the touch changes nothing and no listener call is made.
        if (pressedThumb == 0) {
            return;
        }
        double value = screenToNormalized(event.getX());
        if (pressedThumb == 1) {
            // Thumbs may meet but never cross: the minimum is capped at the maximum and the
            // maximum is floored at the minimum.
            normalizedMinValue = Math.min(value, normalizedMaxValue);
        } else {
            normalizedMaxValue = Math.max(value, normalizedMinValue);
        }
        invalidate();
        // Called on every move as well as on release, with values converted from the current
        // fractions.
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
