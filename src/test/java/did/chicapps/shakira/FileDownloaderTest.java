/*
 * Tests downloads against a local HTTP server. The server answers every path with a 100000-byte
 * song as audio/mpeg, except /page.mp3, which is sent as text/html, and /missing.mp3, which gets a
 * 404 with no body. One test checks a download with autoplay: the file's contents, the item's
 * state, the foreground being ended and the autoplay broadcast. It then checks that queueing the
 * same URL again only reports ALREADY_IN_CACHE. The other test checks that the HTML and 404
 * answers end in ERROR and leave the cache directory empty.
 */
package did.chicapps.shakira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import did.chicapps.shakira.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private final ServiceHost host = new ServiceHost();
    private final AudioCacheService service = host.service;
    private final byte[] song = new byte[100000];
    private final HttpServer server;

    public FileDownloaderTest() throws Exception
    {
        // A nonzero last byte makes a file of the right length that was never fully written differ
        // from the song.
        song[99999] = 7;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/",
            exchange ->
            {
                boolean found = !exchange.getRequestURI().getPath().equals("/missing.mp3");
                boolean html = exchange.getRequestURI().getPath().equals("/page.mp3");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // A length of -1 sends the 404 with no body, and a 200 declares exactly the song's
                // 100000 bytes.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? song.length : -1);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(found ? song : new byte[0]);
                }
            });
        server.start();
    }

    @After
    public void tearDown()
    {
        host.destroy();
        server.stop(0);
    }

    private String url(
        String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aDownloadLandsInTheCacheAndStartsItsAutoplay() throws Exception
    {
        String url = url("/song.mp3");
        PendingIntent autoplay =
            PendingIntent.getBroadcast(
                RuntimeEnvironment.getApplication(),
                0,
                new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);
        host.deliver(ServiceHost.intent("DOWNLOAD")
            .putExtra(ServiceHost.EXTRA + "FROM_URI", url)
            .putExtra(ServiceHost.EXTRA + "AUTOPLAY", true)
            .putExtra(ServiceHost.EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.settle();
        assertTrue(host.actions().contains("DOWNLOADING"));
        assertTrue(host.actions().contains("DOWNLOADED"));
        // Comparing every byte proves the file is complete, not just that it is present.
        assertArrayEquals(song, Files.readAllBytes(new File(service.getPath(url)).toPath()));
        assertTrue(service.isCached(url));
        assertEquals(CacheItemState.DOWNLOADED, service.getItem(url).status);
        // Both checks together show the foreground was stopped and its notification removed, not
        // only hidden.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // Cleared so the list compared below holds only what the second queueing broadcast.
        host.broadcasts.clear();
        // queueDownload still reports true for a URL already cached; the outcome shows up only in
        // the broadcasts.
        assertTrue(service.queueDownload(url));
        host.settle();
        assertEquals("[STATUS_CHANGE, ALREADY_IN_CACHE]", host.actions().toString());
        // Nothing was handed on, so nothing may hold the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorLeavesNoFile() throws Exception
    {
        // Both URLs share one cache directory, so the final count checks that neither answer left
        // even a partial file.
        for (String url : new String[] {url("/page.mp3"), url("/missing.mp3")})
        {
            host.broadcasts.clear();
            assertTrue(service.queueDownload(url));
            host.settle();
            assertEquals(CacheItemState.ERROR, service.getItem(url).status);
            // ERROR has to be the last broadcast, so nothing after the failure reports the item
            // differently.
            assertEquals("ERROR", host.actions().get(host.actions().size() - 1));
            assertFalse(host.actions().contains("DOWNLOADED"));
            assertFalse(new File(service.getPath(url)).exists());
        }
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }
}
