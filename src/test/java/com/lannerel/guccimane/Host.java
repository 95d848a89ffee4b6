package com.lannerel.guccimane;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import hotchemi.android.rate.AppRate;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what Android does on a device and Robolectric leaves to the caller: creates the
 * app's AudioService and AudioCacheService, hands them to the screens that bind them, passes
 * the app's services their requests, and
 * decodes and tags tracks, and serves the remote ones.
 */
public final class Host {
    static ServiceController<AudioService> audio;

    private Host() {
    }

    /**
     * Stands in for the device's media decoder: every track decodes, lasting the given time.
     */
    public static void decodeTracksAs(final int durationMillis) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
            }
        });
    }

    /**
     * Runs the main thread until it is idle, handing each service request that the app started
     * to its running service, as the system does.
     */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String name = started.getComponent().getClassName();
            if (AudioService.class.getName().equals(name)) {
                audio.withIntent(started).startCommand(0, round);
            } else {
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(serviceClass(name)).create());
                }
                services.get(name).withIntent(started).startCommand(0, round);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's other services that have been started, by class name. */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Names each asset by its path wherever the app opens it as a file descriptor, so that the
     * decoder and the tag reader below can tell the assets apart.
     */
    public static void nameAssets(String... paths) throws IOException {
        final Map<Long, String> byOffset = new HashMap<>();
        for (String path : paths) {
            try (AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd(path)) {
                byOffset.put(descriptor.getStartOffset(), path);
            }
        }
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return byOffset.containsKey(offset) ? "asset:" + byOffset.get(offset) : fd + ":" + offset;
            }
        });
    }

    /** Stands in for the tags that the device reads from a track. */
    public static void tag(String source, String title, String artist, String album, String year) {
        DataSource data = DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(data, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Runs the main thread, and lets background work go on, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            settle();
            if (condition.call()) {
                settle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The paths the web server answers, each with its status, type, body and delay. */
    private static final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private static HttpServer server;

    /** The mixtape playlist that the second screen's arrays name, with two tracks. */
    public static final String MIXTAPE = "#EXTM3U\n#EXTINF:180,Mixtape Intro\ntracks/intro.wav\n"
            + "#EXTINF:200,Mixtape Outro\ntracks/outro.wav\n";

    /**
     * Has the web server on this machine, at the address the tracks name, answer the path with
     * the given status, type and body after the given delay.
     */
    public static void route(String path, int status, String type, String body, long delayMillis) {
        route(path, status, type, body.getBytes(java.nio.charset.StandardCharsets.UTF_8), delayMillis);
    }

    public static void route(String path, int status, String type, byte[] body, long delayMillis) {
        routes.put(path, new Object[]{status, type, body, delayMillis});
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String path = exchange.getRequestURI().getPath();
                    requests.putIfAbsent(path, new AtomicInteger());
                    requests.get(path).incrementAndGet();
                    Object[] route = routes.get(path);
                    if (route == null) {
                        route = new Object[]{404, "text/html", "<html>Not found</html>".getBytes(), 0L};
                    }
                    try {
                        Thread.sleep((Long) route[3]);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    byte[] body = (byte[]) route[2];
                    exchange.getResponseHeaders().set("Content-Type", (String) route[1]);
                    exchange.sendResponseHeaders((Integer) route[0], body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                }
            });
            server.start();
        }
    }

    /**
     * Opens a screen as its launch does, once its service is there and the web server serves the
     * tracks, and waits until it shows its list.
     */
    public static ActivityController<? extends Activity> open(Class<? extends Activity> screen, Intent launch) throws Exception {
        if (audio == null || audio.get().getApplication() != RuntimeEnvironment.getApplication()) {
            bindAudioService();
        }
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).setup();
        waitFor(() -> {
            RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        return controller;
    }

    public static Activity open(Class<? extends Activity> screen) throws Exception {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).get();
    }

    /** How many requests the server has answered, by path. */
    private static final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

    public static int requestsTo(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /**
     * Each test is a new start of the app: what the app and its libraries keep for the life of
     * the process is cleared, as a new process would have it.
     */
    static void newProcess() {
        try {
            for (Object[] field : new Object[][]{{LocalBroadcastManager.class, "mInstance"}, {AppRate.class, "singleton"},
                    {AudioService.class, "instance"}, {AudioCacheService.class, "cacheRegistry"}}) {
                Field reference = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                reference.setAccessible(true);
                reference.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio486609_PlaylistManager.setCurrentPlaylist(null);
        Audio486628_PlaylistManager.setCurrentPlaylist(null);
    }

    public static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        newProcess();
        services.clear();
        routes.clear();
        route("/mixtape.m3u", 200, "audio/x-mpegurl", MIXTAPE, 0);
        requests.clear();
        audio = Robolectric.buildService(AudioService.class).create();
        IBinder binder = audio.get().onBind(null);
        ComponentName name = new ComponentName(app, AudioService.class);
        for (String action : new String[]{AudioService.ACTION_START, AudioService.ACTION_PLAY}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), name, binder);
        }
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.lannerel.guccimane.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        return audio.get();
    }

    public static AudioCacheService cacheService() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }
}
