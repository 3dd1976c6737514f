/*
 * Tests saving and loading cache files through intents. One test saves a map holding a downloading
 * item and a cached item. It then ends the service and clears the name's registry entry, loads the
 * file in a fresh host, and checks the items, the registry and the current file. The others check
 * three things: ONLY_IF_CHANGED with nothing changed starts no service; loading a missing file
 * broadcasts only ERROR; a merge load through AudioCacheLoader adds the file's items, keeps the
 * queued one, deletes the file and leaves no registry entry.
 */
package did.chicapps.shakira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import did.chicapps.shakira.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest
{
    private final ServiceHost host = new ServiceHost();
    private final AudioCacheService service = host.service;

    @After
    public void tearDown()
    {
        host.destroy();
    }

    /**
     * Builds the action intent with its FILENAME extra, the form that SAVE_CACHE, LOAD_CACHE and
     * LOAD take here.
     */
    private static Intent withFile(
        String word,
        String fileName)
    {
        return ServiceHost.intent(word).putExtra(ServiceHost.EXTRA + "FILENAME", fileName);
    }

    @Test
    public void aSavedCacheLoadsIntoAFreshServiceAsItsCurrentMap() throws Exception
    {
        service.setItem("http://example/a.mp3", 30, CacheItemState.DOWNLOADING);
        service.setCached("http://example/b.mp3", true);
        host.deliver(withFile("SAVE_CACHE", "saved.cache"));
        host.settle();
        assertEquals("SAVED", host.actions().get(host.actions().size() - 1));
        host.destroy();
        // Only the file is left, as after a restart.
        AudioCacheService.registerCache("saved.cache", null);

        ServiceHost fresh = new ServiceHost();
        try
        {
            fresh.deliver(withFile("LOAD_CACHE", "saved.cache"));
            fresh.settle();
            assertEquals("[LOADED]", fresh.actions().toString());
            assertEquals(30, fresh.service.getItem("http://example/a.mp3").progress);
            assertTrue(fresh.service.isCached("http://example/b.mp3"));
            // assertSame requires the registry and the service to hold one map object, not two
            // equal ones.
            assertSame(AudioCacheService.getCache("saved.cache"), fresh.service.cacheMap);
            assertEquals("saved.cache", fresh.service.currentFile);
        }
        finally
        {
            fresh.destroy();
        }
    }

    @Test
    public void onlyIfChangedSavesNothingUnchanged()
    {
        host.deliver(withFile("SAVE_CACHE", "unchanged.cache").putExtra(ServiceHost.EXTRA + "ONLY_IF_CHANGED", true));
        // There is no settle here: the service must have started no other service at all, so
        // nothing would be saved even later.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception
    {
        host.deliver(withFile("LOAD_CACHE", "missing.cache"));
        host.settle();
        assertEquals("[ERROR]", host.actions().toString());
    }

    @Test
    public void aMergeLoadAddsTheFilesItemsAndDeletesIt() throws Exception
    {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCached("http://example/other.mp3", true);
        File file = service.getFileStreamPath("other.cache");
        other.write(file);
        service.setItemStatus("http://example/mine.mp3", CacheItemState.QUEUED);

        // Starting AudioCacheLoader directly bypasses AudioCacheService's own intent handling;
        // Robolectric records the start, and settle runs it.
        service.startService(withFile("LOAD", "other.cache")
            .setClass(service, AudioCacheLoader.class)
            .putExtra(ServiceHost.EXTRA + "MERGE_AND_DELETE", true));
        host.settle();
        assertTrue(service.isCached("http://example/other.mp3"));
        // The merge must keep the item that was QUEUED before it, which isDownloading still
        // reports.
        assertTrue(service.isDownloading("http://example/mine.mp3"));
        assertFalse(file.exists());
        // Once its file is merged and deleted, the name must no longer map to a cache.
        assertNull(AudioCacheService.getCache("other.cache"));
        assertEquals("LOADED", host.actions().get(host.actions().size() - 1));
    }
}
