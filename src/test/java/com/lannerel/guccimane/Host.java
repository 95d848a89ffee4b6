package com.lannerel.guccimane;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what Android does on a device and Robolectric leaves to the caller: creates the
 * app's AudioService, hands it to the screens that bind it and passes it their requests, and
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
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A web server on this machine, at the address the tracks name: each path answers with its
     * status, type and body, after the given delay. Returns the server; stop it when done.
     */
    public static HttpServer serve(final long delayMillis, final Object... pathStatusTypeBody) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        for (int i = 0; i < pathStatusTypeBody.length; i += 4) {
            final int status = (Integer) pathStatusTypeBody[i + 1];
            final String type = (String) pathStatusTypeBody[i + 2];
            final byte[] body = (byte[]) pathStatusTypeBody[i + 3];
            server.createContext((String) pathStatusTypeBody[i], new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    requests.incrementAndGet();
                    try {
                        Thread.sleep(delayMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    exchange.getResponseHeaders().set("Content-Type", type);
                    exchange.sendResponseHeaders(status, body.length);
                    exchange.getResponseBody().write(body);
                    exchange.close();
                }
            });
        }
        requests.set(0);
        server.start();
        return server;
    }

    /** How many requests the server has answered. */
    public static final AtomicInteger requests = new AtomicInteger();

    public static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        audio = Robolectric.buildService(AudioService.class).create();
        IBinder binder = audio.get().onBind(null);
        ComponentName name = new ComponentName(app, AudioService.class);
        for (String action : new String[]{AudioService.ACTION_START, AudioService.ACTION_PLAY}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), name, binder);
        }
        return audio.get();
    }
}
