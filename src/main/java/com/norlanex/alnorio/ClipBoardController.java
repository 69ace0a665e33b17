/*
 * Copies text to the system clipboard for Unity code. CopyClipboard takes the activity Unity
 * currently holds and picks a clipboard API by SDK level. Each branch then posts the actual write
 * to that activity's UI thread, so the copy finishes some time after the call returns.
 */
package com.norlanex.alnorio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class ClipBoardController {

	public static void CopyClipboard(String dialogMessage, String textToCopy) {
		Activity activity = UnityPlayer.currentActivity;

		//ClipboardManager のバージョンを判定
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			// Below HONEYCOMB only the older text-based clipboard service exists, so the legacy
			// helper is used. Newer releases build a ClipData with a MIME description instead.
			CopyToClipboardDeprecated(activity, dialogMessage, textToCopy);
		} else {
			CopyToClipboard(activity, dialogMessage, textToCopy);
		}
	}

	@SuppressLint("NewApi")
	private static void CopyToClipboard(final Activity activity, final String dialogMessage, final String textToCopy){

		//ClipData を作成
		String label = "text_data";
		String[] mimeType = new String[1];
		mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;

		ClipData.Item item = new ClipData.Item(textToCopy);
		// The description marks the single item as plain text under a fixed label. The clip is
		// built on the calling thread, and only the service lookup and setPrimaryClip run on the
		// UI thread.
		final ClipData clipData = new ClipData(new ClipDescription(label, mimeType), item);

		activity.runOnUiThread(new Runnable(){
			public void run(){
				ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(clipData);
			}
		});
	}

	private static void CopyToClipboardDeprecated(final Activity activity, final String dialogMessage, final String textToCopy){
		activity.runOnUiThread(new Runnable(){
			public void run(){
				// Any exception from the legacy service is printed and dropped, so the caller gets
				// no sign of whether the copy happened.
				try{
					android.text.ClipboardManager cm = (android.text.ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);
					cm.setText(textToCopy);
				} catch (Exception e){
					System.out.println(e);
				}
			}
		});
	}
}
