/*
 * Checks VIP buying and VIP status under Robolectric. The tests open the VIP screen through the
 * left menu, let prices load over the billing binder the app binds, pick a subscription and follow
 * the buy to its end. PaidBilling forwards price requests to BillingService's binder. It answers
 * buys and purchase lists itself, with paid data whose signature the app must refuse. Other tests
 * set ME's VIP status by hand, then check the recheck on load and the info screen for website
 * VIPs.
 */
package com.jaltanor.appyou.vc.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.IInAppBillingService;
import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Purchase;
import com.jaltanor.appyou.interfaces.IabIT;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 41-43: the VIP screen and purchase, the VIP check at each main opening, the VIP info screen. */
public class VipTest extends AppTest {

    /**
     * Waits for the VIP screen and its first subscription circle, so later clicks find the
     * controls.
     */
    private void openVip() throws Exception {
        M.leftMenuSelectItem(13);                   // the menu's VIP row (a list row beyond a small window)
        assertTrue(until(() -> C.topVC() == VC.ID.VIP && activity.findViewById(R.id.circleButton1) != null));
    }

    // the subscriptions shown, their animation over
    private boolean ready() {
        return activity.findViewById(R.id.txInfo).getVisibility() == android.view.View.GONE;
    }

    private String become() {
        return ((TextView) activity.findViewById(R.id.btBecome)).getText().toString();
    }

    @Test
    @Config(instrumentedPackages = "settings.vip.buy")
    public void purchaseAttemptEndsUnpaidBackOnMain() throws Exception {
        startLoggedIn("ben", "ben123");
        openVip();
        activity.findViewById(R.id.btBecome).performClick();      // below a small window's fold
        // The first click loads the prices. The label then names 4.99, which is 4990000 micros
        // divided by 1000000, and the info line is gone. Circle 2 switches it to 29.99, listed in
        // BillingService as 29990000 micros.
        assertTrue(until(() -> become().equals(C.SF(C.S(R.string.payment), "4.99 \u20ac")) && ready()));
        activity.findViewById(R.id.circleButton2).performClick();
        assertEquals(C.SF(C.S(R.string.payment), "29.99 \u20ac"), become());
        activity.findViewById(R.id.btBecome).performClick();      // below a small window's fold
        // The second click is the buy; it ends without payment, back on the radar and not VIP.
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        assertFalse(ME.isVip());
    }

    // Play as a paying customer: the purchase and subscription come back paid, but carry no signature of Play's key
    private static class PaidBilling extends IInAppBillingService.Stub {
        /**
         * Prices come from BillingService's own binder. asInterface hands a binder from this
         * process back as the interface, so getSkuDetails is a plain call.
         */
        final IInAppBillingService prices = IInAppBillingService.Stub.asInterface(new BillingService().onBind(null));
        String payload;

        @Override public Bundle getSkuDetails(int v, String pkg, String type, Bundle skus) throws android.os.RemoteException {
            return prices.getSkuDetails(v, pkg, type, skus);
        }
        @Override public Bundle getBuyIntent(int v, String pkg, String sku, String type, String developerPayload) {
            // The payload the app sends with the buy is kept so the test can compare it with ME's
            // hash id.
            payload = developerPayload;
            Bundle b = new Bundle();
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("pay"), PendingIntent.FLAG_IMMUTABLE));
            return b;
        }
        @Override public Bundle getPurchases(int v, String pkg, String type, String token) {
            Bundle b = new Bundle();
            // One owned sub1week, with data and signature lists of the same length that are read
            // by index.
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("sub1week")));
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(data("sub1week", "x"))));
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Arrays.asList("c2lnbmVk")));
            return b;
        }
        /**
         * Purchase JSON in Play's field names with purchaseState 0 and the given payload; the test
         * builds the activity result from it too.
         */
        static String data(String sku, String payload) {
            return "{\"orderId\":\"GPA.1\",\"packageName\":\"com.jaltanor.appyou\",\"productId\":\"" + sku + "\",\"purchaseTime\":1700000000000,"
                    + "\"purchaseState\":0,\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"tok\",\"autoRenewing\":true}";
        }
    }

    @Test
    @Config(instrumentedPackages = "settings.vip.paid")
    public void paidAnswersWithoutPlaySignatureAreRefused() throws Exception {
        startLoggedIn("ben", "ben123");
        PaidBilling paid = new PaidBilling();           // Play, as the test has it: paid
        // Binding the billing intent for the Play Store package now yields paid.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), paid);
        IabIT.destroy();                                // the next request binds it
        pump();
        openVip();
        activity.findViewById(R.id.btBecome).performClick();      // below a small window's fold
        assertTrue(until(this::ready));
        activity.findViewById(R.id.btBecome).performClick();      // below a small window's fold
        // Waits until the buy has reached paid and the app has launched the intent sender.
        assertTrue(until(() -> paid.payload != null && shadowOf(activity).getLastIntentSenderRequest() != null));
        assertEquals(ME.getHashId(), paid.payload);
        // A result with code 0, paid data and the same signature. The app must still refuse it,
        // show vip_purchase_failed over the radar, and keep no subscription.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PaidBilling.data("sub1week", paid.payload))
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
        shadowOf(activity).callOnActivityResult(15303, Activity.RESULT_OK, result);
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR && dialog() != null));
        assertEquals(C.S(R.string.vip_purchase_failed), shadowOf(dialog()).getMessage().toString());
        assertFalse(ME.isVip());
        assertNull(Purchase.getLatestSub());
    }

    @Test
    @Config(instrumentedPackages = "settings.vip.check")
    public void mainOpeningCancelsPlayVipWithoutSubscription() throws Exception {
        startLoggedIn("ben", "ben123");
        // ANDROID_VIP set by hand with no subscription behind it must be dropped to NO_VIP by the
        // recheck load, which ends on the radar.
        assertEquals(Me.VIP_STATUS.NO_VIP, ME.getVip());        // no subscription, not VIP: nothing changes
        ME.setVip(Me.VIP_STATUS.ANDROID_VIP);                     // as the site reports a Play VIP
        C.load(C.LOAD_ACTION.VIP_RECHECK);
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR && ME.getVip() == Me.VIP_STATUS.NO_VIP));
    }

    @Test
    @Config(instrumentedPackages = "settings.vip.info")
    public void websiteVipSeesVipInfo() throws Exception {
        startLoggedIn("ben", "ben123");
        ME.setVip(Me.VIP_STATUS.WEBSITE_VIP);                     // as the site reports a man who paid there
        // Row 14 opens Settings. A website VIP gets a status_info entry that leads to the VIP info
        // screen, where the manage button stays hidden.
        M.leftMenuSelectItem(14);
        assertTrue(until(() -> C.topVC() == VC.ID.SETTINGS && activity.findViewById(R.id.btGotoVip) != null && C.navButtonsEnabled()));
        assertNotNull(shown(C.S(R.string.status_info)));
        tap(shown(C.S(R.string.status_info)));
        assertTrue(until(() -> C.topVC() == VC.ID.VIP_INFO && shown(C.S(R.string.vip_info_4)) != null));
        assertFalse(activity.findViewById(R.id.btManage).isShown());
    }
}
