/*
 * Starts the app, then for each required version the stub serves, checks whether
 * MandatoryVersion.Check forces an update against the app's own 2.3, and what progress value it
 * leaves behind.
 */
package com.jaltanor.appyou.utils;

import com.jaltanor.appyou.AppTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubserver.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The required version, part by part as numbers, against the app's v2.3. */
public class MandatoryVersionTest extends AppTest {

    @Test
    @Config(instrumentedPackages = "settings.version")
    public void updateIsForcedOnlyByAHigherVersion() throws Exception {
        start();
        // Parts compare as numbers, so 2.10 is above 2.3 because 10 > 3, and a missing part counts
        // as 0, so 2.3.0 equals 2.3.
        String[][] cases = {{"2.10", "true"}, {"3", "true"}, {"2.3.1", "true"}, {"2.3", "false"}, {"2.3.0", "false"},
                {"2", "false"}, {"1.99", "false"}};
        try {
            for (String[] c : cases) {
                Server.setRequiredVersion(c[0]);
                final Boolean[] forced = {null};
                new MandatoryVersion.Check() {
                    @Override protected void handler(boolean force) { forced[0] = force; }
                };
                // The check answers asynchronously through handler, so the test waits until forced
                // is set.
                assertTrue(until(() -> forced[0] != null));
                assertEquals(c[0], Boolean.valueOf(c[1]), forced[0]);
                // Progress ends at 2 when the update is forced and at 1 otherwise.
                assertEquals(c[0], forced[0] ? 2 : 1, MandatoryVersion.getProgress());
            }
        } finally {
            // Cleared so that later tests do not see the last case's version.
            Server.setRequiredVersion(null);
        }
    }
}
