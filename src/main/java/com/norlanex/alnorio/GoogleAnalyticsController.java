package com.norlanex.alnorio;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GoogleAnalyticsController {
	
	private Context context = null;
	private Tracker tracker = null;

	public GoogleAnalyticsController(Context context){
		this.context = context;
	}
	
	/**
	 * 初期化
	 * @param propertyID
	 * @param appVertion
	 */
	public void Init(String propertyID, String appVertion){
		
		// Look up the Tracker by property ID.
		tracker = GoogleAnalytics.getInstance(context).getTracker(propertyID);

		// Set app version.
		tracker.set("&av", appVertion);
	}
	
	/**
	 * 画面遷移などのイベント通知
	 * @param sceneName
	 */
	public void SendSceneName(String sceneName){

		// Set ScreenName.
		tracker.set("&cd", sceneName);

		// Send
		tracker.send(MapBuilder.createAppView().build());
	}
	
	/**
	 * 検証用にドライランを設定する
	 * @param isDryRun true : 送信しない, false: 送信する
	 */
	public void SetDryRun(boolean isDryRun){
		GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);

		// dry-run : true（送信しない） , false（送信する）
		googleAnalytics.setDryRun(isDryRun);
	}
}
