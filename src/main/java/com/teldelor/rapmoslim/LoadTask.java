/*
 * Lets a screen hold any running lookup and stop it.
 */
package com.teldelor.rapmoslim;

/**
 * A running track-info lookup. The screens only ever cancel it; AsyncTask's own cancel answers.
 */
interface LoadTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
