/*
 * Runs one File.delete on the AsyncTask background thread and hands its boolean to a Callback from
 * onPostExecute.
 */
package com.sytetor.takatiku;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the callback on the main thread whether it was
 * deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onResult( boolean result );
    }

    private final Callback callback;

    public FileDeleteTask( Callback callback ) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground( String... paths ) {
        // Only the first path is used; delete answers false for a missing file or a folder that is
        // not empty.
        return new File( paths[ 0 ] ).delete();
    }

    @Override
    protected void onPostExecute( Boolean result ) {
        callback.onResult( result );
    }
}
