// Stands in for the Android support library (android.support.v4): own code written from the app's
// calls, not the library's source. The dialog is shown by the framework's android.app.DialogFragment
// that carries this fragment (Fragment.Host).
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    public DialogFragment() {
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public void show(FragmentManager manager, String tag) {
        host().show(manager.fm, tag);
    }
}
