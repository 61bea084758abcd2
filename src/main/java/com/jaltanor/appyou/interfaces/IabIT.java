/*
 * Wraps the Google Play in-app billing service (API version 3, item type "subs") behind static
 * calls that report back through a Delegate. Each public request first makes sure a binding
 * exists, binding lazily through create, and while the binder has not arrived yet it reschedules
 * itself through C.runDelayed until iabService is set. Product details and active subscriptions
 * are fetched inside an anonymous E whose runAsync returns either a value or the caught exception
 * and whose processResult routes it to the delegate. A purchase is split in two: purchaseProduct
 * launches the buy intent and stores the delegate and payload in currentPurchase, and
 * purchaseResult later reads them back.
 */
package com.jaltanor.appyou.interfaces;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.E;
import com.jaltanor.appyou.base.ME;

import java.net.ConnectException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class IabIT {

    // The request succeeded.
    private static final int RESPONSE_OK = 0;

    // The user cancelled the request.
    private static final int RESPONSE_USER_CANCELED = 1;

    // There are problems with the internet connection.
    private static final int RESPONSE_NO_INTERNET = 2;

    // The billing API is not available.
    private static final int RESPONSE_NO_API = 3;

    // Transaction error.
    private static final int RESPONSE_ERROR = 6;

    // The current status of the API.
    public enum ApiStatus {
        AVAILABLE,
        OUTDATED,
        UNAVAILABLE
    }   private static ApiStatus apiStatus = ApiStatus.AVAILABLE;

    /**
     * Starts as AVAILABLE, becomes UNAVAILABLE when binding to the service fails and OUTDATED when
     * the service answers with code 3. Nothing in this class sets it back to AVAILABLE, so after
     * either change the value stays for the life of the process.
     */
    public static ApiStatus getApiStatus() {
        return apiStatus;
    }

    /**
     * Holds the single in-flight purchase shared by purchaseProduct and purchaseResult; because
     * its fields are static, starting a second purchase before the first result arrives overwrites
     * the delegate and payload of the first.
     */
    private static class currentPurchase {
        private static Delegate delegate;
        private static String developerPayload;
    }

    /**
     * Set by the connection callback once the binder arrives and cleared on disconnect; every
     * request treats null as not ready yet and retries.
     */
    private static IInAppBillingService iabService;
    /**
     * Non-null from create until destroy; its presence alone is what stops later requests from
     * binding again, whether or not iabService has arrived.
     */
    private static ServiceConnection serviceConnection;

    /**
     * errorCode carries the numeric code chosen by the thrower, alongside the message.
     */
    public static class IABException extends Exception {
        public final int errorCode;

        public IABException(int errorCode, String descriptor) {
            super(descriptor);
            this.errorCode = errorCode;
        }
    }

    /**
     * Every callback has an empty body, so a caller overrides only the ones it needs and the rest
     * are silently ignored.
     */
    public static class Delegate {
        protected void products(ArrayList<String> products) {

        }

        protected void purchase(String purchaseData, String developerPayload, String purchaseSignature) {

        }

        protected void cancelled() {

        }

        protected void subscriptions(ArrayList<ArrayList<String>> subscriptions) {

        }

        protected void error(Exception exception) {

        }
    }

    /**
     * Starts an asynchronous bind to the Play Store billing service; the return value only says
     * whether binding was started, and iabService stays null until onServiceConnected runs later.
     */
    private static boolean create() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Converts the raw binder into the AIDL interface that the request methods call.
                iabService = IInAppBillingService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                iabService = null;
            }
        };
        return C.activity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Clearing serviceConnection makes the next request bind afresh through create.
     */
    public static void destroy() {
        if (serviceConnection != null) {
            C.activity().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    public static void getAvailableProducts(final ArrayList<String> skus, final Delegate delegate) {
        // Binding is attempted only when no connection object exists; if bindService refuses, the
        // API is marked UNAVAILABLE and the delegate receives code 3 at once.
        if (serviceConnection == null) {
            if (!create()) {
                IabIT.apiStatus = ApiStatus.UNAVAILABLE;
                delegate.error(new IABException(RESPONSE_NO_API, "Service is not available!"));
                return;
            }
        }
        // Right after create the binder has usually not arrived, so the call retries itself with
        // the same arguments through C.runDelayed with 1000, repeating until iabService is set.
        // Example: the first call binds and schedules a retry; the retry finds iabService set and
        // goes on to the query.
        if (iabService == null) {
            C.runDelayed(1000, new Runnable() {
                @Override
                public void run() {
                    IabIT.getAvailableProducts(skus, delegate);
                }
            });
            return;
        }
        // runAsync never throws: it returns either the DETAILS_LIST strings or the caught
        // exception, and processResult tells them apart with instanceof, so the delegate gets
        // exactly one of products or error.
        new E(true) {
            @Override
            protected Object runAsync() {
                Bundle query = new Bundle();
                query.putStringArrayList("ITEM_ID_LIST", skus);
                try {
                    // Queries subscription SKUs listed under ITEM_ID_LIST for this app's package.
                    Bundle response = iabService.getSkuDetails(3,
                            C.activity().getPackageName(), "subs", query);
                    int responseCode = response.getInt("RESPONSE_CODE");
                    switch (responseCode) {
                        case RESPONSE_OK:
                            return response.getStringArrayList("DETAILS_LIST");
                        case RESPONSE_NO_INTERNET:
                            throw new ConnectException("No internet connection!");
                        case RESPONSE_NO_API:
                            // Code 3 means the requested billing API version is not supported, so
                            // apiStatus becomes OUTDATED before the exception is raised.
                            IabIT.apiStatus = ApiStatus.OUTDATED;
                            throw new IABException(RESPONSE_NO_API - 1, "API unavailable!");
                        case RESPONSE_ERROR:
                            throw new IABException(RESPONSE_ERROR - 6, "Error in transaction!");
                        default:
                            // Any other code, including 1, ends up here with errorCode 1 and the
                            // raw code in the message.
                            throw new IABException(RESPONSE_USER_CANCELED,
                                    C.SF("InAppBillingService response code is %d", responseCode));
                    }
                } catch (Exception exception) {
                    return exception;
                }
            }

            @Override
            protected void processResult(Object result) {
                if (result instanceof Exception) {
                    delegate.error((Exception) result);
                } else {
                    // The cast is unchecked; runAsync returns only the DETAILS_LIST here, each
                    // entry a JSON string describing one SKU.
                    delegate.products((ArrayList<String>) result);
                }
            }
        };
    }

    /**
     * Unlike the two query methods, getBuyIntent is called directly here rather than inside an E
     * block.
     */
    public static void purchaseProduct(final String sku, final Delegate delegate) {
        if (serviceConnection == null) {
            if (!create()) {
                IabIT.apiStatus = ApiStatus.UNAVAILABLE;
                delegate.error(new IABException(RESPONSE_NO_API, "Service is not available!"));
                return;
            }
        }
        if (iabService == null) {
            C.runDelayed(1000, new Runnable() {
                @Override
                public void run() {
                    IabIT.purchaseProduct(sku, delegate);
                }
            });
            return;
        }
        try {
            // The payload is recorded before the request so purchaseResult can hand the same value
            // back to the delegate together with the purchase data.
            currentPurchase.developerPayload = ME.getHashId();
            Bundle response = iabService.getBuyIntent(3, C.activity().getPackageName(), sku, "subs", currentPurchase.developerPayload);
            int responseCode = response.getInt("RESPONSE_CODE");
            switch (responseCode) {
                case RESPONSE_OK:
                    PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
                    // The delegate is stored only on code 0, when the buy screen is actually
                    // launched; other outcomes go to the delegate directly and leave
                    // currentPurchase.delegate untouched.
                    currentPurchase.delegate = delegate;
                    // The buy flow's result returns to the activity under request code 15303, with
                    // no extra intent flags.
                    C.activity().startIntentSenderForResult(pendingIntent.getIntentSender(), 15303, new Intent(), 0, 0, 0);
                    break;
                case RESPONSE_USER_CANCELED:
                    delegate.cancelled();
                    break;
                case RESPONSE_NO_INTERNET:
                    throw new ConnectException("No internet connection!");
                case RESPONSE_NO_API:
                    IabIT.apiStatus = ApiStatus.OUTDATED;
                    throw new IABException(RESPONSE_NO_API - 1, "API unavailable!");
                case RESPONSE_ERROR:
                    throw new IABException(RESPONSE_ERROR - 6, "Error in transaction!");
                default:
                    throw new IABException(RESPONSE_USER_CANCELED,
                            C.SF("InAppBillingService response code is %d", responseCode));
            }
        } catch (Exception exception) {
            // Catches the exceptions thrown by the switch as well as failures from getBuyIntent or
            // from launching the intent, and passes them all to the delegate.
            delegate.error(exception);
        }
    }

    /**
     * Reads currentPurchase.delegate for every outcome, so it needs a preceding purchaseProduct
     * that reached code 0; the delegate is cleared at the end, so each launched purchase is
     * reported once.
     */
    public static void purchaseResult(int resultCode, Intent data) {
        // A cancelled activity result is reported as cancelled without looking at data.
        if (resultCode == Activity.RESULT_CANCELED) {
            currentPurchase.delegate.cancelled();
        } else {
            // A missing RESPONSE_CODE extra defaults to 0 and is treated as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            switch (responseCode) {
                case RESPONSE_OK:
                    // Passes the purchase JSON and its signature as received, plus the payload
                    // stored by purchaseProduct; no signature check happens here, and
                    // verifySignature takes these same two strings.
                    currentPurchase.delegate.purchase(
                            data.getStringExtra("INAPP_PURCHASE_DATA"),
                            currentPurchase.developerPayload,
                            data.getStringExtra("INAPP_DATA_SIGNATURE"));
                    break;
                case RESPONSE_USER_CANCELED:
                    currentPurchase.delegate.cancelled();
                    break;
                case RESPONSE_NO_INTERNET:
                    currentPurchase.delegate.error(new ConnectException("No internet connection!"));
                    break;
                case RESPONSE_NO_API:
                    IabIT.apiStatus = ApiStatus.OUTDATED;
                    currentPurchase.delegate.error(new IABException(RESPONSE_NO_API - 1,
                            "API unavailable!"));
                    break;
                case RESPONSE_ERROR:
                    currentPurchase.delegate.error(new IABException(RESPONSE_ERROR - 6,
                            "Error in transaction!"));
                    break;
                default:
                    currentPurchase.delegate.error(new IABException(RESPONSE_USER_CANCELED, C.SF("InAppBillingService response code is %d", responseCode)));
                    break;
            }
        } currentPurchase.delegate = null;
    }

    public static void getActiveSubscriptions(final Delegate delegate) {
        if (serviceConnection == null) {
            if (!create()) {
                IabIT.apiStatus = ApiStatus.UNAVAILABLE;
                delegate.error(new IABException(RESPONSE_NO_API, "Service is not available!"));
                return;
            }
        }
        if (iabService == null) {
            C.runDelayed(1000, new Runnable() {
                @Override
                public void run() {
                    IabIT.getActiveSubscriptions(delegate);
                }
            });
            return;
        }
        new E(true) {
            @Override
            protected Object runAsync() {
                try {
                    // A null continuation token asks for the first page of owned subscriptions; no
                    // further pages are requested.
                    Bundle itemsQuery = iabService.getPurchases(3,
                            C.activity().getPackageName(), "subs", null);
                    int responseCode = itemsQuery.getInt("RESPONSE_CODE");
                    switch (responseCode) {
                        case RESPONSE_OK:
                            // The result is three parallel lists in fixed order: SKUs, purchase
                            // data and signatures, so index i in each describes the same purchase.
                            // Example: result.get(0).get(1) is the SKU whose purchase data is
                            // result.get(1).get(1) and whose signature is result.get(2).get(1).
                            ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
                            result.add(itemsQuery.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
                            result.add(itemsQuery.getStringArrayList("INAPP_PURCHASE_DATA_LIST"));
                            result.add(itemsQuery.getStringArrayList("INAPP_DATA_SIGNATURE_LIST"));
                            return result;
                        case RESPONSE_NO_INTERNET:
                            throw new ConnectException("No internet connection!");
                        case RESPONSE_NO_API:
                            IabIT.apiStatus = ApiStatus.OUTDATED;
                            throw new IABException(RESPONSE_NO_API - 1, "API unavailable!");
                        case RESPONSE_ERROR:
                            throw new IABException(RESPONSE_ERROR - 6, "Error in transaction!");
                        default:
                            throw new IABException(RESPONSE_USER_CANCELED,
                                    C.SF("InAppBillingService response code is %d", responseCode));
                    }
                } catch (Exception exception) {
                    return exception;
                }
            }

            @Override
            protected void processResult(Object result) {
                if (result instanceof Exception) {
                    delegate.error((Exception) result);
                } else {
                    // The cast is unchecked; on success runAsync returns only the three-list
                    // structure built above.
                    delegate.subscriptions((ArrayList<ArrayList<String>>) result);
                }
            }
        };
    }

    /**
     * Base64 text of an X.509 encoded RSA public key used to check purchase signatures.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiAn2IZHizMpK5cuMCYr3JDJiddzdm/x79EzojyOSjCWPUSr2KlLMm1zjWdD+kz7w0ItGk0s2z3qpnqHJ7JApRPkSBuY4yCE4OWrmM3sk/ySh3JIyK3ANBY1lp1B79jjgTQ0w68jlILB8etnbVU3ok2fk7VNJkkr9k87CHZSOsfqU/eIit3BhmsYVcG2NCX4O/7dQyIhBPgvDRBffiB5BbLgNfVs/6hr18fvCEawuW6isJIroiQN/tMdxoaKUm6Ilj52RVN5Wa0SuwK3hVc4z513zUBdappnDWmZOfKTzGeGwlVPYrW+/oRsP29RJOMQOxUXTneoDV0EXyb+J/2MONwIDAQAB";

    /**
     * Returns true only when the Base64-decoded signature is a valid SHA1withRSA signature of
     * signedData under PUBLIC_KEY; null or empty input gives false, and each of the four checked
     * crypto exceptions is logged and also gives false.
     */
    public static boolean verifySignature(String signedData, String signDataSignature) {
        if (signedData == null || signedData.length() == 0 || signDataSignature == null || signDataSignature.length() == 0) {
            return false;
        }
        try {
            // The key is decoded and parsed again on every call rather than cached.
            byte[] base64EncodedPublicKey = Base64.decode(PUBLIC_KEY, 0);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(base64EncodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(publicKey);
            // signedData is encoded with the platform default charset, so these bytes must match
            // the bytes that were signed.
            signature.update(signedData.getBytes());
            return signature.verify(Base64.decode(signDataSignature, Base64.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            C.LOG("verifySignature: NoSuchAlgorithmException");
            return false;
        } catch (InvalidKeySpecException e) {
            C.LOG("verifySignature: InvalidKeySpecException");
            return false;
        } catch (InvalidKeyException e) {
            C.LOG("verifySignature: InvalidKeyException");
            return false;
        } catch (SignatureException e) {
            C.LOG("verifySignature: SignatureException");
            return false;
        }
    }

}
