/*
 * Static helpers used across the app: map distance, dialog builders, date strings and their
 * comparison against values kept in PrefsHelper's preferences, text and action-bar sizing, network
 * and OS-version checks, a shared image loader, and asset reading. The showDialog overloads chain
 * down to the six-argument form, which builds, shows and returns the dialog. The date helpers
 * format through formatNow with the default locale, and isOutdated and isBeforeNow parse those
 * strings back with the same patterns so the comparisons line up. The image loader is a
 * process-wide singleton that is configured only by the first getImageLoader call.
 */
package com.alnovik.checkme.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.alnovik.checkme.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtil
{

	
	/**
	 * Converts degrees to radians; for example, 180 becomes π.
	 */
	private static double toRadians(double deg)
	{
		return (deg * Math.PI / 180.0);
	}
	
	/**
	 * Great-circle distance in meters between two coordinates in degrees
	 * @param lat1
	 * @param lon1
	 * @param lat2
	 * @param lon2
	 * @return
	 */
	public static double distanceMeters(double lat1, double lon1, double lat2, double lon2)
	{
	    // The parameters are reused to hold radian values; the caller's doubles are unaffected
	    // because Java passes them by value.
	    lat1 = toRadians(lat1);
	    lon1 = toRadians(lon1);
	    lat2 = toRadians(lat2);
	    lon2 = toRadians(lon2);
	    
	    // Applies the spherical law of cosines on a sphere of radius 6371000 m. Math.min clamps
	    // the cosine to 1, so rounding on identical or very close points cannot push acos to NaN.
	    // Example: one degree of latitude apart on the same meridian gives 6371000 × π/180 ≈
	    // 111195 m.
	    return (Math.acos(Math.min(1.0, (Math.sin(lat1) * Math.sin(lat2)) + (Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1)))) * 6371000.0);
	}
	
	
	/**
	 * Show Dialog the Yes selection will be ok button
	 * @param context
	 * @param titleID
	 * @param msgId
	 * @param cancel Show Cancel button or not
	 * @param callback
	 */
	public static AlertDialog showDialog(Context context, int titleID, int msgId, boolean cancel, final DialogInterface.OnClickListener callback)
	{
		// A titleID of -1 means no title. msgId has no such sentinel and must be a valid string
		// resource.
		return showDialog(context, titleID == -1 ? null : context.getString(titleID), context.getString(msgId), cancel, callback);
	}

	/**
	 * Show Dialog the Yes selection will be ok button
	 * @param context
	 * @param title
	 * @param message
	 * @param cancel
	 * @param callback
	 */
	public static AlertDialog showDialog(Context context, String title, String message, boolean cancel, final DialogInterface.OnClickListener callback)
	{
		// A null button label makes the full overload fall back to the OK string resource.
		return showDialog(context, title, message, cancel, null, callback);
	}

	/**
	 * Dialog with specific string for positive button
	 * @param context
	 * @param title
	 * @param message
	 * @param cancel
	 * @param callback
	 */
	public static AlertDialog showDialog(Context context, String title, String message, boolean cancel, String btnYesStr, final DialogInterface.OnClickListener callback)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		// The back key and outside taps cannot close it, so only the buttons do.
		alert.setCancelable(false);
		alert.setMessage(message);
		if (title != null)
			alert.setTitle(title);
		if (cancel)
		{
			// Cancel only dismisses the dialog; the callback is never told about it.
			alert.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface d, int which)
				{
					d.dismiss();
				}
			});
		}
		// With a callback, the positive button runs it, and Android dismisses the dialog after the
		// click. Without a callback, a plain OK button just dismisses.
		if (callback != null)
		{
			if (btnYesStr != null)
			{
				alert.setPositiveButton(btnYesStr, callback);
			}
			else
			{
				alert.setPositiveButton(R.string.dialog_btn_ok, callback);
			}
		}
		else
		{
			alert.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface d, int which)
				{
					d.dismiss();
				}
			});
		}
		
		// The dialog is both shown and returned so the caller can dismiss it later.
		AlertDialog dialog = alert.create();
		dialog.show();
		
		return dialog;
	}

	/**
	 * Create a ProgressDialog with default message
	 * @param context
	 * @return
	 */
	public static ProgressDialog createLoadingDialog(Context context)
	{
		return createProgressDialog(context, context.getString(R.string.pgd_load_data));
	}

	/**
	 * Create a ProgressDialog with specific message
	 * @param context
	 * @param message
	 * @return
	 */
	public static ProgressDialog createProgressDialog(Context context, String message)
	{
		// The dialog is returned unshown and non-cancelable, so the caller must show it and later
		// dismiss it.
		ProgressDialog progDia = new ProgressDialog(context);
		progDia.setMessage(message);
		progDia.setCancelable(false);
		return progDia;
	}
	
	
	
    
	/**
	 * Return current datetime string with format yyyyMMdd HH:mm:ss
	 * @return
	 */
	public static String currentDateTime()
    {
    	// Uses the same pattern that isBeforeNow parses, so its output can be compared there.
    	return formatNow("yyyyMMdd HH:mm:ss");
    }

	/**
	 *
	 * @param number
	 * @param length
	 * @return number with leading zeros up to length
	 */
	public static String padNumber(int number, int length)
    {
    	String text = String.valueOf(number);
    	StringBuilder sb = new StringBuilder();
    	// Prepends one zero per missing digit: padNumber(7, 3) gives "007". A number that already
    	// has length digits or more comes back unchanged.
    	for (int i = 0; i < length-text.length(); i++)
    	{
    		sb.append("0");
    	}
    	sb.append(text);
    	return sb.toString();
    }

	/**
	 * @param format format string
	 * @return
     */
	private static String formatNow(String format)
    {
    	// Creates a new formatter on each call, using the device's default locale and time zone.
    	SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
    	return sdf.format(new Date(System.currentTimeMillis()));
    }
    
    /**
     * Return current date string with format yyyyMMdd
     * @return
     */
	public static String todayDate()
    {
    	return formatNow("yyyyMMdd");
    }

	/**
	 *
	 * @param context
	 * @param key
     * @return is outdated
     */
	public static boolean isOutdated(Context context, String key)
    {
    	boolean result = true;
    	// Without the CHECKME_UPDATED flag every key counts as outdated, whatever it holds.
    	// PrefsHelper.clearUpdateFlags removes that flag.
    	boolean checkMeNull = (PrefsHelper.getPreference(context, "CHECKME_UPDATED") == null);
    	
    	if (checkMeNull) return true;
    	
    	String dateStr = PrefsHelper.getPreference(context, key);
		String todayStr = todayDate();		
		
		// A missing or empty stored date leaves result true.
		if (dateStr != null && dateStr.length() > 0)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			
			try
            {
	            Date date = sdf.parse(dateStr);
	            Date today = sdf.parse(todayStr);
	            
	            // The key is stale only when today is strictly after the stored day. A stored date
	            // of today or later counts as current.
	            if (today.after(date) == false)
	            {
	            	result = false;
	            }
            }
            catch (ParseException e)
            {
	            e.printStackTrace();
	            // An unparsable stored date is treated as not outdated.
	            result = false;
            }
		}
    	
    	return result;
    }
    
    /**
     * The pattern is filled with the message first and the error code second.
     */
    public static void showErrorDialog(Activity activity, boolean needFinish, String message, String errorCode)
    {
    	// Routes through showAlert with a null title, so needFinish decides whether OK also
    	// finishes the activity.
    	showAlert(activity, needFinish, null,String.format(activity.getString(R.string.dialog_error_msg_pattern), message, errorCode).toString());
    }
    
    /**
     * @param activity
     * @param finishActivity
     * @param title
     * @param msg
     */
    public static void showAlert(final Activity activity, final boolean finishActivity, String title, String msg)
    {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		// The dialog is non-cancelable, so OK is the only way to close it. When finishActivity is
		// true, that click also ends the activity.
		alert.setCancelable(false);
		alert.setMessage(msg);
		
		if (title != null)
			alert.setTitle(title);
		
		alert.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				if (finishActivity) activity.finish();
			}
		});
		alert.create().show();
	}
    
    /**
	 * Show dialog with diff on btn
	 * @param context 
	 * @param msg
	 */
	public static void showConfirmDialog(Context context, String msg, int leftStr, int rightStr, final DialogInterface.OnClickListener callback)
	{
		AlertDialog.Builder alertDialog;
		alertDialog = new AlertDialog.Builder(context);
		// Unlike showDialog, this dialog is cancelable, so the back key or an outside tap closes
		// it without calling the callback.
		alertDialog.setCancelable(true);
		alertDialog.setMessage(msg);
		
		// A leftStr of -1 omits the negative button.
		if (leftStr != -1)
		{
			alertDialog.setNegativeButton(leftStr, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface d, int which)
				{
					d.dismiss();
				}
			});
		}

		if (callback != null)
		{
			// When a callback is given, a rightStr of -1 falls back to the OK string resource.
			if (rightStr != -1)
			{
				alertDialog.setPositiveButton(rightStr, callback);
			}
			else
			{
				alertDialog.setPositiveButton(R.string.dialog_btn_ok, callback);
			}
		}
		else
		{
			alertDialog.setPositiveButton(rightStr, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface d, int which)
				{
					d.dismiss();
				}
			});
		}
		
		alertDialog.create().show();
	}
    
    /**
     * Shrink Font Size with TextView View 	
     * @param v
     * @param size
     * @param maxCount
     */
    public static void shrinkTextToFit(final TextView v, final int size, final int maxCount)
    {
    	// Posting defers the check until the view has been laid out, so getLineCount reflects the
    	// current text and size.
    	v.post(new Runnable()
				{
        	@Override
        	public void run()
        	{
        		// Each pass that still overflows applies the given size in sp and posts another
        		// pass one step smaller. Passes stop once the line count is within maxCount. For
        		// example, size 14 with too many lines tries 14, then 13, and so on.
        		if (v.getLineCount() > maxCount)
        		{
        			v.setTextSize(size);
        			shrinkTextToFit(v, size - 1, maxCount);
        		}
        	}
    	});
        
    }

	/**
	 * @param context Context
	 * @param serial newString
	 * @param key key
	 * @return true/false
	 */
	public static boolean isChanged(Context context, String key, String serial)
	{
		boolean result = true;
		// A missing stored value counts as changed, so the first serial ever seen for a key is
		// reported as new.
		String preSerial = PrefsHelper.getPreference(context, key);
		if (preSerial != null)
		{
			if (serial.equals(preSerial)) result = false;
		}
		return result;
	}

	/**
	 *
	 * @return ActionBarHeight
	 */
	public static int getActionBarHeight(Context context)
	{
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		// On API 11 and later, the height comes from the theme's actionBarSize attribute,
		// converted to pixels with the display metrics. It stays 0 if the theme does not resolve
		// that attribute.
		if (Build.VERSION.SDK_INT >= 11)
		{
			if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
			}
		}
		else
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	public static boolean isNetworkAvailable(Context context)
	{
	    ConnectivityManager connectivityManager =
	      (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns true only when there is an active network that reports itself available. It does
	    // not test whether any host is reachable.
	    return (activeNetworkInfo != null && activeNetworkInfo.isAvailable());
	}

	/**
	 *
	 * @param time
     * @return
     */
	public static boolean isBeforeNow(Context context, String time)
	{
		// Defaults to false, which is also the result when time cannot be parsed as yyyyMMdd
		// HH:mm:ss.
		boolean result = false;
		String now = AppUtil.currentDateTime();		
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());
			
			try
			{
				Date d = sdf.parse(time);
				Date today = sdf.parse(now);
				
				// Only a strictly earlier time counts. A time equal to now, to the second, gives
				// false.
				if (today.after(d))
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}
	public static ImageLoader getImageLoader(Context context)
    {
	    ImageLoader imageLoader = ImageLoader.getInstance();
		// Configures the process-wide singleton only once. Later calls return it as it is, and
		// their context is ignored.
		if (imageLoader.isInited() == false)
		{
			// Sets memory and disk caching, an integer subsampling factor, EXIF-aware rotation,
			// and RGB_565 at two bytes per pixel, which halves memory compared with ARGB_8888.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			        .cacheInMemory(true)
			        .cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			        .considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
			        .build();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
											.defaultDisplayImageOptions(options)
											.build();
			imageLoader.init(config);
			
		}
	    return imageLoader;
    }
	

	/**
	 *
	 * @return
	 */
	public static String getAndroidVersionName()
	{
		String versionName = "unknown";
		// Each API level below 15 shares one label, as does each level above 24; levels 15 to 24
		// each get their own.
		if (android.os.Build.VERSION.SDK_INT < 15)
		{
			versionName = "Older than Android 4.0.3";
		}
		else if (android.os.Build.VERSION.SDK_INT == 15)
		{
			versionName = "Android 4.0.3";
		}
		else if (android.os.Build.VERSION.SDK_INT == 16)
		{
			versionName = "Android 4.1.2";
		}
		else if (Build.VERSION.SDK_INT == 17)
		{
			versionName = "Android 4.2.2";
		}
		else if (Build.VERSION.SDK_INT == 18)
		{
			versionName = "Android 4.3.1";
		}
		else if (Build.VERSION.SDK_INT == 19)
		{
			versionName = "Android 4.4.2";
		}
		else if (Build.VERSION.SDK_INT == 20)
		{
			versionName = "Android 4.4W.2";
		}
		else if (Build.VERSION.SDK_INT == 21)
		{
			versionName = "Android 5.0.1";
		}
		else if (Build.VERSION.SDK_INT == 22)
		{
			versionName = "Android 5.1.1";
		}else if (Build.VERSION.SDK_INT == 23)
		{
			versionName = "Android 6.0";
		}else if (Build.VERSION.SDK_INT == 24)
		{
			versionName = "Android 7.0";
		}else if (Build.VERSION.SDK_INT > 24)
		{
			versionName = "Newer than Android 7.0";
		}
		return versionName;


	}

	/**
	 * Read an asset file as a UTF-8 string
     */
	public static String readAsset(Context context,String fileName)
	{
		AssetManager am = context.getAssets();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Copies the asset in 4096-byte chunks until read stops returning a positive count,
		// holding the whole file in memory before decoding.
		byte[] buf = new byte[4096];
		// try-with-resources closes the asset stream on both the success and the failure path.
		try (InputStream is = am.open(fileName))
		{
			int count;
			while ((count = is.read(buf)) > 0)
			{
				baos.write(buf, 0, count);
			}
			// Decodes the bytes as UTF-8. On any IOException, such as a missing asset, the stack
			// trace is printed and null is returned.
			return new String(baos.toByteArray(), "UTF8");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
