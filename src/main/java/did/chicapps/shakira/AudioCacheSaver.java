/*
 * Runs on the saver's worker thread and writes the registered map for the FILENAME extra into the
 * app's private file of that name. write holds the map's lock, so the service's own changes wait
 * while the map is written.
 */
package did.chicapps.shakira;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to the app's private file FILENAME, and answers
 * SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends CacheWorker
{
    public AudioCacheSaver()
    {
        // Its own notification id, so its stopForeground leaves the others' notifications alone.
        super("AudioCacheSaver", "did.chicapps.shakira.AudioCacheSaver.broadcast.", 1);
    }

    @Override
    Intent handle(
        Intent intent)
    {
        String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // With no registered map there is nothing to write, and the file is left as it was.
        if (null == cache)
        {
            return reply(intent, "ERROR");
        }
        try
        {
            cache.write(getFileStreamPath(fileName));
            return reply(intent, "SAVED");
        }
        catch (IOException e)
        {
            return reply(intent, "ERROR");
        }
    }
}
