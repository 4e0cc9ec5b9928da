/*
 * Stateless sentinel type, created only within this package through the byte constructor.
 */
package com.teldelor.rapmoslim;

public final class NullSentinel {
    private NullSentinel() {}

    NullSentinel(byte unused) {
        this();
    }
}
