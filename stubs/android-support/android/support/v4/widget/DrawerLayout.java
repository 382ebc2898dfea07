// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. The first child is the content, the second child the drawer,
// placed by its android:layout_gravity (left/start) as in a FrameLayout, on top of the content.
// A closed drawer is GONE; openDrawer slides it in, closeDrawer slides it out, and a touch on the
// content while it is open closes it. Any measure spec is accepted.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    private static final int SLIDE_MILLIS = 250;

    private boolean mOpen;
    private boolean mClosingTouch;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The library finds drawers by layout_gravity, not by child order.
        if (child == drawer()) {
            // Touches on the drawer must not fall through to the content below it.
            child.setClickable(true);
            child.setVisibility(mOpen ? VISIBLE : GONE);
        }
    }

    /** The gravity is that of the one drawer (Gravity.LEFT or START); it is not checked. */
    public void openDrawer(int gravity) {
        final View drawer = drawer();
        if (drawer == null) {
            // The library throws IllegalArgumentException when no drawer has the gravity; here
            // nothing happens.
            return;
        }
        mOpen = true;
        if (drawer.getVisibility() != VISIBLE) {
            drawer.setTranslationX(-drawer.getWidth());
            drawer.setVisibility(VISIBLE);
        }
        drawer.animate().translationX(0).setDuration(SLIDE_MILLIS);
    }

    public void closeDrawer(int gravity) {
        final View drawer = drawer();
        if (drawer == null) {
            return;
        }
        mOpen = false;
        if (drawer.getVisibility() != VISIBLE || drawer.getWidth() == 0) {
            drawer.animate().cancel();
            drawer.setVisibility(GONE);
            return;
        }
        drawer.animate().translationX(-drawer.getWidth()).setDuration(SLIDE_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!mOpen) {
                    drawer.setVisibility(GONE);
                }
            }
        });
    }

    /** True from openDrawer until closeDrawer, including while it slides. */
    public boolean isDrawerOpen(int gravity) {
        return mOpen;
    }

    private View drawer() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View drawer = drawer();
            mClosingTouch = mOpen && (ev.getX() < drawer.getLeft() || ev.getX() >= drawer.getRight());
            if (mClosingTouch) {
                closeDrawer(0);
            }
        }
        return mClosingTouch || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Swallows the rest of a touch that closed the drawer.
        boolean swallow = mClosingTouch;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mClosingTouch = false;
        }
        return swallow || super.onTouchEvent(ev);
    }
}
