/*
 * Holds a shared EmptyMarker, created when this holder class is first initialized.
 */
package com.teldelor.rapmoslim;

final class EmptyMarkerHolder {
    public static final EmptyMarker sentinel = new EmptyMarker((byte) 0);
}
