/*
 * Drives the services of a test by hand. send starts the cache service with an intent. run drains
 * every service start queued with the shadow application, routing cache service starts to one
 * shared controller and building a fresh service for each other class. It idles the main looper so
 * broadcasts arrive, records each received broadcast in received, and polls until an awaited
 * action shows up or time runs out.
 */
package com.sytetor.takatiku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays Android's part for the tests and the start example under Robolectric: it creates one
 * AudioCacheService, starts each service that was started with startService, delivers broadcasts
 * and keeps those that an app receives.
 */
public class Host extends BroadcastReceiver
{
    final Application application = RuntimeEnvironment.getApplication();
    /**
     * create runs onCreate once, and every later start of AudioCacheService goes to this same
     * instance, so its cache state carries across starts.
     */
    final ServiceController<AudioCacheService> controller = Robolectric.buildService( AudioCacheService.class ).create();
    final AudioCacheService service = controller.get();
    final List<Intent> received = new ArrayList<>();
    /**
     * Each start gets a new id, counting up from 1.
     */
    private int startId;

    public Host() {
        // The saver's own SAVED and ERROR are received too, so a test can wait for a save that the
        // service starts by itself.
        final IntentFilter filter = new IntentFilter( "com.sytetor.takatiku.AudioCacheSaver.broadcast.SAVED" );
        filter.addAction( "com.sytetor.takatiku.AudioCacheSaver.broadcast.ERROR" );
        for ( String action : new String[] { "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED" } ) {
            filter.addAction( "com.sytetor.takatiku.AudioCache.broadcast." + action );
        }
        // The filter must list the default category, because the loader, saver and downloader add
        // it to their broadcasts.
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        application.registerReceiver( this, filter, Context.RECEIVER_NOT_EXPORTED );
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        received.add( intent );
    }

    static Intent action( String action ) {
        return new Intent( RuntimeEnvironment.getApplication(), AudioCacheService.class ).setAction( "com.sytetor.takatiku.AudioCache.action." + action );
    }

    /**
     * Starts the service with the intent as an app does, then runs until one of the actions is
     * received.
     */
    Intent send( Intent intent, String... until ) throws Exception {
        final int from = received.size();
        application.startService( intent );
        return run( from, until );
    }

    /**
     * Creates and starts each started service and delivers broadcasts until one of the actions is
     * received after the first "from" broadcasts, or ten seconds pass; gives that broadcast, or null.
     */
    @SuppressWarnings("unchecked")
    Intent run( int from, String... until ) throws Exception {
        final long end = System.currentTimeMillis() + 10000;
        do {
            for ( Intent started; ( started = shadowOf( application ).getNextStartedService() ) != null; ) {
                final Class<?> type = Class.forName( started.getComponent().getClassName() );
                if ( type == AudioCacheService.class ) {
                    // Goes to the single shared service, so state set directly on host.service is
                    // what the service sees here.
                    controller.withIntent( started ).startCommand( 0, ++startId );
                }
                else {
                    // Other services, such as the downloader, the saver and the loader, are
                    // created fresh for each start.
                    Robolectric.buildService( (Class<Service>) type, started ).create().startCommand( 0, ++startId );
                }
            }
            // Runs the tasks and broadcasts posted to the main thread, including the results of
            // background work.
            shadowOf( Looper.getMainLooper() ).idle();
            for ( Intent intent : received.subList( from, received.size() ) ) {
                if ( Arrays.asList( until ).contains( intent.getAction() ) ) {
                    return intent;
                }
            }
            // Gives background work time between passes.
            Thread.sleep( 10 );
        }
        while ( until.length > 0 && System.currentTimeMillis() < end );
        return null;
    }
}
