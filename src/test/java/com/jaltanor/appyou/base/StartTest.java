/*
 * Starts the app in Robolectric through AppTest's helpers and checks which screen C reports on
 * top: the info screen when no account is saved, the main screen after a saved login, and the
 * speed screen reached from the left menu.
 */
package com.jaltanor.appyou.base;

import com.jaltanor.appyou.AppTest;
import com.jaltanor.appyou.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;

/** The app's start through its launcher activity C. */
public class StartTest extends AppTest {

    @Test
    @Config(instrumentedPackages = "start.info")
    public void withoutSavedAccountShowsInfo() throws Exception {
        start();
        // The start runs asynchronously, so until waits for the info screen instead of checking it
        // once.
        assertTrue(until(() -> C.topVC() == VC.ID.INFO));
        assertTrue(activity.findViewById(R.id.btLogin).isShown());
    }

    @Test
    @Config(instrumentedPackages = "start.main")
    public void withSavedAccountLogsInToRadar() throws Exception {
        startLoggedIn("ben", "ben123");
        assertTrue(C.vcIsOpen(VC.ID.MAIN));
    }

    @Test
    @Config(instrumentedPackages = "start.menu")
    public void leftMenuTapOpensItsScreen() throws Exception {
        startLoggedIn("ben", "ben123");
        tap(R.id.navBtLeft);
        // The left menu must be active before its entry can be found on screen and tapped.
        assertTrue(until(M::leftMenuIsActive));
        tap(shown(C.S(R.string.speed)));
        assertTrue(until(() -> C.topVC() == VC.ID.SPEED));
    }
}
