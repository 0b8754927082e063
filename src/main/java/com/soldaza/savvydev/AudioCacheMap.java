package com.soldaza.savvydev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem per audio URL. Every change of an entry goes
 * to statusListener (AudioCacheService turns it into STATUS_CHANGE and notes the time); setting a
 * value an entry already has is no change. The map is kept as JSON in the app's private file of
 * its cache file name (save, load). Worker threads load and save maps, hence the synchronized
 * table.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface MapListener {
        void onDeleteResult(String urlPath, String path, boolean success);
    }

    public AudioCacheApi.StatusListener statusListener;
    public MapListener mapListener;

    private final Map<String, CacheItem> items =
        Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Takes a copy of every entry of the other map; where both have a URL, the other's entry wins.
     */
    public void copyFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other.items) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem from = entry.getValue();
            CacheItem item = item(entry.getKey());
            item.state = from.state;
            item.cached = from.cached;
            item.fileName = from.fileName;
            item.progress = from.progress;
            changed(entry.getKey(), item);
        }
    }

    /**
     * The folder of the downloaded files: the Podcasts folder on the shared external storage,
     * which the screens check is mounted before they ask for a download.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS)
            .getPath();
    }

    /**
     * The full path of the URL's file, or "" when it has none.
     */
    public String getPath(String urlPath) {
        CacheItem item = items.get(urlPath);
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Keeps only the file's name: its folder is always getDirectory().
     */
    public void setPath(String urlPath, String path) {
        CacheItem item = item(urlPath);
        String fileName = new File(path).getName();
        if (!fileName.equals(item.fileName)) {
            item.fileName = fileName;
            changed(urlPath, item);
        }
    }

    /**
     * A path in getDirectory() for a new download of the URL, named after its last segment. While
     * that name is taken by a file on disk or by another entry, a number is put in front of it, so
     * a download never writes over a file the cache does not own for this URL.
     */
    public String newPath(String urlPath) {
        String name = Uri.parse(urlPath).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        String fileName = name;
        for (int i = 1; new File(getDirectory(), fileName).exists() || isTaken(urlPath, fileName); i++) {
            fileName = i + "_" + name;
        }
        return new File(getDirectory(), fileName).getPath();
    }

    private boolean isTaken(String urlPath, String fileName) {
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (fileName.equals(entry.getValue().fileName) && !entry.getKey().equals(urlPath)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCached(String urlPath) {
        CacheItem item = items.get(urlPath);
        return item != null && item.cached;
    }

    public boolean contains(String urlPath) {
        return items.containsKey(urlPath);
    }

    public CacheItem getItem(String urlPath) {
        CacheItem item = items.get(urlPath);
        return item != null ? item : CacheItem.empty();
    }

    public void setDownloaded(String urlPath, boolean downloaded) {
        CacheItem item = item(urlPath);
        if (item.cached != downloaded) {
            item.cached = downloaded;
            changed(urlPath, item);
        }
    }

    public void setState(String urlPath, CacheItem.CacheState state) {
        CacheItem item = item(urlPath);
        if (item.state != state) {
            item.state = state;
            changed(urlPath, item);
        }
    }

    public CacheItem.CacheState getState(String urlPath) {
        return getItem(urlPath).state;
    }

    public void setProgress(String urlPath, int progress) {
        CacheItem item = item(urlPath);
        if (item.progress != progress) {
            item.progress = progress;
            changed(urlPath, item);
        }
    }

    public void setProgress(String urlPath, int progress, CacheItem.CacheState state) {
        CacheItem item = item(urlPath);
        if (item.progress != progress || item.state != state) {
            item.progress = progress;
            item.state = state;
            changed(urlPath, item);
        }
    }

    public int getProgress(String urlPath) {
        return getItem(urlPath).progress;
    }

    /**
     * Writes every entry to the app's private file of the given name.
     */
    void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (items) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                        .put("state", item.state.name())
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("progress", item.progress));
                }
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Puts the entries saved in the app's private file of the given name into this map, without
     * telling statusListener; a missing file throws FileNotFoundException.
     */
    void load(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String urlPath = keys.next();
                JSONObject saved = json.getJSONObject(urlPath);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(saved.getString("state"));
                item.cached = saved.getBoolean("cached");
                item.fileName = saved.getString("fileName");
                item.progress = saved.getInt("progress");
                items.put(urlPath, item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private CacheItem item(String urlPath) {
        synchronized (items) {
            CacheItem item = items.get(urlPath);
            if (item == null) {
                item = new CacheItem();
                items.put(urlPath, item);
            }
            return item;
        }
    }

    private void changed(String urlPath, CacheItem item) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(urlPath, item.state);
        }
    }
}
