/*
 * A single volatile static field holds the playlist; whichever of a load or an expansion reports
 * last wins, and the new value is visible to all threads.
 */
package com.garsario.hariharan.audiosongs;

/**
 * Keeps the playlist that playback uses.
 */
public class AudioService {
    /* package */ static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
