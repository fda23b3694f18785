/*
 * Sends the user to the Play Store page for PACKAGE_NAME each time the fragment's view is created
 * and each time it is shown again after being hidden. When SHOW_CONFIRM is true, it first shows
 * CONFIRM_MESSAGE.
 */
package eclipse.v4;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eclipse.Util;

public class RateFragment extends BaseFragment {
    public String PACKAGE_NAME = "";
    public boolean SHOW_CONFIRM = false;
    public String CONFIRM_MESSAGE = "";

    ViewGroup layout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        this.showConfirm();
        return layout;
    }

    private void showConfirm() {
        // Runs when the dialog built by Util.showConfirm reports a click. This local name hides
        // the Handler field inside the method.
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Util.openPlayStroe(PACKAGE_NAME);
            }
        };
        if (SHOW_CONFIRM == true) {
            Util.showConfirm(CONFIRM_MESSAGE, handler);
        } else {
            Util.openPlayStroe(PACKAGE_NAME);
        }
    }

    public void onHiddenChanged(boolean hidden) {
        if (hidden == false) {
            this.showConfirm();
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
