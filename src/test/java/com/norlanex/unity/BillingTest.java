/*
 * Drives in-app billing through the game activities under Robolectric, with a fake Play Store
 * billing service bound in place of the real one. Each test starts the launcher and asks it to
 * buy, restore or consume. Where the store's purchase flow starts, the test answers it itself,
 * then runs queued background tasks. It then checks what was sent to the game, what the service
 * recorded, or the billing log. The last test installs no service to check that setup fails and
 * later calls do not crash.
 */
package com.norlanex.unity;

import static com.norlanex.unity.StartTest.runBackgroundTasks;
import static com.norlanex.unity.StartTest.logged;
import static com.norlanex.unity.StartTest.sentToGame;
import static com.norlanex.unity.StartTest.start;
import static com.norlanex.unity.StartTest.startLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.UnpaidBillingService;
import com.norlanex.alnorio.WebMediatorActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** In-app billing through the launcher activity, as the game calls it, with the Play Store's service on the device. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Purchase JSON as the store reports it; its purchaseToken is what consuming must pass to the
     * service.
     */
    private static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"token-gem\"}";
    private static final String COIN = "{\"productId\":\"coin\",\"purchaseToken\":\"token-coin\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The billing service as a user who pays would find it: set up by the tests alone. */
    static class PaidBillingService extends UnpaidBillingService {
        /**
         * Response code put into the buy intent bundle; 0 lets the purchase flow start, and a test
         * sets another value to see how the activity reacts.
         */
        int buyResponse = 0;
        final List<String> owned = new ArrayList<String>();
        final List<String> consumed = new ArrayList<String>();

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", buyResponse);
            // The PendingIntent carries the sku so a test can tell which item the activity asked
            // for.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), 0));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            // Returns every owned purchase in one page with no continuation token, so the helper
            // reads them in a single call, each signed sig.
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(owned.size(), "sig")));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Records each token in call order and always answers 0.
            consumed.add(purchaseToken);
            return 0;
        }
    }

    /** Puts the billing service on the device, as the Play Store would. */
    private void installBillingService(UnpaidBillingService service) {
        // The resolve info lets queryIntentServices find the service, and the bind mapping hands
        // the given service to bindService, so IabHelper's setup connects to it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name), service);
    }

    /**
     * Drops the command name and its closing parenthesis and parses the text between them as JSON.
     * For example, CommonObject.AndroidPurchaseSignData({"data":[...]}) gives the inner object.
     */
    private static JSONObject signData(String sent) throws Exception {
        assertTrue(sent, sent.startsWith("CommonObject.AndroidPurchaseSignData("));
        return new JSONObject(sent.substring(sent.indexOf('(') + 1, sent.length() - 1));
    }

    @Test
    public void unpaidPurchaseSendsNothing() throws Exception {
        // With the unpaid service setup succeeds, yet the buy request sends nothing to the game.
        installBillingService(new UnpaidBillingService());
        startLauncher().requestBilling("gem");
        runBackgroundTasks();
        assertTrue(logged("Billing").contains("Setup Successful."));
        assertEquals(Collections.emptyList(), sentToGame());
    }

    /** Answers the purchase flow that the activity started, as the Play Store does, and checks what the game gets. */
    private static void buyAndCheckTheSignedData(Activity activity) throws Exception {
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("gem", buy.intent.getStringExtra("sku"));
        // Answers the started flow as the store would, with RESPONSE_CODE 0, purchase data and a
        // signature; the activity must pass both to the game unchanged in its data and signatures
        // arrays.
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", GEM).putExtra("INAPP_DATA_SIGNATURE", "sig-gem"));
        JSONObject sent = signData(sentToGame().get(0));
        assertEquals(GEM, sent.getJSONArray("data").getString(0));
        assertEquals("sig-gem", sent.getJSONArray("signatures").getString(0));
    }

    @Test
    public void paidPurchaseSendsTheSignedDataToTheGame() throws Exception {
        installBillingService(new PaidBillingService());
        CustomUnityPlayerNativeActivity launcher = startLauncher();
        launcher.requestBilling("gem");
        buyAndCheckTheSignedData(launcher);

        ShadowLog.clear();
        // The log was cleared first, so sentToGame().get(0) in the check below is the web
        // activity's own command.
        Activity web = start("com.norlanex.alnorio.WebMediatorActivity", new Intent()).get();
        shadowOf(Looper.getMainLooper()).idle();
        ((WebMediatorActivity) web).requestBilling("gem");
        buyAndCheckTheSignedData(web);
    }

    @Test
    public void canceledOrOwnedPurchase() throws Exception {
        PaidBillingService service = new PaidBillingService();
        installBillingService(service);
        CustomUnityPlayerNativeActivity activity = startLauncher();
        activity.requestBilling("gem");
        // A canceled flow with no data sends nothing to the game.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Collections.emptyList(), sentToGame());

        // With buy response 7 the buy intent is refused at once, and the game is told the item is
        // already owned.
        service.buyResponse = 7;
        activity.requestBilling("gem");
        assertEquals(Arrays.asList("CommonObject.AndroidItemAlreadyOwned()"), sentToGame());
    }

    @Test
    public void restoreSendsOwnedPurchasesOrNoRestoreItem() throws Exception {
        PaidBillingService service = new PaidBillingService();
        installBillingService(service);
        CustomUnityPlayerNativeActivity activity = startLauncher();
        activity.checkUnconsumedPurchases();
        runBackgroundTasks();
        // With nothing owned, the game is told there is nothing to restore.
        assertEquals(Arrays.asList("CommonObject.IsNoRestoreItem(true)"), sentToGame());

        service.owned.add(GEM);
        activity.checkUnconsumedPurchases();
        runBackgroundTasks();
        // The log still holds the earlier command, so the sign data is entry 1.
        assertEquals(GEM, signData(sentToGame().get(1)).getJSONArray("data").getString(0));
    }

    @Test
    public void consumePurchaseConsumesEachTokenAndIgnoresBadJson() throws Exception {
        PaidBillingService service = new PaidBillingService();
        installBillingService(service);
        CustomUnityPlayerNativeActivity activity = startLauncher();
        // The game passes a JSON array whose elements are purchase JSON strings, and each token
        // must be consumed in array order.
        activity.consumePurchase("[" + JSONObject.quote(GEM) + "," + JSONObject.quote(COIN) + "]");
        runBackgroundTasks();
        assertEquals(Arrays.asList("token-gem", "token-coin"), service.consumed);

        // An element that is not purchase JSON consumes nothing and is logged as a parse error.
        activity.consumePurchase("[\"not a purchase\"]");
        runBackgroundTasks();
        assertEquals(2, service.consumed.size());
        assertTrue(logged("Billing").contains("Error parsing JSON response."));
    }

    @Test
    public void withoutTheBillingServiceSetupFailsAndCallsDoNotCrash() throws Exception {
        // No billing service is installed, so setup fails and the later calls send nothing the
        // game can see.
        CustomUnityPlayerNativeActivity activity = startLauncher();
        assertTrue(logged("Billing").contains("Setup Failed!"));
        activity.requestBilling("gem");
        activity.checkUnconsumedPurchases();
        activity.consumePurchase("[" + JSONObject.quote(GEM) + "]");
        runBackgroundTasks();
        assertEquals(Collections.emptyList(), sentToGame());
    }
}
