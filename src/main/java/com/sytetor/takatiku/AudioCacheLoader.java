/*
 * Loads a saved cache map on the IntentService worker thread. It opens the private app file named
 * by FILENAME, reads one serialized HashMap into a new AudioCacheMap and broadcasts it. Success
 * and failure each end in one broadcast that carries FILENAME back, so a receiver can match it to
 * its request.
 */
package com.sytetor.takatiku;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the app's file FILENAME, as AudioCacheSaver writes it, off the main thread and broadcasts
 * LOADED with the map in AUDIO_CACHE, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super( "AudioCacheLoader" );
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent( Intent intent ) {
        final String filename = intent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
        final Intent result = new Intent( "com.sytetor.takatiku.AudioCacheLoader.broadcast.LOADED" );
        try ( ObjectInputStream in = new ObjectInputStream( openFileInput( filename ) ) ) {
            final AudioCacheMap cache = new AudioCacheMap();
            // The cast is unchecked, and a file holding another class throws ClassCastException
            // here, which the catch turns into ERROR just like a missing file.
            cache.items = (HashMap<String, CacheItem>) in.readObject();
            result.putExtra( "com.sytetor.takatiku.extra.AUDIO_CACHE", cache );
        }
        catch ( Exception e ) {
            result.setAction( "com.sytetor.takatiku.AudioCacheLoader.broadcast.ERROR" );
        }
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.sytetor.takatiku.extra.FILENAME", filename );
        sendBroadcast( result );
    }
}
