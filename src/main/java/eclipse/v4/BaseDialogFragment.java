package eclipse.v4;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs: shown with show(..) as a dialog, or added as an embedded page.
 */
public class BaseDialogFragment extends DialogFragment {
}
