/*
 * Sets up the application: installs MultiDex once the base context is attached, and in onCreate
 * sends uncaught exceptions from threads without their own handler to handleUncaughtException.
 * That handler logs the throwable with its stack trace. If C.activity() is non-null, it starts an
 * intent for the crash-report action with the throwable attached and exits with status 1;
 * otherwise it exits with status 0.
 */
package com.jaltanor.appyou;

import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.jaltanor.appyou.base.C;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppYou extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException (Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });
        try {
            // Class.forName initializes the AsyncTask class on the thread running onCreate, before
            // any background code uses it.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {}
    }

    private void handleUncaughtException (Thread thread, Throwable e) {
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        C.LOG("EXCEPTION: %s - TRACE: %s", e.toString(), stackTrace.toString());

        // open crash report activity and close app
        if (C.activity() != null) {
            final Intent intent = new Intent();
            intent.setAction("com.jaltanor.appyou.CRASH_REPORT");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.jaltanor.appyou.crash_exception", e);
            startActivity(intent);
            C.quitNow();
            System.exit(1);
        } else {
            System.exit(0);
        }
    }

    @Override
    protected void attachBaseContext (Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
