package com.lannerel.guccimane;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what Android does on a device and Robolectric leaves to the caller: creates the
 * app's AudioService, hands it to the screens that bind it and passes it their requests, and
 * decodes tracks.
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
            if (started.getComponent() != null && AudioService.class.getName().equals(started.getComponent().getClassName())) {
                audio.withIntent(started).startCommand(0, round);
            }
        }
    }

    public static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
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
