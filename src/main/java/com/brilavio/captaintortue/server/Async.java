/*
 * Runs a subclass's executeOperation off the main thread and hands its result to
 * operationCompleted on the main thread, optionally behind a loading dialog. Any exception thrown
 * in the background is returned as the result object instead of propagating. That error is then
 * shown with Alerts.showError unless ignoreExceptions is set. Whether the dialog is dismissed at
 * the end depends on who created it: a dialog made here is closed, while a dialog passed in by the
 * caller stays open on success but is closed after an error.
 */
package com.brilavio.captaintortue.server;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class Async<Params, Result> extends AsyncTask<Params, Void, Object> {

    private final Context _context;
    private final ProgressDialog _progress;
    private boolean _closeProgress;
    private boolean _ignoreExceptions;

    public Async(Context context, boolean progress) {
        _context = context;
        _progress = progress?Alerts.loadingDialog(context):null;
        _closeProgress = true;
    }

    public Async(Context context, ProgressDialog progress) {
        _context = context;
        // A caller-supplied dialog stays open after success for the caller to close; with null, a
        // new dialog is created and closed here.
        _closeProgress = progress == null;
        _progress = _closeProgress?Alerts.loadingDialog(context):progress;
    }

    public Async(Context context, ProgressDialog progress, boolean progressEnabled, boolean ignoreExceptions) {
        _context = context;
        _ignoreExceptions = ignoreExceptions;
        if(progressEnabled){
            _closeProgress = progress == null;
            _progress = _closeProgress ? Alerts.loadingDialog(context) : progress;
        }
        else{
            // With progress disabled, no dialog is shown or dismissed, even if one is passed in.
            _closeProgress = false;
            _progress = null;
        }
    }

    @Override protected void onPreExecute() {
        super.onPreExecute();
        if (_progress != null)
            _progress.show();
    }

    @Override @SuppressWarnings("unchecked")
    protected Object doInBackground(Params... params) {
        try {
            return executeOperation(params);
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }

    @Override @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            if (!_ignoreExceptions)
                Alerts.showError(_context, ((Exception) result).getMessage());
            // An error always closes the dialog, even a caller-owned one, because
            // operationCompleted is skipped on this path.
            _closeProgress = true;
        } else
            operationCompleted((Result) result);

        try
        {
            // isShowing guards against dismissing twice, and any exception from dismiss is
            // swallowed so super.onPostExecute still runs.
            if (_closeProgress && _progress != null && _progress.isShowing())
                _progress.dismiss();
        }
        catch (IllegalArgumentException ex)
        {
            // dismiss failures are ignored
        }
        catch (Exception ex)
        {

        }


        super.onPostExecute(result);
    }

    protected abstract Result executeOperation(Params... params) throws Exception;
    protected abstract void operationCompleted(Result result);

}
