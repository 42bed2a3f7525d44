/*
 * Keeps one active AudioCacheMap of cached audio entries, tied to the cache file named by
 * currentFile, and coordinates separate services that load, save, download and update those maps.
 * Requests arrive as start intents in onStartCommand or as calls on the public methods of the
 * instance that onBind wraps; the work is handed to other services with startService, and their
 * outcomes come back as local broadcasts caught by the four inner receivers registered in
 * onCreate. Each state change in the active map passes through statusListener, which stamps
 * lastActivityTime and rebroadcasts it, so later saves run only when that time is newer than the
 * last confirmed save. Maps for other files wait in a static registry keyed by file name, shared
 * by every instance of the service. While downloads are counted as active, the service stays in
 * the foreground with a progress notification, and it leaves the foreground when the count drops
 * to zero.
 */
package com.almevio.everglow;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager with the active map; onBind returns a ServiceBinder built around this
 * instance, so bound clients reach the same state that start intents change.
 */
public class AudioCacheService extends Service implements CacheManager {
    /**
     * Name of the file the loader was last asked for, so startLoading drops a second request for
     * it; LOADED for the current file, CANCELLED and the error replies reset it to "".
     */
    private String loadingFile;
    /**
     * File whose save is in flight. startSaving refuses a second save of the same name, and saver
     * replies naming any other file are ignored.
     */
    private String savingFile;
    /**
     * Cache file the active map belongs to; "" until select or switchCache sets it. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no FILENAME extra is given.
     */
    private String currentFile = "";
    /**
     * Load to run once the save in flight ends; each saver reply starts it when non-empty, and
     * startLoading clears it when it starts that same file.
     */
    private String pendingLoadFile = "";
    /**
     * Stamped by statusListener on each state change and by the loader receiver after a load;
     * isDirty compares it with lastSaveTime.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight, copied to lastSaveTime only when SAVED arrives. Example: a
     * save starts at 1000, a state change comes at 1500, SAVED arrives at 2000; lastSaveTime
     * becomes 1000, which is below 1500, so the map stays dirty.
     */
    private long savingTime;
    /**
     * URIs with a download this service is tracking. addPending creates the set lazily and each
     * release path sets it back to null once empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * In-process broadcaster set in onCreate; every broadcast sent here and every receiver
     * registered here goes through it, so none of them leave the app.
     */
    LocalBroadcastManager broadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Static, so registered maps outlive a destroyed service and are seen by the next instance;
     * putCache creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Optional extra callback; statusListener forwards each change to it after the STATUS_CHANGE
     * broadcast.
     */
    private CacheManager.StatusCallback listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of downloads holding the foreground. It rises in download and falls on each end
     * reply; whenever it reaches zero or below it is clamped to 0, the map is saved if dirty and
     * the foreground ends.
     */
    private int activeDownloads;

    /**
     * A null cache removes the entry for filename. Null or empty names are ignored, which also
     * keeps null keys away from ConcurrentHashMap, since that map throws on them.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(caches == null) caches = new ConcurrentHashMap<>();
            if(caches != null) {
                if(cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, a name that was never registered, or while the
     * registry has not been created.
     */
    public static AudioCacheMap getCache(String filename) {
        if(filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }

        return null;
    }

    /**
     * Called by a map after it tries to delete an item file: success becomes a DELETED broadcast,
     * failure an error broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built with the delete listener at construction; onCreate still replaces it when it is null
     * or the shared emptyMap and attaches statusListener, which is not set here.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Receives every state change of the active map. Stamping lastActivityTime first is what makes
     * isDirty true, so the next saveIfChanged writes the change; the broadcast carries the state
     * as its enum name together with the key.
     */
    private CacheManager.StatusCallback statusListener = new CacheManager.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.almevio.everglow.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.almevio.everglow.extra.STATUS", status.name());
            intent.putExtra("com.almevio.everglow.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if(listener != null) listener.onStatusChanged(key, status);
        }
    };

    /**
     * The map counts as dirty when a status change came after the last save the saver confirmed.
     * Only a SAVED reply for savingFile advances lastSaveTime, to the time that save started.
     */
    private boolean isDirty() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change the same notification. The "audio_cache"
     * channel id matches the channel created in onCreate, and setOnlyAlertOnce keeps each update
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Saves the active map under currentFile only when dirty; startSaving then still drops the
     * request if currentFile is empty or a save of it is already in flight.
     */
    private void saveIfChanged() {
        if(isDirty()) {
            System.currentTimeMillis();
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Saves the active map under filename whether or not it changed, so select can write the old
     * file before switching.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Sets a "notfound_" + filename flag in private preferences named after this class; prefetch
     * reads the same key and skips a file that carries it.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A set, so a URI added twice, first by download and again by the DOWNLOADING broadcast, is
     * tracked only once.
     */
    private void addPending(String key) {
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance so bound clients can call its public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because every receiver registered below and every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and the notifications built by
        // getNotificationBuilder post to this channel id; low importance with no lights, vibration
        // or badge keeps progress updates quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaced only when missing or the shared emptyMap, so an existing map keeps its entries;
        // either way statusListener is attached next so changes reach broadcasts.
        if(cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each registration is guarded by a null check, so a receiver is never registered twice
        // with the broadcaster.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.almevio.everglow.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.almevio.everglow.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.almevio.everglow.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.almevio.everglow.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.almevio.everglow.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.almevio.everglow.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.almevio.everglow.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.almevio.everglow.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight at start, so the first startSaving is never blocked.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.almevio.everglow.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.almevio.everglow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.almevio.everglow.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.almevio.everglow.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is in flight at start, so the first startLoading is never blocked.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.almevio.everglow.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.almevio.everglow.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.almevio.everglow.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply can change state while the service is torn
     * down.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A last save of the active map, if dirty; startSaving registers the map in the static
        // registry before starting the saver.
        saveIfChanged();

        // Listeners are detached from this map and every registered one before the map is dropped,
        // because those maps stay in the static registry after this service ends.
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if(caches != null) {
            for(AudioCacheMap cache : caches.values()) {
                cache.statusListener = null;
                cache.deleteListener = null;
            }
        }
        // With no active map, the public accessors below fall back to their defaults and download
        // returns false.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when new clients bind after all
        // clients have unbound.
        return true;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do no more than start the service.
     * START_NOT_STICKY means the platform does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.almevio.everglow.AudioCache.action.START")) {
        } else if(action.equals("com.almevio.everglow.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; when both are empty,
            // startSaving drops the request.
            if(filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.almevio.everglow.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED true, a map with no change since the last confirmed save is not
            // written.
            if(!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        } else if(action.equals("com.almevio.everglow.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoading(filename);
        } else if(action.equals("com.almevio.everglow.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("com.almevio.everglow.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras map one to one onto the parameters of download.
            download(intent.getStringExtra("com.almevio.everglow.extra.FROM_URI"),
                    intent.getBooleanExtra("com.almevio.everglow.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.almevio.everglow.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.almevio.everglow.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.almevio.everglow.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.almevio.everglow.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver
     * then merges the active entries into it, deletes that file and flags it as not found. A
     * flagged file or the current one is skipped. filename must not be null.
     */
    public final void prefetch(String filename) {
        if(filename.length() > 0) {
            boolean isMissing = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    isMissing = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if(!isMissing) {
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.almevio.everglow.extra.FILENAME", filename);
                    intent.putExtra("com.almevio.everglow.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Example: with currentFile "a", select("b") registers a's map under "a", saves "a", then
     * switchCache("b", false) installs b's registered map or an empty one while a load of "b"
     * starts. Selecting the current file again does nothing.
     */
    public final void select(String filename) {
        if(filename.length() > 0) {
            if (cacheMap == null) {
                switchCache(filename, false);
            } else {
                if (filename.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    // nothing selected yet: keep the current entries in the new cache
                    switchCache(filename, true);
                    return;
                }
                // Registering the old map first lets a later switch back to that file find it in
                // memory.
                putCache(currentFile, cacheMap);
                saveCache(currentFile);
                switchCache(filename, false);
            }
        }
    }

    /**
     * Points cacheMap at the map registered for filename. If none is registered, an empty map is
     * installed at once (or, with mergeCurrent, the current map is kept) and a load from disk is
     * started. When the load is later confirmed, this runs again with mergeCurrent true.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            // With mergeCurrent and an existing map, that map is kept and registered under the new
            // name, so its entries stay.
            if(!mergeCurrent || cacheMap == null) cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            startLoading(filename);
        } else {
            // Listeners are attached again because onDestroy strips them from every registered
            // map.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            // Merging is skipped when the registered map is already the active one, which is the
            // case when a load confirms the map switchCache itself registered.
            if(mergeCurrent && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(cacheMap);
            }
            cacheMap = cache;
        }
        currentFile = filename;
    }

    /**
     * These accessors act on the active map only; after onDestroy has dropped it they do nothing
     * or return an empty CacheItem, false or "".
     */
    public final void setProgress(String key, int progress) {
        if(cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if(cacheMap != null) cacheMap.setState(key, status);
    }

    public final CacheItem getCacheItem(String key) {
        if(cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.createEmpty();
    }

    public final boolean hasEntry(String key) {
        if(cacheMap != null) return cacheMap.isLoaded(key);
        return false;
    }

    public final boolean isInCache(String key) {
        if(cacheMap != null) return cacheMap.contains(key);
        return false;
    }

    public final String getCachePath(String key) {
        if(cacheMap != null) return cacheMap.getPath(key);
        return "";
    }

    public final void setPinned(String key, boolean pinned) {
        if(cacheMap != null) cacheMap.setPinned(key, pinned);
    }

    /**
     * Returns true when the URI is already being downloaded, a download is started, or the file is
     * already on disk; returns false when there is no active map, the URI is null or empty, or
     * CacheSettings does not allow it.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if(isDownloading(fromUri)) return true;

        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A download starts when overwrite is asked, the entry is missing, or its recorded
            // file is gone. Example: entry present, file exists, overwrite false leads to the
            // READY state and an ALREADY_IN_CACHE broadcast.
            if(overwrite || !cacheMap.contains(fromUri) || !(new File(cacheMap.getPath(fromUri)).exists())) {
                if(CacheSettings.isAllowed()) {
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                    // Counted before the foreground starts, so each end reply has a matching
                    // increment to take back.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    // QUEUED goes through statusListener, so listeners see the item before the
                    // downloader reports anything.
                    cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The temporary path is stored in the map first, so TO_PATH reads it back from
                    // the entry.
                    String path = cacheMap.getTempPath(fromUri);
                    cacheMap.setPath(fromUri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.almevio.everglow.extra.FROM_URI", fromUri);
                    intent.putExtra("com.almevio.everglow.extra.TO_PATH", cacheMap.getPath(fromUri));
                    intent.putExtra("com.almevio.everglow.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.almevio.everglow.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file it belongs to; FileDownloaderReceiver
                    // compares this with currentFile to decide where the result goes.
                    intent.putExtra("com.almevio.everglow.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.almevio.everglow.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayIntent != null) {
                        intent.putExtra("com.almevio.everglow.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.almevio.everglow.extra.OVERWRITE", false);

                    // text/html is listed as unacceptable, so a page sent back in place of audio
                    // is rejected.
                    ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                    unacceptableMIMETypes.add("text/html");
                    intent.putStringArrayListExtra("com.almevio.everglow.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);

                    startService(intent);
                    // Tracked after the downloader is started, so a repeated call for the same URI
                    // returns true at once.
                    addPending(fromUri);
                    return true;
                }
            } else {
                String path = cacheMap.getPath(fromUri);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.almevio.everglow.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.almevio.everglow.extra.FROM_URI", fromUri);
                intent.putExtra("com.almevio.everglow.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        return false;
    }

    final boolean isDownloading(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public final boolean downloadNow(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item gets a CANCEL request; the counter and pending set are
     * released later, when the CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String fromUri) {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.almevio.everglow.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.almevio.everglow.extra.FROM_URI", fromUri);
                intent.putExtra("com.almevio.everglow.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.almevio.everglow.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever deleting is allowed and the entry exists, even when no file is on
     * disk; in that case the entry is unpinned and set to READY at once, with no DELETED
     * broadcast.
     */
    public final boolean deleteCached(String fromUri) {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isAllowed() && cacheMap.contains(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            if(path != null && path.length() > 0) {
                if(new File(path).exists()) {
                    // Deletion runs through FileDeleter; the callback updates the entry and
                    // broadcasts only after the result is known, so the method returns before
                    // that.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if(result) {
                                cacheMap.setPinned(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                cacheMap.setPinned(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Error broadcast with an empty FILE extra and no message, used where no item or text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.almevio.everglow.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.everglow.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.almevio.everglow.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.everglow.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.almevio.everglow.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED, DELETED and similar broadcasts carry the item key as FROM_URI and the file
     * location as TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.almevio.everglow.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.everglow.extra.FROM_URI", key);
        intent.putExtra("com.almevio.everglow.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.almevio.everglow.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.everglow.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.almevio.everglow.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.everglow.extra.FROM_URI", key);
        intent.putExtra("com.almevio.everglow.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.almevio.everglow.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.almevio.everglow.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The map is registered under filename before the saver starts. startForegroundService lets
     * the saver start from the background on Android O and later, where the platform then expects
     * that service to enter the foreground promptly.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 &&
            cacheMap != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, cacheMap);
            intent.putExtra("com.almevio.everglow.extra.FILENAME", filename);
            savingFile = filename;
            // Taken when the save starts, not when it ends, so changes made during the save stay
            // dirty.
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoading(String filename) {
        // Skips a null or empty name and a file already being loaded, so repeated LOAD_CACHE
        // intents start one load.
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.almevio.everglow.extra.FILENAME", filename);
            loadingFile = filename;

            startService(intent);
            if(filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Handles saver replies for the file in savingFile only. Each outcome (saved, cancelled or
     * error) clears savingFile so that file can be saved again, then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.almevio.everglow.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // Changes that came after the save started may be missing from the file, so
                    // they still count as unsaved.
                    lastSaveTime = savingTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.almevio.everglow.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.almevio.everglow.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if("com.almevio.everglow.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if("com.almevio.everglow.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoading(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. LOADED either merges a prefetched file into the active map or
     * confirms the load of the current file; not-found and error replies matter only for a load
     * this service is tracking.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.almevio.everglow.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.almevio.everglow.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache with the current one and delete its file
                        if(filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cache = getCache(filename);
                            if(cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // The active entries are merged into the loaded map, which then
                                // becomes the active map and is registered under currentFile.
                                if(cache != cacheMap && cacheMap != null) {
                                    cache.mergeFrom(cacheMap);
                                }
                                cacheMap = cache;
                                putCache(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged file is deleted there and the result
                                // is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {

                                        }
                                    }).execute(path);
                                }

                                // Flagged so a later prefetch of the same file does not request it
                                // again.
                                markNotFound(AudioCacheService.this, filename);

                                if(filename != null && filename.length() > 0 && caches != null) {
                                    // Its registry entry is dropped, since its entries now live in
                                    // the map registered under currentFile.
                                    caches.remove(filename);
                                }

                                // Marks the map dirty, so the next saveIfChanged writes the merged
                                // entries under currentFile.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if(filename.equals(currentFile)) {
                        // The loaded file is the current one, so switchCache merges entries
                        // gathered while loading into the loaded map.
                        switchCache(filename, true);
                        if(filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }

                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if("com.almevio.everglow.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("com.almevio.everglow.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
                // For a prefetch, a missing file is only flagged so it is not requested again; no
                // error is broadcast.
                if(intent.getBooleanExtra("com.almevio.everglow.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if("com.almevio.everglow.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.almevio.everglow.extra.FILENAME");
                // Errors from a prefetch load are dropped; only a tracked load gets an error
                // broadcast.
                if(!intent.getBooleanExtra("com.almevio.everglow.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads that belong to a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.almevio.everglow.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.almevio.everglow.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.almevio.everglow.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.almevio.everglow.extra.AUTOPLAY", false);
                    // Autoplay intents that were cancelled are ignored.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.almevio.everglow.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only a download this service tracks releases its pending entry and its share
                    // of activeDownloads; others are just broadcast.
                    if(isDownloading(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // The last active download has ended, so the map is saved if dirty and the
                        // foreground ends, taking the notification with it.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.almevio.everglow.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.almevio.everglow.extra.KEY");
                // Cancelled and failed updates release the download the same way a success does,
                // but broadcast nothing.
                if(key != null && key.length() > 0 && isDownloading(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.almevio.everglow.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.almevio.everglow.extra.KEY");
                if(key != null && key.length() > 0 && isDownloading(key)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. isCurrent is true when the download was tagged with
     * currentFile; for downloads tagged with another file, the active map is touched only when it
     * already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String mapFile = intent.getStringExtra("com.almevio.everglow.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = mapFile != null && mapFile.equals(currentFile);

            if("com.almevio.everglow.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.almevio.everglow.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    // The return ends the whole handler, which is harmless because each broadcast
                    // carries one action.
                    if(!isCurrent && !cacheMap.isLoaded(key)) {
                        return;
                    }
                    String path = intent.getStringExtra("com.almevio.everglow.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Adding here also tracks downloads this instance did not start itself.
                    addPending(key);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.almevio.everglow.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.almevio.everglow.extra.FROM_URI", key);
                    broadcast.putExtra("com.almevio.everglow.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if("com.almevio.everglow.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.almevio.everglow.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrent || cacheMap.isLoaded(key)) {
                        String path = intent.getStringExtra("com.almevio.everglow.extra.TO_PATH");
                        // A finished download is pinned in the map and marked DOWNLOADED.
                        cacheMap.setPinned(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.almevio.everglow.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.almevio.everglow.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Read before the URI leaves the pending set, because isDownloading is
                        // false once it is removed.
                        boolean updateActivity = isCurrent || isDownloading(key);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        if (updateActivity) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the branch above already updated the active map, so an entry
                    // held in both places is recorded in its own file too.
                    if(!isCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.almevio.everglow.extra.TO_PATH");
                        if(mapFile != null && !mapFile.isEmpty() &&
                           key != null && !key.isEmpty() &&
                           path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.almevio.everglow.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);

                            if(intent != null) {
                                // Passes on every downloader extra, among them AUTOPLAY and
                                // AUTOPLAY_INTENT, which the updater receiver reads from its SAVED
                                // reply.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.almevio.everglow.extra.AUDIO_CACHE_FILENAME", mapFile);
                            updateIntent.putExtra("com.almevio.everglow.extra.KEY", key);
                            updateIntent.putExtra("com.almevio.everglow.extra.PATH", path);
                            // Started as a foreground service, so the updater can run while the
                            // app is in the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if("com.almevio.everglow.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.almevio.everglow.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(!isCurrent && !cacheMap.isLoaded(key)) {
                        return;
                    }
                    long progress = intent.getLongExtra("com.almevio.everglow.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.almevio.everglow.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.almevio.everglow.extra.TO_PATH");
                    // Shows only the last path segment. Example: "/dir/song.mp3" gives "song.mp3";
                    // with no '/' a backslash is tried, and a path with neither separator is shown
                    // whole.
                    String filename = "";
                    if(path != null) {
                        filename = path;
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filename.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = filename.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalSize, (int) progress, false)
                            .build();
                    // Posting with the id used by startForeground replaces the foreground
                    // notification instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if("com.almevio.everglow.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.almevio.everglow.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    // A download of another cache file sets no state here, but is still released.
                    if(isCurrent || cacheMap.isLoaded(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    }
                    // Released when the download is tagged with the current file or tracked here,
                    // so activeDownloads can return to zero.
                    if(isCurrent || isDownloading(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if("com.almevio.everglow.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.almevio.everglow.extra.FROM_URI");
                if(key != null && key.length() > 0) {
                    if(isCurrent || cacheMap.isLoaded(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    }
                    final String message = intent.getStringExtra("com.almevio.everglow.extra.ERROR_MESSAGE");
                    // The downloader's own message is passed on when present; otherwise the
                    // generic error broadcast is sent.
                    if(message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.almevio.everglow.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.almevio.everglow.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.almevio.everglow.extra.FILE", key);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // Released under the same rule as a cancellation, so a failed download does
                    // not hold the foreground.
                    if(isCurrent || isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
