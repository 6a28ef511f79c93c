/*
 * Stand-in for the MercadoPago SDK (not served by any registry): the answer of a services call.
 */
package com.mercadopago.callbacks;

import com.mercadopago.model.ApiException;

public abstract class Callback<T> {

    public abstract void success(T result);

    public abstract void failure(ApiException apiException);
}
