/*
 * Checks DOWNLOAD against a local HTTP server. A new uri is fetched into the cache, and its status
 * and AUTOPLAY are carried through. A cached uri is answered from the cache unless OVERWRITE is
 * set. An HTML page or an error status ends in ERROR with no file left behind.
 */
package com.sytetor.takatiku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * Every path answers with these four bytes, whatever its status.
     */
    static final byte[] SONG = { 1, 2, 3, 4 };
    final Host host = new Host();
    final HttpServer server;

    public DownloadTest() throws Exception {
        // Port 0 lets the system pick a free port, which uri reads back from the server.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.createContext( "/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // /page answers as HTML with a charset parameter, and every other path answers as
            // audio/mpeg.
            exchange.getResponseHeaders().add( "Content-Type", path.equals( "/page" ) ? "text/html; charset=utf-8" : "audio/mpeg" );
            // /missing gets 404 but still sends the body, so only the status can make it fail.
            exchange.sendResponseHeaders( path.equals( "/missing" ) ? 404 : 200, SONG.length );
            exchange.getResponseBody().write( SONG );
            exchange.close();
        } );
        server.start();
    }

    @After
    public void stop() {
        // Stops at once, freeing the port for the next test.
        server.stop( 0 );
    }

    String uri( String path ) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    Intent download( String uri, boolean overwrite, String... until ) throws Exception {
        final Intent intent = Host.action( "DOWNLOAD" ).putExtra( "com.sytetor.takatiku.extra.FROM_URI", uri );
        // AUTOPLAY is always true, so the tests can check that it is passed back.
        intent.putExtra( "com.sytetor.takatiku.extra.OVERWRITE", overwrite ).putExtra( "com.sytetor.takatiku.extra.AUTOPLAY", true );
        return host.send( intent, until );
    }

    @Test
    public void newUriIsDownloaded() throws Exception {
        final String uri = uri( "/song.mp3" );
        // Waiting for ERROR too makes a failed download return at once rather than after the
        // ten-second limit; the assertions below then tell which action came.
        final Intent done = download( uri, false, "com.sytetor.takatiku.AudioCache.broadcast.DOWNLOADED", "com.sytetor.takatiku.AudioCache.broadcast.ERROR" );
        // The start was announced as well.
        assertTrue( host.received.stream().anyMatch( intent -> intent.getAction().equals( "com.sytetor.takatiku.AudioCache.broadcast.DOWNLOADING" ) ) );
        assertEquals( "com.sytetor.takatiku.AudioCache.broadcast.DOWNLOADED", done.getAction() );
        assertEquals( uri, done.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" ) );
        assertTrue( done.getBooleanExtra( "com.sytetor.takatiku.extra.AUTOPLAY", false ) );
        final String path = done.getStringExtra( "com.sytetor.takatiku.extra.TO_PATH" );
        assertArrayEquals( SONG, Files.readAllBytes( new File( path ).toPath() ) );
        assertTrue( host.service.isCached( uri ) );
        assertEquals( CacheItem.Status.DOWNLOADED, host.service.getStatus( uri ) );
        // An empty uri is refused, and no service is started for it.
        assertFalse( host.service.download( "", false, false ) );
        assertNull( shadowOf( host.application ).getNextStartedService() );
    }

    @Test
    public void downloadedUriIsDownloadedAgainOnlyWithOverwrite() throws Exception {
        final String uri = uri( "/song.mp3" );
        final String path = download( uri, false, "com.sytetor.takatiku.AudioCache.broadcast.DOWNLOADED" ).getStringExtra( "com.sytetor.takatiku.extra.TO_PATH" );
        // Without OVERWRITE, a cached uri starts no download and is answered with its existing
        // path, and its status becomes READY.
        final Intent already = download( uri, false, "com.sytetor.takatiku.AudioCache.broadcast.ALREADY_IN_CACHE" );
        assertNull( shadowOf( host.application ).getNextStartedService() );
        assertEquals( uri, already.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" ) );
        assertEquals( path, already.getStringExtra( "com.sytetor.takatiku.extra.TO_PATH" ) );
        assertTrue( already.getBooleanExtra( "com.sytetor.takatiku.extra.AUTOPLAY", false ) );
        assertEquals( CacheItem.Status.READY, host.service.getStatus( uri ) );
        final Intent again = download( uri, true, "com.sytetor.takatiku.AudioCache.broadcast.DOWNLOADED" );
        // With OVERWRITE, the file is downloaded again under a different path.
        assertNotEquals( path, again.getStringExtra( "com.sytetor.takatiku.extra.TO_PATH" ) );
    }

    @Test
    public void htmlOrAnErrorStatusIsAnError() throws Exception {
        for ( String page : new String[] { "/page", "/missing" } ) {
            final String uri = uri( page );
            final Intent error = download( uri, false, "com.sytetor.takatiku.AudioCache.broadcast.ERROR" );
            final String message = error.getStringExtra( "com.sytetor.takatiku.extra.ERROR_MESSAGE" );
            // The message shows in the failure report; the HTML page fails on its type and
            // /missing fails on its code.
            assertTrue( message, message.contains( page.equals( "/page" ) ? "text/html" : "404" ) );
            assertEquals( CacheItem.Status.ERROR, host.service.getStatus( uri ) );
            // The failed download leaves no file at the entry's target path.
            assertFalse( new File( host.service.getTargetPath( uri ) ).exists() );
        }
    }
}
