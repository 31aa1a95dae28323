/*
 * Checks the scoring rules by setting MainCanvas fields and calling the score methods by name. It
 * then plays city 0 to its exit twice to see how the best score per difficulty and city is kept
 * and how the results screen leads on. rules needs only a started host; resultsToNextCity reuses
 * PlayEventsTest's way of reaching the exit.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The results: score parts, rank, the best score kept per difficulty and city, next city and its wrap. */
public class ResultsTest {
    static long score(String part) throws Exception {
        // A result may be boxed as int or long, so it is read as Number.
        return ((Number) GameHost.call(part)).longValue();
    }

    static int rank(long seconds, int deaths, int combos) throws Exception {
        MainCanvas.playTimeMs = seconds * 1000;
        MainCanvas.deaths = deaths;
        MainCanvas.comboCount = combos;
        return (Integer) GameHost.call("computeRank");
    }

    @Test(timeout = 60000)
    public void rules() throws Exception {
        GameHost.start();
        MainCanvas.playTimeMs = 125900;
        // 125900 ms is 125 whole seconds, since the 900 ms are dropped. At 10 a second that costs
        // 1250, so 3750 means 5000 at zero seconds, and 600 seconds would go below zero, hence the
        // floor.
        assertEquals("10 a whole second", 3750, score("timeBonus"));
        MainCanvas.playTimeMs = 600000;
        assertEquals("floored", 0, score("timeBonus"));
        MainCanvas.killCount = 2;
        MainCanvas.comboCount = 3;
        int[] kill = {50, 100, 150, 200, 100};
        for (int d = 0; d < 5; d++) {
            MainCanvas.chosenDifficulty = d;
            // Two kills give twice the difficulty's kill value, and three combos give six times
            // it.
            assertEquals(2 * kill[d], score("killBonus"));
            assertEquals(6 * kill[d], score("comboBonus"));
        }
        MainCanvas.deaths = 3;
        // 3 deaths give 350 and 12 deaths are floored to 0, which fits 500 minus 50 a death.
        assertEquals(350, score("deathPenalty"));
        MainCanvas.deaths = 12;
        assertEquals("floored", 0, score("deathPenalty"));
        // The loop left difficulty 4 (kill value 100), so the total is 0 time, 200 kill, 600 combo
        // and no death penalty: 800.
        assertEquals(0 + 200 + 600 + 0, score("computeScore"));

        // The pairs probe the edges at 199/200, 249/250 and 299/300 seconds, with deaths and
        // combos moving a result up or down within a band.
        assertEquals(5, rank(199, 0, 4));
        assertEquals(4, rank(200, 0, 4));
        assertEquals(4, rank(249, 2, 2));
        assertEquals(3, rank(249, 2, 1));
        assertEquals(3, rank(249, 4, 0));
        assertEquals(2, rank(250, 4, 9));
        assertEquals(2, rank(299, 9, 0));
        assertEquals(1, rank(300, 0, 9));
        assertEquals(1, rank(0, 10, 9));
        // rankIndex maps ranks 0 to 2 to 0, ranks 3 and 4 to 1, and ranks 5 and 6 to 2.
        int[] index = {0, 0, 0, 1, 1, 2, 2};
        for (int r = 0; r < 7; r++) {
            MainCanvas.rank = r;
            assertEquals("rank " + r, index[r], GameHost.call("rankIndex"));
        }
    }

    /** Plays city 0 from a new game to its exit with that best score recorded; waits for the fade. */
    static void toResults(int best) throws Exception {
        LevelHost.newGameToPlay();
        GameHost.ticks(2);
        // The row is the chosen difficulty and column 0 is city 0.
        MainCanvas.bestScores[MainCanvas.chosenDifficulty][0] = best;
        PlayEventsTest.goTo(PlayEventsTest.find(Geometry.EXIT));
        assertEquals("results", 5, MainCanvas.currentState);
        // Polls wall-clock time, not ticks, and returns when fadeOut clears or after 5 seconds.
        long end = System.currentTimeMillis() + 5000;
        while (MainCanvas.fadeOut != null && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    @Test(timeout = 180000)
    public void resultsToNextCity() throws Exception {
        // 999999 is above any score this run makes, so the results keep it.
        toResults(999999);
        assertEquals("a better score is kept", 999999, MainCanvas.bestScores[MainCanvas.chosenDifficulty][0]);
        assertEquals("the next city is recorded", 1, GameHost.get("lastLevel"));
        GameHost.press(GameHost.BACK);
        assertTrue("back: the menu", GameHost.waitState(13, 3000));
        toResults(1);
        long score = score("computeScore");
        assertTrue(score > 1);
        assertEquals("a lower one is replaced", score, MainCanvas.bestScores[MainCanvas.chosenDifficulty][0]);
        GameHost.press(GameHost.FIRE);
        assertTrue("next: the briefing", GameHost.waitState(1, 3000));
        assertEquals(1, MainCanvas.cityIndex);
        MainCanvas.cityIndex = 7;
        // nextStage is called directly to test the wrap from the last city, index 7, back to 0.
        GameHost.call("nextStage");
        assertEquals("past the eighth city, the first", 0, MainCanvas.cityIndex);
    }
}
