package com.lannerel.guccimane;

import android.app.Application;

/**
 * Stand-in for the push-notification service's base Application. The push service is not part of
 * this app; this class only lets AndromoApplication start as an ordinary Application.
 */
public class AirBopApplication extends Application {
}
