/*
 * qs returns its argument unchanged, so strings passed through it read as written.
 */
package com.dorbefen.tslocationmanager;

/**
 * The location library hides its strings behind {@link #qs(String)}; it gives back what it is given.
 */
public class Application {
    public static String qs(String s) {
        return s;
    }
}
