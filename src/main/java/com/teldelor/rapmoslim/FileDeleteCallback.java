/*
 * Completes a cache file deletion on the main thread once FileDeleteTask reports the outcome.
 */
package com.teldelor.rapmoslim;

/**
 * The end of AudioCacheService.deleteCachedFile once FileDeleteTask has run: the item is no
 * longer cached and is READY again, as deleteCachedFile does at once for a file already gone,
 * and DELETED is broadcast; a file that could not be deleted gives an ERROR broadcast.
 */
final class FileDeleteCallback {

    private final AudioCacheService service;
    private final String fromUri;
    private final String toPath;

    FileDeleteCallback(AudioCacheService service, String fromUri, String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    void onFileDeleted(boolean deleted) {
        // The order is fixed: the cached flag and READY status are set before DELETED is
        // broadcast, so receivers already see the final state.
        if (deleted) {
            service.setItemCached(fromUri, false);
            service.setItemStatus(fromUri, CacheState.READY);
            service.broadcastDeleted(fromUri, toPath);
        } else {
            // On failure the cached flag and status are left as they were; only the error message
            // goes out, keyed by the path.
            service.broadcastErrorMessage(toPath, "Could not delete " + toPath);
        }
    }
}
