/*
 * Stand-in for the MercadoPago SDK (not served by any registry): a refused services call.
 */
package com.mercadopago.model;

public class ApiException extends Exception {

    public ApiException(String message) {
        super(message);
    }
}
