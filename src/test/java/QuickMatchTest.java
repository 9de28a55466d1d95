/*
 * Drives the skills menu through Phone key presses and checks quick matches, the key sequence that
 * opens a fourth entry, practice, and the bonus award reached through
 * TournamentRulesTest.playRound. State numbers are the menu's private state field, read through
 * Phone.state(). Match modes come from the private mode field of the Screen being shown.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Quick matches from the skills menu, the unlockable fourth game and practice. */
public class QuickMatchTest {

    private static final int MAIN = 0, SKILLS = 2, TEAM = 3, CELEBRATION = 5, QUICK_PREVIEW = 9,
        DIFFICULTY = 11;

    /**
     * From the main menu, FIRE, DOWN and FIRE land on the skills menu, state 2.
     */
    private static Phone skillsMenu() {
        Phone phone = new Phone().toMainMenu();
        phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(SKILLS, phone.state());
        return phone;
    }

    /**
     * Reads mode from whatever is current, so it must be called while a match Screen is shown; any
     * other object makes getInt throw.
     */
    private static int matchMode() throws Exception {
        Field mode = Screen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        return mode.getInt(BaseScreen.display.current);
    }

    @Test
    public void aWonQuickMatchCelebratesInTheTeamColoursThenReturnsToTheMenu() throws Exception {
        Phone phone = skillsMenu();
        // DOWN picks the second entry and three FIREs pass on to the preview, by which time an
        // opponent has been drawn.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(QUICK_PREVIEW, phone.state());
        assertTrue(BaseScreen.oppTeam != BaseScreen.myTeam);
        phone.press(Phone.FIRE);
        assertEquals(1, matchMode());
        // UP twice and RIGHT once end the match 2 to 1 for the player, which leads to the
        // celebration.
        phone.press(Phone.UP, Phone.UP, Phone.RIGHT, Phone.FIRE);
        assertEquals(CELEBRATION, phone.state());

        // Paints the current frame off screen and samples one pixel, placed from the celebration
        // frame data and 2 pixels into the part, to check the colour drawn there.
        Image image = Image.createImage(BaseScreen.screenWidth(), BaseScreen.screenHeight());
        phone.menu.paint(image.getGraphics());
        int[] pixel = new int[1];
        int[] part = BaseScreen.celebrate.frameData;
        int x = BaseScreen.offsetX + BaseScreen.imageWidth / 2 + part[3] + 2;
        int y = BaseScreen.offsetY + BaseScreen.imageHeight - 30 + part[4] + 2;
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        assertEquals(30, part[5] >> 8);
        assertEquals(0xfff400, pixel[0] & 0xffffff);

        // 201 frames outlast the celebration, which then returns to the main menu.
        phone.frames(201);
        assertEquals(MAIN, phone.state());

        // Six FIREs lead back into a match; RIGHT then FIRE loses it 0 to 1, and a loss goes
        // straight to the main menu without a celebration.
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertTrue(BaseScreen.display.current instanceof Screen);
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(MAIN, phone.state());
    }

    @Test
    public void theKeySequenceUnlocksTheFourthGameForThisRun() throws Exception {
        Phone phone = skillsMenu();
        // From the first entry UP wraps to the third, index 2.
        phone.press(Phone.UP);
        assertEquals(2, ((Integer) phone.get("quickMenuSel")).intValue());
        // After this sequence bonusUnlocked is set and UP can reach a fourth entry, index 3.
        phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.DOWN,
            Phone.LEFT, Phone.RIGHT);
        assertEquals(Boolean.TRUE, phone.get("bonusUnlocked"));
        phone.press(Phone.UP);
        assertEquals(3, ((Integer) phone.get("quickMenuSel")).intValue());
        phone.press(Phone.FIRE);
        assertEquals(DIFFICULTY, phone.state());
        phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(4, matchMode());
        // The unlock is held by the menu only, so a restart clears it even though the record
        // stores are kept.
        phone.restart();
        assertEquals(Boolean.FALSE, phone.get("bonusUnlocked"));
    }

    @Test
    public void practiceHasNoOpponentAndCelebratesOnlyAGoal() throws Exception {
        Phone phone = new Phone().toMainMenu();
        // FIRE, DOWN, DOWN, FIRE from the main menu opens practice, match mode 3.
        phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(3, matchMode());
        // RIGHT adds no opponent goal, and ending a goalless practice returns to the main menu; a
        // goal by UP then reaches the celebration.
        phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(0, BaseScreen.oppScore);
        assertEquals(MAIN, phone.state());
        phone.press(Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(CELEBRATION, phone.state());
    }

    @Test
    public void aWrongKeyOrALongPauseStartsTheSequenceOver() {
        Phone phone = skillsMenu();
        // UP sends the index back to 0.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.UP);
        assertEquals(0, ((Byte) phone.get("keySequenceIndex")).intValue());
        phone.press(Phone.LEFT, Phone.LEFT, Phone.RIGHT);
        // The RIGHT press itself ran 2 frames, so the index still holds 3 after 32 idle frames and
        // is back at 0 by 37.
        phone.frames(30);
        assertEquals(3, ((Byte) phone.get("keySequenceIndex")).intValue());
        phone.frames(5);
        assertEquals(0, ((Byte) phone.get("keySequenceIndex")).intValue());
        assertEquals(Boolean.FALSE, phone.get("bonusUnlocked"));
    }

    @Test
    public void theOpponentIsNeverThePlayersOwnTeam() {
        Phone phone = skillsMenu();
        // Two FIREs enter the team choice; each loop then forces state TEAM and the team index to
        // 9 or 0, so the opponent draw is checked at both ends of the range.
        phone.press(Phone.FIRE, Phone.FIRE);
        for (int run = 0; run < 60; ++run) {
            phone.set("state", Integer.valueOf(TEAM));
            phone.set("teamIndex", Integer.valueOf(run % 2 == 0 ? 9 : 0));
            phone.press(Phone.FIRE);
            assertEquals(QUICK_PREVIEW, phone.state());
            assertTrue(BaseScreen.oppTeam != BaseScreen.myTeam);
            assertTrue(BaseScreen.oppTeam >= 0 && BaseScreen.oppTeam <= 9);
        }
    }

    @Test
    public void theBonusNeedsTheFinalWonWithEveryRoundAtTierTwo() {
        Phone phone = new Phone().toMainMenu();
        // Zero difficulty and identical teams fix the scoring inputs, so only the first-round tier
        // varies, between 1 and 2.
        BaseScreen.difficulty = 0;
        BaseScreen.myTeam = 0;
        BaseScreen.oppTeam = 0;
        for (int firstTier = 1; firstTier <= 2; ++firstTier) {
            BaseScreen.tier1 = firstTier;
            BaseScreen.tier2 = 2;
            BaseScreen.roundPoints1 = BaseScreen.roundPoints2 = BaseScreen.totalScore = 0;
            // The final, round 2, is won 3-0, 2-0, 1-0; u2 and bonusAwarded change only when round
            // one also reached tier 2.
            TournamentRulesTest.playRound(phone, 2, new int[] { 3, 0, 2, 0, 1, 0 });
            assertEquals(2, BaseScreen.tier3);
            assertEquals(firstTier == 2 ? 69 : 0, BaseScreen.readSetting("u2"));
            assertEquals(Boolean.valueOf(firstTier == 2), phone.get("bonusAwarded"));
        }
    }
}
