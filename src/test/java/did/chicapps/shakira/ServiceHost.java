/*
 * Builds AudioCacheService under Robolectric and drives it for the tests and the example. On
 * construction it sends AsyncTask work to one background thread that keeps a count of pending
 * tasks. It also registers a local receiver for the nine broadcast actions. deliver hands an
 * intent straight to onStartCommand, and settle then runs every service that was started, idling
 * the main looper and the tasks between polls. Callers deliver, settle and then read broadcasts or
 * actions(), which the tests clear between steps, and call destroy once at the end.
 */
package did.chicapps.shakira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part for the tests and the example, and no more: Robolectric records the
 * services that a service starts but runs none of them, nor waits for worker threads. The host
 * creates AudioCacheService, delivers intents to it, runs each service that the code starts, and
 * records every broadcast that AudioCacheService sends.
 */
final class ServiceHost
{
    /**
     * The tests add the bare extra name, such as FILENAME, to this prefix to get the key.
     */
    static final String EXTRA = "did.chicapps.shakira.extra.";

    /**
     * create() runs onCreate only; onStartCommand runs just through deliver.
     */
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder =
        new BroadcastReceiver()
        {
            @Override
            public void onReceive(
                Context context,
                Intent intent)
            {
                broadcasts.add(intent);
            }
        };
    /**
     * Raised before each delivery, so the first start id is 1 and every delivery gets its own id.
     */
    private int startId;
    /**
     * AsyncTasks run in turn on a thread of the host's, which counts the ones not yet done.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();
    /**
     * One thread runs the tasks one at a time, in the order they were queued.
     */
    private final Executor background = Executors.newSingleThreadExecutor();

    ServiceHost()
    {
        ShadowPausedAsyncTask.overrideExecutor(
            task ->
            {
                // The count goes up before the task is queued, so idle never sees zero while a
                // task is still waiting to run.
                backgroundTasks.incrementAndGet();
                background.execute(
                    () ->
                    {
                        try
                        {
                            task.run();
                        }
                        finally
                        {
                            // Counted down in finally so that a task that throws still counts as
                            // done; otherwise idle would wait forever.
                            backgroundTasks.decrementAndGet();
                        }
                    });
            });
        IntentFilter filter = new IntentFilter();
        for (String word : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
        {
            filter.addAction("did.chicapps.shakira.AudioCache.broadcast." + word);
        }
        // Broadcasts without categories match anyway; adding the default category lets those that
        // carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only local broadcasts are recorded; application-wide ones, such as the autoplay intent,
        // go to the application's shadow instead.
        LocalBroadcastManager.getInstance(service).registerReceiver(recorder, filter);
    }

    static Intent intent(
        String word)
    {
        return new Intent("did.chicapps.shakira.AudioCache.action." + word);
    }

    /**
     * What startService does for a running service; what the service starts waits for settle.
     */
    void deliver(
        Intent intent)
    {
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Runs the started services one by one, each until it stops itself, then destroys it, as
     * Android does; in between it lets the main looper and AsyncTasks finish. It returns when
     * nothing is left to run.
     */
    void settle() throws Exception
    {
        for (Intent started = next(); null != started; started = next())
        {
            // The started intent must name its component, since the class to build is taken from
            // it.
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // Every service is built fresh from its own intent and always gets start id 1.
            ServiceController<? extends Service> run = Robolectric.buildService(type, started).create().startCommand(0, 1);
            // Polls every 5 ms, so a service that never stops itself keeps settle looping.
            while (!shadowOf(run.get()).isStoppedBySelf())
            {
                idle();
                Thread.sleep(5);
            }
            // Destroying the service runs its onDestroy, as Android would after stopSelf.
            run.destroy();
        }
    }

    private Intent next() throws InterruptedException
    {
        // Idling first lets posted results start their services before the list of started
        // services is read.
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * A task posts its result to the main looper before it counts itself done, so the count is read
     * before each idle: once it was zero, that idle has run every result.
     */
    private void idle() throws InterruptedException
    {
        for (;;)
        {
            boolean done = 0 == backgroundTasks.get();
            shadowOf(Looper.getMainLooper()).idle();
            // If a task ends between the first read and the idle, done is false and the loop idles
            // again to run the result it posted.
            if (done && 0 == backgroundTasks.get())
            {
                return;
            }
            Thread.sleep(5);
        }
    }

    /**
     * The service's end; the broadcasts recorded stay readable.
     */
    void destroy()
    {
        LocalBroadcastManager.getInstance(service).unregisterReceiver(recorder);
        // Runs the service's onDestroy; the receiver is removed first, so nothing sent by
        // onDestroy gets recorded.
        controller.destroy();
    }

    /**
     * "did.chicapps.shakira.AudioCache.broadcast.SAVED" gives "SAVED".
     */
    static String lastWord(
        String name)
    {
        // A name with no dot comes back whole, since lastIndexOf gives -1 and the substring starts
        // at 0.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    List<String> actions()
    {
        // Built fresh on each call, in the order the broadcasts arrived, so it reflects any
        // clearing of broadcasts.
        List<String> words = new ArrayList<>();
        for (Intent broadcast : broadcasts)
        {
            words.add(lastWord(broadcast.getAction()));
        }
        return words;
    }
}
