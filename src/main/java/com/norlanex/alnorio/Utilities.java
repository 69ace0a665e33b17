/*
 * Static helpers for the Unity host activity: device-class detection, WebView cache and history
 * handling, a foreground check over running processes, a stored GPU flag, and resource-id lookup
 * by name. The GPU getter and setter share one private preferences file named after the package
 * and the "gpu_option" key. A value written by SetGPUOption is therefore what GetGPUOption reads
 * on a later launch, and it defaults to false until first written.
 */
package com.norlanex.alnorio;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

public class Utilities {
	public static boolean isTabletDevice(Context context) {
		boolean result = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			//For 3.0 Devices (Maybe All Devices with API Level higher than 10)
			//Device metrics
			Configuration con = context.getResources().getConfiguration();
			try {
				// The method is looked up and invoked by reflection. Any failure lands in the
				// catch and leaves the result false. Devices below HONEYCOMB never reach this
				// block and are always reported as non-tablets.
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", Integer.TYPE);
				//Configuration.SCREENLAYOUT_SIZE_XLARGE is API Level 9
				//(the hard coded integer is to be used on lower APIs)
				Boolean r = (Boolean)mIsLayoutSizeAtLeast.invoke(con, 0x00000004);
				result = r.booleanValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	
	public static void ClearWebCache(Context context){
		// A temporary WebView is created only to clear the shared cache, including disk files
		// because of the true argument, and is destroyed right after. The activity reaches this
		// through runOnUiThread.
		WebView webview = new WebView(context);
		webview.clearCache(true);
		webview.destroy();
	}
	
	public static boolean WebviewGoBack(WebView webview){
		boolean ret = false;

		// Returns true only when there was history to step back through, so on false the caller
		// can fall back to its own back handling.
		if(webview.canGoBack()){
			webview.goBack();
			ret = true;
		}
		
		return ret;
	}
	
	public static boolean IsAppOnForeground(Context context) {
		boolean result = false;
		
	    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    // getRunningAppProcesses can return null, in which case the app is reported as not in the
	    // foreground. A match needs both foreground importance and a process name exactly equal to
	    // the package name.
	    if (appProcesses != null) {
	        String packageName = context.getPackageName();
	        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	            	result = true;
	            	break;
	           }
	        }
	    }
	    
	    return result;
	}
	
	public static boolean GetGPUOption(Context context){
		boolean ret = false;

		final SharedPreferences settings = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
		ret = settings.getBoolean("gpu_option", false);
			
		return ret;
	}
	
	public static void SetGPUOption(Context context, boolean enable){
		final SharedPreferences settings = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("gpu_option", enable);
		// commit writes the change to storage before returning.
		editor.commit();
	}
	
	public static int getRId(String defType, String name){
        // Resolves against whatever activity Unity currently holds.
        return Utilities.getRId(UnityPlayer.currentActivity, defType, name);
    }
	
	public static int getRId(Context context, String defType, String name){
        // getIdentifier returns 0 when no resource of that type and name exists in this package.
        // For example, getRId("layout", "missing") gives 0.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }
}
