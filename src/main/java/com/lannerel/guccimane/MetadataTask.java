package com.lannerel.guccimane;

import android.os.AsyncTask;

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

    protected final Listener listener;

    protected MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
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
}
