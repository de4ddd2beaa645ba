/*
 * Checks SAVE_CACHE and LOAD_CACHE. A save writes the named or default file under the app's files
 * folder, and a new service loads it with every entry intact. A missing file gives ERROR and
 * leaves the cache as it was. Destroying a service saves back to the file it loaded, and a load
 * asked for while a save runs waits for that save.
 */
package com.sytetor.takatiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest
{
    final Host host = new Host();

    static Intent save( String filename ) {
        return Host.action( "SAVE_CACHE" ).putExtra( "com.sytetor.takatiku.extra.FILENAME", filename );
    }

    static Intent load( String filename ) {
        return Host.action( "LOAD_CACHE" ).putExtra( "com.sytetor.takatiku.extra.FILENAME", filename );
    }

    /**
     * A new service, as after a restart, that has loaded the file.
     */
    static Host loaded( String filename ) throws Exception {
        // A second Host builds a second service on the same application, so it sees the same files
        // folder.
        final Host next = new Host();
        final Intent result = next.send( load( filename ), "com.sytetor.takatiku.AudioCache.broadcast.LOADED" );
        // The loader sends the file name back, so the result can be matched to the request.
        assertEquals( filename, result.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" ) );
        return next;
    }

    @Test
    public void saveWritesTheNamedOrTheDefaultFile() throws Exception {
        host.service.setStatus( "u", CacheItem.Status.READY );
        // The empty name selects the default file named below.
        for ( String filename : new String[] { "mine.dat", "" } ) {
            final Intent saved = host.send( save( filename ), "com.sytetor.takatiku.AudioCache.broadcast.SAVED" );
            final String written = saved.getStringExtra( "com.sytetor.takatiku.extra.FILENAME" );
            assertEquals( filename.isEmpty() ? "com.sytetor.takatiku_cache.dat" : filename, written );
            // Saves land in the app's files folder, where openFileOutput puts them.
            assertTrue( new File( host.application.getFilesDir(), written ).exists() );
        }
    }

    @Test
    public void loadInANewServiceAnswersForEachSavedUri() throws Exception {
        host.service.setProgressStatus( "a", 40, CacheItem.Status.DOWNLOADED );
        host.service.setPath( "a", "fa" );
        host.service.setDownloaded( "a", true );
        // b is tracked only by its status, so its path stays empty and it is not cached.
        host.service.setStatus( "b", CacheItem.Status.ERROR );
        host.send( save( "c.dat" ), "com.sytetor.takatiku.AudioCache.broadcast.SAVED" );
        final Host next = loaded( "c.dat" );
        assertTrue( next.service.isCached( "a" ) );
        assertEquals( 40, next.service.getItem( "a" ).progress );
        // The same stored name and the same cache folder give the same path in both services.
        assertEquals( host.service.getTargetPath( "a" ), next.service.getTargetPath( "a" ) );
        assertEquals( CacheItem.Status.ERROR, next.service.getStatus( "b" ) );
        assertFalse( next.service.isCached( "b" ) );
        final int from = next.received.size();
        // A loaded service still broadcasts its status changes.
        next.service.setStatus( "b", CacheItem.Status.QUEUED );
        assertEquals( "b", next.run( from, "com.sytetor.takatiku.AudioCache.broadcast.STATUS_CHANGE" ).getStringExtra( "com.sytetor.takatiku.extra.FILE" ) );
    }

    @Test
    public void loadOfAMissingFileIsAnErrorAndKeepsTheCache() throws Exception {
        host.service.setStatus( "u", CacheItem.Status.READY );
        // Waiting for both actions makes a wrong LOADED show up as a failure here rather than as a
        // timeout.
        assertTrue( host.send( load( "none.dat" ), "com.sytetor.takatiku.AudioCache.broadcast.ERROR", "com.sytetor.takatiku.AudioCache.broadcast.LOADED" ).getAction().endsWith( "ERROR" ) );
        assertEquals( CacheItem.Status.READY, host.service.getStatus( "u" ) );
    }

    @Test
    public void stopAfterALoadSavesBackToThatFile() throws Exception {
        // Gives c.dat some content to load.
        host.send( save( "c.dat" ), "com.sytetor.takatiku.AudioCache.broadcast.SAVED" );
        final Host next = loaded( "c.dat" );
        next.service.setStatus( "new", CacheItem.Status.READY );
        // Destroying the service is expected to start a save on its own, with no request.
        next.controller.destroy();
        // The saver's own broadcast is awaited, since Host's filter receives it.
        assertEquals( "c.dat", next.run( 0, "com.sytetor.takatiku.AudioCacheSaver.broadcast.SAVED" ).getStringExtra( "com.sytetor.takatiku.extra.FILENAME" ) );
        assertTrue( loaded( "c.dat" ).service.isTracked( "new" ) );
    }

    @Test
    public void loadAskedDuringASaveStartsOnceSaved() throws Exception {
        // Starting the service directly, without run, leaves the queued service starts unhandled,
        // so their order can be inspected.
        host.controller.withIntent( save( "c.dat" ) ).startCommand( 0, 1 );
        host.controller.withIntent( load( "c.dat" ) ).startCommand( 0, 2 );
        final Intent saver = shadowOf( host.application ).getNextStartedService();
        assertEquals( AudioCacheSaver.class.getName(), saver.getComponent().getClassName() );
        // No loader has been started yet: the load waits for the save to finish.
        assertNull( shadowOf( host.application ).getNextStartedService() );
        host.application.startService( saver );
        // Once the saver reports, the load follows and is awaited.
        assertNotNull( host.run( 0, "com.sytetor.takatiku.AudioCache.broadcast.LOADED" ) );
    }
}
