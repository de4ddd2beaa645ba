/*
 * Runs download requests one at a time on the IntentService worker thread. Each request announces
 * its start and refuses to replace an existing file unless OVERWRITE is set. It then fetches the
 * uri with HttpURLConnection and streams the body into the target file. A null message means
 * success, while any failed check or I/O failure becomes a message and the ERROR broadcast. Both
 * broadcasts reuse one intent that already carries FROM_URI and TO_PATH.
 */
package com.sytetor.takatiku;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH off the main thread. Broadcasts DOWNLOADING when it starts,
 * then DOWNLOADED, or ERROR with ERROR_MESSAGE and no file left at TO_PATH.
 */
public class FileDownloader extends IntentService
{
    public FileDownloader() {
        super( "FileDownloader" );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        final String from_uri = intent.getStringExtra( "com.sytetor.takatiku.extra.FROM_URI" );
        final String to_path = intent.getStringExtra( "com.sytetor.takatiku.extra.TO_PATH" );
        final Intent result = new Intent( "com.sytetor.takatiku.FileDownloader.broadcast.DOWNLOADING" );
        result.addCategory( Intent.CATEGORY_DEFAULT );
        result.putExtra( "com.sytetor.takatiku.extra.FROM_URI", from_uri );
        result.putExtra( "com.sytetor.takatiku.extra.TO_PATH", to_path );
        // A copy goes out, as result is changed below.
        sendBroadcast( new Intent( result ) );
        final File file = new File( to_path );
        String message = null;
        // OVERWRITE defaults to false, so without it an existing file counts as an error rather
        // than being replaced.
        if ( file.exists() && !intent.getBooleanExtra( "com.sytetor.takatiku.extra.OVERWRITE", false ) ) {
            // The file there is left alone.
            message = getString( R.string.file_exists, to_path );
        }
        else {
            try {
                download( intent, from_uri, file );
            }
            catch ( IOException e ) {
                // This also removes the old file when OVERWRITE was set, and removes a
                // half-written file after a broken stream.
                file.delete();
                // The message must be non-null because null marks success; an exception without a
                // message gives its class name, such as java.io.IOException.
                message = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        if ( message == null ) {
            result.setAction( "com.sytetor.takatiku.FileDownloader.broadcast.DOWNLOADED" );
            result.putExtra( "com.sytetor.takatiku.extra.AUTOPLAY", intent.getBooleanExtra( "com.sytetor.takatiku.extra.AUTOPLAY", false ) );
        }
        else {
            result.setAction( "com.sytetor.takatiku.FileDownloader.broadcast.ERROR" );
            result.putExtra( "com.sytetor.takatiku.extra.ERROR_MESSAGE", message );
        }
        sendBroadcast( result );
    }

    private void download( Intent intent, String from_uri, File file ) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL( from_uri ).openConnection();
        try {
            connection.setRequestProperty( "Accept", intent.getStringExtra( "com.sytetor.takatiku.extra.ACCEPT_HEADER" ) );
            // getResponseCode sends the request, so the Accept header has to be set before this
            // call.
            final int code = connection.getResponseCode();
            // Any code outside 200 to 299 fails: 404 / 100 is 4, and the -1 given for a response
            // that is not valid HTTP yields 0.
            if ( code / 100 != 2 ) {
                throw new IOException( getString( R.string.server_error, code, connection.getResponseMessage() ) );
            }
            // The content type without its parameters, such as "; charset=utf-8".
            final String type = String.valueOf( connection.getContentType() ).split( ";" )[ 0 ].trim();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra( "com.sytetor.takatiku.extra.UNACCEPTABLE_MIME_TYPES" );
            // Without the list, every type is accepted.
            if ( unacceptable != null && unacceptable.contains( type ) ) {
                throw new IOException( getString( R.string.unacceptable_mime_type, type ) );
            }
            // The file is created only after both checks pass, and both streams close before
            // disconnect runs.
            try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( file ) ) {
                final byte[] buffer = new byte[ 8192 ];
                // read gives -1 at the end of the stream, which ends the loop.
                for ( int count; ( count = in.read( buffer ) ) > 0; ) {
                    out.write( buffer, 0, count );
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
