package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Keeps the yearly subscription state of the account: which store purchases belong to this user,
 * the stored purchase time, and its expiry after 365 days.
 */
public class SubscriptionChecker {

	/** A subscription lasts 365 days from its purchase time. */
	public static final long SUBSCRIPTION_MILLIS = 365L * 24 * 3600 * 1000;

	/**
	 * A purchase belongs to this user when its developer payload is the account's user id, the value
	 * the purchase flow was started with.
	 */
	public static boolean isValidPurchase(PurchaseRecord purchase) {
		if (purchase == null) return false;
		MultitrackSettings account = Aplicacion.instance.multitrackSettings;
		if (account == null || account.user == null || account.user.length() == 0) return false;
		return account.user.equals(purchase.getDeveloperPayload());
	}

	/**
	 * Stores the purchase time of the current subscription (0 = none) in the account settings.
	 * isNew is true right after a purchase, false after an inventory check.
	 */
	public static synchronized void applySubscription(long purchaseTime, String token, boolean isNew) {
		MultitrackSettings account = Aplicacion.instance.multitrackSettings;
		if (account == null) return;
		if (account.subscriptionMillis != purchaseTime || isNew) {
			account.subscriptionMillis = purchaseTime;
			Aplicacion.instance.saveMultitrack(account);
		}
	}

	/** True while the stored subscription is less than 365 days old. */
	public static boolean isSubscribed() {
		MultitrackSettings account = Aplicacion.instance.multitrackSettings;
		if (account == null || account.subscriptionMillis <= 0) return false;
		return System.currentTimeMillis() - account.subscriptionMillis < SUBSCRIPTION_MILLIS;
	}

	/** Start-up check: a stored subscription older than 365 days has expired and is cleared. */
	public void checkSubscription() {
		MultitrackSettings account = Aplicacion.instance.multitrackSettings;
		if (account != null && account.subscriptionMillis > 0 && !isSubscribed()) {
			applySubscription(0, null, false);
		}
	}
}
