/*
 * Declares the cache that tracks downloads by uri: each uri maps to one item with a status, a
 * progress, a file name and a downloaded flag, and a Listener is told of status changes. The key
 * taken by the name and path methods is that same uri.
 */
package com.sytetor.takatiku;

/**
 * A cache of audio files downloaded from uris. Key is the audio file uri.
 */
public interface AudioCache
{
    /**
     * Told of each new status of a cached uri.
     */
    interface Listener
    {
        void onStatusChanged( String filename, CacheItem.Status new_status );
    }

    boolean isTracked( String uri );

    boolean isCached( String uri );

    CacheItem.Status getStatus( String uri );

    String getFileName( String key );

    String getTempName( String key );

    String getTargetPath( String key );

    String getCachePath();

    void setProgress( String uri, int progress );

    void setProgressStatus( String uri, int progress, CacheItem.Status status );

    void setStatus( String uri, CacheItem.Status status );

    void setPath( String uri, String path );

    void setDownloaded( String uri, boolean downloaded );

    CacheItem getItem( String uri );

    void setListener( AudioCache.Listener listener );
}
