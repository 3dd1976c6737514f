/*
 * Fills a new AudioCacheMap from the app's private file named by the FILENAME extra, registers it
 * with AudioCacheService and answers through CacheWorker's reply.
 */
package did.chicapps.shakira;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map, registers it under that name and answers
 * LOADED; FILE_NOT_FOUND when there is no file, ERROR when it can't be read. The answers echo
 * MERGE_AND_DELETE with the other start extras.
 */
public class AudioCacheLoader extends CacheWorker
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader", "did.chicapps.shakira.AudioCacheLoader.broadcast.", 0);
    }

    @Override
    Intent handle(
        Intent intent)
    {
        String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
        // The map has the default size, so a file with more lines keeps only the last ones read:
        // read's puts push out the eldest entries and delete their files, with no listener told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try
        {
            cache.read(getFileStreamPath(fileName));
        }
        catch (FileNotFoundException e)
        {
            return reply(intent, "FILE_NOT_FOUND");
        }
        catch (IOException e)
        {
            return reply(intent, "ERROR");
        }
        AudioCacheService.registerCache(fileName, cache);
        return reply(intent, "LOADED");
    }
}
