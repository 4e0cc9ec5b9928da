/*
 * Holds a shared NullSentinel, created when this holder class is first initialized.
 */
package com.teldelor.rapmoslim;

final class NullSentinelHolder {
    public static final NullSentinel sentinel = new NullSentinel((byte) 0);
}
