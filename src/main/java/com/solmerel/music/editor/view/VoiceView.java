/*
 * Draws a row of rounded vertical bars of random heights, like a waveform, coloring those left of
 * checkedPercent of the width in a checked color. Heights are drawn at random on the first onDraw
 * and kept in barHeightList, so later redraws keep the same shape. setCheckedPercent triggers
 * those redraws. onMeasure takes an exact size as given; under wrap_content it falls back to the
 * padding width and a 20 dp height.
 */
package com.solmerel.music.editor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.solmerel.music.editor.VoiceViewStyleables;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VoiceView extends View {

    /**
     * Bar width in pixels, read from attribute index 0 with a default of 4 dp; the gaps between
     * bars are the same width.
     */
    private int BAR_WIDTH = 10;
    private final RectF mTopRect = new RectF();
    private Paint mPaint;
    private int defaultColor;
    public float checkedPercent = 0;
    private int checkedColor;
    /**
     * Heights saved per bar index.
     */
    private List<Integer> barHeightList;
    private int BAR_MIN_HEIGHT = 20;
    /**
     * True until the first onDraw finishes.
     */
    private boolean isFirstIn = true;

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public VoiceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, VoiceViewStyleables.attrs);
        BAR_WIDTH = a.getDimensionPixelOffset(0, QMUIDisplayHelper.dpToPx(4));
        defaultColor = a.getColor(1, Color.GRAY);
        checkedColor = a.getColor(1, Color.RED);
        a.recycle();
        checkedColor=Color.parseColor("#52B6C2");
        defaultColor=Color.parseColor("#D4D4D4");
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(defaultColor);
        mPaint.setAntiAlias(true);
        barHeightList=new ArrayList<>();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int itemWidth = getWidth();
        int viewHeight = getHeight();
        // Each bar takes BAR_WIDTH plus an equal gap, so width 400 with 8-pixel bars gives 25 bars
        // starting at 0, 16, 32 and so on.
        int totalNumber = getWidth() / BAR_WIDTH / 2;

        // A bar is checked when its left edge lies before this pixel; 0.5 of 400 gives 200, so
        // bars 0 to 12 are checked.
        int checkedWidth = (int) (itemWidth * checkedPercent);

        for (int i = 0; i < totalNumber; i++) {
            int rectHeight;
            if (isFirstIn || i >= barHeightList.size()) {
                // Heights are random from BAR_MIN_HEIGHT/2 up to viewHeight - BAR_MIN_HEIGHT/2 -
                // 1; a view no taller than BAR_MIN_HEIGHT gets bars of BAR_MIN_HEIGHT/2.
                rectHeight = new Random().nextInt(Math.max(1, viewHeight - BAR_MIN_HEIGHT)) + (BAR_MIN_HEIGHT / 2);
                barHeightList.add(rectHeight);
            } else {
                // Later draws reuse the saved heights; bars beyond them, when the view has grown
                // wider than on its first draw, get new heights above.
                rectHeight = barHeightList.get(i);
            }

            // Bars are centered vertically.
            int rectTop = (viewHeight - rectHeight) / 2;
            int rectBottom = rectTop + rectHeight;

            int rectLeft = i * 2 * BAR_WIDTH;
            int rectRight = rectLeft + BAR_WIDTH;

            mTopRect.left = rectLeft;
            mTopRect.top = rectTop;
            mTopRect.right = rectRight;
            mTopRect.bottom = rectBottom;
            if (rectLeft < checkedWidth) {
                mPaint.setColor(checkedColor);
            } else {
                mPaint.setColor(defaultColor);
            }
            // A radius of half the width rounds the bar ends.
            canvas.drawRoundRect(mTopRect, BAR_WIDTH/2, BAR_WIDTH/2, mPaint);
        }
        isFirstIn = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthResult = 0;
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                widthResult = width;
                break;
            case MeasureSpec.AT_MOST:
                // With wrap_content the width is just the padding, so the bars get room only when
                // the parent gives an exact width.
                widthResult = getPaddingLeft() + getPaddingRight();
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                break;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightResult = 0;
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                heightResult = height;
                break;
            case MeasureSpec.AT_MOST:
                // The wrap_content height is 20 dp; UNSPECIFIED leaves either size at 0.
                heightResult = QMUIDisplayHelper.dpToPx(20);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                break;
        }
        setMeasuredDimension(widthResult, heightResult);
    }

    /**
     * Called by CropView.refreshTimeLine with the playback percent; the field is also public, but
     * setting it directly does not redraw.
     */
    public void setCheckedPercent(float percent) {
        this.checkedPercent = percent;
        invalidate();
    }

}
