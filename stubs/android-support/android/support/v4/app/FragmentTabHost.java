// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. A TabHost whose tabs are fragments: each tab's fragment is added
// under the tab's tag, and on a switch the old tab's fragment is detached and the new one attached.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

public class FragmentTabHost extends TabHost {

    private static final class Tab {
        final String tag;
        final Class<?> fragmentClass;
        final Bundle args;
        Fragment fragment;
        boolean shown;

        Tab(String tag, Class<?> fragmentClass, Bundle args) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private Context mContext;
    private FragmentManager mManager;
    private int mContainerId;
    private OnTabChangeListener mListener;
    private boolean mAttached;

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        setup();
        mContext = context;
        mManager = manager;
        mContainerId = containerId;
        super.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (mAttached) {
                    showTab(tabId);
                }
                if (mListener != null) {
                    mListener.onTabChanged(tabId);
                }
            }
        });
    }

    /** The listener is told after the tab's fragment transaction has been committed. */
    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        mListener = listener;
    }

    public void addTab(TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
        // The tab's own content is an empty view; the fragment's view goes into the container.
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(mContext);
            }
        });
        mTabs.add(new Tab(tabSpec.getTag(), fragmentClass, args));
        addTab(tabSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        if (mManager != null && getCurrentTabTag() != null) {
            showTab(getCurrentTabTag());
            mManager.executePendingTransactions();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    /** Attaches (first time: adds) the fragment of the given tab and detaches every other one. */
    private void showTab(String tag) {
        FragmentTransaction ft = mManager.beginTransaction();
        for (Tab tab : mTabs) {
            if (tab.fragment == null) {
                // A fragment restored by the framework under this tag is taken over as it is.
                tab.fragment = mManager.findFragmentByTag(tab.tag);
                tab.shown = tab.fragment != null && !tab.fragment.isDetached();
            }
            boolean current = tab.tag.equals(tag);
            if (current && tab.fragment == null) {
                tab.fragment = Fragment.instantiate(tab.fragmentClass, tab.args);
                ft.add(mContainerId, tab.fragment, tab.tag);
                tab.shown = true;
            } else if (current && !tab.shown) {
                ft.attach(tab.fragment);
                tab.shown = true;
            } else if (!current && tab.shown) {
                ft.detach(tab.fragment);
                tab.shown = false;
            }
        }
        ft.commit();
    }
}
