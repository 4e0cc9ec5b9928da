/*
 * Two play orders. PlaylistStore also saves them by name(), so renaming one breaks reading older
 * files.
 */
package com.teldelor.rapmoslim;

/**
 * Play order; stored by name() in the screens' preferences.
 */
enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
