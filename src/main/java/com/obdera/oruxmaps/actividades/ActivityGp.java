/*
 * Subscription screen for the "annual_subscription" product, built on BillingHelper. onCreate
 * shows a progress dialog and starts billing setup. On success it queries SKU details through
 * inventoryListener, which stores the price and then queries the inventory through
 * subscriptionCheckListener. That listener sets subscribed and purchaseTime, records them with
 * SubscriptionChecker.applySubscription and hides the progress dialog. The subscribe button starts
 * the purchase flow, whose result passes through onActivityResult into BillingHelper and then
 * purchaseListener. updateViews renders the shared subscribed, purchaseTime and price fields.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.aswings.R;
import com.flurry.android.FlurryAgent;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.MiButtonFont;
import com.obdera.oruxmaps.misviews.MiTextViewFont;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import unnamed.SubscriptionChecker;
import unnamed.BillingHelper;
import unnamed.ErrorInfo;
import unnamed.BillingInventory;
import unnamed.PurchaseRecord;
import unnamed.SkuDetails;
import unnamed.ViewCleaner;
import unnamed.LicenseDialogs;
import unnamed.XorCipher;

public class ActivityGp extends SherlockFragmentActivity {

	private BillingHelper billingHelper;
	/**
	 * subscribed and purchaseTime are always set together by the inventory and purchase listeners.
	 * price stays null until SKU details load, and updateViews shows "..." meanwhile.
	 */
	private boolean subscribed;
	private long purchaseTime;
	private String price;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Aplicacion.themeResId);
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(null);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_compras);

		// The first render happens before billing answers, so it shows the not-subscribed layout
		// with "..." as the price.
		updateViews();

		MiButtonFont btvolver = (MiButtonFont) findViewById(R.id.bt_volver);
		btvolver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the "to_perfil" extra, the back button opens the profile screen before
				// closing this one.
				if (getIntent().getBooleanExtra("to_perfil", false)) {
					Intent intent = new Intent(ActivityGp.this, ActivityMiPerfil.class);
					startActivity(intent);
				}
				finish();
			}
		});

		MiButtonFont bt = (MiButtonFont) findViewById(R.id.bt_subscribe);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startPurchase(v);

			}
		});

		// The dialog stays up until a listener in the setup chain calls hideProgress. Cancelling
		// it shows a toast and finishes the activity.
		showProgress();

		String k = "JiMvMSIOJyQpDgJJUSMjMkwiWAUYKHBwdCYoGgYoDXd4IyMqFhIjKyM2PCoFPB4SMlYyESwMeksjLEFHBBJ2YCBZQmUrCjs+AUVAZzAnUGMlGisSNUoRBBEDJRwpAgYoIEFyeiAUAjM+EykOZ0EeVA8PKz1PQ1oAOCBlBh4LWhAbG1koHxoGE1ghByxrdzA9MSEyWj9sDkVAZAkeNTAaeQdPDjAuEiIeH1RSOAUzEREEFxcJKhxZa2osGQxBbS8SOD1ZcVssBB8xN0NyVgVSI2A4DQYVPz85PDQlBg4CMCRcEFR6PSAfRzEHJm0gUmMMVAgYJDJybgYLHhkgTFg7Ky48LSsnAxk+ExMFBC15ewk6BjRnUAozEX8PeC0UaS9WDHVALSs+NFpfCQ8jNUQ+NzccCVMSCQ0nSA4JAj1CHQVxGjFkA14SMyBxNm1RTSEmJG0hGkMzLjEBWyBYHwckOApRL3ZACyMGEGAnPzcaYVh0CDcuJjtWblMzWjkXNio5GzYwLys3Mik=";
		String k2 = "kjfskdfjkii89HJuuUhGYy565ggYGy565jjhUuhhbgy";
		k = XorCipher.xorDecode(k, k2);
		billingHelper = new BillingHelper(this, k);

		billingHelper.enableDebugLogging(false);

		billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {

			@Override
			public void onSetupFinished(ErrorInfo error) {

				// ErrorInfo error es existo o no es existo
				if (!error.isSuccess()) {
					// A failed setup hides the progress dialog and shows a message whose OK button
					// finishes the activity.
					hideProgress();
					showMessage(getString(R.string.aw_no_subs_err3), true);
				} else {
					// Every billing callback checks billingHelper, because onDestroy nulls it and
					// a callback can arrive afterwards.
					if (billingHelper != null) {
						ArrayList<String> productList = new ArrayList<String>();
						productList.add("annual_subscription");
						billingHelper.querySkuDetails("subs", productList, inventoryListener);
					}

				}

			}
		});

	}

	private void startPurchase(View v) {
		// The purchase needs subscription support and a non-empty multitrack user name. That name
		// is passed to launchPurchaseFlow along with request code 10001.
		if (!billingHelper.isSubscriptionsSupported()) {
			showMessage(getString(R.string.aw_no_subs_err2), false);
			return;
		}

		showProgress();

		String vId = Aplicacion.instance.multitrackSettings.user;
		if (vId == null || vId.length() == 0) {
			// The progress dialog was already shown, so it must be hidden before this early
			// return.
			hideProgress();
			showMessage(getString(R.string.aw_no_subs_err4), false);
			return;
		}

		billingHelper.launchPurchaseFlow(this, "annual_subscription", "subs", 10001, purchaseListener, vId);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// pass on the activity result to the helper for handling
		if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {

		ViewCleaner.clean(findViewById(android.R.id.content));
		super.onDestroy();
		if (billingHelper != null) {
			try {
				// Any exception from dispose is ignored. Nulling the field then makes late
				// listener callbacks return early.
				billingHelper.dispose();
			} catch (Exception e) {
			}
			billingHelper = null;
		}

	}

	private void updateViews() {
		TextView tv = (TextView) findViewById(R.id.tv_precio);
		MiTextViewFont tv_data = (MiTextViewFont) findViewById(R.id.tv_data);
		MiButtonFont btvolver = (MiButtonFont) findViewById(R.id.bt_volver);
		MiButtonFont bt = (MiButtonFont) findViewById(R.id.bt_subscribe);

		if (subscribed) {
			tv.setVisibility(View.GONE);
			tv_data.setVisibility(View.VISIBLE);
			bt.setText(getString(R.string.comprobar_sus));
			btvolver.setText(getString(R.string.no_subscribe2));
			DateFormat df = SimpleDateFormat.getDateInstance();
			// 31536000000 ms = 365 × 24 × 3600 × 1000, so a purchase at time T shows the date T
			// plus 365 days.
			long mili = purchaseTime + 31536000000L;
			tv_data.setText(getResources().getString(R.string.aw_act_subs, df.format(new Date(mili))));
		} else {
			bt.setText(getString(R.string.subscribe));
			// Remaining trial days choose the text. With days > 0 the message gets both the price
			// and the day count; otherwise it gets only the price.
			int days = LicenseDialogs.getRemainingDays();
			if (days > 0) {
				btvolver.setText(getString(R.string.no_subscribe));
				tv.setText(getString(R.string.aw_aviso_subscripcion, price == null ? "..." : price, String.valueOf(days)));
			} else {
				btvolver.setText(getString(R.string.no_subscribe2));
				tv.setText(getString(R.string.aw_aviso_subscripcion_noprueba, price == null ? "..." : price));
			}
			tv_data.setVisibility(View.GONE);
		}
	}

	// Listener for when the user is done purchasing
	BillingHelper.OnPurchaseFinishedListener purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {

		@Override
		public void onPurchaseFinished(ErrorInfo error, PurchaseRecord purchased) {
			if (billingHelper == null)
				return;
			hideProgress();

			// A failed purchase only hides the progress dialog. The state is left unchanged and no
			// message appears.
			if (error.isFailure()) {

			} else {

				// A purchase rejected by SubscriptionChecker shows an error and leaves subscribed
				// and purchaseTime as they were.
				if (!SubscriptionChecker.isValidPurchase(purchased)) {
					showMessage(getString(R.string.aw_no_subs_err1), false);
					return;
				}
				String token = null;
				// is it the annual subscription?
				if (purchased.getSku().equals("annual_subscription")) {
					subscribed = true;
					purchaseTime = purchased.getPurchaseTime();
					token = purchased.getToken();

				} else {
					subscribed = false;
					purchaseTime = 0;

				}
				// Records purchaseTime and token before refreshing the views. The token is null
				// when the SKU is not the annual one.
				SubscriptionChecker.applySubscription(purchaseTime, token, true);
				updateViews();
			}
		}

	};

	// Listener for when we are retrieved subscription status
	BillingHelper.OnInventoryListener subscriptionCheckListener = new BillingHelper.OnInventoryListener() {
		@Override
		public void onInventoryLoaded(ErrorInfo error, BillingInventory inv) {
			if (billingHelper == null)
				return;
			// comprobar antes de que se eleimane

			boolean close_after = getIntent().getBooleanExtra("close_after", false);
			hideProgress();
			if (error.isFailure()) {
				showMessage(getString(R.string.aw_no_subs_err3), true);
				if (close_after) {
					finish();
					return;
				}

			} else {

				String token = null;
				PurchaseRecord normalPurchase = inv.getPurchase("annual_subscription");
				// Subscribed only when the purchase exists, passes SubscriptionChecker and has
				// purchase state 0. Otherwise the state resets to time 0 and a null token.
				if (normalPurchase != null && SubscriptionChecker.isValidPurchase(normalPurchase) && normalPurchase.getPurchaseState() == 0) {
					subscribed = true;
					purchaseTime = normalPurchase.getPurchaseTime();
					token = normalPurchase.getToken();

				} else {
					subscribed = false;
					purchaseTime = 0;

				}
				updateViews();
				SubscriptionChecker.applySubscription(purchaseTime, token, false);
				if (close_after) {
					finish();
					return;
				}
			}
		}
	};

	private BillingHelper.OnSkuDetailsListener inventoryListener = new BillingHelper.OnSkuDetailsListener() {

		@Override
		public void onSkuDetailsLoaded(ErrorInfo error, BillingInventory inv) {
			if (billingHelper == null)
				return;
			if (error.isFailure()) {
				showMessage(getString(R.string.aw_no_subs_err3), true);
				hideProgress();
				return;
			}

			SkuDetails sku = inv.getSkuDetails("annual_subscription");
			// A missing SKU is handled like a failed query: the message finishes the activity on
			// OK.
			if (sku == null) {
				showMessage(getString(R.string.aw_no_subs_err3), true);
				hideProgress();
				return;
			}
			price = sku.getPrice();
			updateViews();
			// Verificar si el usuario tiene subscripcion
			billingHelper.queryInventory(subscriptionCheckListener);

		}
	};

	private void showMessage(String msg, final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		// OK always dismisses the dialog, and it also closes the activity only when finish is
		// true.
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (finish)
					finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showProgress() {
		// The dialog is indeterminate and cancelable. Its cancel listener ends the activity with a
		// toast.
		progressDialog = ProgressDialog.show(this, null, getText(R.string.conectando_), true, true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Aplicacion.instance.showToast(R.string.noconectando_, 1);
				finish();

			}
		});

	}

	private void hideProgress() {
		try {
			// Any exception from dismiss is swallowed.
			progressDialog.dismiss();
		} catch (Exception ex) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		FlurryAgent.setReportLocation(false); // no enviamos localizacion
		FlurryAgent.setContinueSessionMillis(60 * 3 * 1000); // en milis
		FlurryAgent.setCaptureUncaughtExceptions(false);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlurryAgent.onEndSession(this);
	}
}
