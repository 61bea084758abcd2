// Stand-in for the Play Store's billing service: prices its own subscriptions, holds no purchase, and every buy is cancelled.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public class BillingService extends Service {
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;

    // productId, price in micros, currency, period, title, description
    private static final Object[][] SUBSCRIPTIONS = {
            {"sub1week", 4990000L, "EUR", "P1W", "VIP 1 week", "VIP membership for one week"},
            {"sub3months", 29990000L, "EUR", "P3M", "VIP 3 months", "VIP membership for three months"},
            {"sub6months", 47990000L, "EUR", "P6M", "VIP 6 months", "VIP membership for six months"},
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new BillingBinder();
    }

    private static class BillingBinder extends IInAppBillingService.Stub {
        /**
         * The details of the asked SKUs that are on the price list, as Play's JSON.
         */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if ("subs".equals(type) && skus != null) {
                for (String sku : skus) {
                    for (Object[] subscription : SUBSCRIPTIONS) {
                        if (subscription[0].equals(sku)) details.add(skuDetails(subscription));
                    }
                }
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESPONSE_OK);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle response = new Bundle();
            // Every buy answers 1, the user-cancelled code, with no BUY_INTENT, unlike Play, which
            // returns a pending intent that starts the purchase flow.
            response.putInt("RESPONSE_CODE", RESPONSE_USER_CANCELED);
            return response;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", RESPONSE_OK);
            // Purchase lists are always empty here, whereas Play lists the subscriptions the
            // account owns.
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return response;
        }

        private static String skuDetails(Object[] subscription) {
            long micros = (Long) subscription[1];
            try {
                return new JSONObject()
                        .put("productId", subscription[0])
                        .put("type", "subs")
                        .put("price", String.format(Locale.US, "%.2f %s", micros / 1000000.0, subscription[2]))
                        .put("price_amount_micros", micros)
                        .put("price_currency_code", subscription[2])
                        .put("subscriptionPeriod", subscription[3])
                        .put("title", subscription[4])
                        .put("description", subscription[5])
                        .toString();
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
