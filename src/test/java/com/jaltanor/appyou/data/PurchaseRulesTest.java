/*
 * Checks, without the store, how Product.formatPrice shows a price with its currency code, and
 * that IabIT.verifySignature refuses purchase data not signed by the app's Play key, as well as
 * malformed, empty or null input.
 */
package com.jaltanor.appyou.data;

import com.jaltanor.appyou.interfaces.IabIT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.Signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The rules purchases rest on: prices as shown, and Play's signature as the only proof of a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

    @Test
    public void pricesShowWithTheirCurrency() {
        assertEquals("4.99 \u20ac", Product.formatPrice(4.99f, "EUR"));
        // 9.999 rounds up to 10 and the zero decimals are dropped.
        assertEquals("10 $", Product.formatPrice(9.999f, "USD"));
        // Forints are shown without decimals, so 1499.6 becomes 1500.
        assertEquals("1500 Ft", Product.formatPrice(1499.6f, "HUF"));
        // A currency with no sign here is shown as the bare number.
        assertEquals("2.5", Product.formatPrice(2.5f, "CHF"));
    }

    @Test
    public void onlyPlaysSignatureProvesAPurchase() throws Exception {
        String data = "{\"orderId\":\"GPA.1\",\"productId\":\"sub1week\",\"purchaseState\":0}";
        // A freshly generated RSA key gives a well-formed SHA1withRSA signature that must still
        // fail, because the check accepts only Play's key.
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(other.getPrivate());
        signer.update(data.getBytes());
        String signed = android.util.Base64.encodeToString(signer.sign(), android.util.Base64.NO_WRAP);
        assertFalse(IabIT.verifySignature(data, signed));          // signed, but not by Play's key
        // A Base64 string that is no valid signature, an empty one and null data must each give
        // false rather than throw.
        assertFalse(IabIT.verifySignature(data, "c2lnbmVk"));
        assertFalse(IabIT.verifySignature(data, ""));
        assertFalse(IabIT.verifySignature(null, signed));
    }
}
