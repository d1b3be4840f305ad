/*
 * Runs the coin purchase screen. It fills a six-cell price grid from two parallel arrays, keeps
 * the chosen price in selectedAmount, and hands that amount to whichever payment client the user
 * taps. Gift card activation runs on an AsyncTask and reports through a local Handler, with what 0
 * for success and 1 for failure. PayPal progress uses one shared progressDialog whose text each
 * step updates; the last steps post delayed messages to resultHandler, which closes the dialog
 * and, after success, reloads the shown balance from CoinBalance.
 */
package com.my.texttomp3.ui.usercenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.my.texttomp3.R;
import com.my.texttomp3.business.bizinterface.GiftCardRequest;
import com.my.texttomp3.bl.coin.CoinBalance;
import com.my.texttomp3.bl.payment.AlipayHelper;
import com.my.texttomp3.bl.payment.PayInfoManager;
import com.my.texttomp3.bl.payment.PaypalClient;
import com.my.texttomp3.bl.payment.WeChatPayClient;
import com.my.texttomp3.bl.settings2.EventLogger;
import com.my.util.LocaleFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Coin purchase screen. The user picks a package from the grid and pays with Alipay or PayPal, or
 * activates a gift card code. PayPal runs requestClientToken, then onToken, then the Braintree
 * nonce, then requestPayment, and ends in onPaymentSuccess or onError.
 */
public class CoinMarketActivity extends Activity implements View.OnClickListener, PaymentMethodNonceCreatedListener, PaypalClient.PaypalCallback{
	private GiftCardRequest payment;
	private EditText coinInput;
	private GridView coinGrid;
	private TextView coinsCount;
	private PriceTableAdapter coinAdapter;
	private int selectedPosition = 0;
	/**
	 * Dollar price of the chosen package, read by every payment client; it starts at prices[0] and
	 * changes on each grid tap.
	 */
	private double selectedAmount = 0;
	/**
	 * Parallel to prices: index i pairs coinAmounts[i] coins with prices[i] dollars, so both
	 * arrays must keep the same length; for example, index 2 is 100 coins for 8.0.
	 */
	private int[] coinAmounts = new int[]{10, 50, 100, 500, 2000, 4000};
	private double[] prices = new double[]{1.0, 5.0, 8.0, 35.0, 120.0, 200.0};

	private List<Map<String, Object>> coinItems;

	private ProgressDialog progressDialog;

	/**
	 * elapsedRealtime marks for the PayPal flow; their difference is logged as the spend time.
	 */
	private long startTime = 0, endTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	/**
	 * Appends one map per package to coinItems, with the key coin (for example "50 Coins") and the
	 * key price (for example "$ 5.0", since a double prints with a decimal). coinItems must
	 * already exist, as initViews ensures, and a second call adds duplicate entries.
	 */
	public List<Map<String, Object>> buildCoinItems() {
		for (int i = 0; i < coinAmounts.length; i++) {
			Map<String, Object> hashMap = new HashMap<String, Object>();
			hashMap.put("coin", coinAmounts[i] + " Coins");
			hashMap.put("price", "$ " + prices[i]);
			coinItems.add(hashMap);
		}

		return coinItems;
	}

	void initViews(){
		setContentView(R.layout.activity_coinmarket);

		findViewById(R.id.next).setVisibility(View.GONE);
		((TextView)findViewById(R.id.title)).setText(R.string.title_charge);
		findViewById(R.id.help).setVisibility(View.GONE);
		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.giftcard_layout).setOnClickListener(this);
		findViewById(R.id.activation_btn).setOnClickListener(this);

		coinsCount = (TextView)findViewById(R.id.coins_num);
		// Shows the locally stored balance; resultHandler refreshes it after a PayPal payment.
		coinsCount.setText(""+CoinBalance.getInstance(this).getCoins());

		coinInput = (EditText) findViewById(R.id.coin_edittext);

		coinGrid = (GridView) findViewById(R.id.gview);
		coinItems = new ArrayList<Map<String, Object>>();
		buildCoinItems();
		coinAdapter = new PriceTableAdapter(this, coinItems);
		coinGrid.setAdapter(coinAdapter);

		coinGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter marks the tapped cell, the redraw shows it, and the price at the
				// same index becomes the amount to pay.
				coinAdapter.setSelectedPosition(position);
				coinAdapter.notifyDataSetChanged();
				selectedAmount = prices[position];
			}
		});

		// Paying without any grid tap charges the first package's price.
		selectedAmount = prices[0];

		findViewById(R.id.wxpay).setOnClickListener(this);
		findViewById(R.id.alipay).setOnClickListener(this);
		findViewById(R.id.paypal).setOnClickListener(this);
		findViewById(R.id.paypal).setClickable(true);
		// The WeChat Pay option and its divider are hidden, so only Alipay, PayPal and gift cards
		// are offered on screen.
		findViewById(R.id.wxpay).setVisibility(View.GONE);
		findViewById(R.id.wxpaydivide).setVisibility(View.GONE);

		PayInfoManager.getInstance(this).syncPayInfo();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.giftcard_layout:
				startActivity(new Intent(this, GiftcardWebActivity.class));
				break;
			case R.id.back:
				finish();
				break;
			case R.id.activation_btn: {
				// The dialog and the handler are final locals captured by the task's callbacks, so
				// each tap gets its own pair.
				final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.Activationing));
				// Created on the UI thread, so messages from the gift card callbacks are handled
				// there. what 0 shows a success dialog and what 1 shows a plain one; both dismiss
				// the progress dialog first.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 0:
								dialog.dismiss();
								new AlertDialog.Builder(CoinMarketActivity.this, R.style.DialogStyle)
										.setTitle(R.string.Success)
										.setMessage((String)msg.obj)
										.setPositiveButton(getString(R.string.OK), null)
										.show();
								break;
							case 1:
								dialog.dismiss();
								new AlertDialog.Builder(CoinMarketActivity.this)
										.setTitle(null)
										.setMessage((String)msg.obj)
										.setPositiveButton(getString(R.string.OK), null)
										.show();
								break;
						}
					}
				};
				// doInBackground runs the request off the UI thread with the code typed into
				// coinInput; outcomes travel only through the callback.
				final AsyncTask asyncTask = new AsyncTask() {
					@Override
					protected String doInBackground(Object[] params) {
						return activate();
					}

					protected String activate(Void... params) {
						payment = new GiftCardRequest(CoinMarketActivity.this);
						payment.activateGiftCard(new GiftCardRequest.GiftCardCallback() {
							@Override
							public void onSuccess(int coin) {
								Message msg = new Message();
								msg.what = 0;
								// pay_coins is a format string that receives the credited coin
								// count, for example 50.
								msg.obj = String.format(getString(R.string.pay_coins), coin);
								handler.sendMessage(msg);

								PayInfoManager.getInstance(CoinMarketActivity.this).syncPayInfo();
							}

							@Override
							public void onFailure(String msg) {
								Message fmsg = new Message();
								fmsg.what = 1;
								fmsg.obj = msg;
								handler.sendMessage(fmsg);
							}
						}, coinInput.getText().toString());
						return null;
					}
				};
				asyncTask.execute();
				break;
			}
			case R.id.paypal:
				// The dialog stays up across the whole PayPal flow; later steps change its text
				// and resultHandler closes it.
				progressDialog = ProgressDialog.show(CoinMarketActivity.this, null, getString(R.string.connect_server));
				EventLogger.logEvent(this, "paypaPayStart" + LocaleFlags.getCurrentLocale());
				// Start time for the duration logged in onPaymentSuccess.
				startTime = SystemClock.elapsedRealtime();
				// This activity is passed as the PaypalClient callback, so onToken, onError and
				// onPaymentSuccess arrive here.
				PaypalClient.getInstance(CoinMarketActivity.this, CoinMarketActivity.this).requestClientToken();
				break;
			case R.id.wxpay:
				// Stops with a toast when WeChat is missing; otherwise the selected dollar amount
				// goes to WeChatPayClient along with this activity.
				if (!WeChatPayClient.isWeChatInstalled(this)) {
					Toast.makeText(CoinMarketActivity.this, getText(R.string.wechat_uninstall), Toast.LENGTH_LONG).show();
					return;
				}
				WeChatPayClient.getInstance(CoinMarketActivity.this).startPayment(selectedAmount,
						CoinMarketActivity.this);
				break;
			case R.id.alipay:
				EventLogger.logEvent(this, "alipayStart" + LocaleFlags.getCurrentLocale());
				// The start event is logged before the install check, so it is recorded even when
				// Alipay is absent and only a toast appears.
				if (!AlipayHelper.isAlipayInstalled(this)) {
					Toast.makeText(CoinMarketActivity.this, getText(R.string.alipay_uninstall), Toast.LENGTH_LONG).show();
					return;
				}
				AlipayHelper.getInstance(this).pay(selectedAmount, this);
				break;
		}
	}

	@Override
	public void onToken(String token) {
		try {
			// Builds a Braintree fragment from the server token; the nonce reaches
			// onPaymentMethodNonceCreated because this activity implements that listener.
			BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(this, token);
			braintreeFragment.addListener(new BraintreeCancelListener() {
				@Override
				public void onCancel(int requestCode) {
					if (progressDialog != null)
						progressDialog.setMessage(getString(R.string.cancel));

					// Cancel and error both post what 2, which closes the dialog one second after
					// its text changes.
					resultHandler.sendEmptyMessageDelayed(2, 1000);
				}
			});
			braintreeFragment.addListener(new BraintreeErrorListener() {
				@Override
				public void onError(Exception exception) {
					if (progressDialog != null)
						progressDialog.setMessage(exception.getMessage());

					resultHandler.sendEmptyMessageDelayed(2, 1000);
				}
			});
			// Requests a one-time USD authorization of selectedAmount passed as text; for example,
			// 8.0 becomes "8.0".
			PayPal.requestOneTimePayment(braintreeFragment, new PayPalRequest(String.valueOf(selectedAmount)).currencyCode("USD").intent("authorize"));
			if (progressDialog != null)
				progressDialog.setMessage(getString(R.string.paying));
		} catch (InvalidArgumentException e) {
			// A bad token or argument skips the payment request and re-enables the PayPal button.
			findViewById(R.id.paypal).setClickable(true);
		}
	}

	@Override
	public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
		findViewById(R.id.paypal).setClickable(true);
		paymentMethodNonce.getNonce();
		// Only PayPal account nonces go on to the order request, which uses the same amount that
		// was authorized.
		if (paymentMethodNonce instanceof PayPalAccountNonce) {
			PayPalAccountNonce paypalAccount = (PayPalAccountNonce)paymentMethodNonce;
			PaypalClient.getInstance(this, this).requestPayment(paypalAccount.getNonce(), selectedAmount);
			if (progressDialog != null)
				progressDialog.setMessage(getString(R.string.trade_order));
		}
	}

	@Override
	public void onError(final String message) {
		// Called on the order request's worker thread: the dialog is touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.setMessage(message);
			}
		});

		EventLogger.logEvent(this, "paypalPayError", LocaleFlags.getCurrentLocale() + " Error:" + message);
		// A delayed what 1 closes the dialog a second after the error text is set and leaves the
		// balance label unchanged.
		resultHandler.sendEmptyMessageDelayed(1, 1000);
	}

	@Override
	public void onPaymentSuccess(String status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null)
					progressDialog.setMessage(getString(R.string.add_coins));
			}
		});

		// The sync starts before the delayed what 0, which then reads CoinBalance for the label.
		PayInfoManager.getInstance(this).syncPayInfo();
		resultHandler.sendEmptyMessageDelayed(0, 1000);

		endTime = SystemClock.elapsedRealtime();
		// Spend time is the milliseconds from the PayPal tap to this callback.
		EventLogger.logEvent(this, "paypalPayEnd", LocaleFlags.getCurrentLocale() + " Spend time:" + (endTime - startTime));
	}

	/**
	 * Built on the main thread together with the activity, so its messages run there. what 0
	 * closes the dialog and reloads the coin count, while 1 and 2 only close it; the isShowing
	 * check avoids cancelling a dialog that is already gone.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					coinsCount.setText(""+CoinBalance.getInstance(CoinMarketActivity.this).getCoins());
					break;
				case 1:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					break;
				case 2:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					break;
			}

		};
	};
}
