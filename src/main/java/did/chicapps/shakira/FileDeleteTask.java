/*
 * Runs File.delete on an AsyncTask worker thread and hands the result to the listener in
 * onPostExecute on the main thread.
 */
package did.chicapps.shakira;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the path given to execute() off the main thread, then reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCompleteListener
    {
        void onDeleteComplete(
            boolean success);
    }

    private final DeleteCompleteListener listener;

    public FileDeleteTask(
        DeleteCompleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(
        String... paths)
    {
        // Only the first path counts, so execute needs at least one; delete gives false for a
        // missing file or for a directory that still holds files.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(
        Boolean deleted)
    {
        if (null != listener)
        {
            listener.onDeleteComplete(deleted);
        }
    }
}
