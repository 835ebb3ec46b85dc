/*
 * Reports the end of a request, either success with no value or failure with a text message.
 */
package com.dorbefen.locationmanager.adapter.callback;

public interface TSCallback {
    void onSuccess();
    void onFailure(String error);
}
