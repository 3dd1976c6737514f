/*
 * Called by AudioCacheMap.setItemStatus on the thread that set the status, with the map still
 * locked.
 */
package did.chicapps.shakira;

import did.chicapps.shakira.CacheItem.CacheItemState;

/**
 * Told every status change of a url in an AudioCacheMap.
 */
public interface CacheStatusListener
{
    void setItemStatus(
        String url,
        CacheItemState status);
}
