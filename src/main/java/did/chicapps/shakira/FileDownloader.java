/*
 * Downloads one HTTP resource per start intent into a file, after checking that the target may be
 * written and that the response is a success of an acceptable type. Bytes go to a side file, with
 * PROGRESS answers sent straight through send while the job runs, and the finished side file is
 * renamed to the target. The final DOWNLOADED or ERROR answer goes back to CacheWorker, which
 * drops it if onDestroy has already answered CANCELLED.
 */
package did.chicapps.shakira;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH, one download after another, and reports DOWNLOADING, PROGRESS,
 * then DOWNLOADED or ERROR (with ERROR_MESSAGE), or CANCELLED when stopped first.
 */
public class FileDownloader extends CacheWorker
{
    private static final String EXTRA = "did.chicapps.shakira.extra.";

    public FileDownloader()
    {
        super("FileDownloader", "did.chicapps.shakira.FileDownloader.broadcast.", 0);
    }

    private Intent error(
        Intent intent,
        String message)
    {
        // ERROR answers carry a readable reason under ERROR_MESSAGE on top of the echoed extras.
        return reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message);
    }

    private Intent progress(
        Intent intent,
        long progressBytes,
        long totalBytes)
    {
        return reply(intent, "PROGRESS")
            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
    }

    @Override
    Intent handle(
        Intent intent)
    {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // OVERWRITE defaults to false, so an existing target ends the job before any connection is
        // opened.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists())
        {
            return error(intent, "file exists: " + file);
        }
        // The bytes go to a side file first, so a failed download leaves no partial file and an
        // overwritten file stays whole until the new one is.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (null != accept)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode connects and sends the request, and gives -1 when the reply is not
            // valid HTTP.
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds: 200 and 206 pass, 304 and 404 fail, and -1
            // gives 0 and fails.
            if (2 != code / 100)
            {
                return error(intent, "HTTP " + code + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the part before ';' is compared, trimmed and lower-cased, so the list's entries
            // must be lower-case to match.
            if (null != type &&
                null != unacceptable &&
                unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                return error(intent, "unacceptable type " + type);
            }
            // getContentLength is -1 when the server gives no length, and that -1 is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            // This answer is sent at once rather than returned, since the job goes on; an early
            // ERROR above comes with no DOWNLOADING before it.
            send(reply(intent, "DOWNLOADING"));
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                long reported = 0;
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
                {
                    // onDestroy has answered CANCELLED already; the catch below drops the side
                    // file, and its answer is not sent.
                    if (isCancelled(intent))
                    {
                        throw new InterruptedIOException("cancelled");
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most one report per 64 KiB: with full 8192-byte reads, the eighth read
                    // brings done to 65536 and sends one.
                    if (done - reported >= 65536)
                    {
                        reported = done;
                        send(progress(intent, done, total));
                    }
                }
            }
            // The last report always counts every byte: 100000 bytes in full reads give one report
            // at 65536 here and then 100000.
            send(progress(intent, done, total));
            // The try-with-resources has closed both streams by now, so every byte is in the side
            // file before it takes the target's name.
            if (!part.renameTo(file))
            {
                throw new IOException("unable to rename " + part + " to " + file);
            }
            return reply(intent, "DOWNLOADED");
        }
        catch (IOException e)
        {
            // This also runs when the side file was never made; delete then just returns false.
            part.delete();
            return error(intent, e.toString());
        }
        finally
        {
            if (null != connection)
            {
                // Runs on every way out, the early ERROR returns included.
                connection.disconnect();
            }
        }
    }
}
