/*
 * Holds one int constant, _all, set to zero.
 */
package com.evlerel.system.evlerel;

public class BR {
    public static final int _all = 0;
}
