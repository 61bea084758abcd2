/*
 * Drives the partner profile and chat screens under Robolectric and checks the results against the
 * seeded server through its HTTP API. Each test logs in as a seeded user and reaches a screen
 * through the private helpers: profile and search go through the left menu's advanced search, chat
 * and menuItem through the right nav button, and action through the profile's action fan. After
 * tapping or typing, each test waits on lambdas passed to until, because UI changes and server
 * writes land asynchronously. Since api logs in afresh on every call, a test can act as a second
 * user such as eva or anna to visit, block or message the logged-in one.
 */
package com.jaltanor.appyou.vc.main;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Partner;

import org.junit.Test;
import org.robolectric.annotation.Config;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A partner's profile (jobs 22-27) and the chat (jobs 28-33), as ben (not VIP) or anna (VIP). */
public class PartnerChatTest extends AppTest {

    @Test
    @Config(instrumentedPackages = "chat.visit")
    public void partnerProfileShowsAndIsVisited() throws Exception {
        startLoggedIn("ben", "ben123");
        profile("eva");
        assertNotNull(shown("Music, music, music."));
        // The visit is recorded by the app, not by the test, so the check reads eva's incoming
        // visits as eva and is retried until ben's username shows up.
        assertTrue(until(() -> api("eva", "GET", "visits/in", null).contains("\"username\":\"ben\"")));
    }

    @Test
    @Config(instrumentedPackages = "chat.like")
    public void likeOfAnAdmirerOpensTheMatchScreen() throws Exception {
        startLoggedIn("ben", "ben123");
        profile("eva");
        action(R.id.btLike);
        // The like must open the match screen, and the server must then list eva among ben's
        // matches.
        assertTrue(until(() -> C.topVC() == VC.ID.MATCH));
        assertTrue(api("ben", "GET", "likes/match", null).contains("\"username\":\"eva\""));
        tap(R.id.bt3);
        // A one-element array lets the lambda hand the started intent out, since a lambda may only
        // capture effectively final locals; the share text sits in the intent wrapped under
        // EXTRA_INTENT.
        Intent[] share = new Intent[1];
        assertTrue(until(() -> (share[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(C.S(R.string.match_text_me), share[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        // bt1 opens the chat with eva, back returns to the match screen, and bt2 leads on to the
        // profile.
        tap(R.id.bt1);
        assertTrue(until(() -> C.topVC() == VC.ID.MESSAGE && ((Partner) C.topVcParams()).getName().equals("eva")));
        activity.onBackPressed();
        assertTrue(until(() -> C.topVC() == VC.ID.MATCH));
        tap(R.id.bt2);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
    }

    @Test
    @Config(instrumentedPackages = "chat.nope")
    public void nopeDislikesAndCloses() throws Exception {
        startLoggedIn("ben", "ben123");
        profile("david");
        action(R.id.btNope);
        assertTrue(until(() -> C.topVC() == VC.ID.SEARCH));
        // The search with the no_dislikes filter for david answers an empty array only once the
        // dislike is stored.
        assertTrue(until(() -> api("ben", "GET", "search?no_dislikes&username_like=david", null).equals("[]")));
    }

    @Test
    @Config(instrumentedPackages = "chat.kiss")
    public void kissIsSentAndMovesThePartnerUp() throws Exception {
        startLoggedIn("ben", "ben123");
        profile("eva");
        action(R.id.btKiss);
        alert(C.S(R.string.kiss_info)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(C.S(R.string.kiss_sent));
        // The kiss moves eva to the head of ben's chat partners, and eva's messages with user 2
        // must carry the kiss text.
        assertEquals("eva", ME.getChatPartners().get(0).getName());
        assertTrue(api("eva", "GET", "messages?user=2", null).contains(C.S(R.string.kiss_text)));
    }

    @Test
    @Config(instrumentedPackages = "chat.block")
    public void blockClosesTheProfileAndUnblockLifts() throws Exception {
        startLoggedIn("ben", "ben123");
        profile("eva");
        action(R.id.btBlock);
        alert(C.S(R.string.block_info)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> C.topVC() == VC.ID.SEARCH));
        assertTrue(until(() -> api("ben", "GET", "blocks", null).contains("\"username\":\"eva\"")));
        M.leftMenuSelectItem(11);                   // the blocked users
        // The listing must show a person row before it can be tapped to reopen eva's profile.
        assertTrue(until(() -> C.topVC() == VC.ID.LISTINGS && activity.findViewById(R.id.personItem) != null));
        tap(R.id.personItem);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
        action(R.id.btBlock);
        // On a blocked user's profile the same block button asks to unblock; confirming must leave
        // ben's block list empty.
        alert(C.S(R.string.unblock_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> api("ben", "GET", "blocks", null).equals("[]")));
    }

    @Test
    @Config(instrumentedPackages = "chat.fromprofile")
    public void messageButtonOpensTheChat() throws Exception {
        startLoggedIn("ben", "ben123");
        profile("eva");
        action(R.id.btMessage);
        assertTrue(until(() -> C.topVC() == VC.ID.MESSAGE && ((Partner) C.topVcParams()).getName().equals("eva")));
    }

    @Test
    @Config(instrumentedPackages = "chat.list")
    public void chatListFiltersByNameAndOpensTheChat() throws Exception {
        startLoggedIn("ben", "ben123");
        tap(R.id.navBtRight);
        assertTrue(until(M::rightMenuIsActive));
        // Typing x must hide anna, while AN must show her, so the filter matches regardless of
        // case.
        type(R.id.search, "x");
        pump();
        assertNull(shown("anna"));
        type(R.id.search, "AN");
        assertTrue(until(() -> shown("anna") != null));
        tap(shown("anna"));
        // Opening anna's chat must show her seeded greeting.
        assertTrue(until(() -> C.topVC() == VC.ID.MESSAGE && shown("Hi Ben!") != null));
    }

    @Test
    @Config(instrumentedPackages = "chat.send")
    public void vipReadsPolledMessagesAndSends() throws Exception {
        startLoggedIn("anna", "anna123");
        chat("ben");
        type(R.id.tfInput, "Fine, thanks");
        tap(R.id.btSend);
        // Ben reads the sent text in his messages with user 1, anna; ben's reply then has to
        // appear in the open chat without a tap, which only the chat's polling can bring in.
        assertTrue(until(() -> api("ben", "GET", "messages?user=1", null).contains("Fine, thanks")));
        api("ben", "POST", "messages", "receiver=1&message=See you");
        assertTrue(until(() -> shown("See you") != null));
    }

    @Test
    @Config(instrumentedPackages = "chat.vip")
    public void nonVipSendIsOfferedVip() throws Exception {
        startLoggedIn("ben", "ben123");
        chat("anna");
        type(R.id.tfInput, "Hello");
        tap(R.id.btSend);
        // Confirming the VIP offer leads to the VIP screen, and the message must never reach anna.
        alert(C.S(R.string.vip_only_text)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(until(() -> C.topVC() == VC.ID.VIP));
        assertFalse(api("anna", "GET", "messages?user=2", null).contains("Hello"));
    }

    // a send still running when the chat closes leaves no polling behind: a later message stays unread
    @Test
    @Config(instrumentedPackages = "chat.sendclose")
    public void sendThenCloseStopsPolling() throws Exception {
        startLoggedIn("anna", "anna123");
        chat("ben");
        synchronized (server) {                     // the server holds the send until the chat has closed
            type(R.id.tfInput, "Bye");
            tap(R.id.btSend);
            pump();
            activity.onBackPressed();
            assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        }
        // Once the lock is released, the held send completes on the server.
        assertTrue(until(() -> api("ben", "GET", "messages?user=1", null).contains("Bye")));
        api("ben", "POST", "messages", "receiver=1&message=Still there?");
        long end = System.currentTimeMillis() + 6000;   // more than the 5 s between polls
        while (System.currentTimeMillis() < end) pump();
        // Anna's unread-only search must still list ben, which holds only if nothing fetched Still
        // there? for her during the wait.
        assertTrue(api("anna", "GET", "search?unread_messages_only&username_like=ben", null).contains("\"username\":\"ben\""));
    }

    // a 400 answer (ANSWER_NO) counts as a block: the partner leaves the chat list and the screen closes
    @Test
    @Config(instrumentedPackages = "chat.blocker")
    public void sendToABlockerClosesTheChat() throws Exception {
        startLoggedIn("anna", "anna123");
        chat("ben");
        // Ben blocks user 1, anna, on the server before she sends, so her send gets the refusal.
        api("ben", "PUT", "blocks", "id=1&mark=1");
        type(R.id.tfInput, "Still there?");
        tap(R.id.btSend);
        assertTrue(until(() -> C.topVC() == VC.ID.RADAR));
        // The refusal removes ben from anna's chat partners and returns to the radar screen.
        assertTrue(ME.getChatPartners().isEmpty());
        assertNull(dialog());                       // no error: the refusal is an answer
    }

    @Test
    @Config(instrumentedPackages = "chat.refused")
    public void refusedVisitAndPollCloseAsBlocked() throws Exception {
        startLoggedIn("ben", "ben123");
        search("eva");
        // Eva blocks ben, id 2, after the result row shows but before the tap, so the profile
        // opens and then must close back to the search.
        api("eva", "PUT", "blocks", "id=2&mark=1");
        tap(R.id.personItem);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
        assertTrue(until(() -> C.topVC() == VC.ID.SEARCH));

        chat("anna");
        // With anna's chat open, anna blocks ben; the refused poll must close the chat and leave
        // the chat list empty.
        api("anna", "PUT", "blocks", "id=2&mark=1");
        assertTrue(until(() -> C.topVC() == VC.ID.SEARCH));
        assertTrue(ME.getChatPartners().isEmpty());
    }

    @Test
    @Config(instrumentedPackages = "chat.copy")
    public void bubbleTapCopiesTheText() throws Exception {
        startLoggedIn("ben", "ben123");
        chat("anna");
        // Tapping the bubble must put its text on the clipboard and show a dialog with that text
        // in parentheses.
        tap(shown("Hi Ben!"));
        pump();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Ben!", cm.getPrimaryClip().getItemAt(0).getText().toString());
        alert("(Hi Ben!)");
    }

    @Test
    @Config(instrumentedPackages = "chat.profile")
    public void avatarAndMenuShowThePartnersProfile() throws Exception {
        startLoggedIn("ben", "ben123");
        chat("anna");
        // The avatar and menu item 0 must both open anna's profile, recognised by her profile
        // text.
        tap(activity.findViewById(R.id.chatitemImage));
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE && shown("I like long walks by the Spree.") != null));
        activity.onBackPressed();
        assertTrue(until(() -> C.topVC() == VC.ID.MESSAGE));
        menuItem(0);
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE));
    }

    @Test
    @Config(instrumentedPackages = "chat.report")
    public void reportIsSent() throws Exception {
        startLoggedIn("ben", "ben123");
        chat("anna");
        menuItem(1);
        AlertDialog report = alert(C.SF(C.S(R.string.report_complaint), "anna"));
        ((EditText) ((ViewGroup) shadowOf(report).getView()).getChildAt(0)).setText("Rude");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(C.S(R.string.report_complete));
    }

    @Test
    @Config(instrumentedPackages = "chat.delete")
    public void deleteEmptiesTheChat() throws Exception {
        startLoggedIn("ben", "ben123");
        chat("anna");
        menuItem(2);
        alert(C.S(R.string.delete_messages_confirm)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alert(C.S(R.string.delete_messages_ready));
        // After confirming, the bubble is gone on screen and the server answers an empty list for
        // ben's messages with anna.
        assertNull(shown("Hi Ben!"));
        assertEquals("[]", api("ben", "GET", "messages?user=1", null));
    }

    // ===================================================================

    // the profile of the user of this name, found by the advanced search
    private void profile(String name) throws Exception {
        search(name);
        tap(R.id.personItem);
        // The profile counts as ready once it shows the name and the nav buttons are enabled.
        assertTrue(until(() -> C.topVC() == VC.ID.PROFILE && shown(name) != null && C.navButtonsEnabled()));
    }

    private void search(String name) throws Exception {
        tap(R.id.navBtLeft);
        assertTrue(until(M::leftMenuIsActive));
        tap(shown(C.S(R.string.adv_search)));
        assertTrue(until(() -> activity.findViewById(R.id.tfUsername) != null && C.navButtonsEnabled()));
        type(R.id.tfUsername, name);
        tap(R.id.btSearch);
        // The row must be both present and shown, since findViewById can also find a view that is
        // not visible.
        assertTrue(until(() -> activity.findViewById(R.id.personItem) != null && activity.findViewById(R.id.personItem).isShown()));
    }

    // a button of the profile's action fan
    private void action(int id) throws Exception {
        tap(R.id.btAction);
        pump();
        // The chosen button is tapped only once the opening fan has brought its alpha to 1.
        assertTrue(until(() -> activity.findViewById(id).getAlpha() == 1));
        tap(id);
    }

    // the chat with this partner, from the right menu
    private void chat(String name) throws Exception {
        tap(R.id.navBtRight);
        assertTrue(until(M::rightMenuIsActive));
        tap(shown(name));
        // The chat counts as open once a chatitemText view exists.
        assertTrue(until(() -> C.topVC() == VC.ID.MESSAGE && activity.findViewById(R.id.chatitemText) != null));
    }

    // the dialog that shows this message, once it shows
    private AlertDialog alert(String message) throws Exception {
        AlertDialog[] d = new AlertDialog[1];
        // The condition stores the current dialog in d and matches its message text exactly, so a
        // different dialog is retried and never returned.
        assertTrue(until(() -> (d[0] = dialog()) != null && d[0].findViewById(android.R.id.message) != null
                && message.equals(((TextView) d[0].findViewById(android.R.id.message)).getText().toString())));
        return d[0];
    }

    // an item of the chat's menu
    private void menuItem(int i) throws Exception {
        tap(R.id.navBtRight);
        assertTrue(until(() -> dialog() != null));
        // clickOnItem picks the i-th entry of the list dialog that the right nav button opens in a
        // chat.
        shadowOf(dialog()).clickOnItem(i);
    }

    // the site API as a seeded user (password NAME123) calls it: the answer's text
    static String api(String user, String method, String path, String form) throws Exception {
        // Every call logs in first, and the user's password is the name plus 123.
        String login = http("POST", "login", "type=normal&st_eml=" + user + "&st_pwd=" + user + "123");
        // The token is cut out of the login answer and appended with ? or &, for example
        // visits/in?token=T or messages?user=2&token=T; if the answer holds no token field,
        // replaceAll leaves it unchanged.
        return http(method, path + (path.contains("?") ? "&" : "?") + "token=" + login.replaceAll(".*\"token\":\"([^\"]*)\".*", "$1"), form);
    }
}
