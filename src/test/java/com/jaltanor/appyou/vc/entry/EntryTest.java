/*
 * Drives the entry screens as a user would, against the stub server and its saved accounts, using
 * AppTest's helpers to start, tap, type, wait and read alerts. Each test starts from the launcher
 * and reaches its screen through the info, login or registration-choice screen. It then checks
 * which VC is on top, which alert or toast appears and what login data ends up saved. Some tests
 * change the server first: a higher required version, a removed Facebook field, a stopped server,
 * or a socket that never answers. Those that stop the server start it again on the same port.
 */
package com.jaltanor.appyou.vc.entry;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.interfaces.FaceIT;
import com.jaltanor.appyou.utils.ImageUpload;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Map;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entry jobs: start, update check, intro, log in, Facebook, recovery, registration, terms, wait, cancel. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EntryTest extends AppTest {

    /**
     * Waits for the info screen and then for the login screen, so callers begin with the login
     * form on top.
     */
    private void openLogin() throws Exception {
        start();
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        tap(R.id.btLogin);
        assertTrue(until(() -> C.topVC() == VC.ID.LOGIN));
    }

    /**
     * Only fills the form and taps; callers wait for the outcome themselves.
     */
    private void login(String user, String pass) throws Exception {
        type(R.id.tfEmail, user);
        type(R.id.tfPassword, pass);
        tap(R.id.btLogin);
    }

    // the open alert's message, then that alert closed with its button (which: a DialogInterface.BUTTON_*)
    private String answer(int which) throws Exception {
        assertTrue(until(() -> dialog() != null));
        AlertDialog d = dialog();
        String message = String.valueOf(shadowOf(d).getMessage());
        // Closing through the button runs the app's handler for that choice, and pump lets its
        // effects reach the screens before the message is returned.
        d.getButton(which).performClick();
        pump();
        return message;
    }

    /**
     * Null when no account is saved; otherwise the tests read the user at index 0 and the password
     * at index 1.
     */
    private static Object[] saved() {
        return Me.loadData();
    }

    @Test
    @Config(instrumentedPackages = "entry.update")
    public void newerRequiredVersionBlocksWithUpdateScreen() throws Exception {
        // A required version above the app's own 2.3 makes the start show the update screen.
        Server.setRequiredVersion("2.4");
        startLoggedInNoWait("ben", "ben123");
        assertTrue(until(() -> C.topVC() == VC.ID.UPDATE));
        // Back must not leave the update screen, and the login still running below must not open
        // the main screen over it.
        activity.onBackPressed();
        for (int i = 0; i < 40; i++) pump();        // the login finishes underneath
        assertEquals(VC.ID.UPDATE, C.topVC());
        assertFalse(C.vcIsOpen(VC.ID.MAIN));
        // The update button opens the app's store page.
        tap(R.id.bt);
        pump();
        assertEquals("market://details?id=com.jaltanor.appyou",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void startLoggedInNoWait(String user, String pass) throws Exception {
        // Writes the saved account straight into the app's preferences, as an earlier login would,
        // so start logs in by itself. No screen is waited for, so callers can watch the screens
        // the login passes through, such as update or wait.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jaltanor.appyou.upstore", Context.MODE_PRIVATE).edit()
                .putString("currect_user", user).putString("currect_pass", pass).commit();
        at(52.52, 13.40);
        pump();                                     // the phone has its fix before the app starts
        start();
    }

    @Test
    @Config(instrumentedPackages = "entry.intro")
    public void introScrollsAndDoubleBackQuits() throws Exception {
        start();
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        View images = activity.findViewById(R.id.images);
        // The pager needs its width and the first intro text before a swipe can be aimed at it;
        // the extra pumps let the layout settle.
        assertTrue(until(() -> images.getWidth() > 0 && shown(C.S(R.string.intro_1)) != null));
        for (int i = 0; i < 20; i++) pump();
        int[] at = new int[2];
        images.getLocationInWindow(at);
        // The swipe starts at 80% of the pager's width, at mid-height.
        float x = at[0] + images.getWidth() * 0.8f, y = at[1] + images.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 16 ms apart each go another 6% of the width to the left, and the release comes
        // 60% of the width left of the start, far enough that the first intro text leaves the
        // screen.
        for (int i = 1; i <= 10; i++)
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, MotionEvent.ACTION_MOVE, x - i * images.getWidth() * 0.06f, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x - images.getWidth() * 0.6f, y, 0));
        assertTrue(until(() -> shown(C.S(R.string.intro_1)) == null));

        // The first back only shows the exit toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals(C.S(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "entry.login")
    public void loginChecksFieldsAndCredentials() throws Exception {
        openLogin();
        // An empty password keeps the login screen on top.
        login("ben", "");
        pump();
        assertEquals(VC.ID.LOGIN, C.topVC());
        login("ben", "wrong");
        // Wrong credentials show invalid_credentials, and closing that alert returns to the info
        // screen.
        assertEquals(C.S(R.string.invalid_credentials), answer(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        tap(R.id.btLogin);
        assertTrue(until(() -> C.topVC() == VC.ID.LOGIN));
        // Logging in with an email address also works, and the password is saved.
        login("ben@example.com", "ben123");
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        assertEquals("ben123", saved()[1]);
    }

    @Test
    @Config(instrumentedPackages = "entry.facebook")
    public void facebookLoginWithThePhonesAccount() throws Exception {
        openLogin();
        tap(R.id.btFacebook);                       // no account on the phone
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        // Gives the phone a Facebook token that the stub server knows.
        LoginManager.setDeviceAccessToken("fb-anna-token");
        // her Facebook profile without gender, as when that permission is not granted
        Field site = Server.class.getDeclaredField("site");
        site.setAccessible(true);
        Method fb = site.getType().getDeclaredMethod("facebookByToken", String.class);
        fb.setAccessible(true);
        ((Map<?, ?>) fb.invoke(site.get(server), "fb-anna-token")).remove("gender");
        tap(R.id.btLogin);
        assertTrue(until(() -> C.topVC() == VC.ID.LOGIN));
        tap(R.id.btFacebook);
        // The login still completes without gender and takes the name from the profile.
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        assertEquals("anna", ME.getName());
    }

    @Test
    @Config(instrumentedPackages = "entry.choice")
    public void emailLoginOfFacebookAccountOffersFacebook() throws Exception {
        LoginManager.setDeviceAccessToken("fb-anna-token");
        openLogin();
        // The account behind these credentials has a Facebook id, so the app offers Facebook
        // instead, and the positive button accepts.
        login("anna", "anna123");
        assertEquals(C.S(R.string.has_facebook_id), answer(DialogInterface.BUTTON_POSITIVE));
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        assertNotNull(FaceIT.getAccessToken());
        assertNull(saved());                        // the email account was dropped
    }

    @Test
    @Config(instrumentedPackages = "entry.recovery")
    public void passwordRecovery() throws Exception {
        openLogin();
        // Recovery answers an unknown address with account_not_found and a known one with
        // pass_email_sent; both return to the login screen.
        tap(R.id.btPass);
        assertTrue(until(() -> C.topVC() == VC.ID.PASS_RECOVERY));
        type(R.id.tfEmail, "nobody@example.com");
        tap(R.id.btRequest);
        assertEquals(C.S(R.string.account_not_found), answer(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(until(() -> C.topVC() == VC.ID.LOGIN));
        tap(R.id.btPass);
        assertTrue(until(() -> C.topVC() == VC.ID.PASS_RECOVERY));
        type(R.id.tfEmail, "ben@example.com");
        tap(R.id.btRequest);
        assertEquals(C.S(R.string.pass_email_sent), answer(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(until(() -> C.topVC() == VC.ID.LOGIN));
    }

    /**
     * button chooses the kind of registration on the choice screen, email or Facebook.
     */
    private void openRegister(int button) throws Exception {
        start();
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        tap(R.id.btRegister);
        assertTrue(until(() -> C.topVC() == VC.ID.REG_CHOICE));
        tap(button);
        assertTrue(until(() -> C.topVC() == VC.ID.REGISTER));
    }

    // the done button's alert, after the form is set as given
    private String done(String email, String user, String pass1, String pass2) throws Exception {
        type(R.id.tfEmail, email);
        type(R.id.tfUser, user);
        type(R.id.tfPass1, pass1);
        type(R.id.tfPass2, pass2);
        tap(R.id.navBtRight);
        // Every call retypes all four fields, so each check sees only the change it tests.
        return answer(DialogInterface.BUTTON_NEUTRAL);
    }

    // the upload notice, then the picked picture handed on to the form
    private void profilePicture() throws Exception {
        tap(R.id.btProfilePic);
        assertTrue(until(() -> C.topVC() == VC.ID.BROWSER));
        // Hands a blank 200 by 200 bitmap to the current ImageUpload as the picked image; back
        // then returns to the form.
        ImageUpload.current.saveImage(Img.create(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        activity.onBackPressed();
        assertTrue(until(() -> C.topVC() == VC.ID.REGISTER));
    }

    // registration's checks in RegisterVC.done and EmailUserChecker's answers, then, with no GPS, the wait for it
    @Test
    @Config(instrumentedPackages = "entry.register")
    public void registerWithEmail() throws Exception {
        openRegister(R.id.btRegEmail);
        tap(R.id.tfEmail);                          // digits only, then the next field: no testers' account outside sandbox
        type(R.id.tfEmail, "12345");
        tap(R.id.tfUser);
        assertEquals("", ((TextView) top(R.id.tfPass1)).getText().toString());
        // The asserts follow the order in which done checks: terms, picture, password length,
        // password equal to user, unequal passwords, email format, email taken, username format,
        // username taken. Each case passes the checks before its own.
        assertEquals(C.S(R.string.must_accept_tos), done("new@example.com", "newbie", "secret1", "secret1"));
        tap(R.id.btAcceptTos);
        assertEquals(C.S(R.string.profile_picture_missing), done("new@example.com", "newbie", "secret1", "secret1"));
        profilePicture();
        assertEquals(C.S(R.string.pass_short), done("new@example.com", "newbie", "abc", "abc"));
        assertEquals(C.S(R.string.pass_equals_user), done("new@example.com", "newbie", "newbie", "newbie"));
        assertEquals(C.S(R.string.passes_unequal), done("new@example.com", "newbie", "secret1", "secret2"));
        assertEquals(C.S(R.string.email_invalid), done("new-example.com", "newbie", "secret1", "secret1"));
        assertEquals(C.S(R.string.email_used), done("ben@example.com", "newbie", "secret1", "secret1"));
        assertEquals(C.S(R.string.username_invalid), done("new@example.com", "new bie", "secret1", "secret1"));
        assertEquals(C.S(R.string.username_used), done("new@example.com", "ben", "secret1", "secret1"));

        // Only the username was wrong, so retyping it makes the form valid.
        type(R.id.tfUser, "newbie");
        tap(R.id.navBtRight);
        // With no location yet the app stops on the wait screen asking for GPS; once a fix is set,
        // its retry button finishes the registration.
        assertTrue(until(() -> C.topVC() == VC.ID.WAIT));
        assertNotNull(shown(C.S(R.string.check_gps)));
        at(52.52, 13.40);
        tap(R.id.bt);
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        assertEquals("newbie", saved()[0]);
        // The picked picture was uploaded and has a server id.
        assertEquals(1, ME.getPics().size());
        assertNotNull(ME.getPics().get(0).getPicId());
    }

    // the form's check of ben's email is not ben's own: his profile save after logging in still reaches the server
    @Test
    @Config(instrumentedPackages = "entry.recheck")
    public void registrationCheckOfAnEmailLeavesItsOwnersSave() throws Exception {
        openRegister(R.id.btRegEmail);
        tap(R.id.btAcceptTos);
        profilePicture();
        // The form refuses the taken email; the test then leaves registration and logs in with the
        // account that owns that email.
        assertEquals(C.S(R.string.email_used), done("ben@example.com", "newguy", "secret77", "secret77"));
        tap(R.id.navBtLeft);
        assertTrue(until(() -> C.topVC() == VC.ID.REG_CHOICE));
        activity.onBackPressed();
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        tap(R.id.btLogin);
        assertTrue(until(() -> C.topVC() == VC.ID.LOGIN));
        login("ben@example.com", "ben123");
        // Also waits for the nav buttons, since the left menu is tapped next.
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR && C.navButtonsEnabled()));
        tap(R.id.navBtLeft);
        assertTrue(until(M::leftMenuIsActive));
        tap(shown(C.S(R.string.profile)));
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE && shown(C.S(R.string.edit)) != null));
        tap(R.id.navBtRight);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE_EDIT && shown(C.S(R.string.done)) != null));
        type(R.id.profileEditTfIntro, "Cyclist, cook and reader.");
        tap(R.id.navBtRight);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
        // Asks the stub server directly, with a fresh login, whether the saved introduction
        // reached the user's profile.
        JSONObject login = new JSONObject(http("POST", "login", "st_eml=ben&st_pwd=ben123"));
        assertEquals("Cyclist, cook and reader.", new JSONObject(http("GET", "users/" + login.getString("id")
                + "?token=" + login.getString("token"), null)).getString("introduction"));
    }

    @Test
    @Config(instrumentedPackages = "entry.regfacebook")
    public void registerWithFacebookAccountTheServerDoesNotKnow() throws Exception {
        LoginManager.setDeviceAccessToken("fb-greta-token");
        // A location is set first so the registration does not stop on the wait screen.
        at(52.52, 13.40);
        openRegister(R.id.btRegFacebook);
        // The form is filled from the Facebook profile and has no password fields.
        assertEquals("greta@example.com", ((TextView) top(R.id.tfEmail)).getText().toString());
        assertNull(top(R.id.tfPass1));
        View user = top(R.id.tfUser), birthdate = top(R.id.txBirthdate);
        // The birthdate sits below the username field, less than one field height under it.
        assertTrue(birthdate.getTop() >= user.getBottom() && birthdate.getTop() < user.getBottom() + user.getHeight());
        // One picture is already there before any upload.
        assertEquals(1, ME.getPics().size());
        type(R.id.tfUser, "greta");
        tap(R.id.btAcceptTos);
        tap(R.id.navBtRight);
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        // The new account carries the Facebook id of the token's profile.
        assertEquals("1002", ME.getFbId());
    }

    @Test
    @Config(instrumentedPackages = "entry.terms")
    public void termsFromTheTranslationsRoute() throws Exception {
        openRegister(R.id.btRegEmail);
        tap(R.id.btSeeTos);
        assertTrue(until(() -> C.topVC() == VC.ID.BROWSER));
        WebView web = activity.findViewById(R.id.webView);
        // The terms arrive as HTML through loadDataWithBaseURL, so the test reads that call's data
        // for the heading text.
        assertTrue(until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
        tap(R.id.navBtLeft);
        assertTrue(until(() -> C.topVC() == VC.ID.REGISTER));
    }

    @Test
    @Config(instrumentedPackages = "entry.wait")
    public void unreachableServerWaitsAndRetries() throws Exception {
        // With no server the login cannot connect and the app shows the wait screen with
        // check_internet; once the server is back, the retry button completes the login.
        server.stop();
        startLoggedInNoWait("ben", "ben123");
        assertTrue(until(() -> C.topVC() == VC.ID.WAIT));
        assertTrue(until(() -> shown(C.S(R.string.check_internet)) != null));
        server = Server.start(Server.PORT);
        tap(R.id.bt);
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
    }

    @Test
    @Config(instrumentedPackages = "entry.cancel")
    public void sandboxCancelsRunningLogin() throws Exception {
        server.stop();
        // A plain socket on the server's port accepts connections but never replies, so the login
        // keeps running until it is cancelled.
        try (ServerSocket silent = new ServerSocket(Server.PORT)) {     // takes connections, never answers
            // Sandbox mode first shows a debug alert, which is closed next, and offers a cancel
            // button during the login.
            C.SANDBOX_MODE = true;
            startLoggedInNoWait("ben", "ben123");
            answer(DialogInterface.BUTTON_NEGATIVE);                        // "DEBUG: Review location": OK
            View cancel = activity.findViewById(R.id.btCancelAL);
            assertTrue(until(cancel::isShown));
            tap(cancel);
            // Cancelling returns to the info screen and removes the saved account.
            assertTrue(until(() -> C.topVC() == VC.ID.INFO));
            assertNull(saved());
        }
        // Restarted only after try-with-resources has closed the socket, since both cannot hold
        // the port.
        server = Server.start(Server.PORT);
    }
}
