/*
 * Stand-in for the MercadoPago SDK (not served by any registry): looks up a checkout preference
 * by the id that the SEM server handed out.
 */
package com.mercadopago.core;

import android.content.Context;

import com.mercadopago.callbacks.Callback;
import com.mercadopago.model.ApiException;
import com.mercadopago.preferences.CheckoutPreference;

public class MercadoPagoServicesAdapter {

    private MercadoPagoServicesAdapter() {
    }

    public void getPreference(String preferenceId, Callback<CheckoutPreference> callback) {
        if (preferenceId == null || preferenceId.isEmpty()) {
            callback.failure(new ApiException("preference not found"));
        } else {
            callback.success(new CheckoutPreference(preferenceId));
        }
    }

    public static class Builder {

        public Builder setContext(Context context) {
            return this;
        }

        public Builder setPublicKey(String publicKey) {
            return this;
        }

        public MercadoPagoServicesAdapter build() {
            return new MercadoPagoServicesAdapter();
        }
    }
}
