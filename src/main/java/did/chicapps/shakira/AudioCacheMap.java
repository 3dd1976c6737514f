/*
 * Keeps the per-url download state of the audio cache and ties each entry to a file in one shared
 * folder. Writers go through item(), which adds an unknown url and so may evict the eldest entry
 * and its file in removeEldestEntry. Readers go through getItem, which never adds. write and read
 * turn the map into tab-separated lines and back in iteration order, and merge joins two maps.
 */
package did.chicapps.shakira;

import android.net.Uri;
import android.os.Environment;

import did.chicapps.shakira.CacheItem.CacheItemState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * url -> CacheItem in access order, of at most maxSize entries. The service changes it on the main
 * thread while the saver, loader and updater read or write it on their workers, and even a get
 * reorders an access-ordered map, so every method takes the map's lock.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
    /**
     * Told after each eviction; success is false only when the evicted entry's file existed and
     * File.delete failed, as with a directory that still holds files.
     */
    public interface EntryRemovalListener
    {
        void onEntryRemoved(
            String url,
            String path,
            boolean success);
    }

    /**
     * A sentinel for "no map". It is never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Checked after each insertion of a new url; with 0, no entry stays.
     */
    private final int maxSize;
    /**
     * Nothing in this class assigns it; when it is set, setItemStatus calls it while the lock is
     * held.
     */
    CacheStatusListener statusListener;
    EntryRemovalListener removalListener;

    public AudioCacheMap(
        int maxSize,
        EntryRemovalListener removalListener)
    {
        // 16 and 0.75f are the usual capacity and load factor; true selects access order, so a
        // get, or a put of a present key, moves that key to the youngest end, and the eldest is
        // the one least recently touched.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        this.removalListener = removalListener;
    }

    /**
     * Past maxSize the eldest entry goes, and its file with it, so the folder holds no file that
     * no entry names. A file that is already gone counts as deleted.
     */
    @Override
    protected boolean removeEldestEntry(
        Map.Entry<String, CacheItem> eldest)
    {
        // size() already counts the new entry: with maxSize 2, the third url makes it 3 and the
        // eldest goes.
        if (size() <= maxSize)
        {
            return false;
        }
        String path = pathOf(eldest.getValue());
        File file = new File(path);
        boolean deleted = !file.exists() || file.delete();
        if (null != removalListener)
        {
            removalListener.onEntryRemoved(eldest.getKey(), path, deleted);
        }
        // The entry is removed even when its file could not be deleted; the listener's false is
        // the only trace of that.
        return true;
    }

    /**
     * The map has no Context, so the folder is found through Environment.
     */
    public String getDirectory()
    {
        // Every map, new or loaded, answers the same folder, which is why AudioCacheUpdater keeps
        // only a file name.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    private String pathOf(
        CacheItem item)
    {
        if (null == item.fileName || item.fileName.length() <= 0)
        {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Makes the item of an unknown url, which may push out the eldest one.
     */
    private CacheItem item(
        String url)
    {
        // Only synchronized methods call this, so the get and the put run under the lock; the get
        // also marks the url as just used.
        CacheItem item = get(url);
        if (null == item)
        {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(
        String url)
    {
        CacheItem item = get(url);
        // A stored item is handed out itself, so a caller's change to it reaches the map without
        // the lock; an unknown url gets a fresh item and is not added.
        return null != item ? item : CacheItem.empty();
    }

    public synchronized void setProgress(
        String url,
        int progress)
    {
        item(url).progress = progress;
    }

    public synchronized void setItem(
        String url,
        int progress,
        CacheItemState status)
    {
        item(url).progress = progress;
        // Progress is set first, so a status listener already sees the new value; Java locks are
        // reentrant, so the nested synchronized call does not block.
        setItemStatus(url, status);
    }

    public synchronized void setItemStatus(
        String url,
        CacheItemState status)
    {
        item(url).status = status;
        if (null != statusListener)
        {
            // The listener runs on the caller's thread with the map still locked.
            statusListener.setItemStatus(url, status);
        }
    }

    public synchronized void setCached(
        String url,
        boolean cached)
    {
        item(url).cached = cached;
    }

    public synchronized void setFileName(
        String url,
        String fileName)
    {
        item(url).fileName = fileName;
    }

    public synchronized String getFileName(
        String url)
    {
        return getItem(url).fileName;
    }

    /**
     * The directory plus the file name, or "" while the url has no file.
     */
    public synchronized String getPath(
        String url)
    {
        return pathOf(getItem(url));
    }

    public synchronized boolean isCached(
        String url)
    {
        return getItem(url).cached;
    }

    public synchronized boolean isDownloading(
        String url)
    {
        // READY, DOWNLOADED, CANCELLED and ERROR all count as not downloading.
        CacheItemState status = getItem(url).status;
        return CacheItemState.QUEUED == status || CacheItemState.DOWNLOADING == status;
    }

    /**
     * The url's last path segment, still encoded so that it holds no '/', with a number before the
     * extension while a file of that name exists: a new download overwrites nothing. For example
     * "http://host/a/song.mp3" gives "song.mp3", or "song-1.mp3" when that is taken.
     */
    public synchronized String createFileName(
        String url)
    {
        // The encoded path leaves out query and fragment, so a trailing "?x=1" never reaches the
        // name; a null path, or one that ends in '/', falls back to "audio".
        String path = Uri.parse(url).getEncodedPath();
        String name = null == path ? "" : path.substring(path.lastIndexOf('/') + 1);
        if (name.length() <= 0)
        {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base, so ".mp3" has no extension and becomes ".mp3-1"
        // when taken, while "a.b.mp3" splits at the last dot into "a.b" and ".mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        // Each try rebuilds the name from base and extension, so the numbers replace each other:
        // song-1.mp3, then song-2.mp3, never song-1-2.mp3.
        for (int i = 1; new File(directory, name).exists(); i++)
        {
            name = base + "-" + i + extension;
        }
        return name;
    }

    /**
     * Takes in the other map's items that this one lacks; this map's own items win.
     */
    public synchronized void merge(
        AudioCacheMap other)
    {
        // This map is locked first and then the other, so the other is not changed while it is
        // walked.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.entrySet())
            {
                if (!containsKey(entry.getKey()))
                {
                    // The same CacheItem object goes in, so both maps share it from now on; each
                    // put may push this map's eldest entry out once maxSize is passed.
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * One line an item, eldest first so that reading it back keeps the order: url, status,
     * progress, cached and file name, split by tabs.
     */
    public synchronized void write(
        File file) throws IOException
    {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")))
        {
            // Walking entrySet leaves access order alone, so writing does not reorder the map.
            for (Map.Entry<String, CacheItem> entry : entrySet())
            {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.progress + "\t" +
                    item.cached + "\t" + item.fileName + "\n");
            }
        }
    }

    /**
     * Adds the items of a file that write made. A missing file throws FileNotFoundException, and a
     * line of another form an IOException.
     */
    public synchronized void read(
        File file) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
        {
            for (String line = reader.readLine(); null != line; line = reader.readLine())
            {
                // The limit -1 keeps trailing empty fields: an item with an empty file name ends
                // in a tab and still splits into five fields, the last one empty.
                String[] fields = line.split("\t", -1);
                if (5 != fields.length)
                {
                    throw new IOException("not a cache line: " + line);
                }
                CacheItem item = new CacheItem();
                // parseInt's NumberFormatException is an IllegalArgumentException, so this one
                // catch covers an unknown status name and a bad number alike.
                try
                {
                    item.status = CacheItemState.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[2]);
                }
                catch (IllegalArgumentException e)
                {
                    throw new IOException("not a cache line: " + line, e);
                }
                // parseBoolean gives false for anything but "true" in any case, so this field
                // never rejects a line.
                item.cached = Boolean.parseBoolean(fields[3]);
                item.fileName = fields[4];
                // Lines already read stay in the map when a later one throws; a url that is
                // already present is replaced and moved to the youngest end, and passing maxSize
                // evicts as any put does.
                put(fields[0], item);
            }
        }
    }
}
