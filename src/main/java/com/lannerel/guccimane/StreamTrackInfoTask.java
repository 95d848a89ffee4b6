package com.lannerel.guccimane;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of an audio file on a server, from its address.
 * The result is an AudioItem holding only those tags and the address, nothing when the file has
 * no tags, or an error message.
 */
public class StreamTrackInfoTask extends MetadataTask<String> {

    public StreamTrackInfoTask(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            if (isCancelled()) {
                return null;
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (isEmpty(title) && isEmpty(artist) && isEmpty(album) && isEmpty(year)) {
                return null;
            }
            AudioItem tags = new AudioItem(url, title, null, AudioItem.Stream.REMOTE);
            tags.artist = artist;
            tags.album = album;
            tags.year = year;
            return tags;
        } catch (RuntimeException e) {
            return new Failure(e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing more to free.
            }
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
