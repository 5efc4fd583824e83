/*
 * Result listener for one operation: onSuccess with a T, or onError with a TapBillboardException.
 */
package com.tapsdk.billboard;

import com.tapsdk.billboard.exceptions.TapBillboardException;

public interface Callback<T> {

    void onSuccess(T result);

    void onError(TapBillboardException exception);
}
