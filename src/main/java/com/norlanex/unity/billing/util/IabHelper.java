/*
 * startSetup binds to the store's billing service and must succeed before any other call does real
 * work. Until then, and after a disconnect or dispose, each call answers its listener with
 * response 3 and a not-set-up message. A purchase starts the store's buy intent, and its answer
 * comes back through the caller's onActivityResult, which must pass it to handleActivityResult.
 * Inventory and consume calls talk to the service on an AsyncTask and answer their listeners on
 * the main thread. The bound service, the setup flag and the pending purchase listener are state
 * shared by all these calls.
 */
package com.norlanex.unity.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's billing service (API version 3, in-app items) for Billing.
 * The signatures are not checked here: they go to the game with the purchase data and are checked there.
 */
public class IabHelper {
	/**
	 * Codes this class builds results from itself; any other code the service returns is passed on
	 * unchanged.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Context context;
	private IInAppBillingService service = null;
	private ServiceConnection serviceConnection = null;
	/**
	 * True only while a connected service has reported billing as supported; launchPurchaseFlow,
	 * queryInventoryAsync and consumeAsync each check it first.
	 */
	private boolean setupDone = false;
	/**
	 * Set when a buy intent starts and matched in handleActivityResult; a non-null listener marks
	 * a purchase still waiting for its result, and a later launch replaces both.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener = null;

	/**
	 * Keeps the application context, which outlives any activity and is the context the service is
	 * bound on.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		this.context = context.getApplicationContext();
	}

	/**
	 * The listener is called once: from onServiceConnected when binding works, or at once when
	 * nothing answers the bind intent or bindService returns false. For example, with no matching
	 * service the isEmpty check is true, bindService is skipped by the short-circuit, and the
	 * listener gets response 3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				// If the binder yields no interface the result stays 3, and if the support check
				// throws it becomes 6; any code but 0 leaves setupDone false.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				if (service != null) {
					try {
						response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					} catch (RemoteException e) {
						response = BILLING_RESPONSE_RESULT_ERROR;
					}
				}
				setupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, setupDone ? "Setup successful." : "Billing is not supported."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect every later call reports not set up until startSetup runs
				// again; the connection object is kept so dispose still unbinds it.
				service = null;
				setupDone = false;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				|| !context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			serviceConnection = null;
			listener.onIabSetupFinished(notSetUp());
		}
	}

	/**
	 * Can be called more than once, since a second call finds no connection and only resets the
	 * fields; a purchase result arriving afterwards is ignored by handleActivityResult because the
	 * listener is gone.
	 */
	public void dispose() {
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
			serviceConnection = null;
		}
		service = null;
		setupDone = false;
		purchaseListener = null;
	}

	/**
	 * The listener hears from this method only on failure; on success the answer comes later
	 * through handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		if (!setupDone) {
			listener.onIabPurchaseFinished(notSetUp(), null);
			return;
		}
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null);
				return;
			}
			PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the flow starts so that the result arriving in onActivityResult can be
			// matched to this call.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			// startIntentSenderForResult can throw after the listener was stored, and clearing it
			// keeps handleActivityResult from answering for a flow that never started.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to start the purchase: " + e), null);
		}
	}

	/**
	 * Returns false for results with no pending purchase or another request code, so the caller
	 * can handle them itself; otherwise it takes the pending listener and answers it exactly once.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs, so a repeated result with the same code returns false.
		purchaseListener = null;

		// Any result code other than RESULT_OK is reported as user canceled (1). For example,
		// RESULT_CANCELED with null data gives 1 and no purchase.
		int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK) {
			// With RESULT_OK, missing data gives 6; otherwise the code comes from the extras,
			// where an absent RESPONSE_CODE counts as 0.
			response = data == null ? BILLING_RESPONSE_RESULT_ERROR : getResponseCode(data.getExtras());
			if (response == BILLING_RESPONSE_RESULT_OK) {
				try {
					purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				} catch (JSONException e) {
					// Purchase JSON that cannot be parsed turns a success into error 6 and leaves
					// the purchase null.
					response = BILLING_RESPONSE_RESULT_ERROR;
				}
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Purchase successful." : "Purchase failed."), purchase);
		return true;
	}

	/**
	 * The listener receives the Inventory the task filled even on failure, so it may hold
	 * purchases from pages read before the error.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		if (!setupDone) {
			listener.onQueryInventoryFinished(notSetUp(), null);
			return;
		}
		// Copied into a final local so the background task keeps using this service even if
		// dispose or a disconnect clears the field meanwhile.
		final IInAppBillingService billingService = service;
		final Inventory inventory = new Inventory();
		new AsyncTask<Void, Void, IabResult>() {
			@Override
			protected IabResult doInBackground(Void... params) {
				return queryPurchases(billingService, inventory);
			}

			@Override
			protected void onPostExecute(IabResult result) {
				listener.onQueryInventoryFinished(result, inventory);
			}
		}.execute();
	}

	/**
	 * Runs on the AsyncTask thread and reads owned purchases page by page, passing each page's
	 * continuation token to the next call until the token is absent or empty. For example, a first
	 * page with token p2 and a second page with none makes two calls and adds both pages'
	 * purchases.
	 */
	private IabResult queryPurchases(IInAppBillingService billingService, Inventory inventory) {
		String continuationToken = null;
		try {
			do {
				Bundle owned = billingService.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int response = getResponseCode(owned);
				// A failed page stops the walk, and purchases from earlier pages stay in the
				// inventory.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Unable to get purchases.");
				}
				List<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// Purchase data and signatures are paired by index.
				for (int i = 0; i < dataList.size(); i++) {
					inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signatureList.get(i)));
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null && !continuationToken.isEmpty());
		} catch (RemoteException | JSONException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to get purchases: " + e);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed.");
	}

	/**
	 * Results line up index by index with the purchases. Without setup, each purchase gets a
	 * not-set-up result and the listener is called at once on the calling thread; an empty list
	 * yields two empty lists.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final List<IabResult> results = new ArrayList<IabResult>();
		if (!setupDone) {
			for (int i = 0; i < purchases.size(); i++) {
				results.add(notSetUp());
			}
			listener.onConsumeMultiFinished(purchases, results);
			return;
		}
		final IInAppBillingService billingService = service;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Purchases are consumed by token in list order, and a RemoteException on one is
				// recorded while the loop goes on to the next.
				for (Purchase purchase : purchases) {
					try {
						int response = billingService.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
						results.add(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed." : "Unable to consume."));
					} catch (RemoteException e) {
						results.add(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Unable to consume: " + e));
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				// results is filled on the background thread and read here only after
				// doInBackground has returned.
				listener.onConsumeMultiFinished(purchases, results);
			}
		}.execute();
	}

	private static IabResult notSetUp() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
	}

	// The service leaves RESPONSE_CODE out when the answer is OK, and may give it as an int or a long.
	private static int getResponseCode(Bundle bundle) {
		// A missing bundle counts as error 6.
		if (bundle == null) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		Object code = bundle.get("RESPONSE_CODE");
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}
}
