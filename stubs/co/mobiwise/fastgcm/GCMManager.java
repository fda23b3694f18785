/*
 * Stand-in for FastGCM (not served by the registries): push registration. There is no push
 * service here, so a registered listener is told at once that Play services are missing and gets
 * no token and no message.
 */
package co.mobiwise.fastgcm;

import android.content.Context;

public class GCMManager {
    private static GCMManager instance;
    private GCMListener listener;

    private GCMManager() {
    }

    public static synchronized GCMManager getInstance(Context context) {
        if (instance == null) instance = new GCMManager();
        return instance;
    }

    public void registerListener(GCMListener listener) {
        this.listener = listener;
        listener.onPlayServiceError();
    }

    public void unRegisterListener() {
        listener = null;
    }
}
