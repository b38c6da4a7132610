/*
 * Robolectric tests for the integrity evidence report and the detection-list helpers behind it.
 * The first test parses Integrity.evidence as a JSON object of category arrays and expects signals
 * to list the same category names, sorted and comma-joined. The second test drives DetectionLists
 * on a fresh map. It checks the cap of six entries per category, de-duplication, the
 * scan_unavailable marker left after an unreadable file, and emulator-marker matching on
 * fingerprint-like strings.
 */
package com.ixrovel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {
    @Test
    public void evidenceIsCategoriesOfListsAndSignalsTheirSortedNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject evidence = new JSONObject(Integrity.evidence(context));
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = evidence.keys(); it.hasNext(); ) {
            String key = it.next();
            keys.add(key);
            // Every category is held to at most six entries, the same cap the second test checks
            // directly.
            assertTrue(evidence.getJSONArray(key).length() <= 6);
        }
        // The test APK is not signed by the release signer.
        assertEquals("apk:signature", evidence.getJSONArray("repackaged").getString(0));
        // JSONObject key order is unspecified, so the keys are sorted before the comparison with
        // signals.
        Collections.sort(keys);
        assertEquals(String.join(",", keys), Integrity.signals(context));
    }

    @Test
    public void limitedEntriesAreKeptOnceAndAtMostSixPerCategory() {
        java.util.LinkedHashMap<String, List<String>> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < 8; i++) DetectionLists.addLimitedEntry(map, "root", "file:" + i);
        DetectionLists.addLimitedEntry(map, "hook", "x");
        DetectionLists.addLimitedEntry(map, "hook", "x");
        assertEquals(6, map.get("root").size());
        assertEquals(1, map.get("hook").size());
        // A missing file reads as an empty string and records scan_unavailable instead of
        // throwing.
        assertEquals("", DetectionLists.readFileLower(map, "/no/such/file"));
        assertTrue(map.containsKey("scan_unavailable"));
        assertEquals("ranchu", DetectionLists.findEmulatorMarker("google/sdk_x/ranchu"));
        assertEquals(null, DetectionLists.findEmulatorMarker("samsung/sm-s918b"));
    }
}
