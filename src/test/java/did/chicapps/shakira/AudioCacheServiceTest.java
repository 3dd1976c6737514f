/*
 * Drives an AudioCacheService through a ServiceHost and checks what it does to its map, to the
 * files in its cache directory and to the broadcasts it sends. Tests pass start intents through
 * the host's deliver and call settle before looking at the recorded broadcasts. actions() is
 * compared with the words that end each broadcast's action. The host is destroyed after every
 * test, and one test destroys it earlier to see the save that follows.
 */
package did.chicapps.shakira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import did.chicapps.shakira.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private final ServiceHost host = new ServiceHost();
    private final AudioCacheService service = host.service;

    @After
    public void tearDown()
    {
        host.destroy();
    }

    private Intent downloading(
        String cacheFile)
    {
        // Builds the answer FileDownloader sends when a download starts, with the url and the
        // cache file name that the service matches answers by.
        return new Intent("did.chicapps.shakira.FileDownloader.broadcast.DOWNLOADING")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(ServiceHost.EXTRA + "FROM_URI", "http://example/a.mp3")
            .putExtra(ServiceHost.EXTRA + "AUDIO_CACHE_FILENAME", cacheFile);
    }

    private File cachedFile(
        String url,
        String name) throws Exception
    {
        // Makes a real file in the service's cache directory and marks the url as cached under
        // that name; neither step changes a status, so no STATUS_CHANGE comes from it.
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cacheMap.setFileName(url, name);
        service.setCached(url, true);
        return file;
    }

    @Test
    public void startMakesTheChannelAndReceiversThatDestroyRemovesAfterSaving() throws Exception
    {
        // START must create the channel that CacheWorker's foreground notifications name.
        host.deliver(ServiceHost.intent("START"));
        NotificationManager notifications = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // Loads start.cache, so that the answer below and the save at destroy refer to the same
        // file name.
        host.deliver(ServiceHost.intent("LOAD_CACHE").putExtra(ServiceHost.EXTRA + "FILENAME", "start.cache"));
        host.settle();
        // What the loading broadcast is cleared away, so only the answer's effects are counted.
        host.broadcasts.clear();

        LocalBroadcastManager.getInstance(service).sendBroadcast(downloading("start.cache"));
        host.settle();
        // The recorded list holds the service's STATUS_CHANGE and then the DOWNLOADING answer
        // itself.
        assertEquals("[STATUS_CHANGE, DOWNLOADING]", host.actions().toString());

        host.destroy();
        // Destroying the service starts AudioCacheSaver for the file it loaded, so the map is
        // written out after the service is gone.
        Intent saver = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("start.cache", saver.getStringExtra(ServiceHost.EXTRA + "FILENAME"));
        // A receiver left registered would meet the destroyed service's null map and throw.
        LocalBroadcastManager.getInstance(service).sendBroadcast(downloading("start.cache"));
        host.settle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientGetsTheServiceAndItsStatusChanges()
    {
        // onBind hands back a ServiceBinder holding this very service, even for an empty bind
        // intent.
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>)service.onBind(new Intent());
        assertSame(service, binder.getService());
        final List<String> heard = new ArrayList<>();
        binder.getService().setCacheStatusListener(
            new CacheStatusListener()
            {
                @Override
                public void setItemStatus(
                    String url,
                    CacheItemState status)
                {
                    heard.add(url + " " + status);
                }
            });
        // The listener set through the binder hears the change before setItemStatus returns.
        service.setItemStatus("http://example/a.mp3", CacheItemState.QUEUED);
        assertEquals("[http://example/a.mp3 QUEUED]", heard.toString());
    }

    @Test
    public void reportsChangeTheMapAndStatusChangesAreBroadcast() throws Exception
    {
        String url = "http://example/a.mp3";
        // An unknown url reads as a fresh READY item.
        assertEquals(CacheItemState.READY, service.getItem(url).status);
        service.setItem(url, 5, CacheItemState.DOWNLOADING);
        assertTrue(service.isDownloading(url));
        service.setProgress(url, 50);
        assertEquals(50, service.getItem(url).progress);
        service.setItemStatus(url, CacheItemState.DOWNLOADED);
        assertFalse(service.isDownloading(url));
        assertFalse(service.isCached(url));
        service.setCached(url, true);
        assertTrue(service.isCached(url));
        // The url is cached but has no file name, so its path is empty.
        assertEquals("", service.getPath(url));
        host.settle();
        // Only setItem and setItemStatus change a status, so setProgress and setCached add no
        // broadcast.
        assertEquals("[STATUS_CHANGE, STATUS_CHANGE]", host.actions().toString());
        assertEquals("DOWNLOADED", host.broadcasts.get(1).getStringExtra(ServiceHost.EXTRA + "STATUS"));
        assertEquals(url, host.broadcasts.get(1).getStringExtra(ServiceHost.EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception
    {
        File file = cachedFile("http://example/a.mp3", "a.mp3");
        assertEquals(file.getPath(), service.getPath("http://example/a.mp3"));
        assertEquals("a.mp3", service.getFileName("http://example/a.mp3"));
        // A url that is not cached has nothing to delete, so delete refuses it at once.
        assertFalse(service.delete("http://example/not-cached.mp3"));
        // A DELETE start intent naming the url removes the file by the time settle returns,
        // uncaches the url and ends with DELETED.
        host.deliver(ServiceHost.intent("DELETE").putExtra(ServiceHost.EXTRA + "FROM_URI", "http://example/a.mp3"));
        host.settle();
        assertFalse(file.exists());
        assertFalse(service.isCached("http://example/a.mp3"));
        assertEquals("DELETED", host.actions().get(host.actions().size() - 1));

        // A directory that holds a file can't be deleted as a file.
        File directory = cachedFile("http://example/b.mp3", "b.mp3");
        assertTrue(directory.delete() && directory.mkdir() && new File(directory, "inside").createNewFile());
        // delete accepts the request because the url is cached; the failure comes only later, as
        // an ERROR broadcast naming the path, and the url stays cached.
        assertTrue(service.delete("http://example/b.mp3"));
        host.settle();
        Intent error = host.broadcasts.get(host.broadcasts.size() - 1);
        assertEquals("did.chicapps.shakira.AudioCache.broadcast.ERROR", error.getAction());
        assertEquals("Unable to delete " + directory.getPath(), error.getStringExtra(ServiceHost.EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached("http://example/b.mp3"));
    }

    @Test
    public void withoutAConnectionNothingIsDownloadedOrDeleted() throws Exception
    {
        cachedFile("http://example/a.mp3", "a.mp3");
        ConnectivityManager connectivity = (ConnectivityManager)service.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityCheck.isConnected false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // queueDownload refuses and puts up no foreground notification, and delete refuses too,
        // leaving the cached entry as it was.
        assertFalse(service.queueDownload("http://example/b.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.delete("http://example/a.mp3"));
        assertTrue(service.isCached("http://example/a.mp3"));
    }

    @Test
    public void theEldestEntryPastTheSizeLimitGoesWithItsFile() throws Exception
    {
        File file = cachedFile("http://example/0.mp3", "0.mp3");
        // These urls on top of 0.mp3 make one more than the default size, so 0.mp3, the eldest, is
        // evicted.
        for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++)
        {
            service.setItemStatus("http://example/" + i + ".mp3", CacheItemState.READY);
        }
        host.settle();
        assertFalse(file.exists());
        // Url 1 came after 0.mp3, so it is still there.
        assertEquals(CacheItemState.READY, service.getItem("http://example/1.mp3").status);
        assertFalse(service.isCached("http://example/0.mp3"));
        // Second to last: setItemStatus evicts inside item() before it tells the status listener,
        // so the new url's own status change comes after the DELETED.
        Intent deleted = host.broadcasts.get(host.broadcasts.size() - 2);
        assertEquals("did.chicapps.shakira.AudioCache.broadcast.DELETED", deleted.getAction());
        // TO_PATH holds the deleted file's full path.
        assertEquals(file.getPath(), deleted.getStringExtra(ServiceHost.EXTRA + "TO_PATH"));
    }
}
