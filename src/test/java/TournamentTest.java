/*
 * Plays whole tournaments from the main menu by key presses alone. newTournament reaches the match
 * list. playMatch enters the highlighted match, scores it with UP for the player and RIGHT for the
 * opponent, and ends it with FIRE back on the menu. The tests then follow round results,
 * celebration, initials and the high-score table, and check what a restart keeps: the table, the
 * FT and gE settings and the saved tournament.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The tournament through the match stand-in, continue and high scores, from the main menu. */
public class TournamentTest {

    private static final int MAIN = 0, NEW_OR_CONTINUE = 1, CELEBRATION = 5, BRACKET = 6,
        MATCH_LIST = 8, DIFFICULTY = 11, ROUND_RESULTS = 12, SCORES = 15, INITIALS = 17,
        START_OVER = 21;

    /** From the main menu to the match list of a new tournament on easy with the first team. */
    static Phone newTournament() {
        Phone phone = new Phone().toMainMenu();
        // Four FIREs accept the defaults up to the bracket; two more reach the match list.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(BRACKET, phone.state());
        phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(MATCH_LIST, phone.state());
        return phone;
    }

    /** Picks the highlighted match on the list and plays it to the given score. */
    static void playMatch(Phone phone, int own, int opp) {
        phone.press(Phone.FIRE);
        assertTrue(BaseScreen.display.current instanceof Screen);
        for (int i = 0; i < own; ++i) phone.press(Phone.UP);
        for (int i = 0; i < opp; ++i) phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertSame(phone.menu, BaseScreen.display.current);
    }

    @Test
    public void winningEveryRoundLeadsToTheCelebrationInitialsAndTheTable() {
        Phone phone = newTournament();
        for (int round = 0; round < 3; ++round) {
            // From the second round on, two FIREs lead from the bracket to the match list.
            if (round > 0) phone.press(Phone.FIRE, Phone.FIRE);
            assertEquals(MATCH_LIST, phone.state());
            playMatch(phone, 3, 0);
            // After the first match the list highlights the second, so FIRE in playMatch always
            // picks the next match.
            assertEquals(1, ((Integer) phone.get("quickMenuSel")).intValue());
            playMatch(phone, 2, 1);
            playMatch(phone, 1, 0);
            assertEquals(ROUND_RESULTS, phone.state());
            assertTrue(BaseScreen.tier1 > 0);
            if (round == 2) {
                // Every round at tier 2 or better: the bonus panel holds off input for a while.
                assertEquals(Boolean.TRUE, phone.get("bonusAwarded"));
                // The first FIRE is ignored while the bonus panel holds; 66 frames let it pass.
                phone.press(Phone.FIRE);
                assertEquals(ROUND_RESULTS, phone.state());
                phone.frames(66);
            }
            phone.press(Phone.FIRE);
            if (round < 2) {
                assertEquals(BRACKET, phone.state());
                assertEquals(round + 1, BaseScreen.round);
            }
        }
        assertEquals(CELEBRATION, phone.state());
        int total = BaseScreen.totalScore;
        assertEquals(BaseScreen.roundPoints1 + BaseScreen.roundPoints2 + BaseScreen.roundPoints3, total);
        phone.frames(201);
        assertEquals(INITIALS, phone.state());
        // DOWN raises the first initial from 65 to 66, RIGHT moves on, two DOWNs raise the second
        // to 67, and the third stays 65, as read back below.
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(SCORES, phone.state());
        // Restart keeps the record stores, so the table entry, the cleared FT setting and the
        // unlocked bonus must all come from storage.
        phone.restart();
        int[][] scores = (int[][]) phone.get("scores");
        assertArrayEquals(new int[] { 66, 67, 65, total }, scores[0]);
        assertEquals(0, BaseScreen.readSetting("FT"));
        assertEquals(Boolean.TRUE, phone.get("bonusUnlocked"));
    }

    @Test
    public void twoLostMatchesEndTheTournamentAtTheHighScoreCheck() {
        Phone phone = newTournament();
        // 0-1, 1-0, 0-2: the second loss ends the tournament, FT is cleared, and FIRE leads
        // straight to the initials.
        playMatch(phone, 0, 1);
        playMatch(phone, 1, 0);
        playMatch(phone, 0, 2);
        assertEquals(ROUND_RESULTS, phone.state());
        assertEquals(0, BaseScreen.readSetting("FT"));
        phone.press(Phone.FIRE);
        assertEquals(INITIALS, phone.state());
    }

    @Test
    public void continueRestoresTheTournamentAfterARestartAndNewAsksFirst() {
        Phone phone = newTournament();
        playMatch(phone, 2, 0);
        int[] bracket = (int[]) BaseScreen.quarterFinalTeams.clone();
        // After one match won 2-0, worth 400, BACK and FIRE leave the match list for the
        // new-or-continue choice.
        phone.press(Phone.BACK, Phone.FIRE);
        assertEquals(NEW_OR_CONTINUE, phone.state());
        phone.restart();
        // The statics are wiped so the checks below prove they were reloaded from storage.
        Arrays.fill(BaseScreen.quarterFinalTeams, -1);
        BaseScreen.match1Own = 0;
        BaseScreen.totalScore = 0;
        phone.toMainMenu().press(Phone.FIRE, Phone.FIRE);
        assertEquals(NEW_OR_CONTINUE, phone.state());
        // New asks for confirmation first; FIRE there returns to the choice, and DOWN, FIRE
        // continues.
        phone.press(Phone.FIRE);
        assertEquals(START_OVER, phone.state());
        phone.press(Phone.FIRE);
        assertEquals(NEW_OR_CONTINUE, phone.state());
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(MATCH_LIST, phone.state());
        assertArrayEquals(bracket, BaseScreen.quarterFinalTeams);
        assertEquals(2, BaseScreen.match1Own);
        assertEquals(400, BaseScreen.totalScore);
        assertEquals(1, ((Integer) phone.get("quickMenuSel")).intValue());
        // This route back through the confirmation reaches the difficulty screen, so a new
        // tournament can still be started.
        phone.press(Phone.BACK, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertEquals(DIFFICULTY, phone.state());
    }

    @Test
    public void backInsideAMatchLeavesItAndContinueResumesItWithItsScore() {
        Phone phone = newTournament();
        playMatch(phone, 1, 0);
        // The second match is entered and left at 2-1 by BACK, which returns to the main menu and
        // sets gE to 1.
        phone.press(Phone.FIRE, Phone.UP, Phone.UP, Phone.RIGHT, Phone.BACK);
        assertEquals(MAIN, phone.state());
        assertSame(phone.menu, BaseScreen.display.current);
        assertEquals(1, BaseScreen.readSetting("gE"));
        // Continuing re-enters the unfinished match at its score; one more UP makes it 3-1.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertTrue(BaseScreen.display.current instanceof Screen);
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(MATCH_LIST, phone.state());
        assertEquals(3, BaseScreen.match2Own);
        assertEquals(1, BaseScreen.match2Opp);
        assertEquals(1, BaseScreen.match1Own);
    }
}
