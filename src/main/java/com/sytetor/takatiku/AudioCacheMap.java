/*
 * Keeps the cache in memory as a HashMap from uri to CacheItem, and crosses process boundaries as
 * a Parcelable that carries only that map. Reads and the plain setters go through getItem, which
 * never returns null. Only setStatus and setProgressStatus create entries, through track. The one
 * Listener hears of a status only when it really differs. An entry's file is derived rather than
 * stored: the cache folder plus the item's name.
 */
package com.sytetor.takatiku;

import android.app.ActivityThread;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * Cached audio files. Key is the audio file uri. The first status set on an uri starts tracking
 * it; its file lies in getCachePath() under the name set with setPath.
 */
public class AudioCacheMap implements AudioCache, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    HashMap<String, CacheItem> items = new HashMap<>();
    private AudioCache.Listener listener;

    public AudioCacheMap() {
    }

    @Override
    public boolean isTracked( String uri ) {
        return items.containsKey( uri );
    }

    @Override
    public boolean isCached( String uri ) {
        // An untracked uri answers false, since getItem gives it a fresh item whose flag is false.
        return getItem( uri ).downloaded;
    }

    @Override
    public CacheItem.Status getStatus( String uri ) {
        return getItem( uri ).status;
    }

    @Override
    public String getFileName( String key ) {
        return getItem( key ).path;
    }

    /**
     * A new name on each call, so a download never lands on a file of the cache.
     */
    @Override
    public String getTempName( String key ) {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getTargetPath( String key ) {
        final String name = getFileName( key );
        // An empty name gives an empty path instead of the bare folder: an untracked uri gives "",
        // while the name "a" gives the cache folder plus "/a".
        return name.length() > 0 ? new File( getCachePath(), name ).getPath() : "";
    }

    /**
     * The folder "audio" in the app's cache directory.
     */
    @Override
    public String getCachePath() {
        return new File( ActivityThread.currentApplication().getCacheDir(), "audio" ).getPath();
    }

    /**
     * For an uri that is not tracked, getItem hands out a new empty item, so the setters of
     * progress, path and downloaded change nothing.
     */
    @Override
    public void setProgress( String uri, int progress ) {
        getItem( uri ).progress = progress;
    }

    @Override
    public void setProgressStatus( String uri, int progress, CacheItem.Status status ) {
        // Progress is stored before the status, so a listener called from setStatus that reads the
        // item already sees the new progress.
        track( uri ).progress = progress;
        setStatus( uri, status );
    }

    @Override
    public void setStatus( String uri, CacheItem.Status status ) {
        final CacheItem item = track( uri );
        // Setting the current status again changes nothing and tells nobody; for example, QUEUED
        // set twice calls the listener once.
        if ( item.status != status ) {
            item.status = status;
            if ( listener != null ) {
                listener.onStatusChanged( uri, status );
            }
        }
    }

    @Override
    public void setPath( String uri, String path ) {
        getItem( uri ).path = path;
    }

    @Override
    public void setDownloaded( String uri, boolean downloaded ) {
        getItem( uri ).downloaded = downloaded;
    }

    @Override
    public CacheItem getItem( String uri ) {
        final CacheItem item = items.get( uri );
        // A new item comes back on every call, so changes made to it are dropped and never reach
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener( AudioCache.Listener listener ) {
        this.listener = listener;
    }

    private CacheItem track( String uri ) {
        // Creates the entry on first use; later calls return the entry already held, with its
        // fields kept.
        if ( !isTracked( uri ) ) {
            items.put( uri, new CacheItem() );
        }
        return items.get( uri );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags ) {
        // Only the items travel and the listener does not, so a map rebuilt by CREATOR has no
        // listener until setListener is called.
        dest.writeSerializable( items );
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel( Parcel source ) {
            final AudioCacheMap map = new AudioCacheMap();
            map.items = (HashMap<String, CacheItem>) source.readSerializable();
            return map;
        }

        @Override
        public AudioCacheMap[] newArray( int size ) {
            return new AudioCacheMap[ size ];
        }
    };
}
