/*
 * Keeps a cached list of active, signature-checked subscriptions from the billing wrapper IabIT
 * and runs new purchases through it. load asks IabIT for active subscriptions and makes sure
 * Product data is loaded. It then builds a Purchase from each purchase JSON whose signature
 * verifies, and tells the delegate when done. getLatestSub reads that cache, and transaction adds
 * a new purchase to it once check passes. The cache and the time of the last query are static,
 * shared by all callers.
 */
package com.jaltanor.appyou.data;

import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.interfaces.IabIT;
import com.jaltanor.appyou.utils.DateTime;
import com.jaltanor.appyou.utils.Dict;
import com.jaltanor.appyou.utils.JSON;

import java.net.ConnectException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

public class Purchase {
	private static DateTime lastCheck = null;
	private static ArrayList<Purchase> actives = null;

	/**
	 * Returns false without calling the delegate when billing is unavailable or a cached list
	 * already exists. Returns true once a query has started; whether finished is called then
	 * depends on how that query ends.
	 */
	public static boolean load(final Delegate delegate) {
		if (IabIT.getApiStatus() != IabIT.ApiStatus.AVAILABLE)
			return false;

		// When secondsSinceNow of the last query is below -60 in sandbox mode, or below -3600
		// otherwise, the cache is cleared so the query below runs again.
		if (lastCheck != null
				&& lastCheck.secondsSinceNow() < (C.SANDBOX_MODE ? -60
						: -60 * 60))
			actives = null;

		if (actives != null)
			return false;

		lastCheck = new DateTime();

		IabIT.getActiveSubscriptions(new IabIT.Delegate() {

			ArrayList<String> productSkuList;
			ArrayList<String> purchaseDataList;
			ArrayList<String> purchaseSignatureList;

			@Override
			protected void subscriptions(
					ArrayList<ArrayList<String>> subscriptions) {
				// The three lists run in parallel: index i of each holds the SKU, purchase JSON
				// and signature of one purchase.
				productSkuList = subscriptions.get(0);
				purchaseDataList = subscriptions.get(1);
				purchaseSignatureList = subscriptions.get(2);

				// processSubs runs from the finished callback when products still have to be
				// loaded, or right away below when Product.load returns false; a product error
				// leaves an empty cache.
				boolean productsNeedLoading = Product.load(new Product.Delegate() {

							@Override
							public void finished() {
								processSubs();
							}

							@Override
							public void error() {
								actives = new ArrayList<Purchase>();
								delegate.finished();
							}
							
						});

				if (!productsNeedLoading) {
					processSubs();
				}
			}

			// Rebuilds the cache from scratch and drops entries whose signature fails
			// verification.
			private void processSubs() {
				actives = new ArrayList<Purchase>();

				for (int i = 0; i < productSkuList.size(); i++) {
					String purchaseData = purchaseDataList.get(i);
					String purchaseSignature = purchaseSignatureList.get(i);
					if (!IabIT.verifySignature(purchaseData, purchaseSignature))
						continue;
					Product product = Product.get(productSkuList.get(i));
					Purchase purchase = new Purchase(purchaseData,
							purchaseSignature, product);
					actives.add(purchase);
				}

				delegate.finished();
			}

			@Override
			protected void error(Exception e) {
				// A connection failure retries the whole load after 5000 ms; actives is still null
				// then, so the retry gets past the cache check.
				if (e instanceof ConnectException) {
					C.runDelayed(5000L, new Runnable() {
						@Override
						public void run() {
							Purchase.load(delegate);
						}
					});
				} else {
					IabIT.IABException ex = (IabIT.IABException) e;
					// Codes 0 and 1 stop the app with an Error, 2 and 3 report finished with the
					// cache left unset, and any other code never calls the delegate.
					switch (ex.errorCode) {
					case 0:
					case 1:
						throw new Error(String
								.format("Fatal error in Purchase - code: %d - details: %s",
										ex.errorCode, e.getMessage()));
					case 2:
					case 3:
						// allow finished call
						delegate.finished();
						break;
					default:
						// do nothing
					}
				}
			}

		});

		return true;
	}

	public interface Delegate {
		void finished();
	}

	/**
	 * Picks the purchase with the largest purchase time; on equal times the earlier list entry
	 * wins, as the comparison is strict. Returns null when billing is unavailable or the list is
	 * empty.
	 */
	public static Purchase getLatestSub() {
		if (IabIT.getApiStatus() != IabIT.ApiStatus.AVAILABLE)
			return null;

		Purchase newest = null;

		for (Purchase purchase : actives) {
			if (newest == null
					|| purchase.time.secondsSince1970() > newest.time
							.secondsSince1970())
				newest = purchase;
		}

		return newest;
	}

	public static void transaction(final Product product,
			final TransactionDelegate delegate) {
		IabIT.purchaseProduct(product.sku, new IabIT.Delegate() {
			@Override
			protected void cancelled() {
				delegate.cancelled();
			}

			@Override
			protected void purchase(String purchaseData,
					String developerPayload, String purchaseSignature) {
				Purchase purchase = new Purchase(purchaseData,
						purchaseSignature, product);
				try {
					purchase.check(developerPayload);
					actives.add(purchase);
					delegate.success(purchase);
				} catch (PurchaseException ex) {
					delegate.error(ex);
				}
			}

			@Override
			protected void error(Exception e) {
				delegate.error(e);
			}
		});
	}

	public interface TransactionDelegate {
		void success(Purchase purchase);

		void cancelled();

		void error(Exception e);
	}

	public final String data, signature;
	public final String orderId, packageName;
	public final DateTime time;
	public final boolean autoRenewing;
	public final int state;
	public final String token;
	public final Product product;
	private final String productId, developerPayload;

	private Purchase(String data, String signature, Product product) {
		this.data = data;
		this.signature = signature;

		// purchaseTime is read as milliseconds since the epoch, as java.util.Date expects.
		Dict dict = (Dict) new JSON(data).parse();
		orderId = dict.getString("orderId");
		packageName = dict.getString("packageName");
		time = new DateTime(new Date(dict.getLong("purchaseTime")));
		autoRenewing = dict.getBoolean("autoRenewing");
		state = dict.getInt("purchaseState");
		token = dict.getString("purchaseToken");
		productId = dict.getString("productId");
		developerPayload = dict.getString("developerPayload");

		this.product = product;
	}

	public String getTempOrderId() {
		try {
			MessageDigest mdEnc = MessageDigest.getInstance("SHA256");
			byte[] data = token.getBytes();
			byte[] digest = mdEnc.digest(data);

			StringBuilder hexString = new StringBuilder();
			// Adding 0x100 forces three hex digits and substring(1) keeps the last two with any
			// leading zero: byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then
			// "ff".
			for (byte aMessageDigest : digest)
				hexString.append(Integer
						.toString((aMessageDigest & 0xff) + 0x100, 16)
						.substring(1));
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new Error("Fatal error!");
		}
	}

	/**
	 * Throws on the first failing check, in this order: the SKU in the JSON must match the product
	 * bought, the JSON's developer payload must equal the one the purchase callback delivered, and
	 * the signature must verify.
	 */
	private void check(String developerPayload) throws PurchaseException {
		if (!product.sku.equals(productId))
			throw new PurchaseException("Invalid SKU!");

		if (!this.developerPayload.equals(developerPayload))
			throw new PurchaseException("Invalid DeveloperPayload!");

		if (!IabIT.verifySignature(data, signature))
			throw new PurchaseException("Invalid Signature!");
	}

	public static class PurchaseException extends Exception {
		public PurchaseException(String msg) {
			super(msg);
		}
	}
}
