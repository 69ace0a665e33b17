/*
 * Copies text to the system clipboard through static calls. Below Honeycomb it uses the legacy
 * text clipboard; otherwise it stores a labelled plain-text ClipData. Both paths take the activity
 * from UnityPlayer.currentActivity and post the write to that activity's UI thread.
 */
package com.norlanex.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class ClipBoardController {

    public static void CopyClipboard(String label, String text) {
        Activity activity  = UnityPlayer.currentActivity;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            CopyToClipboardDeprecated(activity, label, text);
        } else {
            CopyToClipboard(activity, label, text);
        }
    }

    /**
     * NewApi warnings are suppressed because CopyClipboard calls this only at Honeycomb or later.
     */
    @SuppressLint("NewApi")
    private static void CopyToClipboard(final Activity activity, String label, String text) {

        ClipData.Item item = new ClipData.Item(text);
        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        // The ClipData is built on the caller's thread and captured as final so the UI-thread
        // runnable can set it.
        final ClipData clipData = new ClipData(new ClipDescription(label, mimeTypes), item);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager  cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(clipData);
            }
        });
    }

    /**
     * The legacy clipboard stores only the text, so label goes unused here. Exceptions are printed
     * rather than propagated.
     */
    private static void CopyToClipboardDeprecated(final Activity activity, String label, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    android.text.ClipboardManager cm = (android.text.ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
                    cm.setText(text);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        });
    }



 }
