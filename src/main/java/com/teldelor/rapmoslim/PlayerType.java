/*
 * Player kinds; STREAM is the only one.
 */
package com.teldelor.rapmoslim;

enum PlayerType {
    STREAM
}
