package com.bridetix.apps;

/** How the player plays a track; streaming is the only kind this app has. */
public enum PlayerType {
    STREAM
}
