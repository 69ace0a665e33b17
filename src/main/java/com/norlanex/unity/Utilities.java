/*
 * Static helpers for device checks and app settings: tablet detection, foreground detection, a
 * persisted GPU flag and resource-ID lookup by name. The GPU getter and setter share one
 * preferences file and key, so a value saved by SetGPUOption is what GetGPUOption later returns.
 */
package com.norlanex.unity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

public class Utilities
{
	public static boolean isTabletDevice(Context context)
	{
		boolean isTablet = false;
		// Below Honeycomb the result stays false. Otherwise Configuration.isLayoutSizeAtLeast is
		// called by reflection with XLARGE, and any failure also yields false.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			Configuration con = context.getResources().getConfiguration();
			try{
				Method mIsLayoutSizeAtLeast = con.getClass().getMethod("isLayoutSizeAtLeast", int.class);
                Boolean isXLarge = (Boolean) mIsLayoutSizeAtLeast.invoke(con, Configuration.SCREENLAYOUT_SIZE_XLARGE);
				isTablet = (isXLarge);
			}
			catch (Exception e) {
			    e.printStackTrace();
			}
		}
		return isTablet;
	}

    public static boolean IsAppOnForeground(Context context) {

        // Returns a list of application processes that are running on the device

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
          return false;
        }

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
       	 // Matches only a foreground process named exactly as the package, so other processes of
       	 // the app are ignored.
       	 if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
       		 return true;
       	 }
        }
        return false;
    }

  	public static boolean GetGPUOption(Context context)
  	{
  		// The preferences file is named after the package, and the result is false when gpu_option
  		// was never saved.
  		return context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE).getBoolean("gpu_option", false);
  	}

  	public static void SetGPUOption(Context context, boolean value)
  	{
  		SharedPreferences settings = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
  		SharedPreferences.Editor editor = settings.edit();
  		editor.putBoolean("gpu_option", value);
  		// commit writes synchronously, so the value is stored before this returns.
  		editor.commit();
  	}

    public static int getRId(String type, String name) {
    	return getRId(UnityPlayer.currentActivity, type, name);
    }

    public static int getRId(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists. The two-argument
        // overload uses UnityPlayer.currentActivity as the context.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

}
