/*
 * Stateless marker type, created only within this package through the byte constructor.
 */
package com.teldelor.rapmoslim;

public final class EmptyMarker {
    private EmptyMarker() {}

    EmptyMarker(byte unused) {
        this();
    }
}
