/*
 * Checks that a download started while first.cache is the current file is recorded in first.cache,
 * even though a second LOAD_CACHE makes second.cache current before the download runs. A local
 * HTTP server answers every path with three bytes. The DOWNLOAD and the second LOAD_CACHE are
 * delivered without a settle between them, so both wait until the last settle runs them. The test
 * then reads first.cache from disk.
 */
package did.chicapps.shakira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheUpdaterTest
{
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;

    @After
    public void tearDown()
    {
        host.destroy();
        server.stop(0);
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws Exception
    {
        // Port 0 lets the system pick a free port, which the URL below reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/",
            exchange ->
            {
                exchange.sendResponseHeaders(200, 3);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(new byte[] {1, 2, 3});
                }
            });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/late.mp3";
        host.deliver(ServiceHost.intent("LOAD_CACHE").putExtra(ServiceHost.EXTRA + "FILENAME", "first.cache"));
        host.settle();

        host.deliver(ServiceHost.intent("DOWNLOAD")
            .putExtra(ServiceHost.EXTRA + "FROM_URI", url)
            .putExtra(ServiceHost.EXTRA + "AUTOPLAY", true)
            .putExtra(ServiceHost.EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
        host.deliver(ServiceHost.intent("LOAD_CACHE").putExtra(ServiceHost.EXTRA + "FILENAME", "second.cache"));
        // Clearing here drops whatever the two deliveries broadcast at once, so the DOWNLOADED
        // checked below comes from the settle.
        host.broadcasts.clear();
        host.settle();

        // A separate map reads the file itself, so the check sees what was written to disk, not
        // what the service holds in memory.
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(host.service.getFileStreamPath("first.cache"));
        assertTrue(first.isCached(url));
        assertEquals("late.mp3", first.getFileName(url));
        assertTrue(host.actions().contains("DOWNLOADED"));
        // The autoplay PendingIntent goes out as an application-wide broadcast, so the
        // application's shadow records it, not the host's local recorder.
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals("second.cache", host.service.currentFile);
    }
}
