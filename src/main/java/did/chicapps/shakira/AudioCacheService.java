/*
 * Keeps a map from audio URLs to cache entries for one named cache file at a time, and drives four
 * helper services around it: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write a named cache file, and AudioCacheUpdater is handed finished downloads that
 * belong to a cache file that is not current. Requests arrive as start intents or as direct calls
 * from bound clients, and replies come back as local broadcasts that four inner receivers turn
 * into map updates and the service's own AudioCache broadcasts. A static registry keyed by cache
 * file name holds maps across switches, so switchCache can reuse a map instead of loading it
 * again. activeDownloads and pendingUrls track the downloads handed out; when the count falls to
 * zero, the current map is saved if it has changed and the foreground notification is removed.
 * Saves and loads of the same name are not started twice, because savingFile and loadingFile stay
 * set until a matching reply clears them.
 */
package did.chicapps.shakira;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import did.chicapps.shakira.AudioCacheMap.EntryRemovalListener;
import did.chicapps.shakira.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A running instance owns cacheMap, the map for currentFile. Bound clients get this instance
 * through the ServiceBinder from onBind and call its public methods on it directly.
 */
public class AudioCacheService extends Service implements CacheEventListener
{
    /**
     * Registry of maps by cache file name, shared by every instance and created by the first
     * registerCache call. It is a ConcurrentHashMap, which rejects null keys and values, so
     * registerCache turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Size passed to every AudioCacheMap this service creates: in the field initializer, in
     * onCreate and in switchCache.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * Raised once by each showForeground call and lowered when a download that is current or
     * pending ends. Each handler clamps it back to zero so it never goes negative. Example: two
     * downloads start (2), one finishes (1) and the other fails (0), so the map is saved if
     * changed and the notification is removed.
     */
    private int activeDownloads;
    /**
     * Built once by getNotificationBuilder and then reused, so progress updates only change its
     * text and bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URLs handed to FileDownloader and not yet finished. The set is created on the first add and
     * set back to null when its last url is removed, so every reader checks for null first.
     * Because an ArraySet holds no duplicates, a DOWNLOADING reply that adds a url again does not
     * count it twice.
     */
    private Set<String> pendingUrls;
    /**
     * Optional client listener, called after the STATUS_CHANGE broadcast for each status change.
     */
    private CacheStatusListener listener;

    /**
     * Each call raises activeDownloads by one. It posts under the same notification id that
     * progress updates use, so a second call while a download is running replaces the notification
     * instead of adding another.
     */
    private void showForeground(
        Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored and a null map removes the entry. Putting a second map
     * under the same name replaces the first.
     */
    public static void registerCache(
        String fileName,
        AudioCacheMap cache)
    {
        if (null == fileName || fileName.length() <= 0)
        {
            return;
        }
        // The registry is created on the first registration; until then getCache returns null.
        if (null == caches)
        {
            caches = new ConcurrentHashMap<>();
        }
        if (null == caches)
        {
            return;
        }
        if (null != cache)
        {
            caches.put(fileName, cache);
        }
        else
        {
            caches.remove(fileName);
        }
    }

    /**
     * Writes a notfound_ flag for the cache file into this service's private preferences. apply
     * changes the in-memory copy at once and writes to disk in the background, so the caller does
     * not wait.
     */
    private static void markNotFound(
        Context context,
        String fileName)
    {
        if (null == fileName || fileName.length() <= 0)
        {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null == preferences)
        {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (null == editor)
        {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Given to every map this service creates or adopts. When the map reports an entry as removed,
     * success gives a DELETED broadcast and failure gives an ERROR broadcast whose message names
     * the path.
     */
    private EntryRemovalListener mapListener =
        new EntryRemovalListener()
        {
            @Override
            public final void onEntryRemoved(
                String url,
                String path,
                boolean success)
            {
                if (success)
                {
                    broadcastDeleted(url, path);
                }
                else
                {
                    broadcastErrorMessage(
                        url,
                        getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    /**
     * Map for currentFile, created when the service is constructed. Its statusListener is attached
     * only in onCreate. switchCache and the LOADED handler swap other maps in, and onDestroy sets
     * it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Name of the cache file whose save is in flight. Another save of that same name is dropped
     * until a SAVED, CANCELLED or ERROR reply for it clears this to empty.
     */
    private String savingFile;
    /**
     * The intent carries only the file name. The map is put in the registry under that name just
     * before, where getCache can return it.
     */
    private void startSaving(
        String fileName,
        AudioCacheMap cache)
    {
        if (null == fileName || fileName.length() <= 0)
        {
            return;
        }
        if (null == cache)
        {
            return;
        }
        // Example: saving a.cache while savingFile is a.cache starts nothing. Saving b.cache
        // starts a new saver and sets savingFile to b.cache.
        if (!fileName.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("did.chicapps.shakira.extra.FILENAME", fileName);
            savingFile = fileName;

            // ContextCompat uses startForegroundService on Android 8 and later, so the started
            // service has to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCache(
        String fileName)
    {
        if (null == fileName ||
            fileName.length() <= 0 ||
            null == caches)
        {
            return null;
        }
        return caches.get(fileName);
    }

    /**
     * Milliseconds of the last change to the map and of the last confirmed save. lastLoadTime is
     * set on each status change and after each load; lastSaveTime is set only by a SAVED reply for
     * savingFile.
     */
    private long lastLoadTime;
    private long lastSaveTime;

    /**
     * Saves currentFile only when a change is newer than the last save. It runs when the download
     * count reaches zero and in onDestroy.
     */
    private void saveCurrent()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Both times start at zero, so a new service reports no changes until its first status change
     * or load. Example: a status change at 5000 after a save at 4000 gives true; a save reply at
     * 6000 makes it false again.
     */
    private boolean hasUnsavedChanges()
    {
        return lastLoadTime > lastSaveTime;
    }

    /**
     * Built on first use, on the audio_cache channel that onCreate creates on Android 8 and later.
     * It is ongoing and alerts only once, so repeated progress updates make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (null == notificationBuilder)
        {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set again if the last removal had set it to null.
     */
    private void addPendingUrl(
        String url)
    {
        if (null == pendingUrls)
        {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Saves from the current map under any name, and registers the current map under that name. A
     * name other than currentFile therefore ends up pointing at the same map in the registry.
     */
    final void saveFile(
        String fileName)
    {
        startSaving(fileName, cacheMap);
    }

    /**
     * These setters pass the change on to the current map. After onDestroy has set the map to
     * null, they do nothing.
     */
    public final void setProgress(
        String url,
        int progress)
    {
        if (null != cacheMap)
        {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setItem(
        String url,
        int progress,
        CacheItemState status)
    {
        if (null != cacheMap)
        {
            cacheMap.setItem(url, progress, status);
        }
    }

    public final void setItemStatus(
        String url,
        CacheItemState status)
    {
        if (null != cacheMap)
        {
            cacheMap.setItemStatus(url, status);
        }
    }

    /**
     * Announces a finished download with its url and local path. It is used both for downloads
     * into the current map and for those completed through AudioCacheUpdater.
     */
    final void broadcastDownloaded(
        String url,
        String path)
    {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.shakira.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.shakira.extra.FROM_URI", url);
        intent.putExtra("did.chicapps.shakira.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Name of the cache file that the current map belongs to; it is empty until the first switch.
     * Each download carries the name that was current when it began, and the receivers compare it
     * with this field to decide whether a reply is for the current map.
     */
    String currentFile = "";

    /**
     * When no map is registered under the name, a fresh empty map is registered and a load is
     * requested; the load arrives later as a LOADED reply. When a map is registered, it is
     * adopted, and if render is true the outgoing map is merged into it first. currentFile changes
     * only at the end. Example: switching to b.cache with nothing registered registers a new map,
     * starts the load and sets currentFile to b.cache. The LOADED reply then matches currentFile
     * and calls this again, which now finds the registered map.
     */
    final void switchCache(
        String fileName,
        boolean render)
    {
        AudioCacheMap other = getCache(fileName);
        if (null == other)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusListener = cacheListener;
            registerCache(fileName, cacheMap);
            loadFile(fileName);
        }
        else
        {
            other.removalListener = mapListener;
            other.statusListener = cacheListener;
            if (render && null != cacheMap && other != cacheMap)
            {
                other.merge(cacheMap);
            }
            cacheMap = other;
        }
        currentFile = fileName;
    }

    /**
     * Returns true when the url is already pending, already cached with its file on disk, or
     * handed to FileDownloader. Returns false for an empty url, no map or no connection. The
     * foreground notification is shown only for a download that is handed on, as only its end
     * lowers the count again.
     */
    public final boolean download(
        String url,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent)
    {
        if (isPending(url)) // already downloading this url?
        {
            return true;
        }
        if (null != cacheMap &&
            url != null &&
            url.length() > 0)
        {
            // if we don't need to overwrite an existing file
            // and the file is already in the cache
            if (!overwrite && cacheMap.isCached(url))
            {
                String localFileName = cacheMap.getPath(url);
                // A cached entry counts only if its file is still on disk. If the file is missing,
                // the method goes on to a fresh download.
                if (new File(localFileName).exists())
                {
                    cacheMap.setItemStatus(url, CacheItemState.READY);
                    broadcastAlreadyInCache(url, localFileName);
                    return true;
                }
            }
            // While offline, the method returns false and leaves the item status unchanged.
            if (ConnectivityCheck.isConnected())
            {
                // The notification starts with empty text; PROGRESS replies fill in the file name
                // and the bar later.
                showForeground(getNotificationBuilder().setContentText("").build());
                cacheMap.setItemStatus(url, CacheItemState.QUEUED);

                File dir = new File(cacheMap.getDirectory());
                // mkdirs does nothing when the directory already exists.
                dir.mkdirs();

                // A new local name is stored on the entry before its path is read for TO_PATH, so
                // FileDownloader writes to the new path.
                String localFileName = cacheMap.createFileName(url);
                cacheMap.setFileName(url, localFileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("did.chicapps.shakira.extra.FROM_URI", url);
                intent.putExtra("did.chicapps.shakira.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("did.chicapps.shakira.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("did.chicapps.shakira.extra.AUTOPLAY", autoplay);
                // The cache file name goes out with the download and comes back in every reply.
                // This lets the receivers tell a reply for the current map from one for a map that
                // was switched away from meanwhile.
                intent.putExtra("did.chicapps.shakira.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("did.chicapps.shakira.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != autoplayIntent)
                {
                    intent.putExtra("did.chicapps.shakira.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE sent to the downloader is always false. The caller's overwrite flag
                // only decides whether the cached-file check above is skipped.
                intent.putExtra("did.chicapps.shakira.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("did.chicapps.shakira.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Recording the url as pending makes a repeat request return early, and lets the
                // end of this download lower activeDownloads.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Sent instead of DOWNLOADED when the file is already on disk, so listeners get the path
     * without a download.
     */
    private void broadcastAlreadyInCache(
        String url,
        String path)
    {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.shakira.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.shakira.extra.FROM_URI", url);
        intent.putExtra("did.chicapps.shakira.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns an empty string once onDestroy has cleared the map.
     */
    public final String getCacheDirectory()
    {
        if (null != cacheMap)
        {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Name of the cache file whose load is in flight. Another load of that same name is dropped
     * until a reply clears this to empty.
     */
    private String loadingFile;
    /**
     * Cleared whenever a load of its name starts or finishes. A non-empty value is loaded after
     * the next save reply.
     */
    private String queuedFile = "";

    /**
     * The loader is started with startService, unlike the saver and updater, and receives only the
     * file name. Its reply comes back as an AudioCacheLoader broadcast, which
     * AudioCacheLoaderReceiver handles.
     */
    final void loadFile(
        String fileName)
    {
        if (null == fileName || fileName.length() <= 0)
        {
            return;
        }
        if (!fileName.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("did.chicapps.shakira.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            if (fileName.equals(queuedFile))
            {
                queuedFile = "";
            }
        }
    }

    /**
     * Sent after a file delete succeeds, either from delete or from the map's removal listener.
     */
    final void broadcastDeleted(
        String url,
        String path)
    {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.shakira.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.shakira.extra.FROM_URI", url);
        intent.putExtra("did.chicapps.shakira.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    public final void setCached(
        String url,
        boolean cached)
    {
        if (null != cacheMap)
        {
            cacheMap.setCached(url, cached);
        }
    }

    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so this traffic
     * stays inside the app process. Each broadcast method uses it without a null check, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Generic ERROR with an empty FILE and no message, for failures that have no url or text to
     * report.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.shakira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.shakira.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * ERROR with readable text; FILE holds the url, not a file path.
     */
    final void broadcastErrorMessage(
        String url,
        String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.shakira.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.shakira.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("did.chicapps.shakira.extra.FILE", url);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns false while nothing is pending, because the set is null then, and for a null url.
     */
    final boolean isPending(
        String url)
    {
        if (null == pendingUrls)
        {
            return false;
        }
        if (null == url)
        {
            return false;
        }
        return pendingUrls.contains(url);
    }

    /**
     * Plain download: keeps an existing cached file and does not autoplay.
     */
    public final boolean queueDownload(
        String url)
    {
        return download(url, false, false, null);
    }

    /**
     * Returns false for a null or empty url, no map, no connection or a url that is not cached;
     * otherwise returns true. The file is deleted on a FileDeleteTask, and the map and broadcasts
     * are updated in its callback. If the file is already gone, the entry is cleared at once
     * without a broadcast. A cached url with an empty path returns true and changes nothing.
     */
    public final boolean delete(
        String url)
    {
        if (null != cacheMap &&
            null != url &&
            url.length() > 0 &&
            ConnectivityCheck.isConnected() &&
            cacheMap.isCached(url))
        {
            final String path = cacheMap.getPath(url);
            if (null != path &&
                path.length() > 0)
            {
                if (new File(path).exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCompleteListener()
                    {
                        @Override
                        public final void onDeleteComplete(
                            boolean success)
                        {
                            if (success)
                            {
                                // The callback reads the cacheMap field when it runs, so it
                                // updates whichever map is current then. Marking the entry
                                // uncached and READY, as in the missing-file case, lets a later
                                // download pass the cached check.
                                cacheMap.setCached(url, false);
                                cacheMap.setItemStatus(url, CacheItemState.READY);
                                broadcastDeleted(url, path);
                            }
                            else
                            {
                                broadcastErrorMessage(
                                    url,
                                    getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else
                {
                    cacheMap.setCached(url, false);
                    cacheMap.setItemStatus(url, CacheItemState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(
        String url)
    {
        if (null != cacheMap)
        {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    /**
     * These queries answer from the current map only. After onDestroy they return false or empty
     * strings.
     */
    public final boolean isDownloading(
        String url)
    {
        if (null != cacheMap)
        {
            return cacheMap.isDownloading(url);
        }
        return false;
    }

    public final boolean isCached(
        String url)
    {
        if (null != cacheMap)
        {
            return cacheMap.isCached(url);
        }
        return false;
    }

    public final String getPath(
        String url)
    {
        if (null != cacheMap)
        {
            return cacheMap.getPath(url);
        }
        return "";
    }

    public final String getFileName(
        String url)
    {
        if (null != cacheMap)
        {
            return cacheMap.getFileName(url);
        }
        return "";
    }

    /**
     * Announces that a cache file's map is in place, after either a plain load or a merge.
     */
    final void broadcastLoaded(
        String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.shakira.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.shakira.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations, so the name alone does not say which one was
     * cancelled.
     */
    final void broadcastCancelled(
        String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("did.chicapps.shakira.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("did.chicapps.shakira.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Attached as statusListener to the current map. Each status change sets lastLoadTime, which
     * makes hasUnsavedChanges true. It then broadcasts STATUS_CHANGE with the state's enum name
     * and the url, and calls the client listener last.
     */
    private CacheStatusListener cacheListener =
        new CacheStatusListener()
        {
            @Override
            public final void setItemStatus(
                String url,
                CacheItemState status)
            {
                lastLoadTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("did.chicapps.shakira.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("did.chicapps.shakira.extra.STATUS", status.name());
                intent.putExtra("did.chicapps.shakira.extra.FILE", url);
                broadcaster.sendBroadcast(intent);
                if (null != listener)
                {
                    listener.setItemStatus(url, status);
                }
            }
        };

    /**
     * For a bound client: it is told every item status change. Null removes it.
     */
    public final void setCacheStatusListener(
        CacheStatusListener listener)
    {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(
        Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate()
    {
        // The broadcaster and the connectivity context are set up first because the map listeners
        // and every receiver use them. The channel, the map and the four receivers follow.
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectivityCheck.setContext(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel =
                new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, light or vibration, so a
            // long download stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map set by the field initializer; only a null map or AudioCacheMap.EMPTY is
        // replaced.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = cacheListener;

        // The null check on the field means each receiver is registered at most once while the
        // field is set. Adding CATEGORY_DEFAULT to the filter lets broadcasts that carry that
        // category still match.
        if (null == downloaderReceiver)
        {
            IntentFilter filter = new IntentFilter("did.chicapps.shakira.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("did.chicapps.shakira.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("did.chicapps.shakira.FileDownloader.broadcast.PROGRESS");
            filter.addAction("did.chicapps.shakira.FileDownloader.broadcast.CANCELLED");
            filter.addAction("did.chicapps.shakira.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver)
            {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver)
        {
            IntentFilter filter = new IntentFilter("did.chicapps.shakira.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("did.chicapps.shakira.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("did.chicapps.shakira.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver)
            {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets savingFile, so no save counts as in
                // flight at start.
                savingFile = "";
            }
        }

        if (null == loaderReceiver)
        {
            IntentFilter filter = new IntentFilter("did.chicapps.shakira.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("did.chicapps.shakira.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("did.chicapps.shakira.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("did.chicapps.shakira.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver)
            {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Registering the loader receiver likewise resets loadingFile.
                loadingFile = "";
            }
        }

        if (null == updaterReceiver)
        {
            IntentFilter filter = new IntentFilter("did.chicapps.shakira.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("did.chicapps.shakira.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("did.chicapps.shakira.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver)
            {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are removed first, so no reply can touch the map while it is being saved
        // and detached. Each field is set back to null so a later onCreate registers the receiver
        // again.
        if (null != downloaderReceiver)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (null != loaderReceiver)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (null != updaterReceiver)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentFile and cacheMap are both still set, because the save needs both.
        saveCurrent();
        // Maps left in the static registry by switchCache must not hold or call this instance.
        if (null != caches)
        {
            for (AudioCacheMap map : caches.values())
            {
                map.statusListener = null;
                map.removalListener = null;
            }
        }
        if (null != cacheMap)
        {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        // The receivers, which use cacheMap without a null check, are already unregistered at this
        // point. From here on, every method that checks for null does nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(
        Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId)
    {
        // The intent is used at once, so it must not be null and must have an action. With
        // START_NOT_STICKY, the system does not restart the service with a null intent.
        String action = intent.getAction();
        if (action.equals("did.chicapps.shakira.AudioCache.action.START"))
        {
            // starting the service is all this action does
        }
        else
        if (action.equals("did.chicapps.shakira.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
            // A missing or empty name falls back to currentFile when there is one. If neither is
            // set, startSaving returns without doing anything.
            if ((null == fileName || fileName.length() == 0) &&
                null != currentFile &&
                currentFile.length() > 0)
            {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // save. Without it, the save always runs, subject to startSaving's duplicate check.
            if (!intent.getBooleanExtra("did.chicapps.shakira.extra.ONLY_IF_CHANGED", false) ||
                hasUnsavedChanges())
            {
                saveFile(fileName);
            }
        }
        else
        if (action.equals("did.chicapps.shakira.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) &&
                null != currentFile &&
                currentFile.length() > 0)
            {
                fileName = currentFile;
            }
            // Selecting the name first lets its LOADED reply match currentFile. When switchCache
            // starts the load itself, loadFile's duplicate check drops this second one.
            if (null != fileName && !fileName.equals(currentFile))
            {
                switchCache(fileName, false);
            }
            loadFile(fileName);
        }
        else
        if (action.equals("did.chicapps.shakira.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("did.chicapps.shakira.extra.FROM_URI");
            // The autoplay PendingIntent goes with the download; the receivers fire the one they
            // find in the DOWNLOADED or updater SAVED reply.
            download(url,
                intent.getBooleanExtra("did.chicapps.shakira.extra.OVERWRITE", false),
                intent.getBooleanExtra("did.chicapps.shakira.extra.AUTOPLAY", false),
                intent.getParcelableExtra("did.chicapps.shakira.extra.AUTOPLAY_INTENT")
            );
        }
        else
        if (action.equals("did.chicapps.shakira.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("did.chicapps.shakira.extra.FROM_URI");
            delete(url);
        }
        // If the process is killed, the service is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Handles replies from FileDownloader. A reply updates the current map when its cache file
     * name equals currentFile, or when the map still reports the url as downloading; otherwise it
     * is ignored. The exception is a DOWNLOADED reply for another cache file, which is always
     * handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("did.chicapps.shakira.extra.AUDIO_CACHE_FILENAME");
            // Example: a download begun under a.cache finishes after a switch to b.cache.
            // isCurrent is false, so the current map is changed only if it also has that url
            // downloading.
            boolean isCurrent = (null != cacheFileName && cacheFileName.equals(currentFile));

            if ("did.chicapps.shakira.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("did.chicapps.shakira.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 &&
                    (isCurrent || cacheMap.isDownloading(fromUri)))
                {
                    String toPath = intent.getStringExtra("did.chicapps.shakira.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItemState.DOWNLOADING);
                    // Adds the url in case it is not pending yet; the set ignores duplicates.
                    addPendingUrl(fromUri);
                    Intent downloading = new Intent();
                    downloading.setAction("did.chicapps.shakira.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("did.chicapps.shakira.extra.FROM_URI", fromUri);
                    downloading.putExtra("did.chicapps.shakira.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloading);
                }
            }
            if ("did.chicapps.shakira.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("did.chicapps.shakira.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.isDownloading(fromUri))
                    {
                        String toPath = intent.getStringExtra("did.chicapps.shakira.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItemState.DOWNLOADED);

                        // Autoplay fires only after the item is marked cached and DOWNLOADED. A
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("did.chicapps.shakira.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplay = intent.getParcelableExtra("did.chicapps.shakira.extra.AUTOPLAY_INTENT");
                            if (null != autoplay)
                            {
                                try
                                {
                                    autoplay.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }

                        // Read before the url leaves the pending set, because isPending returns
                        // false afterwards. Only a download that is current or pending lowers the
                        // count.
                        boolean isActive = (isCurrent || isPending(fromUri));
                        if (null != pendingUrls)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (isActive)
                        {
                            activeDownloads--;
                            // When the last download ends, the map is saved if it has changed and
                            // the notification is removed.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a cache file other than the current one, AudioCacheUpdater receives all
                    // of the reply's extras, plus the cache file name, the url as KEY and the path
                    // as PATH. Its SAVED reply later broadcasts DOWNLOADED and fires autoplay.
                    // This runs even when the current map also took the reply above.
                    if (!isCurrent)
                    {
                        String toPath = intent.getStringExtra("did.chicapps.shakira.extra.TO_PATH");
                        if (null != cacheFileName && !cacheFileName.isEmpty() &&
                            null != fromUri && !fromUri.isEmpty() &&
                            null != toPath && !toPath.isEmpty())
                        {
                            Intent svc =
                                new Intent(
                                    "did.chicapps.shakira.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (null != intent)
                            {
                                svc.putExtras(intent.getExtras());
                            }
                            svc.putExtra("did.chicapps.shakira.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            svc.putExtra("did.chicapps.shakira.extra.KEY", fromUri);
                            svc.putExtra("did.chicapps.shakira.extra.PATH", toPath);

                            // Started as a foreground service, like the saver, so it can start
                            // while the app is in the background on Android 8 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, svc);
                        }
                    }
                }
                return;
            }
            // Only updates the notification; the map and the count are not touched.
            if ("did.chicapps.shakira.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("did.chicapps.shakira.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 &&
                    (isCurrent || cacheMap.isDownloading(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("did.chicapps.shakira.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("did.chicapps.shakira.extra.TOTAL_BYTES", 0);
                    // The text is the last path segment. For TO_PATH /data/cache/x.mp3, the last
                    // slash is at index 11, giving x.mp3. A path with no / or \\ is shown whole,
                    // and a missing path gives empty text.
                    String name = "";
                    String toPath = intent.getStringExtra("did.chicapps.shakira.extra.TO_PATH");
                    if (null != toPath)
                    {
                        name = toPath;
                        int slash = name.lastIndexOf('/');
                        if (slash < 0)
                        {
                            slash = name.lastIndexOf('\\');
                        }
                        if (slash >= 0)
                        {
                            name = name.substring(slash + 1);
                        }
                    }
                    Notification notification =
                        getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Posted under the foreground notification's id, so it replaces that
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Marks the item CANCELLED. If the download was current or pending, it leaves the set
            // and the count drops as for a finished download, but no DOWNLOADED broadcast is sent.
            if ("did.chicapps.shakira.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("did.chicapps.shakira.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 &&
                    (isCurrent || cacheMap.isDownloading(fromUri)))
                {
                    cacheMap.setItemStatus(fromUri, CacheItemState.CANCELLED);
                    if (isCurrent || isPending(fromUri))
                    {
                        if (null != pendingUrls)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Marks the item ERROR and sends the message on with the url, or a bare ERROR when
            // there is no message. The download is then released as for a cancellation.
            if ("did.chicapps.shakira.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("did.chicapps.shakira.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 &&
                    (isCurrent || cacheMap.isDownloading(fromUri)))
                {
                    cacheMap.setItemStatus(fromUri, CacheItemState.ERROR);
                    String errorMessage = intent.getStringExtra("did.chicapps.shakira.extra.ERROR_MESSAGE");
                    if (null != errorMessage && errorMessage.length() > 0)
                    {
                        Intent error = new Intent();
                        error.setAction("did.chicapps.shakira.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("did.chicapps.shakira.extra.ERROR_MESSAGE", errorMessage);
                        error.putExtra("did.chicapps.shakira.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(error);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if (isCurrent || isPending(fromUri))
                    {
                        if (null != pendingUrls)
                        {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
    /**
     * Set in onCreate and cleared in onDestroy, like the other three receiver fields.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles replies from AudioCacheLoader. A plain LOADED reply is accepted only for
     * currentFile. A reply flagged MERGE_AND_DELETE folds another cache file's registered map
     * together with the current one and removes that file. CANCELLED, FILE_NOT_FOUND and ERROR
     * replies are reported only when they match loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("did.chicapps.shakira.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                boolean removed = false;
                String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
                if (null != fileName && fileName.length() > 0)
                {
                    // Example: currentFile is a.cache and a flagged reply names old.cache. The
                    // registered old.cache map gets both listeners, the current map is merged into
                    // it, and it becomes the current map, registered under a.cache. Then
                    // old.cache's file is deleted, flagged notfound and removed from the registry,
                    // and LOADED is broadcast for old.cache.
                    if (intent.getBooleanExtra("did.chicapps.shakira.extra.MERGE_AND_DELETE", false))
                    {
                        if (null != fileName &&
                            fileName.length() > 0 &&
                            !fileName.equals(currentFile))
                        {
                            AudioCacheMap cache = getCache(fileName);
                            if (null != cache)
                            {
                                if (null != cache)
                                {
                                    cache.removalListener = mapListener;
                                    cache.statusListener = cacheListener;
                                    if (cache != cacheMap &&
                                        null != cacheMap)
                                    {
                                        cache.merge(cacheMap);
                                    }
                                    cacheMap = cache;
                                    registerCache(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(
                                        new FileDeleteTask.DeleteCompleteListener()
                                        {
                                            @Override
                                            public final void onDeleteComplete(
                                                boolean success)
                                            {
                                                // the result of deleting the merged cache file is not used
                                            }
                                        }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (null != fileName && fileName.length() > 0 && null != caches)
                                {
                                    caches.remove(fileName);
                                }
                                removed = true;
                            }
                        }
                        // If no map was registered under the name, nothing is broadcast, and
                        // loadingFile is left as it was.
                        if (removed)
                        {
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    if (fileName.equals(currentFile))
                    {
                        // If the registry now holds a different map under this name, the map in
                        // use until now is merged into it before it takes over. If it holds the
                        // same map, only the listeners are set again.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFile))
                        {
                            queuedFile = "";
                        }
                        // This makes hasUnsavedChanges true, so the loaded map is saved when the
                        // count next reaches zero or in onDestroy.
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }
            else
            if ("did.chicapps.shakira.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
                if (null != fileName &&
                    fileName.equals(loadingFile))
                {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else
            if ("did.chicapps.shakira.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge source, the name is only flagged notfound. For a plain load, only a
                // reply matching loadingFile is reported, as a generic ERROR.
                String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
                if (intent.getBooleanExtra("did.chicapps.shakira.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if (null != fileName &&
                        fileName.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else
            if ("did.chicapps.shakira.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
                // An error while reading a merge source is dropped without a broadcast.
                if (!intent.getBooleanExtra("did.chicapps.shakira.extra.MERGE_AND_DELETE", false))
                {
                    if (null != fileName &&
                        fileName.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles replies from AudioCacheSaver. Each reply is acted on only when it names the file in
     * savingFile, which it then clears so the next save of that name can start. Only SAVED sets
     * lastSaveTime, so after a cancellation or error the changes still count as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("did.chicapps.shakira.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFile))
                {
                    lastSaveTime = System.currentTimeMillis();
                    Intent saved = new Intent();
                    saved.setAction("did.chicapps.shakira.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("did.chicapps.shakira.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(saved);
                    savingFile = "";
                    if (null != queuedFile && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else
            if ("did.chicapps.shakira.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFile))
                {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (null != queuedFile && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else
            if ("did.chicapps.shakira.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("did.chicapps.shakira.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (null != queuedFile && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles replies from AudioCacheUpdater, keyed by the url in KEY. SAVED fires any autoplay
     * intent and broadcasts DOWNLOADED whether or not the url is pending. CANCELLED and ERROR send
     * no broadcast. In all three cases, only a pending url leaves the set and lowers the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("did.chicapps.shakira.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("did.chicapps.shakira.extra.KEY");
                if (null != key && key.length() > 0)
                {
                    String path = intent.getStringExtra("did.chicapps.shakira.extra.PATH");
                    if (intent.getBooleanExtra("did.chicapps.shakira.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplay = intent.getParcelableExtra("did.chicapps.shakira.extra.AUTOPLAY_INTENT");
                        if (null != autoplay)
                        {
                            try
                            {
                                autoplay.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {

                            }
                        }
                    }

                    // If the current map was not downloading the url, the DOWNLOADED handler left
                    // it pending, and the count drops here. If it was, the url already left the
                    // set there, so the count drops only once.
                    if (isPending(key))
                    {
                        if (null != pendingUrls)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                            {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("did.chicapps.shakira.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("did.chicapps.shakira.extra.KEY");
                if (null == key || key.length() <= 0)
                {
                    return;
                }
                if (isPending(key))
                {
                    if (null != pendingUrls)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("did.chicapps.shakira.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("did.chicapps.shakira.extra.KEY");
                if (null == key || key.length() <= 0)
                {
                    return;
                }
                if (isPending(key))
                {
                    if (null != pendingUrls)
                    {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                        {
                            pendingUrls = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;
}
