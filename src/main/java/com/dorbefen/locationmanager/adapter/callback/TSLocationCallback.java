/*
 * Delivers a TSLocation when one is obtained, or an Integer error code otherwise.
 */
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

public interface TSLocationCallback {
    void onLocation(TSLocation location);
    void onError(Integer code);
}
