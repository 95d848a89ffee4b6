/*
 * A subclass fetches in doInBackground and returns one object, and onPostExecute picks the
 * listener callback from its type. readTags is the shared helper for tag reading. It takes a
 * Source so each subclass decides how the retriever is pointed at its file. It reports errors as
 * Failure values rather than throwing.
 */
package com.lannerel.guccimane;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches details of a track off the main thread and reports them to its listener on the main
 * thread: the track's tags (an AudioItem), a live station's status (ShoutcastInfo), nothing, or
 * an error message.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {

    /**
     * The screens' listener. Each screen overrides the outcomes it treats apart; the others fall
     * through to those: an error and "nothing" become empty station info, and station info
     * becomes a null tag result, which a screen with only a tags handler shows from the item.
     */
    public interface Listener {
        default void onMetadata(AudioItem metadata) {
            gotNothing();
        }

        default void gotInfo(ShoutcastInfo info) {
            onMetadata(null);
        }

        default void gotNothing() {
            gotInfo(ShoutcastInfo.empty());
        }

        default void gotError(String message) {
            gotNothing();
        }
    }

    /** What a failed fetch returns from doInBackground: its message. */
    protected static final class Failure {
        final String message;

        protected Failure(String message) {
            this.message = message;
        }
    }

    /** Points a retriever at the file whose tags are read. */
    protected interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    protected final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Dispatch goes by type, so a subclass may return any of these from doInBackground. Null
        // and any other type count as nothing.
        if (result instanceof AudioItem) {
            listener.onMetadata((AudioItem) result);
        } else if (result instanceof ShoutcastInfo) {
            listener.gotInfo((ShoutcastInfo) result);
        } else if (result instanceof Failure) {
            listener.gotError(((Failure) result).message);
        } else {
            listener.gotNothing();
        }
    }

    /**
     * Reads the tags (title, artist, album, year) of the file source points a new retriever at,
     * and releases the retriever. The result is an AudioItem of that url and stream kind holding
     * only those tags, nothing when the file has none or the task is cancelled, or a Failure.
     */
    protected Object readTags(Source source, String url, AudioItem.Stream stream) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            // Checked once, after the source is set, so a cancel during setOn skips the tag reads.
            if (isCancelled()) {
                return null;
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Only all four tags missing yields nothing. A single tag, such as a year alone, still
            // gives an AudioItem with the rest null.
            if (isEmpty(title) && isEmpty(artist) && isEmpty(album) && isEmpty(year)) {
                return null;
            }
            // The description is left null.
            AudioItem tags = new AudioItem(url, title, null, stream);
            tags.artist = artist;
            tags.album = album;
            tags.year = year;
            return tags;
        } catch (RuntimeException e) {
            // Any runtime failure from setOn or extractMetadata becomes a Failure carrying its
            // message, or toString when the message is null.
            return new Failure(e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Placed in finally so the retriever is released on every path, the early returns
            // included. Failures to release are ignored.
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
