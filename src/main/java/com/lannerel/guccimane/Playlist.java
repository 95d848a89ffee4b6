/*
 * Holds a screen's AudioItem tracks and a current index into them. advance and moveToPrevious walk
 * a separate order of indices, which is the identity unless shuffle has permuted it, and apply the
 * repeat mode. Lists come from resource arrays through PlaylistExpander, whose build gives the raw
 * list and whose expand first downloads M3U or PLS entries and splices in their tracks. They also
 * come from a saved JSON file through PlaylistLoader, which needs readHeader before load. Lists
 * compare by id and track sequence, not by object.
 */
package com.lannerel.guccimane;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track and the repeat and shuffle modes that
 * decide which track comes next.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the list moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum Origin { AUTOMATIC }

    /**
     * Shared by every list, so all shuffles draw from one generator.
     */
    private static final Random random = new Random();

    /** Identifies the list: the screen that built it. Lists with the same id match. */
    public String id;
    /** The assets folder of the list's asset tracks. */
    public String folder;
    public Origin origin;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Copied on construction, so later changes to the caller's list do not reach it.
     */
    public final List<AudioItem> tracks;

    public String playlistName;
    public String shoutcastId;
    public String shoutcastPassword;
    public int breakAfterCurrentIndex = -1;
    public String description;
    public String category;
    public String author;
    public String artworkName;

    /**
     * An index into tracks, not into order, or -1 when no track is current.
     */
    private int currentIndex = -1;
    /** Positions of the tracks in play order; the identity order unless shuffled. */
    private List<Integer> order = new ArrayList<>();

    public Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        this.tracks = new ArrayList<>(tracks);
        // Starts in identity order, so a new list plays sequentially until shuffle is called.
        resetOrder();
    }

    private void resetOrder() {
        order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return tracks.size();
    }

    public boolean hasItem(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        return hasItem(index) ? tracks.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * True when the track at index is the list's current one, the only track that the row
     * actions pause, stop or rewind.
     */
    public boolean isCurrentIndex(int index) {
        return hasItem(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Any index out of range, for example 5 in a three-track list, clears the current track to
        // -1 rather than failing.
        currentIndex = hasItem(index) ? index : -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null url matches nothing and gives -1. Among several tracks with the same url, the
            // first wins.
            if (url != null && url.equals(tracks.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Matching is by isSameItem, returning the first match.
            if (tracks.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list as other: the same screen's list, in whatever version.
     */
    public boolean matches(Playlist other) {
        // A list without an id matches no list, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Equal in content: a list of the same screen with the same tracks in the same order.
     */
    public boolean sameAs(Object other) {
        if (!(other instanceof Playlist) || !matches((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        // Tracks are compared pair by pair, so the same tracks in another order are not the same.
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!tracks.get(i).isSameItem(list.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same list object. */
    public boolean isSameList(Playlist other) {
        return this == other;
    }

    /**
     * Called before lists are compared. Lists compare by id and tracks alone, so nothing needs
     * preparing.
     */
    public static void prepare() {
    }

    /** Puts the tracks in a new random play order. */
    public void shuffle() {
        resetOrder();
        // Shuffles a fresh identity order, so earlier shuffles do not carry into the new one.
        Collections.shuffle(order, random);
    }

    private List<Integer> playOrder() {
        // Outside SHUFFLE the order is rebuilt as identity on every use, so turning shuffle off
        // restores sequential play at once. Turning it on keeps the identity order until shuffle
        // is called.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            resetOrder();
        }
        return order;
    }

    /**
     * Moves to the next track. A manual move wraps around the end; at the end of a track the
     * repeat mode decides: the same track again, the first again, or no track (-1).
     */
    public void advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Repeating one track holds the index only when a track ended and one is current. A manual
        // move always goes on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when no track is current, so the first track in play order is picked.
        // For example, order [2, 0, 1] with current 0 gives position 2, so track 1 plays next.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Only a track ending with repeat off stops at the end. With order [2, 0, 1] and
            // current 1, repeat all or a manual move wraps back to track 2.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = order.get(position);
    }

    /** Moves to the track before the current one, wrapping around the start. */
    public void moveToPrevious() {
        if (tracks.isEmpty()) {
            currentIndex = -1;
            return;
        }
        List<Integer> order = playOrder();
        // With no current track, -1 - 1 = -2 wraps to the last track in play order. From the first
        // track, the move wraps there too.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
    }

    /**
     * True when the screen's track arrays hold an entry that must be expanded into tracks, so the
     * list is built and kept by the screen's playlist manager.
     */
    public static boolean isStored(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // types drives the loop, and a type without a matching file is passed a null file.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Stream.fromType(types[i], i < files.length ? files[i] : null) == AudioItem.Stream.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        // files sets the track count, and shorter title, description or type arrays give "" for
        // the missing places. For example, three files and two titles leave the third track
        // untitled.
        for (int i = 0; i < files.length; i++) {
            String title = (i < titles.length) ? titles[i] : "";
            String description = (i < descriptions.length) ? descriptions[i] : "";
            String type = (i < types.length) ? types[i] : "";
            items.add(new AudioItem(files[i], title, description, AudioItem.Stream.fromType(type, files[i])));
        }
        return items;
    }

    /**
     * Builds a screen's list from its track arrays, and expands the entries that name a playlist
     * file into that file's tracks.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String path;
        public Origin origin;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String playlistId;
        public String playlistName;
        public String shoutcastId;
        public String shoutcastPassword;
        public int breakAfterCurrentIndex = -1;
        public String description;
        public String category;
        public String author;
        public String artworkName;

        private List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the expand loop.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, List<AudioItem> tracks) {
            this.playlistId = playlistId;
            if (tracks != null) {
                this.tracks = new ArrayList<>(tracks);
            }
        }

        /**
         * Reads the four resource string arrays and replaces any tracks held so far with them.
         */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = readTracks(files, titles, descriptions, types);
            return this;
        }

        /** The list as the arrays give it, with its entries unexpanded. */
        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, tracks);
            playlist.folder = path;
            playlist.origin = origin;
            // Null modes keep the Playlist defaults, OFF and SEQUENTIAL.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.playlistName = playlistName;
            playlist.shoutcastId = shoutcastId;
            playlist.shoutcastPassword = shoutcastPassword;
            playlist.breakAfterCurrentIndex = breakAfterCurrentIndex;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.artworkName = artworkName;
            return playlist;
        }

        /**
         * Replaces each playlist entry with the tracks its file lists. Returns null when a file
         * cannot be read or has no tracks, or when the expansion was cancelled.
         */
        public Playlist expand() {
            state = State.RUNNING;
            List<AudioItem> expanded = new ArrayList<>();
            try {
                for (AudioItem item : tracks) {
                    // Cancellation is checked before each entry, so a cancel during a file
                    // download takes effect at the next entry.
                    if (state == State.CANCELLED) {
                        return null;
                    }
                    if (item.stream == AudioItem.Stream.PLAYLIST) {
                        List<AudioItem> entries = readPlaylistFile(item);
                        // One empty file voids the whole list, not only its own entry.
                        if (entries.isEmpty()) {
                            return null;
                        }
                        expanded.addAll(entries);
                    } else {
                        expanded.add(item);
                    }
                }
            } catch (IOException e) {
                // Any read or HTTP failure also yields null. tracks keeps its unexpanded entries,
                // so expand can run again.
                e.printStackTrace();
                return null;
            } finally {
                // A cancel is not overwritten. So a cancel that arrives after the last entry was
                // checked still returns the list, with the state left CANCELLED.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            // The expanded tracks replace the originals only on success, and build then makes the
            // list from them.
            tracks = expanded;
            return build();
        }

        /**
         * Reads an M3U or PLS file: each address it lists (in a PLS file, each FileN line) becomes
         * a track, titled by the file's title line where it has one.
         */
        private static List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException {
            List<AudioItem> items = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Any code other than 200, including other 2xx codes, fails the whole expansion.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.url);
                }
                // title holds a title line waiting for the next address. It is cleared once a
                // track takes it.
                String title = null;
                boolean pls = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // An #EXTINF line gives its text after the first comma as the title of the
                    // next address. With no comma, any pending title is dropped.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.matches("(?i)Title\\d+=.*")) {
                        title = line.substring(line.indexOf('=') + 1).trim();
                        // A TitleN line renames the last track added, which suits FileN coming
                        // first. Before any track exists, it waits for the next address.
                        if (!items.isEmpty()) {
                            items.get(items.size() - 1).title = title;
                            title = null;
                        }
                    } else if (line.startsWith("[")) {
                        // A section header such as [playlist] switches to PLS parsing. After it,
                        // only FileN lines become tracks, and keys like NumberOfEntries are
                        // skipped.
                        pls = true;
                    } else if (!line.isEmpty() && !line.startsWith("#") && (!pls || line.matches("(?i)File\\d+=.*"))) {
                        String url = line.matches("(?i)File\\d+=.*") ? line.substring(line.indexOf('=') + 1).trim() : line;
                        if (!url.contains("://")) {
                            // An address without a scheme is resolved against the playlist file's
                            // own URL, so a bare file name points into the playlist's folder.
                            url = new URL(new URL(entry.url), url).toString();
                        }
                        // For example, an untitled third track of an entry titled Radio becomes
                        // Radio 3.
                        String itemTitle = (title != null && !title.isEmpty()) ? title : entry.title + " " + (items.size() + 1);
                        // Each track's stream kind comes from its address alone.
                        items.add(new AudioItem(url, itemTitle, entry.description, AudioItem.Stream.fromType(null, url)));
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return items;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * Saves a list to a file in the app's files and reads it back, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, STOPPED, CANCELLED }

        /**
         * Volatile so another thread can set CANCELLED while a read is running.
         */
        public volatile LoadState state = LoadState.IDLE;
        public long savedTimeMillis;

        private Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved time. A missing file throws FileNotFoundException; a file
         * that cannot be parsed leaves the loader stopped.
         */
        public void readHeader(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            StringBuilder text = new StringBuilder();
            // getFileStreamPath resolves the name inside the app's private files folder.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename));
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel mid-read returns with saved unset, so load must not follow a
                    // cancelled readHeader.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            }
            try {
                saved = new JSONObject(text.toString());
                // A file without savedTime fails like malformed JSON and leaves the loader
                // STOPPED.
                savedTimeMillis = saved.getLong("savedTime");
                if (state != LoadState.CANCELLED) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoadState.STOPPED;
            }
        }

        /** The list read by readHeader. */
        public Playlist load(Context context) {
            try {
                // Needs a successful readHeader first, because it reads the object that call
                // parsed.
                JSONArray items = saved.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // A missing title or description reads as "", and a missing artist, album or
                    // year as null. A missing url or stream, or an unknown stream name, fails the
                    // load.
                    AudioItem track = new AudioItem(item.getString("url"), item.optString("title"),
                            item.optString("description"), AudioItem.Stream.valueOf(item.getString("stream")));
                    track.artist = item.optString("artist", null);
                    track.album = item.optString("album", null);
                    track.year = item.optString("year", null);
                    tracks.add(track);
                }
                Playlist list = new Playlist(saved.optString("id", null), tracks);
                list.folder = saved.optString("folder", null);
                // Missing modes fall back to OFF and SEQUENTIAL. An unknown mode name throws
                // IllegalArgumentException, which is caught below.
                list.repeatMode = RepeatMode.valueOf(saved.optString("repeatMode", RepeatMode.OFF.name()));
                list.shuffleMode = ShuffleMode.valueOf(saved.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                // The index is range-checked, so one past the saved tracks becomes -1. The list
                // comes back in identity order, since play order is not saved.
                list.setCurrentIndex(saved.optInt("currentIndex", -1));
                return list;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                state = LoadState.STOPPED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // Only the time, id, folder, modes, current index and tracks are written. The
                // name, description and the other fields are not kept.
                json.put("savedTime", System.currentTimeMillis());
                // With Android's JSONObject a null value removes the key, so null fields are left
                // out and load reads them back as its defaults.
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    JSONObject item = new JSONObject();
                    item.put("url", track.url);
                    item.put("title", track.title);
                    item.put("description", track.description);
                    item.put("stream", track.stream.name());
                    item.put("artist", track.artist);
                    item.put("album", track.album);
                    item.put("year", track.year);
                    items.put(item);
                }
                json.put("tracks", items);
                // The file is replaced on each save and written as one UTF-8 JSON text.
                try (Writer out = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(filename)), StandardCharsets.UTF_8)) {
                    out.write(json.toString());
                }
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.STOPPED;
                // JSON errors surface as IOException, after the state is set to STOPPED.
                throw new IOException(e);
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isStopped() {
            return state == LoadState.STOPPED;
        }
    }
}
