/*
 * Checks the app's manifest lookup against a local game API server that each test starts and
 * stops, with a system property pointing the app at it. A live server must yield a version code
 * and a content path; once the server is stopped, both values come back as "failed".
 */
package com.zenlenia.whereisxur.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gameapi.LocalGameApiServer;

@RunWith(RobolectricTestRunner.class)
public class APICallTest {

    @Before
    public void setUp() throws Exception {
        LocalGameApiServer.start();
        System.setProperty("whereisxur.api_host", "http://localhost:8780");
    }

    @After
    public void tearDown() {
        LocalGameApiServer.stop();
        System.clearProperty("whereisxur.api_host");
    }

    @Test
    public void manifestGivesVersionAndPathThenFailedOnceWhenTheServerIsGone() throws Exception {
        List<String> answer = manifestAnswer();
        assertNotEquals("failed", answer.get(0));
        // The path must name the English world SQLite content file ending in 32 lowercase hex
        // digits; the message argument shows the real path when it doesn't match.
        assertTrue(answer.get(1), answer.get(1).matches("/common/destiny2_content/sqlite/en/world_sql_content_[0-9a-f]{32}\\.content"));

        LocalGameApiServer.stop();
        assertEquals(Arrays.asList("failed", "failed"), manifestAnswer());
    }

    /** Starts the lookup, then sets the listener as MainActivity does; fails unless exactly one answer comes on the main thread. */
    private static List<String> manifestAnswer() throws InterruptedException {
        List<String> answer = new ArrayList<>();
        APICall apiCall = new APICall(RuntimeEnvironment.getApplication());
        apiCall.getD2ManifestInfo();
        apiCall.setManifestListener((versionCode, manifestUrl) -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            answer.add(versionCode);
            answer.add(manifestUrl);
        });
        // Polls for up to 10 s, idling the main looper every 20 ms so a result posted there
        // reaches the listener.
        for (long end = System.currentTimeMillis() + 10000; answer.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An extra wait and idle lets a duplicate answer arrive too, so the size check of 2 (one
        // version, one path) proves the listener was called exactly once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answer.size());
        return answer;
    }
}
