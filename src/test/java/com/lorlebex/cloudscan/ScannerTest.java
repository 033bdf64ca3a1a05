/*
 * Robolectric tests of Scanner.parseQueryResult and of AppInfo's risk rules, comparators and JSON
 * forms. Each test builds its apps with the app helper and checks the fields that parsing or
 * sorting left on them.
 */
package com.lorlebex.cloudscan;

import static org.junit.Assert.*;

import com.lorlebex.antivirus.utils.AppInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Both constructor arguments get the package name. The last assert of the comparator test
     * shows that equality ignores the first argument there.
     */
    static AppInfo app(String packageName, String md5, int score, long size) {
        AppInfo app = new AppInfo(packageName, packageName);
        app.setMd5(md5);
        app.setScore(score);
        app.setSizeInBytes(size);
        return app;
    }

    @Test
    public void resultsSetScoreAndSummaryOnTheAppWithTheSameMd5() {
        AppInfo notes = app("org.example.notes", "aa11", 0, 0);
        AppInfo camera = app("org.example.camera", "bb22", 0, 0);
        // The result is matched to camera by md5 bb22. Score 8.9 is stored as 8, the summary array
        // is kept in order, and a missing report URL reads as "". Notes has no entry, so it keeps
        // score 0 and a null summary.
        new Scanner("token").parseQueryResult(Arrays.asList(notes, camera),
                "{\"results\":[{\"md5\":\"bb22\",\"score\":8.9,\"summary\":[\"sends SMS\",\"reads contacts\"]}]}");
        assertEquals(8, camera.getScore());
        assertArrayEquals(new String[] {"sends SMS", "reads contacts"}, camera.getSummary());
        assertEquals("", camera.getReportUrl());
        assertEquals(0, notes.getScore());
        assertNull(notes.getSummary());
    }

    @Test
    public void badEntriesAreSkippedAndAResponseWithoutResultsChangesNothing() {
        AppInfo notes = app("org.example.notes", "aa11", 3, 0);
        AppInfo camera = app("org.example.camera", "bb22", 3, 0);
        AppInfo maps = app("org.example.maps", "cc33", 3, 0);
        List<AppInfo> apps = Arrays.asList(notes, camera, maps);
        Scanner scanner = new Scanner("token");
        // Trace of the four entries: the one without md5 is skipped; aa11 has a string summary and
        // no score, so notes stays at 3; bb22 with a null score sets camera to -1 with an empty
        // summary; cc33 with score "high" leaves maps at 3.
        scanner.parseQueryResult(apps, "{\"results\":[{\"score\":9},{\"md5\":\"aa11\",\"summary\":\"text\"},"
                + "{\"md5\":\"bb22\",\"score\":null},{\"md5\":\"cc33\",\"score\":\"high\"}]}");
        assertEquals(3, notes.getScore());
        assertEquals(-1, camera.getScore());
        assertEquals(0, camera.getSummary().length);
        assertEquals(3, maps.getScore());

        // Neither a body without results nor text that isn't JSON throws or changes any app.
        scanner.parseQueryResult(apps, "{\"error\":\"quota\"}");
        scanner.parseQueryResult(apps, "not json");
        assertEquals(3, notes.getScore());
        assertEquals(-1, camera.getScore());
    }

    @Test
    public void virusAdwareAndRiskRules() {
        // With score 8 an untrusted app is high risk. Once trusted it is not, but it is still
        // truly high risk at 8. It stops being truly high risk at 7.
        AppInfo app = app("org.example.app", "aa11", 8, 0);
        assertFalse(app.hasVirus());
        assertFalse(app.hasAdwareTool());
        assertTrue(app.isHighRisk());
        app.setTrusted(true);
        assertFalse(app.isHighRisk());
        assertTrue(app.isTrulyHighRisk());
        app.setScore(7);
        assertFalse(app.isTrulyHighRisk());

        for (String virus : new String[] {"Trojan.SMS", "Virus.X", "Worm.Y"}) {
            app.setVirusName(virus);
            assertTrue(virus, app.hasVirus());
            assertFalse(virus, app.hasAdwareTool());
        }
        for (String adware : new String[] {"AdWare.A", "Tool.B", "G-Ware.C", "RiskWare.D"}) {
            app.setVirusName(adware);
            assertTrue(adware, app.hasAdwareTool());
            assertFalse(adware, app.hasVirus());
        }
        // The prefix check is case-sensitive, so a lower-case trojan prefix is not a virus.
        app.setVirusName("trojan.lowercase");
        assertFalse(app.hasVirus());
    }

    @Test
    public void comparatorsPutVirusesThenHighRiskFirstAndCompareToRanksByScore() {
        AppInfo virus = app("virus", "1", 2, 10);
        virus.setVirusName("Trojan.A");
        AppInfo bigVirus = app("bigVirus", "2", 2, 50);
        bigVirus.setVirusName("Worm.B");
        AppInfo risky = app("risky", "3", 9, 5);
        AppInfo trusted = app("trusted", "4", 9, 100);
        trusted.setTrusted(true);
        AppInfo safe = app("safe", "5", 1, 70);
        List<AppInfo> apps = new ArrayList<AppInfo>(Arrays.asList(safe, trusted, risky, virus, bigVirus));

        // Trace: the viruses come first, larger first (50 before 10). Then comes the untrusted
        // score-9 app, and after it the rest by size (trusted at 100 before safe at 70).
        Collections.sort(apps, new AppInfo.SizeComparator());
        assertEquals(Arrays.asList(bigVirus, virus, risky, trusted, safe), apps);
        // The viruses come first by name, then the high-risk app, then the others by name.
        Collections.sort(apps, new AppInfo.AlphabetComparator());
        assertEquals(Arrays.asList(bigVirus, virus, risky, safe, trusted), apps);
        // The natural order ranks by score: the two score-9 apps lead in either order, and safe,
        // at score 1, is last.
        Collections.sort(apps);
        assertEquals(Arrays.asList(risky, trusted), apps.subList(0, 2));
        assertEquals(safe, apps.get(4));
        assertEquals(new AppInfo("other name", "virus"), virus);
    }

    @Test
    public void jsonFormsCarryTheirKeys() throws Exception {
        // toJSON carries packageName, MD5 and size. toSaveJSON has no result key until a virus
        // name is set, and it never carries size.
        AppInfo app = app("org.example.app", "aa11", 0, 4096);
        JSONObject json = app.toJSON();
        assertEquals("org.example.app", json.getString("packageName"));
        assertEquals("aa11", json.getString("MD5"));
        assertEquals(4096, json.getLong("size"));
        assertFalse(app.toSaveJSON().has("result"));
        app.setVirusName("Trojan.A");
        JSONObject saved = app.toSaveJSON();
        assertEquals("Trojan.A", saved.getString("result"));
        assertEquals("aa11", saved.getString("MD5"));
        assertFalse(saved.has("size"));
    }
}
