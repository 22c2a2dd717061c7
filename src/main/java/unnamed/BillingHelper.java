/*
 * Binds the store's billing service and talks to it with billing API version 3. startSetup must
 * succeed before any other call: it sets setupDone and the subscription flag that the purchase and
 * query methods check. A purchase is started by launchPurchaseFlow, and its result must be routed
 * back through handleActivityResult. The two query methods run on worker threads and post their
 * results to the main looper. Every signed purchase goes through verifyPurchase, and dispose marks
 * the helper so that later callbacks are dropped.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's in-app billing helper (billing API version 3): binds the store's billing service,
 * reads product details and owned purchases, starts a purchase and checks each purchase's
 * signature with the app's public key. Purchases whose signature does not verify are dropped.
 * Listener callbacks run on the main thread.
 */
public class BillingHelper {
	private static final String TAG = "BillingHelper";

	/**
	 * Positive codes are the ones the billing service returns; the negative codes below are raised
	 * only by this helper.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int ERROR_REMOTE_EXCEPTION = -1001;
	public static final int ERROR_BAD_RESPONSE = -1002;
	public static final int ERROR_VERIFICATION_FAILED = -1003;
	public static final int ERROR_SEND_INTENT_FAILED = -1004;
	public static final int ERROR_USER_CANCELLED = -1005;
	public static final int ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int ERROR_NOT_SET_UP = -1008;
	public static final int ERROR_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public interface OnSetupFinishedListener {
		void onSetupFinished(ErrorInfo error);
	}

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(ErrorInfo error, PurchaseRecord purchased);
	}

	public interface OnInventoryListener {
		void onInventoryLoaded(ErrorInfo error, BillingInventory inv);
	}

	public interface OnSkuDetailsListener {
		void onSkuDetailsLoaded(ErrorInfo error, BillingInventory inv);
	}

	private final Context context;
	private final String publicKey;
	/**
	 * Worker-thread results are posted through this handler so that listeners run on the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debug;
	/**
	 * Set true only after the service reports in-app billing as supported; dispose sets it false
	 * again.
	 */
	private boolean setupDone;
	/**
	 * Once true, a late service connection and any pending query results are ignored.
	 */
	private boolean disposed;
	private boolean subscriptionsSupported;
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * These three fields hold the single outstanding purchase; a new launch overwrites them.
	 */
	private int requestCode;
	private String purchaseItemType;
	private OnPurchaseFinishedListener purchaseListener;

	public BillingHelper(Context ctx, String base64PublicKey) {
		// Binding and unbinding both use this context, so the application context is kept when
		// there is one.
		context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		publicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debug = enable;
	}

	private void log(String msg) {
		if (debug) Log.d(TAG, msg);
	}

	/** Binds the billing service; the listener gets the result once it answers (or at once if there is none). */
	public void startSetup(final OnSetupFinishedListener listener) {
		// Calling this a second time after a successful setup throws.
		if (setupDone) throw new IllegalStateException("BillingHelper is already set up.");
		connection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, so setup never reports
				// anything in that case.
				if (disposed) return;
				service = IInAppBillingService.Stub.asInterface(binder);
				String pkg = context.getPackageName();
				ErrorInfo result;
				try {
					// A null interface is treated like a service that does not support billing
					// (code 3).
					int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE : service.isBillingSupported(3, pkg, ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new ErrorInfo(response, "Billing v3 not supported");
					} else {
						// Subscription support is checked only after in-app billing has passed; if
						// that fails, the flag stays false.
						subscriptionsSupported = service.isBillingSupported(3, pkg, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
						setupDone = true;
						result = new ErrorInfo(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					}
				} catch (RemoteException e) {
					result = new ErrorInfo(ERROR_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
				}
				log("setup: " + result);
				// This runs on the main thread, as ServiceConnection callbacks do.
				if (listener != null) listener.onSetupFinished(result);
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		boolean bound = false;
		try {
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			log("bind failed: " + e);
		}
		// If the bind fails or throws, the listener is told at once, from the caller's thread,
		// with code 3.
		if (!bound) {
			connection = null;
			if (listener != null) {
				listener.onSetupFinished(new ErrorInfo(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			}
		}
	}

	public boolean isSubscriptionsSupported() {
		return subscriptionsSupported;
	}

	/** Starts the store's purchase screen; the result comes through handleActivityResult. */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int reqCode, OnPurchaseFinishedListener listener, String payload) {
		ErrorInfo result;
		// Both checks are needed: dispose can clear the service even after setup has succeeded.
		if (!setupDone || service == null) {
			result = new ErrorInfo(ERROR_NOT_SET_UP, "Billing is not set up.");
		} else if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
			result = new ErrorInfo(ERROR_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
		} else {
			try {
				Bundle buyIntentBundle = service.getBuyIntent(3, context.getPackageName(), sku, itemType, payload);
				int response = getResponseCode(buyIntentBundle);
				PendingIntent pendingIntent = buyIntentBundle == null ? null : (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
				// A reply with code OK but no BUY_INTENT is reported as ERROR_BAD_RESPONSE instead
				// of a false success.
				if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
					result = new ErrorInfo(response != BILLING_RESPONSE_RESULT_OK ? response : ERROR_BAD_RESPONSE, "Unable to buy item");
				} else {
					// This state is stored before the store screen starts, so handleActivityResult
					// can match the result that comes back.
					requestCode = reqCode;
					purchaseListener = listener;
					purchaseItemType = itemType;
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), reqCode, new Intent(), 0, 0, 0);
					// On success the listener is not called here; it is called later from
					// handleActivityResult.
					return;
				}
			} catch (IntentSender.SendIntentException e) {
				result = new ErrorInfo(ERROR_SEND_INTENT_FAILED, "Failed to send intent.");
			} catch (RemoteException e) {
				result = new ErrorInfo(ERROR_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
			}
		}
		// Every failure path reaches this line and reports synchronously, with a null purchase.
		if (listener != null) listener.onPurchaseFinished(result, null);
	}

	/** Returns true when the result belongs to the purchase flow (and has been handled). */
	public boolean handleActivityResult(int reqCode, int resultCode, Intent data) {
		// The listener is cleared before any callback, so a repeated result with the same request
		// code returns false.
		if (reqCode != requestCode || purchaseListener == null) return false;
		OnPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		if (data == null) {
			listener.onPurchaseFinished(new ErrorInfo(ERROR_BAD_RESPONSE, "Null data in purchase result."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK (see getResponseCode).
		int responseCode = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Both the activity result and the service code must be OK. For example, RESULT_OK with
		// code 6 falls to the last branch and reports 6.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || signature == null) {
				listener.onPurchaseFinished(new ErrorInfo(ERROR_UNKNOWN_PURCHASE_RESPONSE, "Purchase data or signature missing."), null);
				return true;
			}
			PurchaseRecord purchase;
			try {
				// Parsing happens before verification, so malformed JSON is reported as
				// ERROR_BAD_RESPONSE even when the signature is bad.
				purchase = new PurchaseRecord(purchaseItemType, purchaseData, signature);
			} catch (Exception e) {
				listener.onPurchaseFinished(new ErrorInfo(ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(purchaseData, signature)) {
				// On a verification failure the parsed purchase is still passed along with the
				// error.
				listener.onPurchaseFinished(new ErrorInfo(ERROR_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onPurchaseFinished(new ErrorInfo(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new ErrorInfo(ERROR_USER_CANCELLED, "User canceled."), null);
		} else {
			// If resultCode is neither OK nor CANCELED while the service code is 0, the error
			// becomes ERROR_UNKNOWN_PURCHASE_RESPONSE.
			listener.onPurchaseFinished(new ErrorInfo(responseCode != BILLING_RESPONSE_RESULT_OK ? responseCode : ERROR_UNKNOWN_PURCHASE_RESPONSE, "Problem purchasing item."), null);
		}
		return true;
	}

	/** Reads the details (price…) of the given products on a worker thread. */
	public void querySkuDetails(final String itemType, final List<String> skus, final OnSkuDetailsListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BillingInventory inv = new BillingInventory();
				ErrorInfo result;
				try {
					// If setup is missing, this throws ErrorException, which refreshError turns
					// back into ERROR_NOT_SET_UP.
					checkSetup();
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
					Bundle details = service.getSkuDetails(3, context.getPackageName(), itemType, query);
					int response = getResponseCode(details);
					ArrayList<String> list = details == null ? null : details.getStringArrayList("DETAILS_LIST");
					// The response code is checked first, so an error code wins over a missing
					// DETAILS_LIST.
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new ErrorInfo(response, "Error refreshing inventory (querying prices of items).");
					} else if (list == null) {
						result = new ErrorInfo(ERROR_BAD_RESPONSE, "Bad response: no DETAILS_LIST.");
					} else {
						// If one JSON entry fails to parse, the whole query becomes
						// ERROR_BAD_RESPONSE through refreshError, and inv keeps the entries added
						// so far.
						for (String json : list) inv.addSkuDetails(new SkuDetails(itemType, json));
						result = new ErrorInfo(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
					}
				} catch (Exception e) {
					result = refreshError(e);
				}
				final ErrorInfo res = result;
				// The result is dropped if dispose ran before the posted runnable executes.
				post(new Runnable() {
					@Override
					public void run() {
						if (!disposed && listener != null) listener.onSkuDetailsLoaded(res, inv);
					}
				});
			}
		}, "billingSkuQuery").start();
	}

	/** Reads the owned purchases (one-time products and, where supported, subscriptions) on a worker thread. */
	public void queryInventory(final OnInventoryListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final BillingInventory inv = new BillingInventory();
				ErrorInfo result;
				try {
					checkSetup();
					int r = queryPurchases(inv, ITEM_TYPE_INAPP);
					// Subscriptions are read only when the in-app read returned OK and setup found
					// subscriptions supported.
					if (r == BILLING_RESPONSE_RESULT_OK && subscriptionsSupported) r = queryPurchases(inv, ITEM_TYPE_SUBS);
					result = new ErrorInfo(r, r == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
				} catch (Exception e) {
					result = refreshError(e);
				}
				final ErrorInfo res = result;
				post(new Runnable() {
					@Override
					public void run() {
						if (!disposed && listener != null) listener.onInventoryLoaded(res, inv);
					}
				});
			}
		}, "billingInventoryQuery").start();
	}

	/**
	 * Reads every page of owned items of one type into inv, following INAPP_CONTINUATION_TOKEN
	 * until it is empty or null. It returns the first non-OK page code, ERROR_BAD_RESPONSE if a
	 * list is missing, ERROR_VERIFICATION_FAILED if any signature failed, or else OK.
	 */
	private int queryPurchases(BillingInventory inv, String itemType) throws Exception {
		boolean verificationFailed = false;
		String continueToken = null;
		do {
			Bundle owned = service.getPurchases(3, context.getPackageName(), itemType, continueToken);
			int response = getResponseCode(owned);
			// An error stops paging, but purchases already added from earlier pages stay in inv.
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			if (skus == null || data == null || signatures == null) return ERROR_BAD_RESPONSE;
			// Data and signatures are paired by index, and only up to the shorter list, so extra
			// unpaired entries are skipped.
			for (int i = 0; i < data.size() && i < signatures.size(); i++) {
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					inv.addPurchase(new PurchaseRecord(itemType, data.get(i), signatures.get(i)));
				} else {
					log("purchase signature verification FAILED; not adding " + skus);
					verificationFailed = true;
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		// A failed signature does not stop the scan; verified purchases are kept and the failure
		// is reported once at the end.
		return verificationFailed ? ERROR_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	/** Checks the purchase JSON against its SHA1withRSA signature with the app's public key. */
	boolean verifyPurchase(String signedData, String signature) {
		// An empty or null purchase, key or signature always fails verification.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature)) return false;
		try {
			// The public key is decoded again on every call; a key that can't be decoded ends in
			// the catch and returns false.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(ByteCodec.decode(publicKey)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(ByteCodec.decode(signature));
		} catch (Exception e) {
			log("signature check failed: " + e);
			return false;
		}
	}

	/**
	 * setupDone and disposed are set first, so queries already running drop their results and
	 * later calls fail with ERROR_NOT_SET_UP.
	 */
	public void dispose() {
		setupDone = false;
		disposed = true;
		purchaseListener = null;
		if (connection != null) {
			try {
				context.unbindService(connection);
			} catch (Exception e) {
			}
		}
		connection = null;
		service = null;
	}

	/** The result of an inventory or price read that ended in an exception. */
	private static ErrorInfo refreshError(Exception e) {
		// An ErrorException carries a ready-made result, a RemoteException maps to -1001, and
		// anything else, such as a JSON error, maps to -1002.
		if (e instanceof ErrorException) return ((ErrorException) e).error;
		if (e instanceof RemoteException) return new ErrorInfo(ERROR_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		return new ErrorInfo(ERROR_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
	}

	private void checkSetup() throws ErrorException {
		if (!setupDone || service == null) throw new ErrorException(new ErrorInfo(ERROR_NOT_SET_UP, "Billing is not set up."));
	}

	private void post(Runnable r) {
		mainHandler.post(r);
	}

	/** The response code of a reply bundle or intent extras; a missing code means OK. */
	static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		// A null bundle gives ERROR_BAD_RESPONSE, and a bundle without the key gives OK. A Long
		// value is narrowed to int (5L becomes 5), and any other type gives ERROR_BAD_RESPONSE.
		if (o == null) return b == null ? ERROR_BAD_RESPONSE : BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer) return (Integer) o;
		if (o instanceof Long) return (int) ((Long) o).longValue();
		return ERROR_BAD_RESPONSE;
	}

	private static class ErrorException extends Exception {
		final ErrorInfo error;

		ErrorException(ErrorInfo error) {
			this.error = error;
		}
	}
}
