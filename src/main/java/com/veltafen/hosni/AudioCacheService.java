/*
 * Runs an Android service that keeps a cache of audio items keyed by source URI, forwarding every
 * CacheStore call to the inner store in cache. Downloads, deletions, saves and loads of the cache
 * file run elsewhere, in other services and a DeleteTask, and their results come back as
 * broadcasts that three inner receivers turn into cache updates and re-broadcasts. saveCache and
 * loadCache record the file name in flight, and the saver and loader receivers act only on results
 * whose file name matches it. A listener installed on each new cache sends a STATUS_CHANGE
 * broadcast for every item status change and passes it on to the optional external listener.
 * onCreate registers the receivers, and onDestroy unregisters them, asks for a save to the last
 * loaded file and then drops the cache.
 */
package com.veltafen.hosni;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.veltafen.hosni.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegation, so code bound to the service can use it directly as the
 * store.
 */
public class AudioCacheService extends Service implements CacheStore {

    private boolean loading;
    private boolean saving;
    /**
     * Set when a loader result is accepted; onDestroy saves back to this name, and while it is
     * empty saveCache ignores it, so nothing is saved.
     */
    String loadedFileName = "";
    /**
     * Read after every save outcome (saved, cancelled or error): a non-empty value is passed to
     * loadCache and then cleared.
     */
    String pendingLoadFileName = "";
    /**
     * Name of the file being loaded, or empty. It blocks repeat requests for the same file and
     * filters loader broadcasts; it is reset when the load ends.
     */
    private String loadingFileName;
    /**
     * Name of the file being saved, or empty, with the same two uses for saver broadcasts.
     */
    private String savingFileName;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private CacheListener listener;

    /**
     * Replaced whole when a loader result arrives and set to null in onDestroy. This is why every
     * forwarding method checks for null and returns a neutral value instead.
     */
    CacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public final CacheItem getItem(String uri) {
        // After onDestroy there is no store, so callers get an empty item rather than an
        // exception.
        if (cache != null)
            return cache.getItem(uri);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();
        return "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cache != null)
            cache.setItemProgress(uri, progress);
    }

    @Override
    public final void setItemStatusAt(String uri,
                                      int requiredStatus,
                                      CacheItem.ItemStatus newStatus) {
        if (cache != null)
            cache.setItemStatusAt(uri, requiredStatus, newStatus);
    }

    @Override
    public final void setItemStatus(final String uri, final CacheItem.ItemStatus status) {
        if (cache != null)
            cache.setItemStatus(uri, status);
    }

    @Override
    public final void setItemPath(final String uri, final String path) {
        if (cache != null)
            cache.setItemPath(uri, path);
    }

    @Override
    public final void setItemDownloaded(final String uri, final boolean downloaded) {
        if (cache != null)
            cache.setItemDownloaded(uri, downloaded);
    }

    /**
     * Downloads file if it isn't already cached or to overwrite the cached file
     *
     * @param uri       the source of media file
     * @param overwrite whether to overwrite file if it is already in cache
     * @param autoPlay  autoplay flag passed along with the resulting broadcasts
     */
    public final boolean requestDownload(final String uri, final boolean overwrite, final boolean autoPlay) {
        // A true result means either the cached file was reported or a download was started, not
        // that the download succeeded.
        if (cache == null || uri == null || uri.length() <= 0)
            return false;
        // The cache hit is honoured only without overwrite and only while the file still exists on
        // disk; a recorded item whose file was removed falls through and is downloaded again.
        if (!overwrite && cache.isCached(uri)) {
            final String path = cache.getItemPath(uri);
            if (new File(path).exists()) {
                // Setting READY fires a STATUS_CHANGE broadcast through the cache listener.
                // ALREADY_IN_CACHE then carries the path and autoPlay, so receivers can play the
                // file at once without waiting for a download.
                cache.setItemStatus(uri, CacheItem.ItemStatus.READY);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.app.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.example.app.extra.TO_PATH", path);
                broadcastIntent.putExtra("com.example.app.extra.AUTOPLAY", autoPlay);
                AudioCacheService.this.sendBroadcast(broadcastIntent);
                return true;
            }
        }

        // Connectivity is checked only after the cache hit path, so files already on disk are
        // served while offline.
        if (!ConnectionChecker.isAvailable())
            return false;
        // QUEUED is the first status of a download; FileDownloaderReceiver later moves it to
        // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setItemStatus(uri, ItemStatus.QUEUED);

        final File cacheDirectory = new File(cache.getCacheDirectory());
        // The result of mkdirs is not checked; it also returns false when the directory already
        // exists.
        cacheDirectory.mkdirs();

        //Generate the local path for the download
        String toPath = cache.generateItemPath(uri);

        //Store the generated path for this item
        cache.setItemPath(uri, toPath);

        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.example.app.extra.FROM_URI", uri);
        // The path is read back from the store, so the downloader writes to whatever path the
        // store kept for this uri.
        intent.putExtra("com.example.app.extra.TO_PATH", cache.getItemPath(uri));
        intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.app.extra.AUTOPLAY", autoPlay);
        intent.putExtra("com.example.app.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        // startService returns at once; the outcome arrives later through FileDownloaderReceiver.
        AudioCacheService.this.startService(intent);
        return true;
    }

    /**
     * Generic error used when no message is known: for downloader errors without a message and for
     * saver and loader errors. FILE is sent as an empty string.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILE", "");
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as the enum constant's name, not as the enum itself.
     */
    final void broadcastStatus(final String uri, final ItemStatus status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.app.extra.FILE", uri);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean hasItem(final String uri) {
        if (cache != null)
            return cache.hasItem(uri);
        return false;
    }

    @Override
    public final boolean isCached(final String uri) {
        if (cache != null)
            return cache.isCached(uri);
        return false;
    }

    @Override
    public final CacheItem.ItemStatus getItemStatus(final String uri) {
        if (cache != null)
            return cache.getItemStatus(uri);
        return ItemStatus.NONE;
    }

    @Override
    public final String getItemPath(final String uri) {
        if (cache != null)
            return cache.getItemPath(uri);
        return "";
    }

    @Override
    public final String getItemName(final String uri) {
        if (cache != null)
            return cache.getItemName(uri);
        return "";
    }

    @Override
    public final String generateItemPath(final String uri) {
        if (cache != null)
            return cache.generateItemPath(uri);
        return "";
    }

    /**
     * Starts {@link AudioCacheSaver} to save {@link #cache} to a file.
     *
     * @param fileName Name of the cache file
     */
    final void saveCache(final String fileName) {
        // Ignoring empty names also makes the save in onDestroy do nothing when no cache file was
        // loaded.
        if (fileName == null || fileName.length() <= 0)
            return;
        // A second request for the file already being saved is dropped. A different name starts
        // another save and replaces savingFileName, so broadcasts for the first file then fail the
        // name check in AudioCacheSaverReceiver.
        if (cache == null || fileName.equals(savingFileName))
            return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast assumes the store is an AudioCacheMap, which is true of the field initializer,
        // onCreate and the loader result.
        intent.putExtra("com.example.app.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        AudioCacheService.this.startService(intent);
    }

    /**
     * Starts {@link AudioCacheLoader} to load the cache from a file; the result
     * replaces {@link #cache} once it is received.
     *
     * @param fileName Name of the cache file to load the cache from
     */
    final void loadCache(final String fileName) {
        // Example: loadCache("a.dat") while "a.dat" is loading returns here; loadCache("b.dat")
        // starts a second load, and only the "b.dat" result will pass the name check.
        if (fileName == null || fileName.length() <= 0)
            return;
        if (cache == null || fileName.equals(loadingFileName))
            return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.app.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        AudioCacheService.this.startService(intent);
        // Clearing a matching pending name stops the saver receiver from starting the same load a
        // second time.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    public final boolean deleteItem(final String uri) {
        if (cache == null)
            return false;
        if (uri == null || uri.length() <= 0)
            return false;
        if (!ConnectionChecker.isAvailable())
            return false;
        // Only items the store reports as cached can be deleted; other uris return false with no
        // change.
        if (!cache.isCached(uri))
            return false;

        final String path = cache.getItemPath(uri);
        // A cached item with no recorded path counts as deleted, but nothing is changed.
        if (path == null || path.length() <= 0)
            return true;
        // A missing file is handled at once, with no DELETED broadcast; only the status change is
        // broadcast, through the cache listener.
        if (!new File(path).exists()) {
            //The file doesn't exist, let's pretend we just deleted it
            cache.setItemDownloaded(uri, false);
            cache.setItemStatus(uri, ItemStatus.READY);
            return true;
        } else {
            // DeleteTask runs with the path, and its callback arrives later, so the true returned
            // below means only that deletion started.
            new DeleteTask(new DeleteTask.DeleteCallback() {

                @Override
                public final void onResult(boolean deleted) {
                    if (deleted) {
                        // These calls go through the service's forwarding methods rather than a
                        // captured store. An update therefore reaches whatever cache is current
                        // when the callback runs, and does nothing once the service is destroyed.
                        setItemDownloaded(uri, false);
                        setItemStatus(uri, ItemStatus.READY);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DELETED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", uri);
                        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", path);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    } else {
                        // The error message is the string resource, formatted with the path that
                        // could not be deleted.
                        String errorMsg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMsg);
                        broadcastIntent.putExtra("com.example.app.extra.FILE", uri);
                        AudioCacheService.this.sendBroadcast(broadcastIntent);
                    }
                }

            }).execute(path);
        }
        return true;
    }

    /**
     * Shared by the saver and the loader cancellation paths; only the file name is sent.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", fileName);
        AudioCacheService.this.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A fresh store replaces a null store or the EMPTY sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // This bridge must be installed on every new store. The loader receiver installs it again
        // when a loaded cache replaces this one.
        cache.setListener(new CacheListener() {

            @Override
            public final void onStatusChanged(String uri, ItemStatus status) {
                AudioCacheService.this.broadcastStatus(uri, status);
                if (AudioCacheService.this.listener != null)
                    AudioCacheService.this.listener.onStatusChanged(uri, status);
            }

        });

        // The null checks make sure each receiver is registered only once, even if onCreate runs
        // again before onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver,
                        intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Save and load state starts clear whenever the matching receiver is registered.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU), runtime receivers must say whether they are exported.
        // RECEIVER_NOT_EXPORTED limits them to broadcasts from this app and the system; older
        // versions use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered once and set to null, so a later onCreate registers it
        // again.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // savingFileName was cleared above, so this save is not dropped as a repeat even if the
        // same file was being saved. The saver receiver is already gone, so its result is not
        // handled here.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // The cache is dropped only after the save request has been built with it. From here on,
        // every forwarding method returns its neutral value.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action chooses the work. Each request starts its own asynchronous job, whose result
        // comes back as a broadcast.
        String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
            // Starting the service needs no further work
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name, which is also
            // used for LOAD_CACHE below.
            if (fileName == null || fileName.length() == 0)
                fileName = "com.example.app_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.example.app_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            // The boolean result is not reported back; the outcome reaches callers only through
            // broadcasts.
            requestDownload(uri, overwrite, autoPlay);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted to redeliver
        // these commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Turns broadcasts from the downloader service into status changes on the current store, and
     * into AudioCache broadcasts for the app.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                // Uris unknown to the current store are ignored, including items lost when a
                // loaded cache replaced the old one.
                if (!cache.hasItem(uri))
                    return;

                String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                // The status change is broadcast through the listener, followed by a DOWNLOADING
                // broadcast that also carries the target path.
                cache.setItemStatus(uri, ItemStatus.DOWNLOADING);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.app.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
                AudioCacheService.this.sendBroadcast(broadcastIntent);
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (!cache.hasItem(uri))
                    return;
                String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                // The item is marked downloaded before its status changes, so listeners told about
                // DOWNLOADED already see the flag set.
                cache.setItemDownloaded(uri, true);

                cache.setItemStatus(uri, ItemStatus.DOWNLOADED);

                // autoPlay comes from the downloader's broadcast and passes on the value given to
                // requestDownload.
                boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.app.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
                broadcastIntent.putExtra("com.example.app.extra.AUTOPLAY", autoPlay);
                AudioCacheService.this.sendBroadcast(broadcastIntent);
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (!cache.hasItem(uri))
                    return;

                // Cancellation only changes the status; the listener produces the only broadcast.
                cache.setItemStatus(uri, ItemStatus.CANCELLED);
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (uri == null || uri.length() <= 0)
                    return;
                if (!cache.hasItem(uri))
                    return;

                cache.setItemStatus(uri, ItemStatus.ERROR);

                String errorMsg = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                // A downloader message is passed on with the uri; without one, the generic error
                // is sent instead.
                if (errorMsg != null && errorMsg.length() > 0) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMsg);
                    broadcastIntent.putExtra("com.example.app.extra.FILE", uri);
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                } else
                    AudioCacheService.this.broadcastError();
            }

        }
    }

    /**
     * Handles save results. Each outcome ends the save and then starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // Results for a file other than the one being saved are stale and are ignored,
                // including every result after onDestroy or after a newer save replaced the name.
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.app.extra.FILENAME", fileName);
                AudioCacheService.this.sendBroadcast(broadcastIntent);
                saving = false;
                savingFileName = "";

                // A pending load starts only once the save has ended, whatever the outcome.
                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(fileName);
                saving = false;
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                saving = false;
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }

        }
    }

    /**
     * Handles load results. Only a LOADED result changes the store.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // The same name check as for saves ignores results of superseded loads.
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                // Recorded so that onDestroy saves back to the file this cache came from.
                loadedFileName = fileName;
                // The loaded map replaces the store whole. Items and statuses held only by the old
                // store are gone, and its listener is not carried over.
                cache = intent.<AudioCacheMap>getParcelableExtra("com.example.app.extra.AUDIO_CACHE");
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
                // This installs again the same bridge onCreate sets up, so status changes of the
                // new store are still broadcast and passed to the external listener.
                cache.setListener(new CacheListener() {

                    @Override
                    public final void onStatusChanged(String uri, ItemStatus status) {
                        AudioCacheService.this.broadcastStatus(uri, status);
                        if (AudioCacheService.this.listener != null)
                            AudioCacheService.this.listener.onStatusChanged(uri, status);
                    }

                });

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.example.app.AudioCache.broadcast.LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.example.app.extra.FILENAME", fileName);
                AudioCacheService.this.sendBroadcast(broadcastIntent);
                loading = false;
                loadingFileName = "";

            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                // A cancelled or failed load leaves the current store unchanged and only clears
                // the load state.
                AudioCacheService.this.broadcastCancelled(fileName);
                loading = false;
                loadingFileName = "";
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                loading = false;
                loadingFileName = "";
            }

        }
    }
}
