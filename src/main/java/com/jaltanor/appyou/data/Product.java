/*
 * Loads the store details of three subscription SKUs through IabIT into a static list, then serves
 * them by SKU or by index into skus. load sends a request only when the billing API is available
 * and nothing is loaded yet, retrying on connection errors and on some error codes. Prices arrive
 * in micros and are formatted per currency.
 */
package com.jaltanor.appyou.data;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.interfaces.IabIT;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.JSON;

import java.net.ConnectException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class Product {
	public interface Delegate {
		void finished();
		void error();
	}

	private final static String[] skus = {"sub1week", "sub3months", "sub6months"};
	private static ArrayList<Product> availables;
	/**
	 * Counts error-code 0 and 1 failures across all load calls; nothing here resets it.
	 */
	private static int loadErrors = 0;

	public final String sku;
	public final float price;
	public final String title;
	public final String description;
	public final String currency;

	public static boolean load(final Delegate delegate) {
		// When this returns false the delegate is never called, so callers should not wait for it.
		if (IabIT.getApiStatus() != IabIT.ApiStatus.AVAILABLE) return false;
		if (availables != null) return false;

		IabIT.getAvailableProducts(new ArrayList<>(Arrays.asList(skus)), new IabIT.Delegate() {
			@Override protected void products(ArrayList<String> products) {
				availables = new ArrayList<Product>();
				for (String s : products) {
					// Each product string is parsed as a JSON object.
					Dict d = (Dict) new JSON(s).parse();
					availables.add(new Product(d));
				}
				if (delegate != null) delegate.finished();
			}
			@Override protected void error(Exception ex) {
				// Connection errors retry through C.runDelayed and do not count toward loadErrors.
				if (ex instanceof ConnectException) {
					C.runDelayed(1000*5, new Runnable() {
						@Override public void run() {
							load(delegate);
						}
					});
				} else switch (((IabIT.IABException) ex).errorCode)
				{
					// Other exceptions are cast to IabIT.IABException. Codes 0 and 1 retry until
					// the third such error, which calls delegate.error(); code 2 reports finished
					// with availables still null; other codes call neither method.
					case 0:
					case 1:
						loadErrors++;
						if (loadErrors < 3) load(delegate); //Re-run
						else delegate.error();
						break;
					case 2:
						delegate.finished();
						break;
				}
			}
		});
		return true;
	}
	public static Product get(String sku) {
		if (availables == null) return null;
		for (Product p : availables) {
			if (sku.equals(p.sku)) return p;
		}
		return null;
	}
	public static Product get(int ix) {
		// ix indexes skus, so 0 means "sub1week"; a value outside 0..2 throws.
		return get(skus[ix]);
	}
	private Product(Dict j) {
		this.sku = j.getString("productId");
		// Micros are divided by one million: "4990000" becomes 4.99.
		this.price = (float) (Float.parseFloat(j.getString("price_amount_micros")) / 1000000.f);
		this.title = j.getString("title");
		this.description = j.getString("description");
		this.currency = j.getString("price_currency_code");
	}
	public String formattedPrice() {
		return Product.formatPrice(price, currency);
	}
	public static String formatPrice(float price, String currency) {
		String ret;
		switch (currency) {
			case "USD":
				// "#.##" drops trailing zeros, so 5.0 prints "5 $" and 4.5 prints "4.5 $"; the
				// decimal separator follows the default locale.
				ret = String.format("%s %s", new DecimalFormat("#.##").format(price), "$");
				break;
			case "EUR":
				ret = String.format("%s %s", new DecimalFormat("#.##").format(price), "\u20ac");
				break;
			case "HUF":
				// Forint amounts are shown without decimals.
				ret = String.format("%s %s", new DecimalFormat("#").format(price), "Ft");
				break;
			default:
				// Unknown currencies get the number alone, with no symbol.
				ret = String.format("%s", new DecimalFormat("#.##").format(price));
		}
		return ret;
	}
}
