/*
 * Drives the settings screen and nearby screens under Robolectric: most tests start the app logged
 * in as ben, open Settings through the left menu, tap rows after scrolling them into view, and
 * check the top screen, alert texts, stored preferences and the requests recorded by name. The
 * private helpers work on the activity and dialog kept by the base class. openSettings has to
 * finish before tapRow, since the rows exist only once Settings is on top. press waits for a
 * dialog before it looks for its button. The sandbox, offline and crash tests instead set static
 * mode flags or saved credentials before the app starts.
 */
package com.jaltanor.appyou.vc.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.interfaces.SiteIT;
import com.jaltanor.appyou.others.CrashActivity;
import com.jaltanor.appyou.utils.AppSettings;
import com.jaltanor.appyou.utils.Perm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 44-51 and 58: the settings screen's jobs, developer tools in sandbox mode, offline mode. */
public class SettingsTest extends AppTest {

    /**
     * Waits until Settings is the top screen, its location-update row is inflated and the
     * navigation buttons are enabled, so rows looked up afterwards belong to a screen that is
     * ready for taps; a failed wait fails the test here rather than at a later null lookup.
     */
    private void openSettings() throws Exception {
        M.leftMenuSelectItem(14);                   // the menu's Settings row (a list row beyond a small window)
        assertTrue(until(() -> C.topVC() == VC.ID.SETTINGS && activity.findViewById(R.id.btLocUpdate) != null && C.navButtonsEnabled()));
    }

    // the settings row, scrolled into view as a person does
    private void tapRow(int id) throws Exception {
        View v = activity.findViewById(id);
        ScrollView scroll = activity.findViewById(R.id.scroll);
        // a and b receive the window coordinates of the row and of the scroll view. a[1] - b[1] is
        // how far the row's top sits below the scroll view's top, and scrolling by that less 20
        // leaves the row 20 px under the top edge. For a row at y 900 and a scroll view at y 100
        // the scroll is 780, as far as the scroll range allows.
        int[] a = new int[2], b = new int[2];
        v.getLocationInWindow(a);
        scroll.getLocationInWindow(b);
        scroll.scrollBy(0, a[1] - b[1] - 20);
        // The pump between the scroll and the tap lets the scroll be applied before the row is
        // tapped.
        pump();
        tap(v);
        pump();
    }

    private String people() {
        // The radar's people line; tests match only its start, such as "3 people", so the rest of
        // the text may vary.
        return ((TextView) activity.findViewById(R.id.txPeople)).getText().toString();
    }

    private String message() {
        // Null when no dialog is up, so wait conditions that compare a string with message() stay
        // false until the alert appears, rather than throwing.
        return dialog() == null ? null : shadowOf(dialog()).getMessage().toString();
    }

    private void press(String button) throws Exception {
        assertTrue(until(() -> dialog() != null));
        // Tries the positive, negative and neutral buttons in that order and clicks the first
        // whose label equals the given text. The null check skips a slot with no button, and when
        // no label matches, the AssertionError names the wanted label.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
            if (dialog().getButton(which) != null && button.equals(dialog().getButton(which).getText().toString())) {
                dialog().getButton(which).performClick();
                pump();
                return;
            }
        throw new AssertionError("no button " + button);
    }

    private static EditText field(View v) {
        // Depth-first search for the first EditText at or under v: v itself when it is one, else
        // each child in order. It gives null when the tree has none, which lets the sandbox test
        // wait for the dialog's input to exist.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test
    @Config(instrumentedPackages = "settings.filters")
    public void genderFilterIsSavedAndUsedByRadar() throws Exception {
        startLoggedIn("ben", "ben123");
        assertTrue(until(() -> people().startsWith("3 people")));
        openSettings();
        View seg = activity.findViewById(R.id.segGender);
        int[] at = new int[2];
        seg.getLocationInWindow(at);
        // x at a tenth of the control's width lands in its leftmost segment and y at mid-height;
        // for a control at x 0 that is 500 px wide, the touch is at x 50.
        float x = at[0] + seg.getWidth() * 0.1f, y = at[1] + seg.getHeight() / 2f;     // "Male"
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper 50 ms between down and up gives the touch a short duration
        // before release, as a finger tap has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The "Male" segment is stored as 0 under searchGender; the -1 default would mean nothing
        // was saved.
        assertEquals(0, AppSettings.getInt("searchGender", -1));
        x = at[0] + seg.getWidth() * 0.9f;                                              // a scroll of the page from "Both"
        down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving 40 dp upward between down and up turns the second touch into a vertical drag. The
        // value must stay 0, so a drag that starts on a segment does not select it.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 16, MotionEvent.ACTION_MOVE, x, y - C.dp(40), 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 32, MotionEvent.ACTION_UP, x, y - C.dp(40), 0));
        assertEquals(0, AppSettings.getInt("searchGender", -1));
        // Radar is opened through the menu's row 3 and must then count one person instead of the
        // three shown before the filter.
        M.leftMenuSelectItem(3);
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR && people().startsWith("1 people")));    // david only
    }

    @Test
    @Config(instrumentedPackages = "settings.location")
    public void locationUpdateSendsThePositionOrAlerts() throws Exception {
        startLoggedIn("ben", "ben123");
        openSettings();
        // With a position set by at, the update row sends it and ME's latitude becomes 52.39.
        at(52.39, 13.06);
        tapRow(R.id.btLocUpdate);
        assertTrue(until(() -> ME.getLocation().lat == 52.39));
        // With here cleared and the GPS provider's last known location set to null there is no
        // fix, so the same row gives the check_gps alert instead of a position.
        here = null;
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        tapRow(R.id.btLocUpdate);
        assertTrue(until(() -> C.S(R.string.check_gps).equals(message())));
        // the permission's request cancelled: its empty answer is no grant
        dialog().dismiss();
        at(52.39, 13.06);
        // Denying fine location makes the next update request the permission. Waiting for the last
        // requested permission makes sure the request was made before its result is delivered by
        // hand below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tapRow(R.id.btLocUpdate);
        assertTrue(until(() -> shadowOf(activity).getLastRequestedPermission() != null));
        activity.onRequestPermissionsResult(Perm.LOCATION, new String[0], new int[0]);
        assertTrue(until(() -> C.S(R.string.check_gps).equals(message())));
    }

    @Test
    @Config(instrumentedPackages = "settings.legal")
    public void legalPagesShowTheSiteTexts() throws Exception {
        startLoggedIn("ben", "ben123");
        openSettings();
        // rows and texts are read pairwise by index: each legal row must open the browser with
        // loaded data that contains the matching text.
        int[] rows = {R.id.btImprint, R.id.btPriPol, R.id.btTerms};
        String[] texts = {"AppYou, a dating app.", "Messages are private.", "You must be 18"};
        for (int i = 0; i < rows.length; i++) {
            tapRow(rows[i]);
            assertTrue(until(() -> C.topVC() == VC.ID.BROWSER));
            WebView web = activity.findViewById(R.id.webView);
            // Copied into a local so the lambda can use it; texts[i] cannot appear in the lambda
            // because i changes.
            String text = texts[i];
            assertTrue(until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                    && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text)));
            // Going back before the next pass puts Settings on top again, so tapRow finds the next
            // row on a live screen.
            activity.onBackPressed();
            assertTrue(until(() -> C.topVC() == VC.ID.SETTINGS));
        }
    }

    @Test
    @Config(instrumentedPackages = "settings.facebook")
    public void facebookConnectsUnlessItIsAnotherUsers() throws Exception {
        startLoggedIn("ben", "ben123");
        // Two passes. anna's token belongs to another user, so connecting ends on the radar with
        // the facebook_reg_with_other alert and no token kept. greta's token connects and is kept,
        // after which the connect row is hidden.
        for (String token : new String[]{"fb-anna-token", "fb-greta-token"}) {
            LoginManager.setDeviceAccessToken(token);
            openSettings();
            tapRow(R.id.btFbConnect);
            assertTrue(until(() -> C.topVC() == VC.ID.BROWSER && C.navButtonsEnabled()));
            tap(R.id.navBtRight);
            assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
            if (token.equals("fb-anna-token")) {
                assertTrue(until(() -> C.S(R.string.facebook_reg_with_other).equals(message())));
                assertNull(FaceIT.getAccessToken());
                // Dismissed before greta's pass, so that pass starts with no alert up.
                dialog().dismiss();
            }
        }
        assertEquals("fb-greta-token", FaceIT.getAccessToken());
        openSettings();
        assertFalse(activity.findViewById(R.id.rowFbConnect).isShown());
    }

    @Test
    @Config(instrumentedPackages = "settings.feedback")
    public void feedbackReachesTheStatsRoute() throws Exception {
        startLoggedIn("ben", "ben123");
        openSettings();
        tapRow(R.id.btFeedback);
        assertTrue(until(() -> C.topVC() == VC.ID.FEEDBACK && C.navButtonsEnabled()));
        // Blank text: after 20 pumps no alert is up, and the single feedback record checked below
        // shows the blank text was never sent.
        type(R.id.txDesc, "   ");
        tap(R.id.navBtRight);
        for (int i = 0; i < 20; i++) pump();
        assertNull(dialog());
        type(R.id.txDesc, "The radar is great");
        tap(R.id.navBtRight);
        assertTrue(until(() -> C.S(R.string.feedback_sent).equals(message())));
        // Exactly one record, holding the typed comment and the type GENERAL.
        assertEquals(1, recorded("feedback").size());
        assertEquals("The radar is great", recorded("feedback").get(0).get("comment"));
        assertEquals("GENERAL", recorded("feedback").get(0).get("type"));
    }

    @Test
    @Config(instrumentedPackages = "settings.logout")
    public void logoutConfirmedReturnsToInfo() throws Exception {
        startLoggedIn("ben", "ben123");
        openSettings();
        tapRow(R.id.btLogOut);
        // No keeps Settings on top at once; the check runs right after the press with no wait.
        press(C.S(R.string.no));
        assertEquals(VC.ID.SETTINGS, C.topVC());
        tapRow(R.id.btLogOut);
        press(C.S(R.string.yes));
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        // Yes must also remove the saved user under currect_user in the upstore preferences, the
        // key the sandbox test fills to start logged in.
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.upstore", Context.MODE_PRIVATE)
                .getString("currect_user", null));
    }

    @Test
    @Config(instrumentedPackages = "settings.delete")
    public void deleteNeedsBothConfirmationsAndTheKeyword() throws Exception {
        startLoggedIn("ben", "ben123");
        openSettings();
        // Only the exact word DELETE confirms. Lowercase and a trailing space each leave Settings
        // on top after ten pumps, and the third pass deletes the account.
        for (String typed : new String[]{"delete", "DELETE ", "DELETE"}) {
            tapRow(R.id.btDeleteAccount);
            // The first dialog is answered Yes, then the keyword goes into the second dialog's
            // text field before its delete button is pressed.
            press(C.S(R.string.yes));
            field(dialog().getWindow().getDecorView()).setText(typed);
            press(C.S(R.string.delete_account));
            for (int i = 0; i < 10; i++) pump();
            if (!typed.equals("DELETE")) assertEquals(VC.ID.SETTINGS, C.topVC());
        }
        assertTrue(until(() -> C.topVC() == VC.ID.INFO && C.S(R.string.delete_account_ready).equals(message())));
        // the server forgot ben: his login fails
        dialog().dismiss();
        tap(R.id.btLogin);
        assertTrue(until(() -> C.topVC() == VC.ID.LOGIN && C.navButtonsEnabled()));
        type(R.id.tfEmail, "ben");
        type(R.id.tfPassword, "ben123");
        top(R.id.btLogin).performClick();                          // below a small window's fold
        assertTrue(until(() -> C.S(R.string.invalid_credentials).equals(message())));
    }

    @Test
    @Config(instrumentedPackages = "settings.sandbox")
    public void sandboxReviewsLocationAndShowsDeveloperTools() throws Exception {
        // Sandbox mode and saved credentials are set before start, so the app opens already logged
        // in as ben.
        C.SANDBOX_MODE = true;
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.upstore", Context.MODE_PRIVATE).edit()
                .putString("currect_user", "ben").putString("currect_pass", "ben123").commit();
        at(52.52, 13.40);
        pump();                                     // the phone knows where it is
        start();
        // The first dialog holds a text field filled with the latitude 52.52 set above; OK accepts
        // it and leads to the radar.
        assertTrue(until(() -> dialog() != null && field(dialog().getWindow().getDecorView()) != null));
        assertEquals("52.52", field(dialog().getWindow().getDecorView()).getText().toString());
        press("OK");
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR && C.navButtonsEnabled()));
        openSettings();
        // In this mode the version label carries the live-sandbox suffix.
        assertEquals("v2.3 (live-sandbox)", ((TextView) activity.findViewById(R.id.txVersion)).getText().toString());
        tapRow(R.id.btHistory);
        assertTrue(until(() -> C.topVC() == VC.ID.HISTORY && ((TextView) activity.findViewById(R.id.tx)).getText().toString().contains("v2.0")));
        activity.onBackPressed();
        assertTrue(until(() -> C.topVC() == VC.ID.SETTINGS));
        tapRow(R.id.btConsole);
        // The console must list the /api/login request made at start.
        assertTrue(until(() -> C.topVC() == VC.ID.CONSOLE && ((TextView) activity.findViewById(R.id.tx)).getText().toString().contains("/api/login")));
        // a failing request's alert names its status and the request
        new SiteIT(SiteIT.ACTION.GET_TEXT, "no.such.text");
        assertTrue(until(() -> message() != null && message().contains("curl")));
    }

    @Test
    @Config(instrumentedPackages = "settings.offline")
    public void offlineLoginGivesCannedUserAndPartners() throws Exception {
        // Offline mode is set before start. Login then accepts any credentials, gives the user
        // OfflineUser with three partners, and records no processes.
        C.OFFLINE_MODE = true;
        at(52.52, 13.40);
        start();
        assertTrue(until(() -> C.topVC() == VC.ID.INFO && C.navButtonsEnabled()));
        tap(R.id.btLogin);
        assertTrue(until(() -> C.topVC() == VC.ID.LOGIN && C.navButtonsEnabled()));
        type(R.id.tfEmail, "anyone");
        type(R.id.tfPassword, "secret1");
        top(R.id.btLogin).performClick();                          // below a small window's fold
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR && people().startsWith("3 people")));
        assertEquals("OfflineUser", ME.getName());
        assertTrue(recorded("processes").isEmpty());
    }

    @Test
    @Config(instrumentedPackages = "settings.crash")
    public void crashScreenReportsThenRestartsOrQuits() throws Exception {
        // the intent AppYou's handler sends; the screen runs in a process of its own (never destroyed here)
        Intent crash = new Intent("com.jaltanor.appyou.CRASH_REPORT")
                .putExtra("com.jaltanor.appyou.crash_exception", new IllegalStateException("boom"));
        // A fresh screen for each button, since Quit finishes the one it is pressed on; both are
        // built from the same crash intent.
        for (int button : new int[]{R.id.btRestart, R.id.btQuit}) {
            CrashActivity screen = Robolectric.buildActivity(CrashActivity.class, crash).setup().get();
            assertEquals(C.S(R.string.crash_message), ((TextView) screen.findViewById(R.id.tx)).getText().toString());
            screen.findViewById(button).performClick();
            // The loading view turning INVISIBLE marks the button's work as done before the
            // outcome is checked.
            assertTrue(until(() -> screen.findViewById(R.id.loadingView).getVisibility() == View.INVISIBLE));
            if (button == R.id.btRestart)
                assertEquals(C.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            else assertTrue(screen.isFinishing());
        }
        // Only the first processes record is checked; its details start with the exception's
        // toString, which is the class name followed by ": boom".
        assertEquals("EXCEPTION", recorded("processes").get(0).get("process"));
        assertTrue(recorded("processes").get(0).get("details").startsWith("java.lang.IllegalStateException: boom"));
    }
}
