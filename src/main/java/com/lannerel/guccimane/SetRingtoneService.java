/*
 * Handles each request on the IntentService worker thread: onHandleIntent reads the track, folder
 * and sound type, calls setSound, and sends exactly one local result broadcast. setSound tries
 * three sources in order (an asset, a cached download, then an HTTP GET), builds the file name
 * from the title or the source, and picks an extension and MIME type from the name or the server's
 * type. From Android 10 on it streams into a new media store row; before that it writes a file in
 * the public folder and inserts a row for that path. The content Uri it gets back becomes the
 * default for the type.
 */
package com.lannerel.guccimane;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies its audio (an
 * asset, the downloaded file or the remote file) into the shared folder for that kind of sound,
 * adds the copy to the media store and sets it as that default. It broadcasts RINGTONE_SET when
 * done and ERROR when anything fails. The screens check the permissions, the storage and that
 * the track is not a live stream before starting it.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.lannerel.guccimane.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.lannerel.guccimane.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.lannerel.guccimane.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.lannerel.guccimane.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.lannerel.guccimane.SetRingtoneService.ERROR";

    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final int MAX_NAME_LENGTH = 100;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error result, so a null intent or any thrown exception ends in
        // BROADCAST_ERROR.
        String result = BROADCAST_ERROR;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // Without the extra, the sound type defaults to the ringtone.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                setSound(item, folder, type);
                result = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        // Every category on the intent must be in a receiver's filter, so the receivers' filters
        // have to list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // A missing or empty URL fails before any source is opened.
        if (item == null || item.url == null || item.url.length() == 0) {
            throw new IOException("No track to set");
        }
        // Resolved first, so an unknown type fails before a stream or connection exists.
        String directory = directoryFor(type);

        String source;
        String contentType = null;
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            // With a folder the asset path is folder plus "/" plus url, e.g. folder "tones" and
            // url "a.mp3" give "tones/a.mp3"; without one the url is used as given.
            source = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
            in = getAssets().open(source);
        } else if ((source = cachedPath(item.url)) != null) {
            in = new FileInputStream(source);
        } else {
            source = item.url;
            connection = open(item.url);
            // Only remote files have a server type; assets and cached files leave it null, so
            // their extension and MIME type come from the name alone.
            contentType = connection.getContentType();
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                // The finally below is not yet in force here, so the connection is released before
                // rethrowing.
                connection.disconnect();
                throw e;
            }
        }

        try {
            String extension = extensionOf(source, contentType);
            String name = fileName(item.title, source);
            // With no extension the name is used bare, e.g. "Song" rather than "Song.".
            String fileName = extension.length() > 0 ? name + "." + extension : name;
            // The media title falls back to the sanitised file name when the track's title is null
            // or blank.
            String title = (item.title != null && item.title.trim().length() > 0) ? item.title.trim() : name;
            String mimeType = mimeType(extension, contentType);
            Uri uri;
            // RELATIVE_PATH exists only from Android 10, which is why the two branches differ.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = addToMediaStore(in, directory, fileName, title, mimeType, type);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs runs only when the folder is missing; false there means it could not be
                // made.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Can't create " + dir);
                }
                File file = new File(dir, fileName);
                // A file of the same name is overwritten, and addToMediaStore then replaces any
                // older row for that path.
                copy(in, file);
                uri = addToMediaStore(file, title, mimeType, type);
            }
            // The default is stored as the new row's content Uri, not as a file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            // Closing here covers every source; the connection, if any, is released after its
            // stream.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The shared folder for a RingtoneManager sound type. */
    private static String directoryFor(int type) {
        // Each of the three single types maps to its public folder; any other value, such as
        // TYPE_ALL, throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Unknown sound type " + type);
        }
    }

    /** The downloaded file of a remote track, or null when the cache has none. */
    private static String cachedPath(String url) {
        // Looks the URL up in the AudioCacheService cache named audio_cache.dat; when there is no
        // cache, the track is fetched remotely.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && cache.isCached(url)) {
            String path = cache.getPath(url);
            // An entry whose file is gone is ignored, so the track is fetched again instead of
            // failing.
            if (path != null && new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    /** Opens a GET of a remote file, failing on an answer that is not the file. */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        // The Accept header does not bind the server, so the response code and type are checked
        // below.
        connection.setRequestProperty("Accept", "audio/*");
        int code = connection.getResponseCode();
        String contentType = connection.getContentType();
        // Rejects any non-2xx code and any HTML answer, e.g. a 404, or a 200 whose type is
        // "text/html; charset=utf-8".
        if (code < 200 || code >= 300
                || (contentType != null && contentType.toLowerCase(Locale.US).startsWith("text/html"))) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + contentType + " for " + url);
        }
        return connection;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until end of stream; neither stream is closed here, which is left
        // to the callers.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /** Writes the stream to the file, removing what was written if it fails. */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        boolean done = false;
        try {
            copy(in, out);
            done = true;
        } finally {
            out.close();
            // On failure the partial file is deleted and the exception propagates, so a truncated
            // sound never reaches the media store.
            if (!done) {
                file.delete();
            }
        }
    }

    /**
     * From Android 10 on the media store keeps the shared files itself: adds a sound of the given
     * type in the type's shared folder, writes the stream into it and returns its address.
     */
    private Uri addToMediaStore(InputStream in, String directory, String fileName, String title, String mimeType, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = soundValues(title, mimeType, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // The row exists before any bytes are written; if writing fails, the finally deletes it so
        // no empty entry remains.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + fileName);
        }
        boolean done = false;
        // try-with-resources closes the stream before the finally checks done; a null stream
        // counts as a failure and also removes the row.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("Can't write " + uri);
            }
            copy(in, out);
            done = true;
        } finally {
            if (!done) {
                resolver.delete(uri, null, null);
            }
        }
        return uri;
    }

    private static ContentValues soundValues(String title, String mimeType, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one flag is true for a known type, so the sound is listed only as that kind, and
        // IS_MUSIC false keeps it out of music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Before Android 10: adds the file to the media store as a sound of the given type, replacing
     * an older row for the same path, and returns its content address.
     */
    private Uri addToMediaStore(File file, String title, String mimeType, int type) throws IOException {
        String path = file.getAbsolutePath();
        // getContentUriForPath chooses the internal or external audio table from the file's path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // A row with the same DATA path is deleted first, so setting the same track again does not
        // leave two rows for one file.
        Cursor older = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (older != null) {
            if (older.moveToFirst()) {
                resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            }
            older.close();
        }

        ContentValues values = soundValues(title, mimeType, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    /**
     * The file name, without extension, for a track: its title with the characters a file name
     * can't hold replaced, or else the source's own name.
     */
    private static String fileName(String title, String source) {
        String name = sanitise(title);
        if (name.length() == 0) {
            String last = lastSegment(source);
            int dot = last.lastIndexOf('.');
            name = sanitise(dot > 0 ? last.substring(0, dot) : last);
        }
        // If both title and source sanitise to nothing, the name is "sound".
        return name.length() > 0 ? name : "sound";
    }

    private static String sanitise(String text) {
        if (text == null) {
            return "";
        }
        // Replaces the characters \ / : * ? " < > | and control characters with underscores and
        // collapses whitespace runs, e.g. "a/b: c" gives "a_b_ c".
        String name = text.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("\\s+", " ").trim();
        // Leading dots are stripped so the file does not start with a dot, e.g. ".mp3" becomes
        // "mp3".
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        // Cut to 100 characters, then trimmed again in case the cut ends on a space.
        if (name.length() > MAX_NAME_LENGTH) {
            name = name.substring(0, MAX_NAME_LENGTH).trim();
        }
        return name;
    }

    /**
     * The extension of the source's file name, lower case; for a remote file without one, the
     * extension of the type its server sent; or "".
     */
    private static String extensionOf(String source, String contentType) {
        String last = lastSegment(source);
        int dot = last.lastIndexOf('.');
        // dot > 0 skips names that only begin with a dot, and the upper bound skips a trailing
        // dot; the result must be 1 to 5 letters or digits, e.g. "Track.MP3" gives "mp3".
        if (dot > 0 && dot < last.length() - 1) {
            String extension = last.substring(dot + 1).toLowerCase(Locale.US);
            if (extension.matches("[a-z0-9]{1,5}")) {
                return extension;
            }
        }
        // Otherwise the server's type decides, with parameters dropped first, e.g. "audio/mpeg;
        // charset=x" is looked up as "audio/mpeg"; a type MimeTypeMap doesn't know gives "".
        String fromType = (contentType != null)
                ? MimeTypeMap.getSingleton().getExtensionFromMimeType(baseType(contentType)) : null;
        return (fromType != null) ? fromType : "";
    }

    /** The last part of a path or address, without a query or fragment. */
    private static String lastSegment(String source) {
        String path = source;
        int end = path.length();
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');
        // Query and fragment are cut only from addresses containing "://", so an asset or file
        // path keeps a literal '?' or '#' in its name.
        if (path.contains("://")) {
            if (query >= 0) {
                end = Math.min(end, query);
            }
            if (fragment >= 0) {
                end = Math.min(end, fragment);
            }
        }
        path = path.substring(0, end);
        // lastIndexOf gives -1 when there is no slash, so the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The file's type from its extension, else the audio type its server sent, else "audio/*". */
    private static String mimeType(String extension, String contentType) {
        String type = (extension.length() > 0) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
        if (type == null && contentType != null && baseType(contentType).startsWith("audio/")) {
            type = baseType(contentType);
        }
        return (type != null) ? type : "audio/*";
    }

    private static String baseType(String contentType) {
        int semicolon = contentType.indexOf(';');
        // Drops parameters after ';' and lower-cases, e.g. "Audio/MPEG; charset=x" gives
        // "audio/mpeg".
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
    }
}
