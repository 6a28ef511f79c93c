/*
 * Stand-in for the MercadoPago SDK (not served by any registry): the payment that the checkout
 * answers with, read from its JSON.
 */
package com.mercadopago.model;

public class Payment {

    private Long id;

    private String status;

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
