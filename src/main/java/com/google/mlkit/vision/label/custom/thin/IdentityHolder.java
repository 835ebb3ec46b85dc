/*
 * Single shared instance, passed into the aggregated detection log event.
 */
package com.google.mlkit.vision.label.custom.thin;

public final class IdentityHolder {

    public static final IdentityHolder INSTANCE = new IdentityHolder();

}
