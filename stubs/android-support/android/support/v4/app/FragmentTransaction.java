// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. Wraps a framework android.app.FragmentTransaction; commit() is
// asynchronous, as the framework's is.
package android.support.v4.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction ft;

    FragmentTransaction(android.app.FragmentTransaction ft) {
        this.ft = ft;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ft.add(containerViewId, fragment.host(), tag);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        ft.replace(containerViewId, fragment.host());
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ft.remove(fragment.host());
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        ft.attach(fragment.host());
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        ft.detach(fragment.host());
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        ft.addToBackStack(name);
        return this;
    }

    public int commit() {
        return ft.commit();
    }
}
