/*
 * Holds one url's status, progress, cached flag and file name as plain mutable fields that
 * AudioCacheMap sets and turns into its saved lines.
 */
package did.chicapps.shakira;

/**
 * The state of one url in an AudioCacheMap. The map changes these fields under its own lock, so
 * readers outside it see a snapshot that may be stale.
 */
public class CacheItem
{
    /**
     * write saves a constant's name and read turns it back with valueOf, so renaming a constant
     * makes saved lines that hold it unreadable.
     */
    public enum CacheItemState
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheItemState status = CacheItemState.READY;
    public int progress;
    public boolean cached;
    /**
     * The name of the local file inside the map's directory; empty until a download names one.
     */
    public String fileName = "";

    /**
     * A new item each time, so a caller that changes it changes no map.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
