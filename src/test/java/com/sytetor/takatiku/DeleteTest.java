/*
 * Checks DELETE on the service. A cached file is removed off the main thread and its entry reset
 * to READY. A file already gone is reset at once. A file that cannot be removed gives ERROR and
 * keeps the entry, and a delete still reports after the service is destroyed.
 */
package com.sytetor.takatiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest
{
    final Host host = new Host();
    final String uri = "http://127.0.0.1/a.mp3";

    /**
     * The uri as after its download, its file made by the given step; gives that file.
     */
    File downloaded( boolean folder ) throws Exception {
        // The status creates the entry, so the path and flag that follow are kept.
        host.service.setStatus( uri, CacheItem.Status.DOWNLOADED );
        host.service.setPath( uri, "a" );
        host.service.setDownloaded( uri, true );
        final File file = new File( host.service.getTargetPath( uri ) );
        // For a folder this makes a child folder, leaving a folder that is not empty and that
        // File.delete cannot remove; otherwise it makes the parent folders and an empty file.
        assertTrue( folder ? new File( file, "inner" ).mkdirs() : file.getParentFile().mkdirs() && file.createNewFile() );
        return file;
    }

    Intent delete( String... until ) throws Exception {
        // With no actions to wait for, send makes a single pass over started services and the main
        // looper.
        return host.send( Host.action( "DELETE" ).putExtra( "com.sytetor.takatiku.extra.FROM_URI", uri ), until );
    }

    @Test
    public void fileOfACachedUriIsDeleted() throws Exception {
        // An untracked uri has nothing to delete.
        assertFalse( host.service.deleteCachedFile( uri ) );
        final File file = downloaded( false );
        // Deleting a file of this device needs no network.
        shadowOf( (ConnectivityManager) host.application.getSystemService( Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
        final Intent deleted = delete( "com.sytetor.takatiku.AudioCache.broadcast.DELETED" );
        assertEquals( uri, deleted.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" ) );
        assertEquals( file.getPath(), deleted.getStringExtra( "com.sytetor.takatiku.extra.TO_PATH" ) );
        assertFalse( file.exists() );
        // The entry stays; only its flag and its status change.
        assertTrue( host.service.isTracked( uri ) );
        assertFalse( host.service.isCached( uri ) );
        assertEquals( CacheItem.Status.READY, host.service.getStatus( uri ) );
        // A file already gone: the entry is reset at once, with no broadcast of its own.
        host.service.setStatus( uri, CacheItem.Status.DOWNLOADED );
        host.service.setDownloaded( uri, true );
        // Broadcasts from before this point are left out of the check below.
        final int from = host.received.size();
        delete();
        assertFalse( host.service.isCached( uri ) );
        assertEquals( CacheItem.Status.READY, host.service.getStatus( uri ) );
        // allMatch also holds on an empty list, so this only rules out any other action.
        assertTrue( host.received.subList( from, host.received.size() ).stream().allMatch( intent -> intent.getAction().equals( "com.sytetor.takatiku.AudioCache.broadcast.STATUS_CHANGE" ) ) );
        // An empty uri is refused as well.
        assertFalse( host.service.deleteCachedFile( "" ) );
    }

    @Test
    public void fileThatCannotBeDeletedIsAnError() throws Exception {
        final File file = downloaded( true );
        final Intent error = delete( "com.sytetor.takatiku.AudioCache.broadcast.ERROR" );
        assertEquals( host.application.getString( R.string.unable_to_delete_file, file.getPath() ), error.getStringExtra( "com.sytetor.takatiku.extra.ERROR_MESSAGE" ) );
        assertEquals( uri, error.getStringExtra( "com.sytetor.takatiku.extra.FILE" ) );
        // The failed delete leaves the uri cached.
        assertTrue( host.service.isCached( uri ) );
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillTold() throws Exception {
        final File file = downloaded( false );
        final List<Runnable> background = new ArrayList<>();
        // The background step is held in this list, so the delete is still pending when the
        // service is destroyed.
        ShadowPausedAsyncTask.overrideExecutor( background::add );
        delete();
        host.controller.destroy();
        // Running the held steps now completes the delete after destroy.
        background.forEach( Runnable::run );
        assertEquals( uri, host.run( 0, "com.sytetor.takatiku.AudioCache.broadcast.DELETED" ).getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" ) );
        assertFalse( file.exists() );
    }
}
