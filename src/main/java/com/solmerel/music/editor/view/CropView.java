/*
 * Lets the user pick a time range over a music image by dragging two handle images, and shades the
 * span between them with a center view. A touch on either handle moves it within limits that
 * refreshView records from the handles' laid-out positions. refreshArea then resizes the center
 * view. When a listener is set and the duration is positive, the start or end time is scaled from
 * pixels to the duration given to setListener and reported to the Listener. refreshView must
 * therefore run after layout and before any drag. refreshTimeLine moves a playback line and passes
 * the same percent to the VoiceView bars.
 */
package com.solmerel.music.editor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solmerel.music.editor.R;

public class CropView extends FrameLayout {

    private static final String TAG = CropView.class.getSimpleName();
    /**
     * Leftmost and rightmost X allowed for the handles, copied from their positions in
     * refreshView; mRightCutX is also the pixel width that maps to the whole duration.
     */
    private float mLeftCutX;
    private float mRightCutX;
    /**
     * Touch X inside each handle at ACTION_DOWN, the reference for every later move.
     */
    private float mLastRightX;
    private float mLastLeftX;
    /**
     * Stays -1 until setListener first runs; setListener uses it to tell a first call from later
     * ones.
     */
    private int mDuration = -1;
    /**
     * Selected range in the duration's unit: start 0 and end equal to the duration until a handle
     * moves.
     */
    private int mStartTime;
    private int mEndTime;
    private ImageView mCropMusic;
    private ImageView mCropLeft;
    private ImageView mCropRight;
    private View centerView;
    private ImageView timeLine;
    private VoiceView voiceView;
    private Listener mListener;

    public interface Listener {
        void onUpdateTime(int startTime, int endTime);
    }

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 处理左边剪切按钮移动
     */
    private boolean handleLeftCropTouch(View touchView, MotionEvent event) {
        // getX is relative to the handle, and the handle is shifted by each step, so the finger
        // stays near the down point in handle coordinates and dx is the step since the last move;
        // that is why mLastLeftX is set only on ACTION_DOWN.
        float moveX = event.getX();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastLeftX = moveX;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float dx = moveX - mLastLeftX;
            float endX = mCropLeft.getX() + dx;
            // Clamp: never left of mLeftCutX, and never so far right that the left handle's right
            // edge passes the right handle's left edge.
            if (endX < mLeftCutX) {
                mCropLeft.setX(mLeftCutX);
            } else {
                mCropLeft.setX(Math.min(mCropLeft.getX() + dx, mCropRight.getX() - mCropLeft.getWidth()));
            }
            refreshArea();
            // Start scales pixels over mRightCutX: with mRightCutX 500, duration 10000 and the
            // handle at 100, start is 2000.
            if (this.mListener != null && mDuration > 0) {
                if (mCropLeft.getX() == 0) {
                    mStartTime = 0;
                } else {
                    mStartTime = (int) (mCropLeft.getX() / mRightCutX * mDuration);
                }
                this.mListener.onUpdateTime(mStartTime, mEndTime);
            }
        }
        return true;
    }

    /**
     * 处理右边剪切按钮移动
     */
    private boolean handleRightCropTouch(View touchView, MotionEvent event) {
        float moveX = event.getX();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastRightX = moveX;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Same step scheme as the left handle, using mLastRightX.
            float dx = moveX - mLastRightX;
            float endX = mCropRight.getX() + dx;
            // Clamp: never right of mRightCutX, and never over the left handle.
            if (endX > this.mRightCutX) {
                mCropRight.setX(mRightCutX);
            } else {
                mCropRight.setX(Math.max(mCropRight.getX() + dx, mCropLeft.getX() + mCropLeft.getWidth()));
            }
            refreshArea();
            // End counts back from the duration: mRightCutX 500, duration 10000 and the handle at
            // 400 give 10000 - 100/500*10000 = 8000; at the limit it is exactly the duration.
            if (this.mListener != null && mDuration > 0) {
                if (mCropRight.getX() == mRightCutX) {
                    mEndTime = mDuration;
                } else {
                    mEndTime = (int) (mDuration - (mRightCutX - mCropRight.getX()) / mRightCutX * mDuration);
                }
                this.mListener.onUpdateTime(mStartTime, mEndTime);
            }
        }
        return true;
    }

    private void init(Context context) {
        // Inflates into this view itself, so the ids below resolve to its children; the handle
        // listeners are attached only after all lookups.
        LayoutInflater.from(context).inflate(R.layout.view_crop, this);
        mCropMusic = findViewById(R.id.iv_crop_music);
        mCropLeft = findViewById(R.id.iv_crop_left);
        mCropRight = findViewById(R.id.iv_crop_right);
        centerView = findViewById(R.id.v_music_center);
        timeLine = findViewById(R.id.iv_crop_time_line);
        voiceView = findViewById(R.id.voice_view);
        initEvent();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {
        mCropLeft.setOnTouchListener((v, event) -> handleLeftCropTouch(v, event));
        mCropRight.setOnTouchListener((v, event) -> handleRightCropTouch(v, event));
    }

    /**
     * 刷新区域
     */
    private void refreshArea() {
        // The center view starts at the middle of the left handle and spans the distance between
        // the handles' left edges; left at 0 with width 40 and right at 400 give x 20 and width
        // 400.
        int width = (int) (mCropRight.getX() - mCropLeft.getX());
        float start = mCropLeft.getX() + mCropLeft.getWidth() / 2.0F;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) centerView.getLayoutParams();
        layoutParams.width = width;
        centerView.setLayoutParams(layoutParams);
        centerView.setX(start);
    }

    /**
     * 设置对应的时长
     */
    private void setDuration(int duration) {
        // This resets both handles to the limits recorded by refreshView, so the times are the
        // full duration again.
        this.mDuration = duration;
        this.mStartTime = 0;
        this.mEndTime = duration;
        mLastLeftX = 0;
        mLastRightX = 0;
        mCropLeft.setX(this.mLeftCutX);
        mCropRight.setX(this.mRightCutX);
    }

    /**
     * 移动剪切条
     */
    public void moveCropBar(float pos, boolean isLeft) {
        // pos is a fraction of the music image width. The left handle's left edge goes there,
        // while the right handle is offset by its own width so that its right edge does: pos 0.5,
        // width 600 and a 40-wide handle give x 260. Times are not recomputed and the listener is
        // not called.
        int musicWidth = mCropMusic.getWidth();
        if (isLeft) {
            mCropLeft.setX((int) (pos * musicWidth));
        } else {
            mCropRight.setX((int) (pos * musicWidth) - mCropRight.getWidth());
        }
        refreshArea();
    }

    /**
     * Set by noCropView; refreshTimeLine then leaves the hidden timeline alone but still updates
     * the bars.
     */
    private boolean noCropView = false;

    public void noCropView() {
        noCropView = true;
        // INVISIBLE rather than GONE keeps the children measured, which onMeasure relies on.
        mCropLeft.setVisibility(INVISIBLE);
        mCropRight.setVisibility(INVISIBLE);
        mCropMusic.setVisibility(INVISIBLE);
        centerView.setVisibility(INVISIBLE);
        timeLine.setVisibility(INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Once super has measured the children, the view is sized to the music image's width and
        // the left handle's height, whatever the parent offered.
        setMeasuredDimension(mCropMusic.getMeasuredWidth(), mCropLeft.getMeasuredHeight());
    }

    /**
     * 刷新指示线
     */
    public void refreshTimeLine(float percent) {
        if (!noCropView) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) timeLine.getLayoutParams();
            // The line sits at percent of the music width, shifted right by a handle width and
            // back by its own width; 600 * 0.5 + 40 - 4 gives 336.
            layoutParams.leftMargin = (int) (mCropMusic.getWidth() * percent) + mCropLeft.getWidth() - timeLine.getWidth();
            timeLine.setLayoutParams(layoutParams);
        }
        voiceView.setCheckedPercent(percent);
    }

    /**
     * 刷新布局
     */
    public void refreshView() {
        // Half a handle width; the music image is inset by it on each side, so the handle centers
        // line up with its edges.
        int margin = mCropLeft.getWidth() / 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCropMusic.getLayoutParams();
        layoutParams.setMarginStart(margin);
        layoutParams.setMarginEnd(margin);
        mCropMusic.setLayoutParams(layoutParams);

        int prgWidth = (int) mRightCutX;
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) centerView.getLayoutParams();
        // The height set here persists. The width is replaced by refreshArea at the end, and at
        // this point mRightCutX still holds the value from the previous call.
        layoutParams2.height = mCropMusic.getHeight();
        layoutParams2.width = prgWidth - margin * 2;
        centerView.setLayoutParams(layoutParams2);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) timeLine.getLayoutParams();
        layoutParams1.setMarginEnd(margin * 2);
        layoutParams1.setMarginStart(margin * 2);
        timeLine.setLayoutParams(layoutParams1);

        // The limits come from wherever the handles are now, so this must run once they are laid
        // out and before they are dragged.
        this.mLeftCutX = mCropLeft.getX();
        this.mRightCutX = mCropRight.getX();
        Log.i(TAG, "mLeftCutX=" + mLeftCutX + ", mRightCutX=" + mRightCutX);
        refreshArea();
    }

    public void setCropMusicResource(int resource) {
        mCropMusic.setImageResource(resource);
    }

    public void setListener(int duration, Listener listener) {
        // Only the first call stores the listener. Later calls go through setDuration, which
        // resets the handles and times but keeps the earlier listener. No onUpdateTime is sent
        // from here.
        if (mDuration == -1) {
            this.mDuration = duration;
            this.mEndTime = duration;
            this.mListener = listener;
        } else {
            setDuration(duration);
        }
    }
}
