/*
 * Stand-in for the MercadoPago SDK (not served by any registry): opens the checkout for a
 * preference with startActivityForResult and never answers by itself. Whoever plays the checkout
 * answers PAYMENT_RESULT_CODE with the extra "payment", the Payment's JSON (id, status).
 */
package com.mercadopago.core;

import android.app.Activity;
import android.content.Intent;

import com.mercadopago.preferences.CheckoutPreference;
import com.mercadopago.preferences.DecorationPreference;

public class MercadoPagoCheckout {

    public static final int CHECKOUT_REQUEST_CODE = 5;

    public static final int PAYMENT_RESULT_CODE = 7;

    public static final String ACTION_CHECKOUT = "com.mercadopago.CHECKOUT";

    public static class Builder {

        private Activity activity;

        private String publicKey;

        private CheckoutPreference checkoutPreference;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setPublicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public Builder setCheckoutPreference(CheckoutPreference checkoutPreference) {
            this.checkoutPreference = checkoutPreference;
            return this;
        }

        public Builder setDecorationPreference(DecorationPreference decorationPreference) {
            return this;
        }

        public void startForPayment() {
            Intent intent = new Intent(ACTION_CHECKOUT)
                    .putExtra("publicKey", publicKey)
                    .putExtra("preferenceId", checkoutPreference.getId());
            activity.startActivityForResult(intent, CHECKOUT_REQUEST_CODE);
        }
    }
}
