/*
 * Bridges in-app billing between an IabHelper and the Unity game object named by
 * NOTIFY_GAMEOBJECT_NAME, sending outcomes back through UnitySendMessage. setupBilling creates the
 * helper, and every other method except dispose dereferences it, so setupBilling must run first.
 * Purchases and inventory restores both end in finishPurchase, which hands the game the purchase
 * JSON and signatures. The game later passes that purchase JSON back to consumePurchase. Inventory
 * queries and consumption are posted to the UI thread of the current Unity activity.
 */
package com.norlanex.unity.billing;

import android.content.Intent;
import android.util.Log;

import com.norlanex.unity.billing.util.IabHelper;
import com.norlanex.unity.billing.util.IabResult;
import com.norlanex.unity.billing.util.Inventory;
import com.norlanex.unity.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
	private static final String TAG = "Billing";
	private static final String NOTIFY_GAMEOBJECT_NAME = "CommonObject";
	/**
	 * The same code is passed to launchPurchaseFlow, so handleActivityResult can match the
	 * activity result to this flow.
	 */
	private static final int REQUEST_CODE = 1001;
	
	private IabHelper billingHelper = null;
	
	/**
	 * Returns the helper's verdict on whether the result belonged to its purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return billingHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void setupBilling() {
		billingHelper = new IabHelper(UnityPlayer.currentActivity, null);
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup Finished.");
				if (result.isFailure()) {
					Log.d(TAG, "Setup Failed!");
				} else {
					Log.d(TAG, "Setup Successful.");
				}			
			}
		});
	}
	
	/**
	 * Nulling the field makes a second call a no-op.
	 */
	public void dispose() {
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}
	
	public void requestBilling(String productId) {
		billingHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.d(TAG, "Purchase finished: "+result+", purchase: "+purchase);
				int resultNo = result.getResponse();
				if (resultNo == 7) { //user already purchased
					UnityPlayer.UnitySendMessage (NOTIFY_GAMEOBJECT_NAME, "AndroidItemAlreadyOwned", "");
					return;
				} else if (result.isFailure()) {
					return;
				}

				Log.d(TAG, "Purchase successful.");
				finishPurchase(Arrays.asList(purchase));
			}
		});
	}
	
	/**
	 * Expects a JSON array of strings, each an original purchase JSON; each is rebuilt as an
	 * "inapp" Purchase with a null signature. A parse error logs and consumes nothing.
	 */
	public void consumePurchase(String purchaseJsonData) {
		try {
			JSONArray dataList = new JSONArray(purchaseJsonData);
			List<Purchase> purchaseList = new ArrayList<Purchase>();
			for (int i = 0; i < dataList.length(); i++) {
				Purchase p = new Purchase("inapp", dataList.getString(i), null);
				purchaseList.add(p);
			}
			
			consume(purchaseList);
		} catch (JSONException e) {
			Log.d(TAG, "Error parsing JSON response.");
		}
	}
	
	public void checkUnconsumedPurchases() {
		Runnable runnable = new Runnable() {
			public void run() {
				IabHelper.QueryInventoryFinishedListener gotInventoryListener =
						new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						Log.d(TAG, "Query inventory finished: " + result);

						// A failed query sends nothing, so the game hears neither purchases nor
						// "IsNoRestoreItem".
						if (result.isFailure()) {
							return;
						}
						
						Log.d(TAG, "Query inventory was successful.");
						List<Purchase> purchase = inventory.getAllPurchases();
						if(purchase.size() > 0) {
							finishPurchase(purchase);
						}
						else 
						{
							UnityPlayer.UnitySendMessage(NOTIFY_GAMEOBJECT_NAME, "IsNoRestoreItem", "true");
						}
					}
				};
		
				billingHelper.queryInventoryAsync(gotInventoryListener);
			}
		};
		
		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}
	
	/**
	 * Builds {"data":[...],"signatures":[...]} as parallel arrays, so index i of each belongs to
	 * the same purchase; for two purchases, data[1] and signatures[1] both come from the second.
	 */
	private void finishPurchase(List<Purchase> purchase) {
		List<String> dataList = new ArrayList<String>();
		List<String> signatureList = new ArrayList<String>();
		for (Purchase p : purchase) {
			dataList.add(p.getOriginalJson());
			signatureList.add(p.getSignature());
		}
		
		JSONObject json = new JSONObject();
		try {
			json.put("data", new JSONArray(dataList));
			json.put("signatures", new JSONArray(signatureList));
		} catch (JSONException e) {
			Log.d(TAG, "Error building JSON string for finishing purchase.");
			return;
		}
	
		UnityPlayer.UnitySendMessage (NOTIFY_GAMEOBJECT_NAME, "AndroidPurchaseSignData", json.toString());
	}
	
	private void consume(List<Purchase> purchases) {
		Runnable runnable = new Runnable() {
			public void run() {
				billingHelper.consumeAsync (purchases, new IabHelper.OnConsumeMultiFinishedListener() {
					@Override
					public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
						// Results line up by index with the purchases list; failures are only
						// logged and are not reported to the game.
						for (int i=0; i<results.size(); i++) {
							IabResult result = results.get(i);
							Purchase purchase = purchases.get(i);
							
							Log.d(TAG, "Consume finished: "+result+", purchase: "+purchase);
							if (!result.isSuccess()) {
								continue;
							}
							
							Log.d(TAG, "Consume successful.");
						}
					}
				});
			}
		};
		
		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}
}
