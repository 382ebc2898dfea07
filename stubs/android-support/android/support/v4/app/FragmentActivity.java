// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. The activity's framework FragmentManager and LoaderManager do
// the work behind the support wrappers.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private FragmentManager mFragmentManager;
    private LoaderManager mLoaderManager;

    public FragmentManager getSupportFragmentManager() {
        if (mFragmentManager == null) {
            mFragmentManager = new FragmentManager(getFragmentManager());
        }
        return mFragmentManager;
    }

    public LoaderManager getSupportLoaderManager() {
        if (mLoaderManager == null) {
            mLoaderManager = new LoaderManager(getLoaderManager());
        }
        return mLoaderManager;
    }

    /** Called when a support fragment is attached to this activity's own FragmentManager. */
    public void onAttachFragment(Fragment fragment) {
    }

    @Override
    public void onAttachFragment(android.app.Fragment fragment) {
        super.onAttachFragment(fragment);
        Fragment support = Fragment.of(fragment);
        if (support != null) {
            onAttachFragment(support);
        }
    }
}
