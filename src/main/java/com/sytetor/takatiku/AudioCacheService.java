/*
 * Keeps an in-memory audio cache keyed by uri and answers both binding clients and started-service
 * actions. onStartCommand sends each action to download, deleteCachedFile, saveCache or loadCache,
 * and these start the FileDownloader, AudioCacheSaver or AudioCacheLoader services with intents.
 * Those services report back by broadcast. Three inner receivers, registered in onCreate, catch
 * the reports, update the cache or the in-flight markers, and rebroadcast the outcome under
 * AudioCache action names for the UI. The fields savingFileName, loadingFileName and
 * pendingLoadName are shared by these paths: a load asked for while a save runs waits until that
 * save reports back. onDestroy unregisters the receivers, asks for a save of the last loaded file
 * and then drops the cache, so the delegating AudioCache methods fall back to neutral defaults.
 */
package com.sytetor.takatiku;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The service is itself an AudioCache: each interface method passes through to the audioCache
 * field and checks that field for null first.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCache
{
    /**
     * Set by saveCache and cleared when the saver reports SAVED, CANCELLED or ERROR for the same
     * file, or in onDestroy; loadCache reads it to decide whether a load must wait.
     */
    private boolean saving;
    /**
     * Name of the file whose save is in flight, or "" when none is; saver broadcasts naming any
     * other file are ignored, and saveCache skips a second request for this name.
     */
    private String savingFileName;
    /**
     * Non-null while registered; onCreate only registers when it is null, and onDestroy sets it
     * back to null after unregistering.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set by loadCache when it starts the loader; cleared by the loader receiver on any result and
     * in onDestroy.
     */
    private boolean loading;
    /**
     * Name of the file whose load is in flight, or ""; loader broadcasts for other names are
     * ignored and loadCache will not restart a load of this name.
     */
    private String loadingFileName;

    /**
     * Ends a save on the saver's result. All three outcomes reset the save markers the same way
     * and then start any deferred load; they differ only in what is rebroadcast.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent toIntent ) {
            // Comparing with the constant on the left keeps a null action from throwing; it just
            // matches no branch.
            String action = toIntent.getAction();
            if ( "com.sytetor.takatiku.AudioCacheSaver.broadcast.SAVED".equals( action ) ) {
                final String filename = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
                if ( filename != null && filename.equals( savingFileName ) ) {
                    broadcastSaved( filename );
                    saving = false;
                    savingFileName = "";
                    // saving is already false at this point, so loadCache starts the loader
                    // instead of deferring the name again; swapping these steps would re-queue the
                    // load forever.
                    if ( pendingLoadName != null && pendingLoadName.length() > 0 ) {
                        loadCache( pendingLoadName );
                        // Cleared here as well because loadCache can return early without clearing
                        // it, for example when the name equals loadingFileName.
                        pendingLoadName = "";
                    }
                }
            }
            else if ( "com.sytetor.takatiku.AudioCacheSaver.broadcast.CANCELLED".equals( action ) ) {
                final String filename = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
                if ( filename != null && filename.equals( savingFileName ) ) {
                    broadcastCancelled( filename );
                    saving = false;
                    savingFileName = "";
                    if ( pendingLoadName != null && pendingLoadName.length() > 0 ) {
                        loadCache( pendingLoadName );
                        pendingLoadName = "";
                    }
                }
            }
            else if ( "com.sytetor.takatiku.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                final String filename = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
                if ( filename != null && filename.equals( savingFileName ) ) {
                    // The saver's ERROR extras are not read, so the UI gets the generic error with
                    // no message.
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if ( pendingLoadName != null && pendingLoadName.length() > 0 ) {
                        loadCache( pendingLoadName );
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate for the loader's LOADED, CANCELLED and ERROR actions.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the last successfully loaded cache file; onDestroy saves back to it, and while it is
     * "" that save does nothing.
     */
    String loadedFileName = "";
    /**
     * Load deferred behind a running save, or "" when none; a newer request overwrites an older
     * one.
     */
    String pendingLoadName = "";

    /**
     * Ends a load on the loader's result. On LOADED the whole in-memory cache is replaced by the
     * one carried in the broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent toIntent ) {
            String action = toIntent.getAction();
            if ( "com.sytetor.takatiku.AudioCacheLoader.broadcast.LOADED".equals( action ) ) {
                final String filename = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
                if ( filename != null && filename.equals( loadingFileName ) ) {
                    loadedFileName = filename;
                    // The old cache object and the listener that onCreate attached to it are
                    // dropped, which is why a fresh listener is attached below.
                    AudioCacheService.this.audioCache = toIntent.getParcelableExtra( "com.sytetor.takatiku.extra.AUDIO_CACHE" );
                    // The deferred request is now done, so it must not run again after the next
                    // save.
                    if ( filename.equals( pendingLoadName ) ) {
                        pendingLoadName = "";
                    }
                    // Listen to audio cache events.
                    AudioCacheService.this.audioCache.setListener( new AudioCache.Listener() {
                        @Override
                        public void onStatusChanged( String filename, CacheItem.Status new_status ) {
                            // The client listener is read when each event fires, not captured
                            // here, so a listener set later through setListener still gets the
                            // events.
                            broadcastStatusChange( filename, new_status );
                            // Pass on to the client listener:
                            if ( listener != null ) {
                                listener.onStatusChanged( filename, new_status );
                            }
                        }
                    } );
                    // Sent only after the new cache and its listener are in place, so a client
                    // that queries on receipt sees the loaded data.
                    broadcastLoaded( filename );
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ( "com.sytetor.takatiku.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                final String filename = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
                if ( filename != null && filename.equals( loadingFileName ) ) {
                    // A cancelled or failed load keeps the current cache and loadedFileName; only
                    // the in-flight marker is reset.
                    broadcastCancelled( filename );
                    loading = false;
                    loadingFileName = "";
                }
            }
            else if ( "com.sytetor.takatiku.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                final String filename = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
                if ( filename != null && filename.equals( loadingFileName ) ) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Registered in onCreate for the FileDownloader's DOWNLOADING, DOWNLOADED, CANCELLED and ERROR
     * actions.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Turns download progress into cache item statuses. Reports with an empty uri, or a uri the
     * cache does not track, change nothing and are not rebroadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent toIntent ) {
            String action = toIntent.getAction();
            if ( "com.sytetor.takatiku.FileDownloader.broadcast.DOWNLOADING".equals( action ) ) {
                final String uri = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 && audioCache.isTracked( uri ) ) {
                    final String path = toIntent.getStringExtra( "com.sytetor.takatiku.extra.TO_PATH" );
                    // The status is updated before the UI broadcast, so a client reacting to
                    // DOWNLOADING reads the new status.
                    audioCache.setStatus( uri, CacheItem.Status.DOWNLOADING );
                    broadcastDownloading( uri, path );
                }
            }
            // A plain if rather than else-if, but the action strings differ, so at most one branch
            // still runs for each intent.
            if ( "com.sytetor.takatiku.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                final String uri = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 && audioCache.isTracked( uri ) ) {
                    final String path = toIntent.getStringExtra( "com.sytetor.takatiku.extra.TO_PATH" );
                    // The downloaded flag is set before the status. AUTOPLAY defaults to false
                    // when the downloader leaves it out and is passed on unchanged to the UI
                    // broadcast.
                    audioCache.setDownloaded( uri, true );
                    audioCache.setStatus( uri, CacheItem.Status.DOWNLOADED );
                    boolean autoplay = toIntent.getBooleanExtra( "com.sytetor.takatiku.extra.AUTOPLAY", false );
                    broadcastDownloaded( uri, path, autoplay );
                }
            }
            else if ( "com.sytetor.takatiku.FileDownloader.broadcast.CANCELLED".equals( action ) ) {
                final String uri = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 && audioCache.isTracked( uri ) ) {
                    // A cancelled download only updates the item status; no UI broadcast of its
                    // own is sent from here.
                    audioCache.setStatus( uri, CacheItem.Status.CANCELLED );
                }
            }
            else if ( "com.sytetor.takatiku.FileDownloader.broadcast.ERROR".equals( action ) ) {
                final String uri = toIntent.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" );
                if ( uri != null && uri.length() > 0 && audioCache.isTracked( uri ) ) {
                    audioCache.setStatus( uri, CacheItem.Status.ERROR );
                    // A non-empty ERROR_MESSAGE is passed on. A missing or empty one falls back to
                    // the generic broadcast, which carries an empty FILE extra and no message.
                    final String message = toIntent.getStringExtra( "com.sytetor.takatiku.extra.ERROR_MESSAGE" );
                    if ( message != null && message.length() > 0 ) {
                        broadcastError( message );
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }

    // Cached audio files. Key is the audio file uri.
    AudioCache audioCache = new AudioCacheMap();

    // Listener set by clients
    private AudioCache.Listener listener;

    private final Handler handler = new Handler();

    @Override
    public IBinder onBind( Intent intent ) {
        // Each bind gets a new ServiceBinder holding this service instance.
        return new ServiceBinder<AudioCacheService>( this );
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public void onCreate() {
        // Identity comparison: a shared AudioCacheMap.EMPTY instance is replaced by a fresh map,
        // just like a null field.
        if ( audioCache == null || audioCache == AudioCacheMap.EMPTY ) {
            audioCache =  new AudioCacheMap();
        }
        // Listen to audio cache events.
        audioCache.setListener( new AudioCache.Listener() {
            @Override
            public void onStatusChanged( String filename, CacheItem.Status new_status ) {
                broadcastStatusChange( filename, new_status );
                // Pass on to the client listener:
                if ( listener != null ) {
                    listener.onStatusChanged( filename, new_status );
                }
            }
        } );
        if ( downloaderReceiver == null ) {
            IntentFilter downloaderFilter = new IntentFilter( "com.sytetor.takatiku.FileDownloader.broadcast.DOWNLOADED" );
            downloaderFilter.addAction( "com.sytetor.takatiku.FileDownloader.broadcast.DOWNLOADING" );
            downloaderFilter.addAction( "com.sytetor.takatiku.FileDownloader.broadcast.CANCELLED" );
            downloaderFilter.addAction( "com.sytetor.takatiku.FileDownloader.broadcast.ERROR" );
            // Broadcasts from this service and its helpers add CATEGORY_DEFAULT, and a filter must
            // list every category an intent carries for the intent to match.
            downloaderFilter.addCategory( Intent.CATEGORY_DEFAULT );
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                registerAppReceiver( downloaderReceiver, downloaderFilter );
            }
        }
        if ( saverReceiver == null ) {
            IntentFilter saverFilter = new IntentFilter( "com.sytetor.takatiku.AudioCacheSaver.broadcast.SAVED" );
            saverFilter.addAction( "com.sytetor.takatiku.AudioCacheSaver.broadcast.CANCELLED" );
            saverFilter.addAction( "com.sytetor.takatiku.AudioCacheSaver.broadcast.ERROR" );
            saverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                registerAppReceiver( saverReceiver, saverFilter );
                // The save markers start idle each time the receiver is registered.
                saving = false;
                savingFileName = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter loaderFilter = new IntentFilter( "com.sytetor.takatiku.AudioCacheLoader.broadcast.LOADED" );
            loaderFilter.addAction( "com.sytetor.takatiku.AudioCacheLoader.broadcast.CANCELLED" );
            loaderFilter.addAction( "com.sytetor.takatiku.AudioCacheLoader.broadcast.ERROR" );
            loaderFilter.addCategory( Intent.CATEGORY_DEFAULT );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                registerAppReceiver( loaderReceiver, loaderFilter );
                // The load markers start idle each time the receiver is registered.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API level 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it; older versions use the two-argument form, which takes no
     * export flag.
     */
    private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter ) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
        }
        else {
            registerReceiver( receiver, filter );
        }
    }

    /**
     * The order is required. The receivers are unregistered first, and savingFileName is reset, so
     * saveCache's duplicate check cannot block the final save. The save is requested while
     * audioCache is still set, because saveCache skips a null cache. Its SAVED result is no longer
     * heard by this instance.
     */
    @Override
    public void onDestroy() {
        if ( downloaderReceiver != null ) {
            unregisterReceiver( downloaderReceiver );
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            unregisterReceiver( saverReceiver );
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            unregisterReceiver( loaderReceiver );
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Make sure the latest cache was saved:
        saveCache( loadedFileName );
        if ( audioCache != null ) {
            audioCache.setListener( null );
        }
        audioCache = null;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind( Intent intent ) {
        return true;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Each action runs synchronously on the thread that delivers the command; the real work is
        // handed off to other services.
        String action = intent.getAction();
        if ( action.equals( "com.sytetor.takatiku.AudioCache.action.START" ) ) {
            // Nothing to do.
        }
        else if ( action.equals( "com.sytetor.takatiku.AudioCache.action.SAVE_CACHE" ) ) {
            // A missing or empty FILENAME falls back to the default cache file name.
            String cache_filename = intent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
            if ( cache_filename == null || cache_filename.length() == 0 ) {
                cache_filename = "com.sytetor.takatiku_cache.dat";
            }
            saveCache( cache_filename );
        }
        else if ( action.equals( "com.sytetor.takatiku.AudioCache.action.LOAD_CACHE" ) ) {
            // A missing or empty FILENAME loads the default cache file.
            final String cache_filename = intent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
            if ( cache_filename == null || cache_filename.length() == 0 ) {
                loadCache( "com.sytetor.takatiku_cache.dat" );
            }
            // For a null or empty name this call stops at loadCache's first check, so only the
            // default load above takes effect.
            loadCache( cache_filename );
        }
        else if ( action.equals( "com.sytetor.takatiku.AudioCache.action.SET_ITEM" ) ) {
        }
        else if ( action.equals( "com.sytetor.takatiku.AudioCache.action.DOWNLOAD" ) ) {
            // Download audio file.
            final String uri = intent.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" );
            // OVERWRITE and AUTOPLAY both default to false when the starting intent leaves them
            // out.
            final boolean overwrite = intent.getBooleanExtra( "com.sytetor.takatiku.extra.OVERWRITE", false );
            final boolean autoplay = intent.getBooleanExtra( "com.sytetor.takatiku.extra.AUTOPLAY", false );
            download( uri, overwrite, autoplay );
        }
        else if ( action.equals( "com.sytetor.takatiku.AudioCache.action.DELETE" ) ) {
            final String from_uri = intent.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" );
            // A null or empty FROM_URI makes deleteCachedFile return false without changes.
            deleteCachedFile( from_uri );
        }
        return START_NOT_STICKY; // Do not restart this service if killed.
    }

    /**
     * To listen to status changes.
     * @param listener handler
     */
    @Override
    public final void setListener( AudioCache.Listener listener ) {
        // Both the onCreate listener and the one attached after a load forward to this field;
        // passing null stops the forwarding, but STATUS_CHANGE broadcasts are still sent.
        this.listener = listener;
    }

    /**
     * Broadcast that a download has started. Extras are set.
     */
    void broadcastDownloading( final String from_uri, final String to_path ) {
        final Intent intent = new Intent();
        // The UI action is different from the FileDownloader action this service listens for, so
        // its own FileDownloaderReceiver never catches this broadcast.
        intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.sytetor.takatiku.extra.FROM_URI", from_uri );
        intent.putExtra( "com.sytetor.takatiku.extra.TO_PATH", to_path );
        sendBroadcast( intent );
    }

    /**
     * Broadcast to ui that download ended. Extras are set.
     */
    void broadcastDownloaded( final String from_uri, final String to_path, final boolean autoplay ) {
        final Intent intent = new Intent();
        intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.sytetor.takatiku.extra.FROM_URI", from_uri );
        intent.putExtra( "com.sytetor.takatiku.extra.TO_PATH", to_path );
        // AUTOPLAY tells the UI whether to start playback once the file is in place.
        intent.putExtra( "com.sytetor.takatiku.extra.AUTOPLAY", autoplay );
        sendBroadcast( intent );
    }

    /**
     * Broadcast to ui that there was an error. Extras are set.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // FILE is sent empty and ERROR_MESSAGE is left out, so receivers cannot tell which file
        // failed.
        intent.putExtra( "com.sytetor.takatiku.extra.FILE", "" );
        sendBroadcast( intent );
    }

    /**
     * Broadcast to ui that there was an error. Extras are set.
     * @param error_message about the problem.
     */
    void broadcastError( String error_message ) {
        final Intent intent = new Intent();
        intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // This form carries the message but no FILE extra.
        intent.putExtra( "com.sytetor.takatiku.extra.ERROR_MESSAGE", error_message );
        sendBroadcast( intent );
    }

    /**
     * Broadcast that the status of a cache item changed.
     */
    final void broadcastStatusChange( final String filename, final CacheItem.Status status ) {
        final Intent intent = new Intent();
        intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is sent as the enum constant's name, so a receiver converts it back with
        // CacheItem.Status.valueOf.
        intent.putExtra( "com.sytetor.takatiku.extra.STATUS", status.name() );
        intent.putExtra( "com.sytetor.takatiku.extra.FILE", filename );
        sendBroadcast( intent );
    }

    /**
     * This and the delegating methods below fall back once onDestroy has set audioCache to null:
     * queries return false, NONE, "" or CacheItem.empty(), and setters do nothing.
     */
    @Override
    public final boolean isTracked( String uri ) {
        return audioCache != null ? audioCache.isTracked( uri ) : false;
    }

    @Override
    public final boolean isCached( String uri ) {
        return  audioCache != null ? audioCache.isCached( uri ) : false;
    }

    @Override
    public final CacheItem.Status getStatus( String uri ) {
        return audioCache != null ? audioCache.getStatus( uri ) : CacheItem.Status.NONE;
    }

    @Override
    public final String getFileName( String key ) {
        return audioCache != null ? audioCache.getFileName( key ) : "";
    }

    @Override
    public final String getTempName( String key ) {
        return audioCache != null ? audioCache.getTempName( key ) : "";
    }

    @Override
    public final String getTargetPath( String key ) {
        return audioCache != null ? audioCache.getTargetPath( key ) : "";
    }

    @Override
    public final String getCachePath() {
        return audioCache != null ? audioCache.getCachePath() : "";
    }

    @Override
    public final void setProgress( String uri, int progress ) {
        if ( audioCache != null ) {
            audioCache.setProgress( uri, progress );
        }
    }

    @Override
    public final void setProgressStatus( String uri, int progress, CacheItem.Status status ) {
        if ( audioCache != null ) {
            audioCache.setProgressStatus( uri, progress, status );
        }
    }

    @Override
    public final void setStatus( String uri, CacheItem.Status status ) {
        if ( audioCache != null ) {
            audioCache.setStatus( uri, status );
        }
    }

    @Override
    public final void setPath( String uri, String path ) {
        if ( audioCache != null ) {
            audioCache.setPath( uri, path );
        }
    }

    @Override
    public final void setDownloaded( String uri, boolean downloaded ) {
        if ( audioCache != null ) {
            audioCache.setDownloaded( uri, downloaded );
        }
    }

    @Override
    public final CacheItem getItem( String uri ) {
        // Returns CacheItem.empty() rather than null when there is no cache.
        return audioCache != null ? audioCache.getItem( uri ) : CacheItem.empty();
    }

    /**
     * Add item to cache and download from uri, or report it as already in cache.
     * Returns false if neither was done.
     */
    public final boolean download( final String uri, final boolean overwrite, final boolean autoplay ) {
        // Returns false for a null or empty uri, when there is no cache, or when the device is
        // offline and the file was not already on disk. For example, with overwrite false, a
        // cached entry whose file is missing falls through to a new download.
        if ( audioCache != null && uri != null && uri.length() > 0 ) {
            // Already in cache?
            if ( !overwrite && audioCache.isCached( uri ) ) {
                final String path = audioCache.getTargetPath( uri );
                File file = new File( path );
                // Already downloaded?
                if ( file.exists() ) {
                    // The status is set to READY before broadcasting ALREADY_IN_CACHE, so clients
                    // see the item as playable.
                    audioCache.setStatus( uri, CacheItem.Status.READY );
                    // Tell the world it's already in cache.
                    final Intent intent = new Intent();
                    intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.ALREADY_IN_CACHE" );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( "com.sytetor.takatiku.extra.FROM_URI", uri );
                    intent.putExtra( "com.sytetor.takatiku.extra.TO_PATH", path );
                    intent.putExtra( "com.sytetor.takatiku.extra.AUTOPLAY", autoplay );
                    sendBroadcast( intent );
                    return true;
                }
            }
            // If online, start downloading:
            if ( NetworkUtils.isOnline() ) {
                // QUEUED is set before the downloader starts; the downloader's broadcasts later
                // move the item to DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR.
                audioCache.setStatus( uri, CacheItem.Status.QUEUED );
                // Creates the cache directory if it is absent; the return value is not checked.
                new File( audioCache.getCachePath() ).mkdirs();
                final String tempname = audioCache.getTempName( uri );
                // The temp name is stored as the item's path, and the target path read next is
                // sent to the downloader as TO_PATH.
                audioCache.setPath( uri, tempname );
                final String to_path = audioCache.getTargetPath( uri );
                Intent intent = new Intent( this, FileDownloader.class );
                intent.putExtra( "com.sytetor.takatiku.extra.FROM_URI", uri );
                intent.putExtra( "com.sytetor.takatiku.extra.TO_PATH", to_path );
                intent.putExtra( "com.sytetor.takatiku.extra.ACCEPT_HEADER", "audio/*" );
                intent.putExtra( "com.sytetor.takatiku.extra.AUTOPLAY", autoplay );
                // The caller's overwrite flag only decides whether the already-cached shortcut is
                // skipped; the downloader itself is always told not to overwrite.
                intent.putExtra( "com.sytetor.takatiku.extra.OVERWRITE", false );
                ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add( "text/html" );
                intent.putStringArrayListExtra( "com.sytetor.takatiku.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types );
                // The download runs asynchronously in FileDownloader; true means the request was
                // sent, not that the file arrived.
                startService( intent );
                return true;
            }
        }
        return false;
    }

    /**
     * Delete the downloaded file of a cached item; an existing file is deleted in the background.
     * @param from_uri is cache key
     */
    public final boolean deleteCachedFile( final String from_uri ) {
        // Returns false for a null or empty key, or with no cache.
        if ( audioCache != null && from_uri != null && from_uri.length() > 0 ) {
            // Returns true for any cached uri, including one with an empty target path, in which
            // case nothing is deleted or updated.
            if ( audioCache.isCached( from_uri ) ) {
                final String path = audioCache.getTargetPath( from_uri );
                if ( path != null && path.length() > 0 ) {
                    File file = new File( path );
                    if ( file.exists() ) {
                        // The delete runs off the calling thread, and the outcome is handled in
                        // this callback after the method has already returned true.
                        final FileDeleteTask deleteTask = new FileDeleteTask( new FileDeleteTask.Callback() {
                            @Override
                            public void onResult( boolean result ) {
                                if ( result ) {
                                    // After a successful delete the entry stays tracked, not
                                    // downloaded, with status READY; the service's own setters
                                    // do nothing once onDestroy has dropped the cache.
                                    setDownloaded( from_uri, false );
                                    setStatus( from_uri, CacheItem.Status.READY );
                                    final Intent intent = new Intent();
                                    intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.DELETED" );
                                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                                    intent.putExtra( "com.sytetor.takatiku.extra.FROM_URI", from_uri );
                                    intent.putExtra( "com.sytetor.takatiku.extra.TO_PATH", path );
                                    sendBroadcast( intent );
                                } else {
                                    // On failure, the localized message names the path, and FILE
                                    // carries the uri so the UI can match the error to its item.
                                    final String message = getString( R.string.unable_to_delete_file, path );
                                    final Intent intent = new Intent();
                                    intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.ERROR" );
                                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                                    intent.putExtra( "com.sytetor.takatiku.extra.ERROR_MESSAGE", message );
                                    intent.putExtra( "com.sytetor.takatiku.extra.FILE", from_uri );
                                    sendBroadcast( intent );
                                }
                            }
                        } );
                        deleteTask.execute( path );
                    } else {
                        // With no file on disk the entry is updated at once to the same state a
                        // successful delete leaves, but no DELETED broadcast is sent.
                        audioCache.setDownloaded( from_uri, false );
                        audioCache.setStatus( from_uri, CacheItem.Status.READY );
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Broadcast that saving or loading the cache was cancelled. Extras are set.
     */
    final void broadcastCancelled( final String filename ) {
        // Both saver and loader cancellations use this one action, so receivers cannot tell them
        // apart from the action alone.
        final Intent intent = new Intent();
        intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.sytetor.takatiku.extra.FILENAME", filename );
        sendBroadcast( intent );
    }

    /**
     * Skipped for a null or empty name, with no cache, or when the same name is already being
     * saved. Asking for b.dat while a.dat is saving replaces savingFileName, so a.dat's later
     * result is ignored.
     */
    final void saveCache( String filename ) {
        if ( filename != null && filename.length() > 0 && audioCache != null && !filename.equals( savingFileName ) ) {
            // Not already saving this file.
            Intent intent = new Intent( this, AudioCacheSaver.class );
            // The cast requires audioCache to be an AudioCacheMap; any other AudioCache
            // implementation throws ClassCastException here.
            intent.putExtra( "com.sytetor.takatiku.extra.AUDIO_CACHE", (AudioCacheMap) audioCache );
            intent.putExtra( "com.sytetor.takatiku.extra.FILENAME", filename );
            saving = true;
            savingFileName = filename;
            startService( intent );
        }
    }

    /**
     * Skipped for a null or empty name, with no cache, or when the same name is already loading.
     * During a save only the latest name waits: loadCache("x") then loadCache("y") leaves only y
     * to run once the save ends.
     */
    final void loadCache( String filename ) {
        if ( filename != null && filename.length() > 0 && audioCache != null && !filename.equals( loadingFileName ) ) {
            if ( saving ) {
                // A load asked for while a save is in flight waits for the save's result.
                pendingLoadName = filename;
                return;
            }
            // Not already loading this file.
            Intent intent = new Intent( this, AudioCacheLoader.class );
            intent.putExtra( "com.sytetor.takatiku.extra.FILENAME", filename );
            loading = true;
            loadingFileName = filename;
            startService( intent );
            // The load has now started, so it is no longer pending.
            if ( filename.equals( pendingLoadName ) ) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Broadcast to ui that the cache was saved.
     */
    void broadcastSaved( final String filename ) {
        // Sent by the saver receiver only when the SAVED result matches the file being saved.
        final Intent intent = new Intent();
        intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.sytetor.takatiku.extra.FILENAME", filename );
        sendBroadcast( intent );
    }

    /**
     * Broadcast to ui that a cache was loaded.
     */
    void broadcastLoaded( final String filename ) {
        // Sent by the loader receiver after the loaded cache has replaced the old one.
        final Intent intent = new Intent();
        intent.setAction( "com.sytetor.takatiku.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.sytetor.takatiku.extra.FILENAME", filename );
        sendBroadcast( intent );
    }
}
