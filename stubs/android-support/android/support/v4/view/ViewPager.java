// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. Shows its adapter's pages side by side, one page wide each; the
// current page and its neighbours (and any page in view while scrolling) are instantiated. A
// horizontal drag moves the pages; on release it settles on the nearest page, or the next one in
// the direction of a fling. Smooth scrolls run through the field mScroller.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * mItems holds the instantiated pages and mCurItem the selected one. setAdapter, setCurrentItem, a
 * touch release and adapter changes all end in populate, and most go through goTo, which scrolls
 * and reports to the single listener.
 */
public class ViewPager extends ViewGroup {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final class Item {
        final Object object;
        final int position;

        Item(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private static final int MAX_SETTLE_DURATION = 600;

    private final ArrayList<Item> mItems = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            scrollStep();
        }
    };
    private final int mTouchSlop;
    private final int mMinFlingVelocity;

    // Replaced by reflection in the app to set the slide speed: use only through this field.
    private Scroller mScroller;
    private PagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mCurItem;
    private int mScrollState = SCROLL_STATE_IDLE;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mDragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            destroyAllItems();
        }
        mAdapter = adapter;
        mCurItem = 0;
        stopScroll();
        scrollTo(0, 0);
        setScrollState(SCROLL_STATE_IDLE);
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            populate();
        }
        requestLayout();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /** Scrolls smoothly once the pager has been laid out, otherwise jumps. */
    public void setCurrentItem(int item) {
        setCurrentItem(item, isLaidOut());
    }

    /** Selecting the page that is already current does nothing (no onPageSelected). */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurItem && !mItems.isEmpty()) {
            return;
        }
        goTo(item, smoothScroll && pageWidth() > 0);
    }

    private void goTo(int item, boolean smoothScroll) {
        boolean changed = item != mCurItem;
        mCurItem = item;
        int x = item * pageWidth();
        if (smoothScroll) {
            populate();
            smoothScrollTo(x);
        } else {
            stopScroll();
            scrollTo(x, 0);
            populate();
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (changed && mListener != null) {
            mListener.onPageSelected(item);
        }
    }

    private int pageWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    // ---- pages ----

    /** Instantiates the current page, its neighbours and the pages in view; destroys the rest. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        int first = mCurItem - 1;
        int last = mCurItem + 1;
        int width = pageWidth();
        if (width > 0) {
            int inView = getScrollX() / width;
            first = Math.min(first, inView);
            last = Math.max(last, inView + 1);
        }
        first = Math.max(first, 0);
        last = Math.min(last, mAdapter.getCount() - 1);
        for (Iterator<Item> it = mItems.iterator(); it.hasNext(); ) {
            Item item = it.next();
            if (item.position < first || item.position > last) {
                it.remove();
                mAdapter.destroyItem(this, item.position, item.object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (itemAt(position) == null) {
                mItems.add(new Item(mAdapter.instantiateItem(this, position), position));
            }
        }
    }

    private Item itemAt(int position) {
        for (Item item : mItems) {
            if (item.position == position) {
                return item;
            }
        }
        return null;
    }

    private Item itemFor(View child) {
        for (Item item : mItems) {
            if (mAdapter.isViewFromObject(child, item.object)) {
                return item;
            }
        }
        return null;
    }

    private void destroyAllItems() {
        for (Item item : mItems) {
            mAdapter.destroyItem(this, item.position, item.object);
        }
        mItems.clear();
    }

    /**
     * Every adapter change destroys and re-instantiates all pages. The library instead asks
     * getItemPosition and keeps pages that report POSITION_UNCHANGED, which is the default, so
     * there it does not rebuild them.
     */
    private void dataSetChanged() {
        destroyAllItems();
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        stopScroll();
        scrollTo(mCurItem * pageWidth(), 0);
        setScrollState(SCROLL_STATE_IDLE);
        populate();
        requestLayout();
    }

    // ---- measure and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = pageWidth();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Item item = itemFor(child);
            if (item == null || child.getVisibility() == GONE) {
                continue;
            }
            int left = getPaddingLeft() + item.position * width;
            int top = getPaddingTop();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            stopScroll();
            scrollTo(mCurItem * pageWidth(), 0);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = pageWidth();
        if (mListener != null && width > 0) {
            int position = l / width;
            int offsetPixels = l - position * width;
            mListener.onPageScrolled(position, offsetPixels / (float) width, offsetPixels);
        }
    }

    // ---- scrolling ----

    private void smoothScrollTo(int x) {
        stopScroll();
        int startX = getScrollX();
        int dx = x - startX;
        if (dx == 0) {
            populate();
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        int width = pageWidth();
        int duration = Math.min(MAX_SETTLE_DURATION, 200 + 200 * Math.abs(dx) / Math.max(1, width));
        setScrollState(SCROLL_STATE_SETTLING);
        mScroller.startScroll(startX, 0, dx, 0, duration);
        postOnAnimation(mScrollStep);
    }

    private void scrollStep() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            populate();
            if (!mScroller.isFinished()) {
                postOnAnimation(mScrollStep);
                return;
            }
        }
        populate();
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void stopScroll() {
        removeCallbacks(mScrollStep);
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
    }

    private void setScrollState(int state) {
        if (mScrollState != state) {
            mScrollState = state;
            if (mListener != null) {
                mListener.onPageScrollStateChanged(state);
            }
        }
    }

    // ---- touch ----

    /** A touch starts: a settling scroll is caught and dragged from where it is. */
    private void onDown(MotionEvent ev) {
        mDownX = mLastX = ev.getX();
        mDownY = ev.getY();
        mDragging = false;
        if (mScrollState == SCROLL_STATE_SETTLING) {
            stopScroll();
            startDrag();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                // A drag starts once the horizontal distance passes the slop and exceeds the
                // vertical one. The library requires it to exceed twice the vertical distance, and
                // it first leaves the gesture to a child that can scroll horizontally; this stub
                // checks no child.
                if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mLastX = ev.getX();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mLastX = ev.getX();
                    startDrag();
                }
                if (mDragging) {
                    int maxX = (mAdapter.getCount() - 1) * pageWidth();
                    int x = getScrollX() + (int) (mLastX - ev.getX());
                    mLastX = ev.getX();
                    scrollTo(Math.max(0, Math.min(x, maxX)), 0);
                    populate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    int width = Math.max(1, pageWidth());
                    int page = getScrollX() / width;
                    float offset = (getScrollX() - page * width) / (float) width;
                    int target;
                    // This stub takes a fast enough fling, or an offset past one half, as the next
                    // page. The library also needs a minimum fling distance, and it rounds the
                    // offset with a 0.4 or 0.6 threshold depending on direction.
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        target = velocity < 0 ? page + 1 : page;
                    } else {
                        target = offset > 0.5f ? page + 1 : page;
                    }
                    endDrag();
                    goTo(Math.max(0, Math.min(target, mAdapter.getCount() - 1)), true);
                } else {
                    endDrag();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    endDrag();
                    goTo(mCurItem, true);
                } else {
                    endDrag();
                }
                break;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void startDrag() {
        mDragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    private void endDrag() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
