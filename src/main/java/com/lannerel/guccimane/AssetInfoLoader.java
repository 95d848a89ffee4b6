package com.lannerel.guccimane;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an audio file in the assets. The result is an
 * AudioItem holding only those tags, nothing when the file has none, or an error message. The
 * descriptor is closed when the task is done with it.
 */
public class AssetInfoLoader extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoLoader(MetadataTask.Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return null;
        }
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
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
            AudioItem tags = new AudioItem(null, title, null, AudioItem.Stream.ASSET);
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
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
