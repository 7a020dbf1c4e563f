package com.alratec.inc.masteran.burung.gemak;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the listener, on the main thread, whether it went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onDeleteResult(boolean result);
    }

    private final DeleteListener listener;

    public DeleteFileTask(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        listener.onDeleteResult(result);
    }
}
