/*
 * A mode enum with one value, AUTOMATIC.
 */
package com.teldelor.rapmoslim;

enum ExpandMode {
    AUTOMATIC
}
