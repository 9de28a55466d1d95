/*
 * Sets BaseScreen's tournament statics directly and calls the menu's own methods, private ones by
 * reflection, to check scoring, elimination, the bracket, the high-score table and save and load.
 * playRound is shared with QuickMatchTest. It marks versus mode, clears the round's six match
 * scores and feeds three results through finishRound with lastMatch 1 to 3. Points, tiers and the
 * round outcome follow from those calls. Tests start a Phone at the main menu so the menu exists,
 * then overwrite its inputs before each call.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the tournament rests on, run through the front end's own methods. */
public class TournamentRulesTest {

    private static Object call(Phone phone, String name) throws Exception {
        // Only methods without parameters are looked up; any failure propagates and fails the
        // test.
        Method method = CardGameScreen.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(phone.menu);
    }

    /** Plays a round's three results through finishRound. */
    static void playRound(Phone phone, int round, int[] results) {
        BaseScreen.versusMode = true;
        BaseScreen.round = round;
        // Clearing the scores first keeps one round's results from leaking into the next playRound
        // call.
        BaseScreen.match1Own = BaseScreen.match1Opp = BaseScreen.match2Own = 0;
        BaseScreen.match2Opp = BaseScreen.match3Own = BaseScreen.match3Opp = 0;
        for (int match = 0; match < 3; ++match) {
            // finishRound takes which match ended from lastMatch and its score from ownScore and
            // oppScore, so all three are set before each call.
            BaseScreen.lastMatch = match + 1;
            BaseScreen.ownScore = results[match * 2];
            BaseScreen.oppScore = results[match * 2 + 1];
            phone.menu.finishRound();
        }
    }

    @Test
    public void roundPointsAreScaledByStrengthAndDifficultyAndGiveTiers() {
        Phone phone = new Phone().toMainMenu();
        BaseScreen.totalScore = 0;
        BaseScreen.tier1 = BaseScreen.tier2 = BaseScreen.tier3 = 0;
        // Team 6 against team 2 at difficulty 3: the results score 600, 100 and 0, and the round
        // total 700 is expected as 700 × 5 × 2 = 7000, which gives tier 3.
        BaseScreen.difficulty = 3;
        BaseScreen.myTeam = 6;
        BaseScreen.oppTeam = 2;
        playRound(phone, 0, new int[] { 3, 0, 2, 1, 1, 1 });
        assertEquals(600, BaseScreen.match1Points);
        assertEquals(100, BaseScreen.match2Points);
        assertEquals(0, BaseScreen.match3Points);
        assertEquals(700 * 5 * 2, BaseScreen.roundPoints1);
        assertEquals(3, BaseScreen.tier1);
        // Only one match counts toward perfectCount, and the round ends on state 12, the round
        // results.
        assertEquals(1, ((Integer) phone.get("perfectCount")).intValue());
        assertEquals(12, phone.state());

        // With the teams swapped the factor written as 5 becomes 1: 400 × 1 × 2 = 800, tier 1, and
        // totalScore reaches 7000 + 800.
        BaseScreen.myTeam = 2;
        BaseScreen.oppTeam = 6;
        playRound(phone, 1, new int[] { 2, 1, 2, 1, 1, 0 });
        assertEquals(400 * 1 * 2, BaseScreen.roundPoints2);
        assertEquals(7000 + 800, BaseScreen.totalScore);
        assertEquals(1, BaseScreen.tier2);

        // Two 3-0 wins and a draw give 600 + 600 + 0 = 1200, expected here as 2400 at tier 2;
        // totalScore keeps adding across rounds.
        playRound(phone, 2, new int[] { 3, 0, 3, 0, 1, 1 });
        assertEquals(2400, BaseScreen.roundPoints3);
        assertEquals(2, BaseScreen.tier3);
        assertEquals(7000 + 800 + 2400, BaseScreen.totalScore);

        BaseScreen.totalScore = 0;
        BaseScreen.tier1 = 0;
        // At difficulty 6 one 2-1 win and two draws give 400 and no tier.
        BaseScreen.difficulty = 6;
        playRound(phone, 0, new int[] { 2, 1, 1, 1, 1, 1 });
        assertEquals(400, BaseScreen.roundPoints1);
        assertEquals(0, BaseScreen.tier1);
    }

    @Test
    public void twoLostMatchesEndTheTournamentButADrawIsNoLoss() {
        Phone phone = new Phone().toMainMenu();
        // FT is set beforehand so the test can see whether the round clears it.
        BaseScreen.writeSetting(69, "FT");
        // One loss and one draw still pass the round and leave FT alone; two losses fail it and
        // set FT to 0.
        playRound(phone, 0, new int[] { 0, 1, 1, 1, 2, 0 });
        assertEquals(Boolean.TRUE, phone.get("roundSuccess"));
        assertEquals(69, BaseScreen.readSetting("FT"));
        playRound(phone, 0, new int[] { 0, 1, 1, 1, 0, 3 });
        assertEquals(Boolean.FALSE, phone.get("roundSuccess"));
        assertEquals(0, BaseScreen.readSetting("FT"));
    }

    @Test
    public void bracketHoldsEightDistinctTeamsAndWinnersAdvanceFromTheirPairs() throws Exception {
        Phone phone = new Phone().toMainMenu();
        for (int run = 0; run < 40; ++run) {
            // 40 runs make each team 0 to 9 the player's four times.
            BaseScreen.myTeam = run % 10;
            call(phone, "resetRound");
            boolean[] seen = new boolean[10];
            for (int i = 0; i < 8; ++i) {
                // No team may appear twice among the eight, and the player's team must be one of
                // them.
                assertFalse(seen[BaseScreen.quarterFinalTeams[i]]);
                seen[BaseScreen.quarterFinalTeams[i]] = true;
            }
            assertTrue(seen[BaseScreen.myTeam]);
            // The opponent is fetched before advancing; each semi-final slot i must then come from
            // quarter-final pair 2i, 2i+1 and must not be that opponent, so the player always wins
            // their pair.
            int opponent = ((Integer) call(phone, "findOpponentTeam")).intValue();
            call(phone, "advanceRound");
            for (int i = 0; i < 4; ++i) {
                int winner = BaseScreen.semiFinalTeams[i];
                assertTrue(winner == BaseScreen.quarterFinalTeams[2 * i] || winner == BaseScreen.quarterFinalTeams[2 * i + 1]);
                if (winner == opponent) fail("the player's opponent advanced");
            }
            // A second advance reaches round 2 with the player in the final, and the opponent
            // found there is the other finalist.
            call(phone, "advanceRound");
            assertEquals(2, BaseScreen.round);
            assertTrue(BaseScreen.finalTeams[0] == BaseScreen.myTeam || BaseScreen.finalTeams[1] == BaseScreen.myTeam);
            int last = ((Integer) call(phone, "findOpponentTeam")).intValue();
            assertTrue(last != BaseScreen.myTeam && (last == BaseScreen.finalTeams[0] || last == BaseScreen.finalTeams[1]));
        }
    }

    @Test
    public void aNewHighScoreIsPlacedInOrderAndItsInitialsGoToItsRow() throws Exception {
        Phone phone = new Phone().toMainMenu();
        // The table is the menu's own array, changed in place: each row holds three initials and a
        // score, here 900 down to 100 with first initials 65 to 69.
        int[][] scores = (int[][]) phone.get("scores");
        int[] table = { 900, 700, 500, 300, 100 };
        for (int row = 0; row < 5; ++row) scores[row] = new int[] { 65 + row, 65, 65, table[row] };

        // 150 beats only the bottom row, so newScoreRow is 4; storeInitials writes into that row
        // and leaves row 2 alone.
        BaseScreen.totalScore = 150;
        assertEquals(Boolean.TRUE, call(phone, "checkHighScore"));
        assertEquals(4, ((Integer) phone.get("newScoreRow")).intValue());
        call(phone, "storeInitials");
        assertEquals(67, scores[2][0]);
        assertEquals(150, scores[4][3]);
        assertEquals(65, scores[4][0]);

        // 500 ties the third score and goes above it: row 2 becomes 32s with the new score, old
        // rows 2 and 3 shift down one, and the 150 row drops out.
        BaseScreen.totalScore = 500;
        assertEquals(Boolean.TRUE, call(phone, "checkHighScore"));
        assertEquals(2, ((Integer) phone.get("newScoreRow")).intValue());
        assertArrayEquals(new int[] { 32, 32, 32, 500 }, scores[2]);
        assertArrayEquals(new int[] { 67, 65, 65, 500 }, scores[3]);
        assertEquals(300, scores[4][3]);

        // 299 is below the lowest remaining score, 300, so no row is taken and newScoreRow reads
        // 0.
        BaseScreen.totalScore = 299;
        assertEquals(Boolean.FALSE, call(phone, "checkHighScore"));
        assertEquals(0, ((Integer) phone.get("newScoreRow")).intValue());
    }

    @Test
    public void theTournamentInProgressIsSavedAndReadBack() {
        new Phone();
        // Each of the 17 values is its position, 1 to 17, in the order of back, so a field swapped
        // on save or load fails the loop.
        BaseScreen.match1Own = 1; BaseScreen.match1Opp = 2; BaseScreen.match2Own = 3;
        BaseScreen.match2Opp = 4; BaseScreen.match3Own = 5; BaseScreen.match3Opp = 6;
        BaseScreen.match1Points = 7; BaseScreen.match2Points = 8; BaseScreen.match3Points = 9;
        BaseScreen.totalScore = 10; BaseScreen.roundPoints1 = 11; BaseScreen.roundPoints2 = 12;
        BaseScreen.roundPoints3 = 13; BaseScreen.tier1 = 14; BaseScreen.tier2 = 15;
        BaseScreen.tier3 = 16; BaseScreen.difficulty = 17;
        int[] a = { 9, 8, 7, 6, 5, 4, 3, 2 }, b = { 8, 6, 4, 2 }, c = { 6, 2 };
        System.arraycopy(a, 0, BaseScreen.quarterFinalTeams, 0, 8);
        System.arraycopy(b, 0, BaseScreen.semiFinalTeams, 0, 4);
        System.arraycopy(c, 0, BaseScreen.finalTeams, 0, 2);
        BaseScreen.saveTournament();

        // Everything is wiped and the arrays set to -1, so only loadSavedGame can bring the values
        // back.
        BaseScreen.match1Own = BaseScreen.match1Opp = BaseScreen.match2Own = BaseScreen.match2Opp = 0;
        BaseScreen.match3Own = BaseScreen.match3Opp = BaseScreen.match1Points = 0;
        BaseScreen.match2Points = BaseScreen.match3Points = BaseScreen.totalScore = 0;
        BaseScreen.roundPoints1 = BaseScreen.roundPoints2 = BaseScreen.roundPoints3 = 0;
        BaseScreen.tier1 = BaseScreen.tier2 = BaseScreen.tier3 = BaseScreen.difficulty = 0;
        java.util.Arrays.fill(BaseScreen.quarterFinalTeams, -1);
        java.util.Arrays.fill(BaseScreen.semiFinalTeams, -1);
        java.util.Arrays.fill(BaseScreen.finalTeams, -1);
        BaseScreen.loadSavedGame();

        int[] back = { BaseScreen.match1Own, BaseScreen.match1Opp, BaseScreen.match2Own,
            BaseScreen.match2Opp, BaseScreen.match3Own, BaseScreen.match3Opp, BaseScreen.match1Points,
            BaseScreen.match2Points, BaseScreen.match3Points, BaseScreen.totalScore,
            BaseScreen.roundPoints1, BaseScreen.roundPoints2, BaseScreen.roundPoints3,
            BaseScreen.tier1, BaseScreen.tier2, BaseScreen.tier3, BaseScreen.difficulty };
        for (int i = 0; i < back.length; ++i) assertEquals(i + 1, back[i]);
        assertArrayEquals(a, BaseScreen.quarterFinalTeams);
        assertArrayEquals(b, BaseScreen.semiFinalTeams);
        assertArrayEquals(c, BaseScreen.finalTeams);
    }
}
