/*
 * Checked exception that only wraps a cause; Callback.onError receives it.
 */
package com.tapsdk.billboard.exceptions;

public class TapBillboardException extends Exception {

    public TapBillboardException(Throwable cause) {
        super(cause);
    }
}
