/*
 * setImagesData sizes the grid from the image count, adds or removes CustomImageView children to
 * match, binds their URLs and click listeners, and requests layout. onMeasure and onLayout read
 * the rows and columns fields it sets and place the children in square cells. Cell size always
 * comes from dividing the width into three, even when columns is 2. Before the first call there
 * are no children and rows is 0, so the grid measures to its padding only.
 */
package com.valrimex.xql.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrimex.xql.vo.Image;

import java.util.List;

/**
 * Grid of up to nine square thumbnails: three to a row, four pictures as two rows of two. A tap on
 * a thumbnail tells the listener its index and the number of pictures.
 */
public class NineGridlayout extends ViewGroup {

    /**
     * Images past the ninth are neither shown nor counted.
     */
    private static final int MAX_COUNT = 9;

    private List<Image> imagesList;
    private ImageSelectedListener listener;
    private Context context;
    private int gap;
    private int columns;
    private int rows;

    public NineGridlayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Gap of 3 dp between cells; at density 2 that is 6 px.
        gap = (int) (3 * context.getResources().getDisplayMetrics().density);
    }

    public interface ImageSelectedListener {
        void onSelected(Context context, int pos, CustomImageView iv, int count);
    }

    public void setOnImageSelectedListener(ImageSelectedListener listener) {
        this.listener = listener;
    }

    public void setImagesData(List<Image> lists, Context context) {
        this.context = context;
        this.imagesList = lists;
        int count = Math.min(lists.size(), MAX_COUNT);
        // Four images use two columns so they form a 2x2 block; every other count uses three.
        columns = count == 4 ? 2 : 3;
        // Ceiling division: 5 images give (5+2)/3 = 2 rows, 4 give (4+1)/2 = 2, and 0 give 0.
        rows = (count + columns - 1) / columns;
        // Children are kept between binds of a recycled row; only the missing ones are made.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < count) {
            CustomImageView iv = new CustomImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The wrap_content params are only placeholders; onMeasure gives every child an exact
            // cell size.
            addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        for (int i = 0; i < count; i++) {
            final int pos = i;
            final CustomImageView iv = (CustomImageView) getChildAt(i);
            iv.setImageUrl(lists.get(i).getUrl());
            // The listener is replaced on every bind so pos matches the current data. The listener
            // field is read at click time, so it may be set after binding.
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The count is computed from imagesList when the click happens, with the
                        // same nine-picture cap.
                        listener.onSelected(NineGridlayout.this.context, pos, iv,
                                Math.min(imagesList.size(), MAX_COUNT));
                    }
                }
            });
        }
        requestLayout();
    }

    private int cellSize(int width) {
        // Always divides by three, so in the 2x2 case cells keep the three-column size and the
        // right third stays empty. Example: width 1080, no padding, gap 6 gives (1080 - 12) / 3 =
        // 356.
        return (width - getPaddingLeft() - getPaddingRight() - 2 * gap) / 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        // Without a width limit from the parent, the screen width is used so the cells still get a
        // size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int cell = cellSize(width);
        int childSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        int height = getPaddingTop() + getPaddingBottom();
        if (rows > 0) {
            // Example: 2 rows of 356 with a gap of 6 give 718 plus the vertical padding.
            height += rows * cell + (rows - 1) * gap;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = cellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            // Cells fill row by row: index 3 with 2 columns lands in row 1, column 1; with 3
            // columns it starts row 1.
            int row = i / columns;
            int column = i % columns;
            int left = getPaddingLeft() + column * (cell + gap);
            int top = getPaddingTop() + row * (cell + gap);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }
}
