package com.bridetix.apps;

/**
 * What a player can be asked to do beyond play, pause and stop.
 */
public final class PlaybackActions {
    private PlaybackActions() {
    }

    public enum Action {
        SEEK_TO
    }
}
