/*
 * Stand-in for the MercadoPago SDK (not served by any registry): a checkout preference by its id.
 */
package com.mercadopago.preferences;

public class CheckoutPreference {

    private final String id;

    public CheckoutPreference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
