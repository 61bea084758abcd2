/*
 * Exercises SiteIT requests against the stub server that AppTest starts. Each request goes through
 * send, which builds an anonymous SiteIT, counts its progress callbacks and waits for finished to
 * store the Status. The tests then read that Status, any alert shown and the saved login data to
 * see how a 404, a 400, wrong or changed credentials and an expired session are handled. Some
 * tests reset, stop or replace the stub server; the last one restores it in a finally block so
 * later tests find it on its port.
 */
package com.jaltanor.appyou.interfaces;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;
import com.jaltanor.appyou.base.C;
import com.jaltanor.appyou.base.ME;
import com.jaltanor.appyou.base.VC;
import com.jaltanor.appyou.data.Me;
import com.jaltanor.appyou.data.Partner;
import com.jaltanor.appyou.data.Person;
import com.jaltanor.appyou.utils.List;
import com.jaltanor.appyou.utils.Status;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How SiteIT.checkStatus answers each kind of result, the login's sub-requests and the silent re-login. */
public class SiteITTest extends AppTest {
    /**
     * One-element arrays let the anonymous SiteIT and the lambdas write values that the test reads
     * after the wait.
     */
    private final Status[] result = new Status[1];
    private final int[] progress = new int[1];

    private void send(SiteIT.ACTION action, Object... params) throws Exception {
        // Cleared first so that the wait below cannot pass on the previous request's status.
        result[0] = null;
        progress[0] = 0;
        // Constructing the SiteIT is all it takes to send it; nothing else is called on it before
        // the wait.
        new SiteIT(action, params) {
            @Override protected void progress() { progress[0]++; }
            @Override protected void finished(Status status) {
                // all four sub-results of a login are in when it finishes
                if (status.isOk() && (action == ACTION.LOGIN_USER_PASS) && (C.chars() == null
                        || ME.getChatPartners() == null || ME.getBirthdate() == null || ME.getLocation() == null))
                    status = Status.customError(Status.CUSTOM_ERROR.NO_URL, "finished early");
                result[0] = status;
            }
        };
        assertTrue(until(() -> result[0] != null));
    }

    private static String alert() {
        AlertDialog d = dialog();
        // Null when no alert is open, so a test can assert that a result was handled without
        // telling the user.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    @Config(instrumentedPackages = "entry.siteit.login")
    public void loginEndsAfterItsFourSubRequests() throws Exception {
        start();
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        // a request that needs a session, without one: the server's 404 reaches the caller
        send(SiteIT.ACTION.GET_CONNECTION_NUMBERS);
        assertEquals(404, result[0].errorCode());
        // The login takes user, password and location together as one list parameter.
        List<Object> params = new List<>();
        params.add("ben");
        params.add("ben123");
        params.add(new Person.Location(52.5, 13.4));
        send(SiteIT.ACTION.LOGIN_USER_PASS, params);
        assertTrue(result[0].toString(), result[0].isOk());
        assertEquals(5, progress[0]);               // the request, its answer, then three of the four sub-results
        // Index 1 of the saved login data holds the password.
        assertEquals("ben123", Me.loadData()[1]);

        // wrong credentials on a login-type action: no re-login, CREDENTIALS_WRONG
        send(SiteIT.ACTION.RECOVER_PASS, "nobody@example.com");
        assertTrue(result[0].isCustomError(Status.CUSTOM_ERROR.CREDENTIALS_WRONG));
        assertNull(alert());
    }

    @Test
    @Config(instrumentedPackages = "entry.siteit.answers")
    public void refusalsAndErrors() throws Exception {
        startLoggedIn("ben", "ben123");
        // 400 on a like becomes a negative answer, not an error
        Partner nobody = new Partner("nobody");
        nobody.setDbid("999");
        send(SiteIT.ACTION.SET_LIKE, nobody, true);
        assertTrue(result[0].toString(), result[0].isCustomError(Status.CUSTOM_ERROR.ANSWER_NO));
        assertNull(alert());
        // 400 elsewhere is an error the user is told of
        send(SiteIT.ACTION.GET_TEXT, "no.such|text");
        assertTrue(result[0].isHttpError());
        // The user sees the generic error_retry text.
        assertEquals(C.S(R.string.error_retry), alert());
        // its report to the stats API leaves the session token out
        String token = ME.getToken();
        // The report goes to the stats API in the background, so the test waits for a process
        // record starting with SiteIT Error, then checks that no record contains the token.
        assertTrue(until(() -> recorded("processes").stream().anyMatch(p -> p.get("details").startsWith("SiteIT Error"))));
        assertTrue(recorded("processes").stream().noneMatch(p -> p.get("details").contains(token)));
    }

    @Test
    @Config(instrumentedPackages = "entry.siteit.relogin")
    public void expiredSessionLogsInAgainAndResends() throws Exception {
        startLoggedIn("ben", "ben123");
        String token = ME.getToken();
        server.reset();                             // every session dropped
        // The old token is refused, so SiteIT logs in again with the saved credentials and
        // resends; success with a different token shows that both happened.
        send(SiteIT.ACTION.GET_USER_PROFILE, ME.getDbid());
        assertTrue(result[0].toString(), result[0].isOk());
        assertNotNull(ME.getToken());
        assertNotEquals(token, ME.getToken());

        server.reset();
        // The stored password no longer matches, so the silent re-login fails: the user is told,
        // logged out and sent back to the info screen, and the saved account is cleared.
        ME.setPass("changed");
        send(SiteIT.ACTION.GET_USER_PROFILE, ME.getDbid());
        assertTrue(result[0].isCustomError(Status.CUSTOM_ERROR.CREDENTIALS_CHANGED));
        assertEquals(C.S(R.string.changed_credentials), alert());
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        assertFalse(Me.isLoggedIn());
        assertNull(Me.loadData());
    }

    @Test
    @Config(instrumentedPackages = "entry.siteit.missing")
    public void missingResourceIsAnErrorAfterOneReLogin() throws Exception {
        startLoggedIn("ben", "ben123");
        server.stop();                              // a site that logs in and has nothing else: 404
        // A plain JDK HttpServer on the stub's port answers login with 200 and an id and token,
        // and every other path with 404, so a re-login always succeeds but the resent request
        // still fails.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", Server.PORT), 0);
        site.createContext("/", ex -> {
            boolean login = ex.getRequestURI().getPath().equals("/api/login");
            byte[] out = (login ? "{\"id\":\"2\",\"token\":\"t2\"}" : "{}").getBytes();
            ex.sendResponseHeaders(login ? 200 : 404, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        site.start();
        try {
            send(SiteIT.ACTION.GET_USER_PROFILE, "3");
            // The second 404 reaches the caller instead of starting another login.
            assertEquals(404, result[0].errorCode());
        } finally {
            site.stop(0);
            // The stub server is restarted in finally so that the following tests have it even
            // when the assertion failed.
            server = Server.start(Server.PORT);
        }
    }
}
