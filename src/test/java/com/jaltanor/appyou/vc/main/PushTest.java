/*
 * Simulates push messages arriving through GCM and checks what the app makes of them: unread
 * counts, chat list order, in-app banners in the foreground, system notifications when stopped,
 * and where each tap leads. push builds the receive broadcast, registers a GcmIT receiver when
 * none exists, then runs by hand each GcmIT.MessageHandler service that was started, because
 * Robolectric only records started services. banner and text read the banner from the window
 * manager's shadow. api from PartnerChatTest posts the messages that the pushes announce, so the
 * server holds them.
 */
package com.jaltanor.appyou.vc.main;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.M;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.PushAlert;
import com.jaltanor.appyou.interfaces.GcmIT;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static com.jaltanor.appyou.vc.main.PartnerChatTest.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications (job 53) and the in-app banners (job 54), as ben. */
public class PushTest extends AppTest {

    @Test
    @Config(instrumentedPackages = "push.token")
    public void deviceTokenReachesTheServerAfterLogin() throws Exception {
        startLoggedIn("ben", "ben123");
        // The device token is read from the GMS instance id preferences, with none as the default
        // when it is missing.
        String token = activity.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE).getString("token", "none");
        // User 2, ben, must end up with exactly this one Android token.
        assertTrue(until(() -> api("ben", "GET", "users/2", null).contains("\"device_tokens_android\":[\"" + token + "\"]")));
    }

    // the nav button and the chat list count the unread messages; the banner opens the chat, whose reading clears them
    @Test
    @Config(instrumentedPackages = "push.message")
    public void messagePushCountsAndItsBannerOpensTheChat() throws Exception {
        startLoggedIn("ben", "ben123");
        // The message is stored on the server before its push, with ntype 0 for a message.
        api("anna", "POST", "messages", "receiver=2&message=Are you there?");
        push("0", "anna: Are you there?");
        assertTrue(until(() -> "1".equals(((TextView) activity.findViewById(R.id.navBtRight)).getText().toString())));
        assertEquals(1, ME.getChatPartners().get(0).getUnseen().messages);
        assertEquals("anna: Are you there?", text(banner()));
        // The action button opens anna's chat, and reading it must bring both the overall and
        // anna's unseen message counts to 0.
        banner().findViewById(R.id.notBtAction).performClick();
        assertTrue(until(() -> C.topVC() == VC.ID.MESSAGE && shown("Are you there?") != null));
        assertTrue(until(() -> ME.getUnseens().messages == 0 && ME.getChatPartners().get(0).getUnseen().messages == 0));
    }

    @Test
    @Config(instrumentedPackages = "push.match")
    public void matchPushBannerOpensTheMatches() throws Exception {
        startLoggedIn("ben", "ben123");
        push("1", "Match with eva");
        assertTrue(until(() -> "Match with eva".equals(text(banner()))));
        banner().findViewById(R.id.notBtAction).performClick();
        // An ntype 1 banner opens the listings with the matches parameter, and no banner may
        // remain.
        assertTrue(until(() -> C.topVC() == VC.ID.LISTINGS && C.topVcParams() == M.LISTING_TYPE.MATCHES));
        assertNull(banner());
    }

    @Test
    @Config(instrumentedPackages = "push.background")
    public void backgroundPushNotifiesAndItsTapOpensTheChat() throws Exception {
        startLoggedIn("ben", "ben123");
        Instrumentation phone = new Instrumentation();      // the home key, then the tap on the notification
        phone.callActivityOnPause(activity);
        phone.callActivityOnStop(activity);
        push("0", "anna: Hello from the road");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the activity stopped, the push must become a system notification rather than a
        // banner.
        assertTrue(until(() -> shadowOf(nm).size() == 1));
        push("1", "Match with eva");                    // a later one doesn't change what the first opens
        assertTrue(until(() -> shadowOf(nm).size() == 2));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The manager's order is not relied on, so the notification titled anna is chosen.
        if (!"anna".equals(n.extras.getString(Notification.EXTRA_TITLE))) n = shadowOf(nm).getAllNotifications().get(1);
        assertEquals("Hello from the road", n.extras.getString(Notification.EXTRA_TEXT));
        phone.callActivityOnRestart(activity);
        phone.callActivityOnStart(activity);
        // The notification's saved content intent is delivered during the restart as a tap would
        // deliver it, and it must still open anna's chat.
        phone.callActivityOnNewIntent(activity, shadowOf(n.contentIntent).getSavedIntent());
        phone.callActivityOnResume(activity);
        assertTrue(until(() -> C.topVC() == VC.ID.MESSAGE && ((Partner) C.topVcParams()).getName().equals("anna")));
    }

    // the chat shown takes its push without a banner; a new partner's comes first in the chat list
    @Test
    @Config(instrumentedPackages = "push.pending")
    public void pendingPushesBannerOnlyOtherChats() throws Exception {
        startLoggedIn("ben", "ben123");
        tap(R.id.navBtRight);
        assertTrue(until(M::rightMenuIsActive));
        tap(shown("anna"));
        assertTrue(until(() -> C.topVC() == VC.ID.MESSAGE));
        push("0", "anna: Again");
        // A push for the chat on screen must leave nothing pending and show no banner.
        assertTrue(until(() -> C.pendingNotifications().isEmpty()));
        assertNull(banner());
        api("eva", "POST", "messages", "receiver=2&message=Hi");
        push("0", "eva: Hi");
        assertTrue(until(() -> "eva: Hi".equals(text(banner()))));
        // Eva, a new partner, goes to the head of the chat list, and the overall unseen count is 1
        // because anna's message was read in the open chat.
        assertEquals("eva", ME.getChatPartners().get(0).getName());
        assertEquals(1, ME.getUnseens().messages);
    }

    @Test
    @Config(instrumentedPackages = "push.banners")
    public void bannersShowOneAtATimeAndHideByThemselves() throws Exception {
        startLoggedIn("ben", "ben123");
        push("1", "Match with eva");
        assertTrue(until(() -> "Match with eva".equals(text(banner()))));
        push("1", "Match with clara");
        // Ten pumps give the second banner time, yet the first must stay on screen.
        for (int i = 0; i < 10; i++) pump();
        assertEquals("Match with eva", text(banner()));
        // Closing the first banner shows the second after one pump, and then the second must hide
        // without any tap.
        banner().findViewById(R.id.notBtClose).performClick();
        pump();
        assertEquals("Match with clara", text(banner()));
        assertTrue(until(() -> banner() == null));
    }

    @Test
    public void alertsNameTheirSenderAndText() {
        Bundle b = new Bundle();
        b.putString("alert", "anna: Hi: there");
        // The asserts require the name to end at the first colon and the message to be the rest
        // after it, so Hi: there stays whole.
        assertEquals("anna", new PushAlert(b).getName());
        assertEquals("Hi: there", new PushAlert(b).getMessage());
        b.putInt("ntype", 1);
        b.putString("alert", "Match with eva");
        // With ntype 1 the type is MATCH, and the name is what follows Match with.
        assertEquals(PushAlert.Type.MATCH, new PushAlert(b).type);
        assertEquals("eva", new PushAlert(b).getName());
    }

    // ===================================================================

    // a push as GCM delivers it: the broadcast, then the service it starts
    private void push(String ntype, String alert) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("ntype", ntype).putExtra("alert", alert);
        // The receiver is registered only when none handles the intent, so repeated pushes don't
        // add a second one.
        if (!shadowOf(app).hasReceiverForIntent(i)) app.registerReceiver(new GcmIT(), new IntentFilter(i.getAction()));
        app.sendOrderedBroadcast(i, null);
        pump();
        // Started services are drained one by one; only those for MessageHandler are created and
        // given a start command, and the rest are dropped.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            if (s.getComponent() != null && s.getComponent().getClassName().equals(GcmIT.MessageHandler.class.getName()))
                Robolectric.buildService(GcmIT.MessageHandler.class, s).create().startCommand(0, 1);
    }

    // the in-app banner on screen, or null
    private View banner() {
        // Banners are views added straight to the window manager, so they are searched there and
        // not in the activity; only attached ones count, so a removed banner yields null.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View v : windows) if (v.isAttachedToWindow() && v.findViewById(R.id.notText) != null) return v;
        return null;
    }

    private static String text(View banner) {
        // A null banner gives null text, so equality checks on text(banner()) stay false until a
        // banner shows.
        return banner == null ? null : ((TextView) banner.findViewById(R.id.notText)).getText().toString();
    }
}
