package com.teldelor.rapmoslim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads track tags off the UI thread and delivers them unless cancelled first.
 */
public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements LoadTask {
    private TrackInfoCallback2 listener;

    public MetadataLoader(TrackInfoCallback2 listener) {
        this.listener = listener;
     }

    /**
     * Retrieves metadata for the track. If there is no descriptor or
     * reading fails, an empty instance is returned instead.
     *
     * @param params the file descriptor of the track to get the
     *               metadata from
     * @return metadata wrapper
     */
    private static TrackInfo extractMetadata(AssetFileDescriptor... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read. A null one yields the empty result.
        if (params[0] != null) {
            try {
                // The offset and length select the track's bytes inside the asset file.
                retriever.setDataSource(params[0].getFileDescriptor(),
                        params[0].getStartOffset(), params[0].getLength());

                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the successful return.
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            }
        }

        return TrackInfo.empty();
    }

    /**
     * The tags of the track that the retriever has been set to; RemoteInfoTask reads a remote
     * track's tags with it too.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // Create a builder
        return new MetadataBuilder().title(retriever
        		.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
        		.artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
        		retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
        		retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
        		.album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
        		.year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
        		.duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        		.genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
        		.build();
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor[] trackData) {
        return extractMetadata(trackData);
    }

    @Override
    protected final void onCancelled() {
        // A late onPostExecute then delivers nothing.
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        if (!isCancelled() && listener != null) {
    		listener.onMetadataLoaded(info);
    	}
    }
}
