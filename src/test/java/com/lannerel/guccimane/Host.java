package com.lannerel.guccimane;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what Android does on a device and Robolectric leaves to the caller: creates the
 * app's AudioService and hands it to the screens that bind it.
 */
public final class Host {
    static ServiceController<AudioService> audio;

    private Host() {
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
