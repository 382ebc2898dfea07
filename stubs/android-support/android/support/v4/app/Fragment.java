// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. The framework's android.app.Fragment machinery does the work:
// every support fragment is carried by a framework fragment (Fragment.Host) that forwards the
// lifecycle to it.
package android.support.v4.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    private static final String KEY_CLASS = "android.support.v4.app.Fragment.class";
    private static final String KEY_ARGS = "android.support.v4.app.Fragment.args";

    private Host mHost;
    private Bundle mArguments;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        mArguments = args;
        if (mHost != null) {
            mHost.getArguments().putBundle(KEY_ARGS, args);
        }
    }

    public Bundle getArguments() {
        return mArguments;
    }

    public final FragmentActivity getActivity() {
        return mHost == null ? null : (FragmentActivity) mHost.getActivity();
    }

    public final Resources getResources() {
        return attached().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getTag() {
        return mHost == null ? null : mHost.getTag();
    }

    public final int getId() {
        return mHost == null ? 0 : mHost.getId();
    }

    public View getView() {
        return mHost == null ? null : mHost.getView();
    }

    /** The manager this fragment was added to, or null before it is added. */
    public final FragmentManager getFragmentManager() {
        android.app.FragmentManager fm = mHost == null ? null : mHost.getFragmentManager();
        return fm == null ? null : new FragmentManager(fm);
    }

    public final FragmentManager getChildFragmentManager() {
        return new FragmentManager(attached().getChildFragmentManager());
    }

    public final Fragment getParentFragment() {
        return mHost == null ? null : of(mHost.getParentFragment());
    }

    public void startActivity(Intent intent) {
        attached().startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + Integer.toHexString(System.identityHashCode(this))
                + (getTag() != null ? " " + getTag() : "") + "}";
    }

    // ---- links between support fragments and their framework hosts (used in this package) ----

    /** The framework fragment carrying this one; made on first use. */
    final Host host() {
        if (mHost == null) {
            Bundle hostArgs = new Bundle();
            hostArgs.putString(KEY_CLASS, getClass().getName());
            hostArgs.putBundle(KEY_ARGS, mArguments);
            Host host = new Host();
            host.setArguments(hostArgs);
            host.mSupport = this;
            mHost = host;
        }
        return mHost;
    }

    final boolean isDetached() {
        return mHost != null && mHost.isDetached();
    }

    private Host attached() {
        if (mHost == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        }
        return mHost;
    }

    /** The support fragment carried by a framework fragment, or null for any other fragment. */
    static Fragment of(android.app.Fragment fragment) {
        return fragment instanceof Host ? ((Host) fragment).support() : null;
    }

    /** Makes a fragment through its public no-arg constructor. */
    static Fragment instantiate(Class<?> fragmentClass, Bundle args) {
        try {
            Fragment fragment = (Fragment) fragmentClass.getConstructor().newInstance();
            fragment.mArguments = args;
            return fragment;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate fragment " + fragmentClass.getName()
                    + ": make sure it is public and has a public no-arg constructor", e);
        }
    }

    /**
     * The framework fragment that carries one support fragment and forwards its lifecycle. It is a
     * DialogFragment so that a support DialogFragment can show its dialog through it; for any other
     * fragment the dialog part is switched off. After the activity is re-created the framework
     * makes a new Host from its arguments, and the Host makes a new support fragment by class.
     */
    public static class Host extends android.app.DialogFragment {

        private Fragment mSupport;

        public Host() {
        }

        Fragment support() {
            if (mSupport == null) {
                Bundle hostArgs = getArguments();
                String className = hostArgs.getString(KEY_CLASS);
                try {
                    mSupport = Fragment.instantiate(Class.forName(className), hostArgs.getBundle(KEY_ARGS));
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("Unable to instantiate fragment " + className, e);
                }
                mSupport.mHost = this;
            }
            return mSupport;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (!(support() instanceof DialogFragment)) {
                setShowsDialog(false);
            }
            support().onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return ((DialogFragment) support()).onCreateDialog(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return support().onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            support().onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
            support().onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            support().onResume();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            support().onSaveInstanceState(outState);
        }

        @Override
        public void onPause() {
            support().onPause();
            super.onPause();
        }

        @Override
        public void onStop() {
            support().onStop();
            super.onStop();
        }

        @Override
        public void onDestroyView() {
            support().onDestroyView();
            super.onDestroyView();
        }

        @Override
        public void onDestroy() {
            support().onDestroy();
            super.onDestroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            support().onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public String toString() {
            return "Host{" + mSupport + "}";
        }
    }
}
