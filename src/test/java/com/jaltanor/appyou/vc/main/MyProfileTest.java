/*
 * Robolectric tests, drawn with native graphics, for viewing and editing the user's own profile,
 * changing the password and adding, reordering and deleting profile pictures. The UI is driven
 * through openProfile, openEditor and done, which wait for the right screen and its navigation
 * text at each step, and through touch, choose and password for the picture grid and dialogs.
 * Results are checked on screen and also on the server through me, login, upload and api, which
 * log in on their own and read the stored user as JSON, so a value counts as saved only once the
 * server returns it. Picture tests use one PNG, sent base64 through the API or copied to where the
 * app expects a camera shot.
 */
package com.jaltanor.appyou.vc.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.T;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Img;
import com.jaltanor.appyou.views.surfaces.profile.ProfileEditImages;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 34-40: my profile, its editor, the password, and my pictures, against the server replacement. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyProfileTest extends AppTest {
    /**
     * Read relative to the test run's working directory, both for API uploads and as the camera's
     * output file.
     */
    private static final String PIC = "stubs/server/pics/album1.png";

    @Test
    @Config(instrumentedPackages = "profile.view")
    public void ownProfileShowsMyData() throws Exception {
        // Each text comes from the stored profile, and every one must be in a view that is shown.
        openProfile("ben", "ben123");
        assertNotNull(shown("Cyclist and cook."));
        assertNotNull(shown("Berlin"));
        assertNotNull(shown("183 cm"));
        assertNotNull(shown("Sport, Cooking"));
    }

    @Test
    @Config(instrumentedPackages = "profile.save")
    public void editedProfileIsSaved() throws Exception {
        openEditor("ben", "ben123");
        type(R.id.profileEditTfIntro, "Cyclist, cook and reader.");
        shown("183 cm").performClick();         // rows below the window, as scrolled to
        assertTrue(until(() -> dialog() != null));
        // Picks 190 in the height picker's list, then presses its Set button.
        choose("190", true);
        shown("No").performClick();             // has children
        assertTrue(until(() -> dialog() != null));
        choose("Yes", true);
        done();
        // A fresh login through the site API reads what the server stored, independent of the
        // app's own state.
        JSONObject me = me("ben", "ben123");
        assertEquals("Cyclist, cook and reader.", me.getString("introduction"));
        assertEquals(190, me.getInt("size"));
        assertTrue(me.getJSONArray("characteristics").toString().contains("32"));
        // After saving, the profile screen shows the new introduction.
        assertNotNull(shown("Cyclist, cook and reader."));
    }

    // cancel gives the old values back: the birthdate, and a password change the next save must not send
    @Test
    @Config(instrumentedPackages = "profile.cancel")
    public void cancelRestoresOldValues() throws Exception {
        openEditor("ben", "ben123");
        type(R.id.profileEditTfIntro, "Changed my mind.");
        shown("Sep 30, 1992").performClick();
        assertTrue(until(() -> dialog() instanceof DatePickerDialog));
        ((DatePickerDialog) dialog()).updateDate(1990, 0, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // A valid password change made inside the editor, which the cancel below must drop.
        password("secret99", "secret99");
        // The left navigation button cancels the edit.
        tap(R.id.navBtLeft);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE && shown(C.S(R.string.edit)) != null));
        // The app's in-memory user keeps the old password and the old birth year.
        assertEquals("ben123", ME.getPass());
        assertEquals(1992, ME.getBirthdate().getYear());
        tap(R.id.navBtRight);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE_EDIT && shown(C.S(R.string.done)) != null));
        // Reopening the editor shows the old date, and the save after it must send the old values.
        assertNotNull(shown("Sep 30, 1992"));
        done();
        JSONObject me = me("ben", "ben123");
        // Logging in with the old password still works, so the cancelled password was not sent.
        assertEquals("1992-09-30", me.getString("birthdate"));
        assertEquals("Cyclist and cook.", me.getString("introduction"));
    }

    // the dialog's checks, then the new password goes with the save and is kept for the next start
    @Test
    @Config(instrumentedPackages = "profile.password")
    public void passwordChangeIsSentWithTheSave() throws Exception {
        openEditor("ben", "ben123");
        // Too short: the dialog's message is checked, and the password helper reuses the dialog
        // while it is still open.
        password("abc", "abc");
        assertTrue(shownMessage(C.S(R.string.pass_short)));
        password("secret99", "secret98");
        assertTrue(shownMessage(C.S(R.string.passes_unequal)));
        password("secret99", "secret99");
        // After a valid entry the password row shows the pending-new-password text until the save.
        assertNotNull(shown(C.S(R.string.pass_new)));
        done();
        // Logging in with the new password succeeds only if the save sent it.
        assertNotNull(me("ben", "secret99"));
        // The saved login is updated too, under the key the app reads at start.
        assertEquals("secret99", RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.jaltanor.appyou.upstore", Context.MODE_PRIVATE).getString("currect_pass", null));
    }

    // the main picture's moderation and the email check keep the editor open and nothing is sent
    @Test
    @Config(instrumentedPackages = "profile.checks")
    public void savablesStopAnInvalidSave() throws Exception {
        openProfile("ben", "ben123");
        // Placed first in the user's picture list, so it becomes the main picture for the save
        // checks.
        ME.getPics().add(0, Img.create("http://localhost:8765/pics/ben.png", "999", false));
        tap(R.id.navBtRight);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE_EDIT && shown(C.S(R.string.done)) != null));
        tap(R.id.navBtRight);
        assertTrue(until(() -> shownMessage(C.S(R.string.profile_pic_must_be_moderated))));
        // The failed save must give the navigation buttons back.
        assertTrue(C.navButtonsEnabled());

        touch(1, 0);                            // the moderated picture first
        ((EditText) find(editorList(), "ben@example.com")).setText("anna@example.com");
        tap(R.id.navBtRight);
        assertTrue(until(() -> shownMessage(C.S(R.string.email_used))));
        assertTrue(until(C::navButtonsEnabled));
        assertEquals(VC.ID.PROFILE_EDIT, C.topVC());
        // The server still has the old email, so nothing was sent.
        assertEquals("ben@example.com", me("ben", "ben123").getString("email"));
    }

    // a camera picture: legal notice, source, crop to 350x400, upload into the first free slot
    @Test
    @Config(instrumentedPackages = "profile.camera")
    public void cameraPictureIsCroppedAndUploaded() throws Exception {
        openEditor("ben", "ben123");
        // A tap on slot 1, lifted where it went down, opens the picture source choice.
        touch(1, -1);
        assertTrue(until(() -> C.topVC() == VC.ID.BROWSER));
        // The first upload shows the legal notice in the browser screen, and the right button
        // accepts it.
        tap(R.id.navBtRight);                   // accept the legal notice
        assertTrue(until(() -> dialog() != null));
        choose(C.S(R.string.camera), false);
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult request = sa.getNextStartedActivityForResult();
        // The request code the app uses for the camera, which differs from the one checked for the
        // gallery.
        assertEquals(15302, request.requestCode);
        // No camera runs, so the test writes the image to the file the app reads the camera shot
        // from before delivering a successful result.
        File shot = new File(new File(Environment.getExternalStorageDirectory(), activity.getPackageName()), "appyou_temp.jpg");
        shot.getParentFile().mkdirs();
        Files.copy(Paths.get(PIC), shot.toPath());
        sa.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        assertTrue(until(() -> C.topVC() == VC.ID.IMAGE_CROP && shown(C.S(R.string.choose)) != null));
        tap(R.id.navBtRight);                   // choose
        // Two pictures: the one already there and the new upload.
        assertTrue(until(() -> ME.getPics().size() == 2 && C.topVC() == VC.ID.PROFILE_EDIT));
        String url = me("ben", "ben123").getJSONArray("pictures").getJSONObject(0).getString("url");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds fills only the image size, without decoding the pixels.
        size.inJustDecodeBounds = true;
        byte[] data;
        try (InputStream in = new URL(url).openStream()) {
            data = in.readAllBytes();
        }
        BitmapFactory.decodeByteArray(data, 0, data.length, size);
        // The cropped upload must be exactly 350 by 400 pixels.
        assertEquals(350, size.outWidth);
        assertEquals(400, size.outHeight);
    }

    // the intro's trim to a line limit (the profile asks 5, which no text can undercut): three short lines to one
    @Test
    public void shortTextTrimmedToOneLine() {
        T intro = new T(RuntimeEnvironment.getApplication());
        intro.setText("a\nb\nc");
        // With one line allowed, the whole three-line text is cut, leaving only the ellipsis with
        // its leading space.
        intro.maximizeLines(400, 1);
        assertEquals(" ...", intro.getText().toString());
    }

    // a gallery answer the media store can't resolve: the load error, and the editor stays
    @Test
    @Config(instrumentedPackages = "profile.gallery")
    public void unknownGalleryPictureGivesLoadError() throws Exception {
        openEditor("ben", "ben123");
        // Marking the notice as shown skips the browser screen, so the source dialog opens at
        // once.
        ME.setUploadNoticeShowed(true);
        touch(1, -1);
        assertTrue(until(() -> dialog() != null));
        choose(C.S(R.string.my_photos), false);
        ShadowActivity sa = shadowOf(activity);
        ShadowActivity.IntentForResult request = sa.getNextStartedActivityForResult();
        assertEquals(15301, request.requestCode);
        // A media content URI that no row in the media store answers to.
        sa.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(until(() -> shownMessage(C.S(R.string.image_load_error))));
        // The load error leaves the editor on top.
        assertEquals(VC.ID.PROFILE_EDIT, C.topVC());
    }

    // a Facebook photo: albums and photos from the Graph answers, then the crop screen and the upload
    @Test
    @Config(instrumentedPackages = "profile.facebook")
    public void facebookPhotoIsCroppedAndUploaded() throws Exception {
        // The token is committed to the Facebook SDK's preferences before start, so the app finds
        // a logged-in session.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.facebook.AccessTokenManager", Context.MODE_PRIVATE)
                .edit().putString("token", "fb-anna-token").commit();
        openEditor("anna", "anna123");
        ME.setUploadNoticeShowed(true);
        touch(1, -1);
        assertTrue(until(() -> dialog() != null));
        choose("Facebook", false);
        assertTrue(until(() -> C.topVC() == VC.ID.FB_ALBUM && shown("Summer") != null));
        tap(shown("Summer"));
        // Waits until the album's two photo cells exist, since an item click needs a child view.
        assertTrue(until(() -> C.topVC() == VC.ID.FB_PHOTOS && ((GridView) activity.findViewById(R.id.gallery)).getChildCount() == 2));
        GridView photos = activity.findViewById(R.id.gallery);
        // Clicks the second photo, with its child view, position and id.
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        assertTrue(until(() -> C.topVC() == VC.ID.IMAGE_CROP && shown(C.S(R.string.choose)) != null));
        tap(R.id.navBtRight);
        assertTrue(until(() -> ME.getPics().size() == 2 && C.topVC() == VC.ID.PROFILE_EDIT));
        assertEquals(1, me("anna", "anna123").getJSONArray("pictures").length());
    }

    @Test
    @Config(instrumentedPackages = "profile.reorder")
    public void draggedPictureBecomesTheMainOne() throws Exception {
        // Uploaded through the API before the app starts, so the editor opens with two pictures;
        // the id identifies the upload.
        String id = upload("ben", "ben123");
        openEditor("ben", "ben123");
        touch(1, 0);                            // drag slot 1 onto slot 0
        done();
        // After the drag and save, the server's main picture is the uploaded one.
        assertEquals(id, me("ben", "ben123").getJSONObject("profile_picture").getString("id"));
    }

    // a swipe to the second picture, then a flick lifted right after the one move that starts it: the pager stays
    @Test
    @Config(instrumentedPackages = "profile.pager")
    public void quickFlickKeepsThePicture() throws Exception {
        upload("ben", "ben123");
        openProfile("ben", "ben123");
        View pager = activity.findViewById(R.id.profileImagesScroll);
        // Half the pager's width in ten moves turns to the second picture, which scrolls by one
        // full page width.
        swipe(pager, -pager.getWidth() / 2f, 10);
        assertTrue(until(() -> settled(pager) == pager.getWidth()));
        // A 20 dp flick in a single move, lifted right away.
        swipe(pager, -C.dp(20), 1);
        pump();
        // The pager must still rest on the second picture after the flick.
        assertEquals(pager.getWidth(), settled(pager));
    }

    @Test
    @Config(instrumentedPackages = "profile.delete")
    public void pictureIsDeletedButNotTheLast() throws Exception {
        upload("ben", "ben123");
        openEditor("ben", "ben123");
        touch(1, -2);                           // a touch the list takes over is no tap
        assertNull(dialog());
        touch(1, -1);
        // Confirms the deletion in the dialog.
        choose(C.S(R.string.yes), false);
        // The server's list empties while the app keeps one picture.
        assertTrue(until(() -> me("ben", "ben123").getJSONArray("pictures").length() == 0));
        assertEquals(1, ME.getPics().size());
        // A tap on the last remaining picture is refused with a message, and the count stays at
        // one.
        touch(0, -1);
        assertTrue(shownMessage(C.S(R.string.must_have_one_pic)));
        assertEquals(1, ME.getPics().size());
    }

    @Test
    @Config(instrumentedPackages = "profile.nopics")
    public void withoutPicturesSpeedLeadsToTheEditor() throws Exception {
        String token = login("ben", "ben123");
        // The main picture's id is read from the user record returned with this token and deleted
        // before the app starts.
        String pic = api("GET", "users/2?token=" + token, null).getJSONObject("profile_picture").getString("id");
        api("DELETE", "pictures/" + pic + "?token=" + token, null);
        startLoggedIn("ben", "ben123");
        tap(R.id.navBtLeft);
        assertTrue(until(M::leftMenuIsActive));
        tap(shown(C.S(R.string.speed)));
        // Without pictures the speed screen shows its no-picture button instead of cards.
        assertTrue(until(() -> C.topVC() == VC.ID.SPEED && activity.findViewById(R.id.nopicButton) != null));
        tap(R.id.nopicButton);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE_EDIT));
    }

    // ===================================================================

    private void openProfile(String user, String pass) throws Exception {
        // The profile opens from the left menu; the wait ends once the Edit text shows.
        startLoggedIn(user, pass);
        tap(R.id.navBtLeft);
        assertTrue(until(M::leftMenuIsActive));
        tap(shown(C.S(R.string.profile)));
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE && shown(C.S(R.string.edit)) != null));
    }

    private void openEditor(String user, String pass) throws Exception {
        openProfile(user, pass);
        // The right navigation button is Edit on the profile screen.
        tap(R.id.navBtRight);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE_EDIT && shown(C.S(R.string.done)) != null));
    }

    private void done() throws Exception {
        // The right navigation button saves in the editor; the wait ends when the profile is back
        // with its Edit text.
        tap(R.id.navBtRight);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE && shown(C.S(R.string.edit)) != null));
    }

    // the password dialog of the editor's password row, filled in and confirmed
    private void password(String p1, String p2) throws Exception {
        EditText[] fields = new EditText[2];
        // After a rejected entry the dialog is still open, so the row is only clicked when no
        // dialog shows.
        if (dialog() == null) {                 // else the dialog reopened after a wrong entry
            // The password row is found by its label text, and the button to click sits two
            // parents up from the label.
            View row = find(editorList(), C.S(R.string.password));
            ((View) row.getParent().getParent()).findViewById(R.id.profileDataButton).performClick();
        }
        AlertDialog d = dialog();
        // The first two EditTexts in the dialog's view tree are taken as the new password and its
        // repeat.
        collectEdits(d.getWindow().getDecorView(), fields, new int[1]);
        fields[0].setText(p1);
        fields[1].setText(p2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the app handle the confirmation before the caller checks its result.
        pump();
    }

    // the editor's list (the profile's own list, under it, has the same id)
    private ViewGroup editorList() {
        // Starts from the intro field, which only the editor has, and walks up to the nearest
        // ancestor with the list id.
        View v = activity.findViewById(R.id.profileEditTfIntro);
        while (v.getId() != R.id.list) v = (View) v.getParent();
        return (ViewGroup) v;
    }

    private static void collectEdits(View v, EditText[] out, int[] n) {
        // Depth-first in child order; n is shared across calls, and once out is full the walk goes
        // on but stores nothing more.
        if (v instanceof EditText && n[0] < out.length) out[n[0]++] = (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            collectEdits(((ViewGroup) v).getChildAt(i), out, n);
    }

    // a row of the open dialog's list, or its button; then "Set" for a picker
    private void choose(String text, boolean set) throws Exception {
        // Pumps first so a dialog that was just requested is shown before dialog() is read.
        pump();
        AlertDialog d = dialog();
        ListView list = d.getListView();
        boolean found = false;
        // getListView is null for dialogs without a list, and then only the buttons are searched.
        for (int i = 0; list != null && i < list.getAdapter().getCount() && !found; i++)
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The child view is taken relative to the first visible row, so it is null when
                // the item is scrolled out of view.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                found = true;
            }
        for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL})
            if (!found && d.getButton(b) != null && text.equals(d.getButton(b).getText().toString())) {
                d.getButton(b).performClick();
                found = true;
            }
        // The text is given as the failure message, naming the entry that was not found.
        assertTrue(text, found);
        // Picker dialogs need their positive button pressed after the row is chosen.
        if (set) d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }

    // some shown dialog says this
    private static boolean shownMessage(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return true;
        return false;
    }

    private static View find(View v, String text) {
        // Exact match on the whole text; the first match in depth-first order is returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    // a finger on picture slot `from` of the editor's grid, lifted there (to -1), cancelled there (to -2) or lifted on slot `to`
    private void touch(int from, int to) throws Exception {
        View grid = null;
        ViewGroup list = editorList();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof ProfileEditImages) grid = list.getChildAt(i);
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        // The big slot spans two small ones plus a 10 dp gap, with 10 dp margins. On a 700 px grid
        // at 2 px per dp: small is (700 - 80) / 3 ≈ 206.7 px and big ≈ 423.3 px.
        float small = (grid.getWidth() - C.dp(40)) / 3, big = small * 2 + C.dp(10);
        // Slot 0 is the big one at the top left; slot 1 tops the right column, which starts after
        // 10 + big + 10 dp. With the sizes above, the centres are (231.7, 231.7) and (576.7,
        // 123.3).
        float[][] slots = {{C.dp(10) + big / 2, C.dp(10) + big / 2}, {C.dp(30) + 2.5f * small, C.dp(10) + small / 2}};
        float x0 = at[0] + slots[from][0], y0 = at[1] + slots[from][1];
        // A negative target keeps the finger where it went down, and then no moves are sent.
        float x1 = to < 0 ? x0 : at[0] + slots[to][0], y1 = to < 0 ? y0 : at[1] + slots[to][1];
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; to >= 0 && i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                to == -2 ? MotionEvent.ACTION_CANCEL : MotionEvent.ACTION_UP, x1, y1, 0));
        pump();
    }

    // a finger down at the view's centre, moved by dx in that many steps, lifted at once
    private void swipe(View v, float dx, int moves) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the last move with no hold, which makes the flick as quick as possible.
        for (int i = 1; i <= moves; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / moves, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    // the view's scroll once its animation has run, as the display draws it
    private int settled(View v) {
        View decor = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms, 640 ms in all, each drawn so the scroll animation advances as it
        // would on a display.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(screen);
        }
        return v.getScrollX();
    }

    // ===================================================================
    // the server replacement's site API, as the website would use it

    private JSONObject me(String user, String pass) throws Exception {
        // Logs in through the site API; user and password go into the form unencoded.
        JSONObject login = api("POST", "login", "st_eml=" + user + "&st_pwd=" + pass);
        return api("GET", "users/" + login.getString("id") + "?token=" + login.getString("token"), null);
    }

    private String login(String user, String pass) throws Exception {
        return api("POST", "login", "st_eml=" + user + "&st_pwd=" + pass).getString("token");
    }

    private String upload(String user, String pass) throws Exception {
        // Base64 without line breaks, then URL-encoded, because the + / and = characters would
        // otherwise break the form body.
        String data = Base64.encodeToString(Files.readAllBytes(Paths.get(PIC)), Base64.NO_WRAP);
        return api("POST", "pictures?token=" + login(user, pass), "data=" + URLEncoder.encode(data, "UTF-8")).getString("id");
    }

    private static JSONObject api(String method, String route, String form) throws Exception {
        // Throws if the server's reply is not a JSON object.
        return new JSONObject(http(method, route, form));
    }
}
