// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. The framework's android.content.Loader does the work.
package android.support.v4.content;

import android.content.Context;

public class Loader<D> extends android.content.Loader<D> {

    public Loader(Context context) {
        super(context);
    }
}
