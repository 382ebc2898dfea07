// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. Holds one child. Pulling down while the child cannot scroll up
// any further, and letting go past a trigger distance, starts a refresh. While refreshing, a bar of
// the four scheme colours runs along the top edge; while pulling, a bar grows from the middle.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

/**
 * canPull gates the start of a pull, which is measured in mPull. A release past mTriggerDistance
 * sets mRefreshing and calls the listener. dispatchDraw paints the bar from that state and keeps
 * requesting frames while refreshing.
 */
public class SwipeRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int CYCLE_MILLIS = 2000;

    private final Paint mPaint = new Paint();
    private final int mBarHeight;
    private final int mTriggerDistance;
    private final int mTouchSlop;
    private int[] mColors = {0xFF33B5E5, 0xFF99CC00, 0xFFFFBB33, 0xFFFF4444};
    private OnRefreshListener mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mPull;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mBarHeight = Math.round(4 * density);
        mTriggerDistance = Math.round(96 * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Shows or hides the progress bar; does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing != refreshing) {
            mRefreshing = refreshing;
            invalidate();
        }
    }

    /** Sets the bar's colours from four colour resource ids. */
    public void setColorScheme(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
        Context context = getContext();
        mColors = new int[] {context.getColor(colorRes1), context.getColor(colorRes2), context.getColor(colorRes3),
                context.getColor(colorRes4)};
        invalidate();
    }

    private View target() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean canPull() {
        View target = target();
        return isEnabled() && !mRefreshing && (target == null || !target.canScrollVertically(-1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        View target = target();
        if (target != null) {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
            target.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = target();
        if (target != null) {
            int left = getPaddingLeft();
            int top = getPaddingTop();
            target.layout(left, top, left + target.getMeasuredWidth(), top + target.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (!mDragging && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX) && canPull()) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch, e.g. the child is hidden.
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return canPull();
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (!mDragging && dy > mTouchSlop && canPull()) {
                    mDragging = true;
                }
                if (mDragging) {
                    mPull = Math.max(0, dy);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean trigger = mDragging && ev.getActionMasked() == MotionEvent.ACTION_UP
                        && mPull >= mTriggerDistance;
                mDragging = false;
                mPull = 0;
                invalidate();
                if (trigger) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                }
                return true;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int width = getWidth();
        int top = getPaddingTop();
        if (mRefreshing) {
            // Four coloured quarters sliding to the right, one full cycle every CYCLE_MILLIS.
            float offset = (AnimationUtils.currentAnimationTimeMillis() % CYCLE_MILLIS) * width / (float) CYCLE_MILLIS;
            float quarter = width / 4f;
            for (int k = -4; k < 4; k++) {
                mPaint.setColor(mColors[(k + 4) % 4]);
                float left = offset + k * quarter;
                canvas.drawRect(left, top, left + quarter, top + mBarHeight, mPaint);
            }
            postInvalidateOnAnimation();
        } else if (mPull > 0) {
            float half = width / 2f * Math.min(1f, mPull / mTriggerDistance);
            mPaint.setColor(mColors[0]);
            canvas.drawRect(width / 2f - half, top, width / 2f + half, top + mBarHeight, mPaint);
        }
    }
}
