/*
 * Stand-in for FastGCM (not served by the registries, nor is the Google push service it wraps):
 * what a push listener is told.
 */
package co.mobiwise.fastgcm;

import android.os.Bundle;

public interface GCMListener {
    void onDeviceRegisted(String token);

    void onMessage(String from, Bundle data);

    void onPlayServiceError();
}
