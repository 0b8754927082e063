package com.soldaza.savvydev;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one list screen, with the cursor AudioService plays from and the modes by which it
 * moves on. The id is the list's store key, "<screen>/<name>"; the channel fields describe the
 * podcast feed the list was expanded from.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: when a track ends the service goes on to the next; MANUAL: it stops. */
    public enum LoadMode { AUTOMATIC, MANUAL }

    /** Why the cursor moves: the user asked for the next track, or the playing one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    public final String id;
    public final String title;
    /** The screen that shows this list's items, opened again from the playback notification. */
    public String activityClassName;
    /** The first part of the id: the name of the screen the list belongs to. */
    public final String activityName;
    /** The assets folder that asset uris are relative to; null when they are full asset paths. */
    public String folder;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String creator;
    public String version;
    public String description;
    public String location;
    public String artwork;
    public String category;
    public String language;

    private final List<AudioItem> items;
    /** The shuffled play order: order[k] is the index of the k-th track to play. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        int slash = id == null ? -1 : id.indexOf('/');
        activityName = id == null ? "" : slash >= 0 ? id.substring(0, slash) : id;
    }

    /**
     * Tells from a screen's arrays whether its list holds a podcast feed, which only the
     * playlist manager's EXPAND can turn into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.fromType(types[i]) == AudioItem.Source.PODCAST_FEED
                    && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they merge a newly loaded list with the one AudioService
     * holds. Nothing has to be made ready here: the managers hand their lists to the service on
     * the main thread, so the service's list is complete when a screen compares it.
     */
    public static void prepareMerge() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** @return the current index, -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentItem(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** @return the index of the first item that is the same track as item, or -1. */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: other has this list's id, though it may be another copy or version. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list object. */
    public boolean isSameList(Object other) {
        return this == other;
    }

    /** True when other plays the same tracks in the same order as this list. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < size(); k++) {
            if (!items.get(indexAt(k)).uri.equals(other.items.get(other.indexAt(k)).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order for SHUFFLE; the current track, if any, comes first. */
    public void shuffle() {
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = i;
        }
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        for (int k = 0; k < shuffled.length; k++) {
            if (shuffled[k] == currentIndex) {
                shuffled[k] = shuffled[0];
                shuffled[0] = currentIndex;
            }
        }
        order = shuffled;
    }

    /**
     * Moves the cursor to the next track in play order. A track that ended is played again under
     * ONE_TRACK; past the last track the order starts over unless repeat is OFF.
     * @return false when there is no track to move to; the cursor then stays.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        orderTracks();
        int next = positionOf(currentIndex) + 1;
        if (next >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /**
     * Moves the cursor to the track before it in play order; before the first track it goes to
     * the last unless repeat is OFF.
     * @return false when there is no track to move to; the cursor then stays.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        orderTracks();
        int position = positionOf(currentIndex);
        int previous = position < 0 ? 0 : position - 1;
        if (previous < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            previous = items.size() - 1;
        }
        currentIndex = indexAt(previous);
        return true;
    }

    /** Under SHUFFLE, draws a play order when there is none yet. */
    private void orderTracks() {
        if (shuffleMode == ShuffleMode.SHUFFLE && order == null) {
            shuffle();
        }
    }

    private boolean followsShuffle() {
        return shuffleMode == ShuffleMode.SHUFFLE && order != null;
    }

    /** The index of the track at position k of the play order. */
    private int indexAt(int k) {
        return followsShuffle() ? order[k] : k;
    }

    /** The position of index in the play order, -1 for an invalid index. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (followsShuffle()) {
            for (int k = 0; k < order.length; k++) {
                if (order[k] == index) {
                    return k;
                }
            }
        }
        return index;
    }

    /**
     * Makes a Playlist: a screen's from its arrays with parseResources, a manager's EXPAND from
     * the same arrays with addTracks, which reads each podcast feed into its episodes.
     */
    public static class Builder {
        private enum Stage { PENDING, EXPANDING, DONE }

        public String id;
        private String title;
        public String activityClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String creator;
        public String version;
        public String description;
        public String location;
        public String artwork;
        public String category;
        public String language;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile Stage stage = Stage.PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public Builder(Context context) {
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one item per entry of the arrays; feeds stay single items, nothing is fetched. */
        public Builder parseResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Source.fromType(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds one item per entry of the arrays, and in place of each podcast feed the episodes
         * its RSS lists. A feed that cannot be read fails the whole build.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            stage = Stage.EXPANDING;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(entry(types, i));
                if (source == AudioItem.Source.PODCAST_FEED) {
                    failed = !addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            source));
                }
            }
            stage = Stage.DONE;
            return this;
        }

        private static String entry(String[] array, int index) {
            return index < array.length ? array[index] : "";
        }

        private boolean addFeed(String url) {
            HttpURLConnection feed = null;
            try {
                feed = (HttpURLConnection) new URL(url).openConnection();
                connection = feed;
                if (cancelled || feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (InputStream in = feed.getInputStream()) {
                    readFeed(in, url);
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } finally {
                connection = null;
                if (feed != null) {
                    feed.disconnect();
                }
            }
        }

        /**
         * Adds the feed's items that have an enclosure as episodes; the album is the channel's
         * title and the artist the item's author, else the channel's. The channel's fields fill
         * this builder's that are still empty.
         */
        void readFeed(InputStream in, String url) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem episode = null;
            boolean inImage = false;
            if (location == null) {
                location = url;
            }
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                    event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("image".equals(name)) {
                        inImage = false;
                    } else if ("item".equals(name)) {
                        if (episode.uri != null) {
                            episode.album = channelTitle;
                            if (episode.artist == null) {
                                episode.artist = channelAuthor;
                            }
                            items.add(episode);
                        }
                        episode = null;
                    }
                    continue;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("rss".equals(name)) {
                    if (version == null) {
                        version = parser.getAttributeValue(null, "version");
                    }
                } else if ("item".equals(name)) {
                    episode = new AudioItem(null, null, null, AudioItem.Source.HTTP);
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if (episode != null) {
                    if ("title".equals(name)) {
                        episode.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        episode.description = parser.nextText();
                    } else if ("pubDate".equals(name)) {
                        episode.year = parser.nextText();
                    } else if ("itunes:duration".equals(name)) {
                        episode.duration = seconds(parser.nextText());
                    } else if ("itunes:author".equals(name) || "author".equals(name)
                            || "dc:creator".equals(name)) {
                        episode.artist = parser.nextText();
                    } else if ("enclosure".equals(name)) {
                        episode.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (inImage) {
                    if ("url".equals(name) && artwork == null) {
                        artwork = parser.nextText();
                    }
                } else if ("title".equals(name)) {
                    channelTitle = parser.nextText();
                } else if ("itunes:author".equals(name)) {
                    channelAuthor = parser.nextText();
                    if (creator == null) {
                        creator = channelAuthor;
                    }
                } else if ("description".equals(name) && description == null) {
                    description = parser.nextText();
                } else if ("language".equals(name) && language == null) {
                    language = parser.nextText();
                } else if ("category".equals(name) && category == null) {
                    category = parser.nextText();
                } else if ("itunes:image".equals(name) && artwork == null) {
                    artwork = parser.getAttributeValue(null, "href");
                }
            }
        }

        /** Reads an itunes:duration, "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
        private static int seconds(String duration) {
            int seconds = 0;
            for (String part : duration.trim().split(":")) {
                try {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
            return seconds;
        }

        /** Pending: created, no tracks added yet. */
        public boolean isPending() {
            return stage == Stage.PENDING && !cancelled;
        }

        public boolean isExpanding() {
            return stage == Stage.EXPANDING && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops addTracks, cutting off a feed being read. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection feed = connection;
            if (feed != null) {
                feed.disconnect();
            }
        }

        /** @return the playlist, or null when a feed failed or the build was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.activityClassName = activityClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.version = version;
            playlist.description = description;
            playlist.location = location;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.language = language;
            return playlist;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and loads it back; a playlist
     * manager's loader can be cancelled from another thread through loadState.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, PARSING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoadState loadState = LoadState.IDLE;
        /** The file's time, in milliseconds, after a load or a save. */
        public long lastModified;
        private final Playlist playlist;
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        public boolean isParsing() {
            return loadState == LoadState.PARSING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        private void moveTo(LoadState state) {
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            moveTo(LoadState.LOADING);
            File file = context.getFileStreamPath(filename);
            lastModified = file.lastModified();
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                for (int n = reader.read(buffer); n != -1 && !isCancelled(); n = reader.read(buffer)) {
                    text.append(buffer, 0, n);
                }
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            }
            json = text.toString();
            moveTo(LoadState.DONE);
        }

        /** @return the playlist the loaded file holds, null when cancelled meanwhile. */
        public Playlist createPlaylist(Context context) throws IOException {
            moveTo(LoadState.PARSING);
            try {
                JSONObject saved = new JSONObject(json);
                JSONArray savedItems = saved.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < savedItems.length() && !isCancelled(); i++) {
                    JSONObject savedItem = savedItems.getJSONObject(i);
                    AudioItem item = new AudioItem(savedItem.getString("uri"),
                            savedItem.optString("title", null),
                            savedItem.optString("description", null),
                            AudioItem.Source.valueOf(savedItem.getString("source")));
                    item.artist = savedItem.optString("artist", null);
                    item.album = savedItem.optString("album", null);
                    item.year = savedItem.optString("year", null);
                    item.duration = savedItem.optInt("duration");
                    items.add(item);
                }
                if (isCancelled()) {
                    return null;
                }
                Playlist loaded = new Playlist(saved.optString("id", null),
                        saved.optString("title", null), items);
                loaded.activityClassName = saved.optString("activityClassName", null);
                loaded.folder = saved.optString("folder", null);
                loaded.loadMode = LoadMode.valueOf(saved.getString("loadMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
                loaded.creator = saved.optString("creator", null);
                loaded.version = saved.optString("version", null);
                loaded.description = saved.optString("description", null);
                loaded.location = saved.optString("location", null);
                loaded.artwork = saved.optString("artwork", null);
                loaded.category = saved.optString("category", null);
                loaded.language = saved.optString("language", null);
                moveTo(LoadState.DONE);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoadState.FAILED);
                throw new IOException("Unreadable playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            moveTo(LoadState.SAVING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray savedItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    savedItems.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("duration", item.duration)
                            .put("source", item.source.name()));
                }
                JSONObject saved = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("activityClassName", playlist.activityClassName)
                        .put("folder", playlist.folder)
                        .put("loadMode", playlist.loadMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("creator", playlist.creator)
                        .put("version", playlist.version)
                        .put("description", playlist.description)
                        .put("location", playlist.location)
                        .put("artwork", playlist.artwork)
                        .put("category", playlist.category)
                        .put("language", playlist.language)
                        .put("items", savedItems);
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException | IOException e) {
                moveTo(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
            moveTo(LoadState.DONE);
        }
    }
}
