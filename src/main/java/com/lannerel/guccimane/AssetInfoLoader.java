/*
 * Reads the tags of one asset in the background. doInBackground takes the first descriptor passed
 * in and hands MetadataTask.readTags a callback that points the retriever at that descriptor's
 * byte range. It always closes the descriptor before returning.
 */
package com.lannerel.guccimane;

import android.content.res.AssetFileDescriptor;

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
        // A missing or null descriptor yields null and reads nothing.
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return null;
        }
        final AssetFileDescriptor descriptor = descriptors[0];
        try {
            // The offset and length are passed along because an asset descriptor covers only a
            // slice of a larger file, not the whole file behind the file descriptor.
            return readTags(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength()),
                    null, AudioItem.Stream.ASSET);
        } finally {
            // This runs whether readTags returns or throws, so the descriptor is never left open.
            try {
                descriptor.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
