/*
 * Applies one finished download to a cache the service no longer has open, then writes that cache
 * back to its file. When AudioCacheService still has the map registered, the change also shows in
 * memory; otherwise the map is read from the file first and only the file keeps the change.
 */
package did.chicapps.shakira;

import android.content.Intent;

import did.chicapps.shakira.CacheItem.CacheItemState;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after the service switched to another cache file: KEY becomes
 * cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME, the registered one, else the one
 * in its file, and that file is written. Answers SAVED, or ERROR, with every extra it got.
 */
public class AudioCacheUpdater extends CacheWorker
{
    public AudioCacheUpdater()
    {
        // Its own notification id, so its stopForeground leaves the others' notifications alone.
        super("AudioCacheUpdater", "did.chicapps.shakira.AudioCacheUpdater.broadcast.", 2);
    }

    @Override
    Intent handle(
        Intent intent)
    {
        String fileName = intent.getStringExtra("did.chicapps.shakira.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("did.chicapps.shakira.extra.KEY");
        String path = intent.getStringExtra("did.chicapps.shakira.extra.PATH");
        File file = getFileStreamPath(fileName);
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (null == cache)
            {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // answer is ERROR and nothing is written.
                cache.read(file);
            }
            // Every map keeps its files in the same directory, so the name is enough.
            cache.setFileName(key, new File(path).getName());
            // setFileName has already added the key if it was absent, so these calls change the
            // same entry; adding it can push out the eldest entry and delete its file.
            cache.setCached(key, true);
            cache.setItemStatus(key, CacheItemState.DOWNLOADED);
            // The whole map is written, replacing everything the file held before.
            cache.write(file);
            return reply(intent, "SAVED");
        }
        catch (IOException e)
        {
            return reply(intent, "ERROR");
        }
    }
}
