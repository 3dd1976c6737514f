/*
 * Turns each start intent into one local broadcast. onStartCommand records the intent before
 * IntentService queues it, and onHandleIntent runs the subclass's handle and sends the answer only
 * if it removes the intent first. onDestroy answers whatever is left CANCELLED, and long jobs poll
 * isCancelled to learn that their answer has already gone.
 */
package did.chicapps.shakira;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The part that FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share: each
 * start intent is handled in turn on one worker thread and answered by one local broadcast, the
 * service's prefix plus a word, that carries the start intent's extras. AudioCacheService matches
 * answers by those extras. A start intent still unanswered when the service is destroyed is
 * answered CANCELLED.
 */
abstract class CacheWorker extends IntentService
{
    private final String broadcastPrefix;
    /**
     * 0 for a service started with startService; else the id of its foreground notification.
     */
    private final int notificationId;
    /**
     * Whichever of the worker and onDestroy removes an intent from here answers it, so each
     * start intent gets one answer.
     */
    private final Set<Intent> unanswered = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());

    CacheWorker(
        String name,
        String broadcastPrefix,
        int notificationId)
    {
        super(name);
        this.broadcastPrefix = broadcastPrefix;
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId)
    {
        if (0 != notificationId)
        {
            // Started through startForegroundService: from Android O the system stops a service
            // that does not call startForeground promptly.
            startForeground(
                notificationId,
                new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
        // The intent is added before super queues it, so the worker never meets an intent missing
        // from the set and takes it for cancelled. Intent keeps Object's equals, so two alike
        // start intents stay separate entries.
        unanswered.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does the work of one start intent on the worker thread and returns its answer.
     */
    abstract Intent handle(
        Intent intent);

    @Override
    protected final void onHandleIntent(
        Intent intent)
    {
        Intent answer = handle(intent);
        // false means onDestroy has already answered CANCELLED, and the answer made here is
        // dropped.
        if (unanswered.remove(intent))
        {
            send(answer);
        }
        // The notification stays while any start intent is left unanswered, so a job still queued
        // keeps the service in the foreground.
        if (0 != notificationId && unanswered.isEmpty())
        {
            stopForeground(true);
        }
    }

    final boolean isCancelled(
        Intent intent)
    {
        // True once onDestroy has taken the intent, and also after this worker has answered it.
        return !unanswered.contains(intent);
    }

    final Intent reply(
        Intent intent,
        String word)
    {
        return new Intent(broadcastPrefix + word)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(intent);
    }

    final void send(
        Intent reply)
    {
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy()
    {
        for (Intent intent : unanswered)
        {
            // remove tells which side won: if the worker has already answered the intent, no
            // CANCELLED follows. The concurrent set lets this loop remove while it walks.
            if (unanswered.remove(intent))
            {
                send(reply(intent, "CANCELLED"));
            }
        }
        super.onDestroy();
    }
}
