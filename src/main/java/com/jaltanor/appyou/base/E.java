/*
 * Runs a subclass's runAsync on AsyncTask's thread pool and hands its result to processResult when
 * the task completes; construction starts the work at once. The static list instances holds each
 * object until its result is handled or it is cancelled, and runnings holds those submitted to the
 * pool. When 120 are running, or the pool rejects the task, strictlyAsync decides the fallback. If
 * true, a retry of executeAsync is queued through C.runDelayed; if false, both steps run
 * synchronously in the calling thread.
 */
package com.jaltanor.appyou.base;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public abstract class E {

    public static ArrayList<E> instances = new ArrayList<>();

    public static ArrayList<E> runnings = new ArrayList<>();

    private AsyncTask<Void, Void, Object> asyncTask;

    private boolean strictlyAsync;

    private boolean cancelled;

    protected abstract Object runAsync ();

    protected abstract void processResult (Object result);

    /**
     * executeAsync starts before any subclass constructor body, so subclass fields may still be
     * unset when runAsync runs, and when processResult runs on the synchronous path.
     */
    public E (boolean strictlyAsync) {
        instances.add(this);
        this.strictlyAsync = strictlyAsync;
        executeAsync();
    }

    private void executeAsync () {
        if (runnings.size() < 120) {
            // A retry queued before cancel() drops the object here instead of resubmitting it.
            if (cancelled) {
                instances.remove(this);
                return;
            }

            asyncTask = new AsyncTask<Void, Void, Object>() {

                @Override
                protected Object doInBackground (Void... voids) {
                    return runAsync();
                }

                @Override
                protected void onPostExecute (Object result) {
                    runnings.remove(E.this);
                    processResult(result);
                    instances.remove(E.this);
                }
            };

            try {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                runnings.add(this);
            } catch (RejectedExecutionException e) {
                failedAsync();
            }
        } else {
            failedAsync();
        }
    }

    private void failedAsync () {
        if (strictlyAsync) {
            C.runDelayed(1000, new Runnable() {
                @Override
                public void run () {
                    executeAsync();
                }
            });
        } else {
            executeSync();
        }
    }

    private void executeSync () {
        processResult(this.runAsync());
        instances.remove(this);
    }

    public void cancel () {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        cancelled = true;
        runnings.remove(this);
        instances.remove(this);
    }
}
