/*
 * Shows a crash screen for a Throwable passed in the launching intent, reports its trace through
 * StatsIT, and then restarts or quits on the user's choice. Two events must both happen before
 * anything is done: the report's finished callback and a button press. Whichever comes second
 * calls handleAction, and each side checks the other's view visibility to tell whether it is
 * second. The restart field records the choice and is read again in onDestroy to decide whether
 * the process ends.
 */
package com.jaltanor.appyou.others;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.interfaces.StatsIT;
import com.jaltanor.appyou.utils.Alert;
import com.jaltanor.appyou.views.segments.LoadingView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashActivity extends Activity implements View.OnClickListener {
    private T btRestart, btQuit;
    private LoadingView loadingView;
    private TextView tx;
    /**
     * Defaults to restarting; only a press of btQuit turns it off.
     */
    private boolean restart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure while building the screen or reporting is only logged, so a crash here
        // cannot start another crash loop.
        try {
            super.onCreate(savedInstanceState);
            C.init(this);

            setContentView(R.layout.activity_crash);

            // The intent extra must hold a Throwable; a missing extra makes the printStackTrace
            // call throw, and that lands in the catch below.
            Throwable exception = (Throwable) getIntent().getSerializableExtra("com.jaltanor.appyou.crash_exception");
            tx = (TextView) findViewById(R.id.tx);
            tx.setText(C.S(R.string.crash_message));
            btRestart = (T) findViewById(R.id.btRestart);
            btRestart.setOnClickListener(this);
            btQuit = (T) findViewById(R.id.btQuit);
            btQuit.setOnClickListener(this);
            loadingView = (LoadingView) findViewById(R.id.loadingView);

            StringWriter trace = new StringWriter();
            exception.printStackTrace(new PrintWriter(trace));
            String msg = String.format("%s - TRACE: %s", exception.toString(), trace.toString());

            // The callback hides the spinner; if tx is already hidden the user has chosen, so the
            // choice is carried out now.
            StatsIT.reportException(msg, new StatsIT.Handler() {
                @Override
                public void finished() {
                    loadingView.setVisibility(View.INVISIBLE);
                    if (tx.getVisibility() == View.INVISIBLE) {
                        handleAction();
                    }
                }
            });

            // In sandbox mode the full trace is also shown in a dialog.
            if (C.SANDBOX_MODE)
                Alert.custom("EXCEPTION!", msg);
        } catch (Exception e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            C.LOG("FATAL EXCEPTION: %s - TRACE: %s", e.toString(), trace.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        C.setAppActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        C.setAppActive(false);
    }

    /**
     * Left empty so Back cannot leave the screen before the user picks an action.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the whole process after a quit, so no other activity of the app stays alive.
        if (!restart)
            System.exit(0);
    }

    @Override
    public void onClick(View v) {
        // Acts only on the first press; tx is hidden below, so later presses do nothing.
        if (tx.getVisibility() == View.VISIBLE) {
            btRestart.setVisibility(View.INVISIBLE);
            btQuit.setVisibility(View.INVISIBLE);
            tx.setVisibility(View.INVISIBLE);

            if (v == btQuit)
                restart = false;

            // A hidden spinner means the report has already finished, so the choice is carried out
            // now rather than in the callback.
            if (loadingView.getVisibility() == View.INVISIBLE) {
                handleAction();
            }
        }
    }

    /**
     * Restart launches an activity for C.class; quit finishes this screen, and onDestroy then
     * exits.
     */
    private void handleAction() {
        if (restart) {
            startActivity(new Intent(CrashActivity.this, C.class));
        } else {
            finish();
        }
    }
}
