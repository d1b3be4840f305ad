/*
 * Fetches a payment client token over HTTP and forwards a payment nonce and amount to
 * PaypalOrderApi to create an order, reporting every outcome through a PaypalCallback. A shared
 * instance holds the Context and callback. getInstance overwrites both, and the asynchronous
 * handlers read these fields only when results arrive, so a later getInstance call redirects the
 * results of requests still in flight. Both request methods need context and callback set, which
 * only getInstance does.
 */
package com.my.texttomp3.bl.payment;

import android.content.Context;

import com.baidu.tts.loopj.AsyncHttpClient;
import com.baidu.tts.loopj.TextHttpResponseHandler;
import com.my.texttomp3.business.bizinterface.PaypalOrderApi;
import com.my.util.log.Logger;

import org.apache.http.Header;

public class PaypalClient {
    private static final String TAG = "PaypalClient";

    /**
     * Holds the last token body received; each successful fetch overwrites it.
     */
    private String token;
    private Context context;
    private PaypalCallback callback;

    private static PaypalClient instance;

    public PaypalClient() {}

    private PaypalClient(Context context, PaypalCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Only the first call creates the instance. Later calls hand it their own context and
     * callback, so results reach the screen that asked.
     */
    public static synchronized PaypalClient getInstance(Context context, PaypalCallback callback) {
        if(instance == null) {
            instance = new PaypalClient(context, callback);
        } else {
            instance.context = context;
            instance.callback = callback;
        }

        return instance;
    }

    public void requestClientToken() {
        // A new client is made on each call, and its handler runs later, after this method has
        // returned.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get("https://biz.voicestore.example/tts/paypal/bt/bt-get-client-token.php", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure is logged and reported, so the screen closes its dialog.
                Logger.log(TAG, "Get token failure: " + responseString);
                callback.onError(context.getString(com.my.texttomp3.R.string.network_error));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The raw response body is used as the token, with no parsing.
                token = responseString;
                Logger.log(TAG, "Get token: " + token);
                callback.onToken(token);
            }
        });

    }

    public void requestPayment(String nonce, double amount) {
        PaypalOrderApi paypalApi = new PaypalOrderApi(context);
        // Currency is fixed to "USD", and an error string from the order API is passed on
        // unchanged.
        paypalApi.createPaypalOrder(new PaypalOrderApi.PaypalOrderCallback() {
            @Override
            public void onSuccess(String descinfo, String tradeno) {
                // Only descinfo reaches the callback; tradeno is dropped.
                callback.onPaymentSuccess(descinfo);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        }, amount, nonce, "USD");
    }

    /**
     * onError serves failures of both requests; for the token request it carries the localized
     * network_error text.
     */
    public interface PaypalCallback {
        void onToken(String token);
        void onError(String message);
        void onPaymentSuccess(String descinfo);
    }
}
