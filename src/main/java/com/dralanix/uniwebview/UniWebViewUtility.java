package com.dralanix.uniwebview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

public class UniWebViewUtility {
	public static final String PREFS_GPU_OPTION = "gpu_option";
	/*
	 * base game resolution the scale is computed against
	 */
	public static float GAME_HEIGHT = 320f;
	public static float GAME_WIDTH = 480f;

	/*
	 * gets the scale needed to fit the game into the screen of the smart phone
	 */
	public static float getScaleForGame(Window w, Context ctx) {
		DisplayMetrics metrics = getDisplayMetrics(w, ctx);
		float scrWidth = metrics.widthPixels;
		float scrHeight = metrics.heightPixels;
		float scaleNeeded;
		// use the height...
		if ((scrHeight / GAME_HEIGHT) * GAME_WIDTH <= scrWidth)
			scaleNeeded = scrHeight / GAME_HEIGHT;
		else
			// use the width
			scaleNeeded = scrWidth / GAME_WIDTH;

		return scaleNeeded;
	}

	public static float getSideBlank(Window w, Context ctx) {
		float scaleNeeded = getScaleForGame(w, ctx);
		DisplayMetrics metrics = getDisplayMetrics(w, ctx);
		float scrWidth = metrics.widthPixels;

		float blank = (scrWidth - (GAME_WIDTH * scaleNeeded)) / 2;
		return blank;
	}

	// gets the display metrics (which hold the available resolution to the
	// surface)
	private static DisplayMetrics getDisplayMetrics(Window w, Context ctx) {
		WindowManager windowManager = w.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		Log.v("metrics", String.valueOf(metrics));
		Log.v("display", display.toString());
		return metrics;
	}
	
	public static boolean GetGPUOption(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getApplicationInfo().packageName, Context.MODE_PRIVATE);
		return prefs.getBoolean(PREFS_GPU_OPTION, false);
	}
}
