/*
 * Stand-in for the MercadoPago SDK (not served by any registry): the checkout's colours, which
 * this stand-in does not draw.
 */
package com.mercadopago.preferences;

public class DecorationPreference {

    public static class Builder {

        public Builder setBaseColor(int baseColor) {
            return this;
        }

        public DecorationPreference build() {
            return new DecorationPreference();
        }
    }
}
