package com.teldelor.rapmoslim;

/**
 * How an overlay is laid out; the app's handlers need no setting.
 */
public final class OverlayConfig {
}
