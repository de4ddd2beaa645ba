/*
 * Drives AudioCacheService through a sequence of actions read from the "start" system property,
 * one intent per action. Words are grouped into an action plus its arguments, the arguments become
 * extras, and Host.send is given the intent with the result broadcast actions for that action. The
 * printed counter is an index into host.received, so each print call only shows broadcasts that
 * arrived since the previous call. After the loop the service is destroyed, and the saver's
 * results are handled only if a cache file name was loaded.
 */
package com.sytetor.takatiku;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start example, outside the normal test run: what an app and Android do. It starts
 * AudioCacheService with each action of the property "start", in order ("START",
 * "DOWNLOAD uri [overwrite] [autoplay]", "DELETE uri", "SAVE_CACHE [name]", "LOAD_CACHE [name]"),
 * waits for each action's result, prints each AudioCache broadcast that an app receives, and last
 * stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    /**
     * Any word in this list starts a new action, which ends the previous action's arguments.
     */
    static final List<String> ACTIONS = List.of( "START", "DOWNLOAD", "DELETE", "SAVE_CACHE", "LOAD_CACHE" );
    final Host host = new Host();
    int printed;

    @Test
    public void start() throws Exception {
        // For example, "DOWNLOAD a true DELETE b" splits into five words.
        final String[] words = System.getProperty( "start", "START" ).trim().split( "\\s+" );
        for ( int i = 0; i < words.length; ) {
            final String action = words[ i++ ];
            final List<String> args = new ArrayList<>();
            // On that example, the first pass takes action DOWNLOAD with args [a, true] and stops
            // at DELETE.
            while ( i < words.length && !ACTIONS.contains( words[ i ] ) ) {
                args.add( words[ i++ ] );
            }
            // Pads missing arguments, so "DOWNLOAD a" becomes [a, "", ""] and both flags parse ""
            // as false.
            args.add( "" );
            args.add( "" );
            final Intent intent = Host.action( action );
            final String result = "com.sytetor.takatiku.AudioCache.broadcast.";
            String[] until = {};
            if ( action.equals( "DOWNLOAD" ) || action.equals( "DELETE" ) ) {
                intent.putExtra( "com.sytetor.takatiku.extra.FROM_URI", args.get( 0 ) );
                intent.putExtra( "com.sytetor.takatiku.extra.OVERWRITE", Boolean.parseBoolean( args.get( 1 ) ) );
                intent.putExtra( "com.sytetor.takatiku.extra.AUTOPLAY", Boolean.parseBoolean( args.get( 2 ) ) );
                until = new String[] { result + "DOWNLOADED", result + "ALREADY_IN_CACHE", result + "DELETED", result + "ERROR" };
            }
            else if ( action.endsWith( "_CACHE" ) ) {
                intent.putExtra( "com.sytetor.takatiku.extra.FILENAME", args.get( 0 ) );
                until = new String[] { result + "SAVED", result + "LOADED", result + "CANCELLED", result + "ERROR" };
            }
            host.send( intent, until );
            print();
        }
        // Read before destroy; a non-empty loadedFileName decides whether the saver's results are
        // awaited.
        final boolean saves = host.service.loadedFileName.length() > 0;
        host.controller.destroy();
        if ( saves ) {
            host.run( printed, "com.sytetor.takatiku.AudioCacheSaver.broadcast.SAVED", "com.sytetor.takatiku.AudioCacheSaver.broadcast.ERROR" );
        }
        print();
    }

    void print() {
        for ( Intent intent : host.received.subList( printed, host.received.size() ) ) {
            // AudioCacheSaver broadcasts do not match this prefix, so they are never printed.
            if ( intent.getAction().startsWith( "com.sytetor.takatiku.AudioCache.broadcast." ) ) {
                final StringBuilder line = new StringBuilder( intent.getAction() );
                final Bundle extras = intent.getExtras();
                for ( String key : extras.keySet() ) {
                    line.append( ' ' ).append( key ).append( '=' ).append( extras.get( key ) );
                }
                System.out.println( line );
            }
        }
        // Moves past every received intent, including the skipped ones.
        printed = host.received.size();
    }
}
