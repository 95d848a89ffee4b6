package com.lannerel.guccimane;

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
        final String url = urls[0];
        return readTags(retriever -> retriever.setDataSource(url, new HashMap<String, String>()),
                url, AudioItem.Stream.REMOTE);
    }
}
