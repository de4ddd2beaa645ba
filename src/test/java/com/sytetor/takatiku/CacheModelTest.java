/*
 * Checks the cache model through the service: the setters and getters a bound client uses, and how
 * status changes reach both a broadcast and the listener.
 */
package com.sytetor.takatiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheModelTest
{
    final Host host = new Host();

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAndReadsAnUri() {
        // The binder from onBind is cast to ServiceBinder, and the service it carries is called as
        // a plain object.
        final AudioCacheService client = ( (ServiceBinder<AudioCacheService>) host.service.onBind( new Intent() ) ).getService();
        final String uri = "http://127.0.0.1/a.mp3";
        // An uri that is not held answers neutrally, and only a status starts tracking it.
        client.setPath( uri, "a" );
        assertFalse( client.isTracked( uri ) );
        assertEquals( CacheItem.Status.NONE, client.getStatus( uri ) );
        assertEquals( "", client.getTargetPath( uri ) );
        // The first status creates the entry, and from here on the plain setters take effect.
        client.setProgressStatus( uri, 10, CacheItem.Status.DOWNLOADING );
        client.setProgress( uri, 50 );
        client.setPath( uri, "a" );
        // A path alone does not make the uri cached; only the downloaded flag does.
        assertFalse( client.isCached( uri ) );
        client.setDownloaded( uri, true );
        final CacheItem item = client.getItem( uri );
        assertEquals( CacheItem.Status.DOWNLOADING, item.status );
        assertEquals( 50, item.progress );
        assertTrue( item.downloaded );
        assertTrue( client.isTracked( uri ) );
        assertTrue( client.isCached( uri ) );
        // The target path joins the cache folder and the stored name "a".
        assertEquals( new File( client.getCachePath(), "a" ).getPath(), client.getTargetPath( uri ) );
    }

    @Test
    public void newStatusIsBroadcastAndToldToTheListener() throws Exception {
        final List<String> told = new ArrayList<>();
        host.service.setListener( ( filename, status ) -> told.add( filename + " " + status ) );
        host.service.setStatus( "u", CacheItem.Status.QUEUED );
        // The same status again is not a change, so the listener's list below holds one entry.
        host.service.setStatus( "u", CacheItem.Status.QUEUED );
        // run from 0 returns the first STATUS_CHANGE received, which carries the status name in
        // STATUS and the uri in FILE.
        final Intent change = host.run( 0, "com.sytetor.takatiku.AudioCache.broadcast.STATUS_CHANGE" );
        assertEquals( "QUEUED", change.getStringExtra( "com.sytetor.takatiku.extra.STATUS" ) );
        assertEquals( "u", change.getStringExtra( "com.sytetor.takatiku.extra.FILE" ) );
        assertEquals( List.of( "u QUEUED" ), told );
    }
}
