package com.alnovik.checkme.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;

/**
 * Helper for handling runtime permission requests
 * for API23 or later
 */
public class PermissionHelper
{

    /**
     * Interface to handle Permission request
     */
    public interface PermissionListener
    {
        void onPermissionResult(int requestCode, boolean granted);
    }

    private PermissionListener listener;

    private int requestCode;

    /**
     * Request codes 102 and 103 both ask for fine location, which the GPS provider needs; any
     * other unmapped code yields null.
     */
    private String permissionFor(int requestCode)
    {
        String permission = null;
        switch (requestCode)
        {
            case 101:
                permission = "android.permission.CAMERA";
                break;
            case 102:
            case 103:
                permission = "android.permission.ACCESS_FINE_LOCATION";
                break;
            case 104:
                permission = "android.permission.RECORD_AUDIO";
                break;
            case 105:
                permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                break;
            default:
                permission = null;
        }
        return permission;
    }
    /**
     * Check current permission status
     * @param context
     * @param requestCode
     * @return
     */
    public boolean hasPermission(Context context, int requestCode)
    {
        // An unmapped request code reports false without asking the system.
        String permission = permissionFor(requestCode);
        if (permission != null)
        {
            return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }

    /**
     * Set permission listener
     * @param listener
     */
    public void setListener(PermissionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Make permission request thru an activity
     *
     * @param activity
     * @param requestCode
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(Activity activity, int requestCode)
    {
        // Only one request is tracked at a time: a second call before the result arrives
        // overwrites this code.
        this.requestCode = requestCode;
        activity.requestPermissions(new String[] { permissionFor(requestCode) }, requestCode);
    }

    /**
     * Make permission request thru a fragment
     *
     * @param fragment
     * @param requestCode
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(Fragment fragment, int requestCode)
    {
        this.requestCode = requestCode;
        fragment.requestPermissions(new String[] { permissionFor(requestCode) }, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // reports the request code stored when the request was made
        if (listener != null)
        {
            // Only the first result is read; an empty result array, as when the request is
            // interrupted, counts as denied.
            listener.onPermissionResult(this.requestCode, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

}
