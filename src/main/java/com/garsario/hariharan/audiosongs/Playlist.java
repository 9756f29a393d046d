/*
 * Holds a playlist's details and its track list. PlaylistLoader is a mutable holder that fills
 * itself from a JSON file or saves itself to one, and PlaylistExpander collects tracks from
 * parallel arrays. Both keep a volatile state so another thread can watch progress or cancel, and
 * both hand their track list to the Playlist they make without copying it.
 */
package com.garsario.hariharan.audiosongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's
 * private files; PlaylistExpander builds it from arrays of track details.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String imageUri;
    public final String subtitle;
    public final String category;
    public final List<Track> tracks;

    public static class Track {
        public final String uri;
        public final String title;
        public final String description;
        public final String type;

        public Track(String uri, String title, String description, String type) {
            this.uri = uri;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String title, String description, String imageUri,
                     String subtitle, String category, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUri = imageUri;
        this.subtitle = subtitle;
        this.category = category;
        // Stores the given list itself, so a list its builder still changes also changes this
        // playlist's tracks.
        this.tracks = tracks;
    }

    /**
     * Takes the loader's fields as they are now, sharing its track list.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.title, loader.description, loader.imageUri, loader.subtitle,
                loader.category, loader.tracks);
    }

    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        public String id;
        public String title;
        public String description;
        public String imageUri;
        public String subtitle;
        public String category;
        public List<Track> tracks = new ArrayList<>();

        public PlaylistLoader() {
        }

        /**
         * Shares the playlist's track list instead of copying it; timestamp stays 0 and state
         * stays PENDING.
         */
        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            imageUri = playlist.imageUri;
            subtitle = playlist.subtitle;
            category = playlist.category;
            tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            // openFileInput looks in the app's private files and throws FileNotFoundException, an
            // IOException, when the file is absent.
            try (InputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp and tracks are required, so a missing one throws JSONException; the
                // other fields become null when absent.
                timestamp = json.getLong("timestamp");
                id = json.optString("id", null);
                title = json.optString("title", null);
                description = json.optString("description", null);
                imageUri = json.optString("imageUri", null);
                subtitle = json.optString("subtitle", null);
                category = json.optString("category", null);
                JSONArray array = json.getJSONArray("tracks");
                // A fresh list, so a Playlist built from an earlier load keeps its own tracks.
                tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
            } catch (IOException | JSONException e) {
                // Fields set before the error keep their new values; a JSONException is rethrown
                // wrapped in an IOException, so callers catch only one type.
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A state changed to CANCELLED by another thread during the load is kept instead of
            // being overwritten with LOADED.
            if (state == LoadState.RUNNING) {
                state = LoadState.LOADED;
            }
        }

        public void save(Context context, String file) throws IOException {
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject().put("uri", track.uri).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The timestamp written is the time of saving, not the timestamp field; org.json
                // drops keys whose value is null, and load then reads them back as null.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", id).put("title", title).put("description", description)
                        .put("imageUri", imageUri).put("subtitle", subtitle)
                        .put("category", category).put("tracks", array);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // The file was already opened and truncated, so a JSON error leaves it empty.
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        /**
         * Volatile, so a cancel() from another thread stops a running expand at the next track.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String description;
        public String imageUri;
        public String subtitle;
        public String category;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** Builds one track per URI; the other arrays give the same track's details. */
        public PlaylistExpander expand(String[] uris, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            state = ExpandState.RUNNING;
            // The state is checked before each track: cancelling after 2 of 3 URIs leaves 2 tracks
            // and state CANCELLED. Every other array must be at least as long as uris.
            for (int i = 0; i < uris.length && !isCancelled(); i++) {
                tracks.add(new Track(uris[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Only a run that was not cancelled becomes EXPANDED; calling expand again appends to
            // the same tracks.
            if (state == ExpandState.RUNNING) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        public Playlist getPlaylist() {
            // description, imageUri, subtitle and category are taken as they are set now; the
            // tracks list is shared, so a later expand adds to this playlist too.
            return new Playlist(id, title, description, imageUri, subtitle, category, tracks);
        }
    }
}
