/*
 * Has one constant, so STREAM is the only mode to pick.
 */
package com.lannerel.guccimane;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
