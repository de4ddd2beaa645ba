/*
 * Persists a cache map on the IntentService worker thread by serializing its item HashMap into a
 * private app file, the form AudioCacheLoader reads back. Each request ends in exactly one
 * broadcast, SAVED or ERROR, that carries FILENAME.
 */
package com.sytetor.takatiku;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectOutputStream;

/**
 * Writes AUDIO_CACHE to the app's file FILENAME off the main thread and broadcasts SAVED, or
 * ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super( "AudioCacheSaver" );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        final String filename = intent.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
        final AudioCacheMap cache = intent.getParcelableExtra( "com.sytetor.takatiku.extra.AUDIO_CACHE" );
        final Intent result = new Intent( "com.sytetor.takatiku.AudioCacheSaver.broadcast.SAVED" );
        // MODE_PRIVATE truncates an existing file, so each save replaces the previous content.
        try ( ObjectOutputStream out = new ObjectOutputStream( openFileOutput( filename, MODE_PRIVATE ) ) ) {
            out.writeObject( cache.items );
        }
        catch ( Exception e ) {
            // Every exception lands here, including a missing AUDIO_CACHE extra, whose null map
            // fails on cache.items.
            result.setAction( "com.sytetor.takatiku.AudioCacheSaver.broadcast.ERROR" );
        }
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.sytetor.takatiku.extra.FILENAME", filename );
        sendBroadcast( result );
    }
}
