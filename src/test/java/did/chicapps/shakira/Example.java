/*
 * Delivers a list of intents, parsed from the "intents" system property, to a fresh ServiceHost
 * one at a time. After each intent it prints the intent and the broadcasts that intent caused,
 * then lists the cache and files directories. A word without '=' starts a new intent, and a
 * KEY=VALUE word adds an extra to the latest intent. With no property set, a single START is
 * delivered.
 */
package did.chicapps.shakira;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Not part of the test run: the README's example command runs it, with -Dintents holding the
 * intents to deliver, such as "LOAD_CACHE FILENAME=songs.cache DOWNLOAD FROM_URI=http://...".
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    /**
     * Prints short names, and sorts the extras through a TreeSet so the output order does not
     * change from run to run; for example, a DOWNLOAD with a FROM_URI extra prints as "DOWNLOAD
     * FROM_URI=<uri>".
     */
    private static String describe(
        Intent intent)
    {
        StringBuilder line = new StringBuilder(ServiceHost.lastWord(intent.getAction()));
        Bundle extras = intent.getExtras();
        if (null != extras)
        {
            for (String key : new TreeSet<>(extras.keySet()))
            {
                line.append(' ').append(ServiceHost.lastWord(key)).append('=').append(extras.get(key));
            }
        }
        return line.toString();
    }

    private static void list(
        String title,
        File directory)
    {
        System.out.println(title + " " + directory + ":");
        File[] files = directory.listFiles();
        // listFiles gives null when the directory is missing or cannot be read, so only the title
        // is printed then.
        for (File file : null == files ? new File[0] : files)
        {
            System.out.println("  " + file.getName() + " " + file.length() + " bytes");
        }
    }

    @Test
    public void run() throws Exception
    {
        List<Intent> intents = new ArrayList<>();
        for (String word : System.getProperty("intents", "START").trim().split("\\s+"))
        {
            int equals = word.indexOf('=');
            if (equals < 0)
            {
                intents.add(ServiceHost.intent(word));
                continue;
            }
            String key = ServiceHost.EXTRA + word.substring(0, equals);
            String value = word.substring(equals + 1);
            // A KEY=VALUE word must follow an action word; if it comes first, get(-1) throws.
            Intent last = intents.get(intents.size() - 1);
            if ("true".equals(value) || "false".equals(value))
            {
                last.putExtra(key, Boolean.parseBoolean(value));
            }
            else
            {
                last.putExtra(key, value);
            }
        }
        ServiceHost host = new ServiceHost();
        for (Intent intent : intents)
        {
            System.out.println("> " + describe(intent));
            host.deliver(intent);
            // Settling after each intent keeps every broadcast under the intent that caused it.
            host.settle();
            for (Intent broadcast : host.broadcasts)
            {
                System.out.println("  " + describe(broadcast));
            }
            host.broadcasts.clear();
        }
        list("cache directory", new File(host.service.getCacheDirectory()));
        list("files directory", host.service.getFilesDir());
        host.destroy();
    }
}
