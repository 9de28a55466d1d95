/*
 * Checks the BaseScreen and BitmapFont helpers shared by the front-end screens: per-frame key
 * bits, localised string and text loading, integer settings and word wrapping. Each test
 * constructs a Phone first so the MIDlet has started and its statics are set up; the key test also
 * steps frames through it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/** The rules the front-end screens rest on: key bits, strings, settings, text wrapping. */
public class RulesTest {

    @Test
    public void keyBitsLatchAShortPressAndMarkPressAndRelease() {
        Phone phone = new Phone();
        // Down and up come before a single frame, yet that frame still sees the key held and newly
        // pressed; the next frame reports a tap and no longer held.
        phone.down(Phone.FIRE);
        phone.up(Phone.FIRE);
        phone.frames(1);
        assertTrue(BaseScreen.isHeld(GameCanvas.FIRE_PRESSED));
        assertTrue(BaseScreen.isPressed(GameCanvas.FIRE_PRESSED));
        assertFalse(BaseScreen.isTapped(GameCanvas.FIRE_PRESSED));
        phone.frames(1);
        assertFalse(BaseScreen.isHeld(GameCanvas.FIRE_PRESSED));
        assertTrue(BaseScreen.isTapped(GameCanvas.FIRE_PRESSED));

        // The soft key stays down across two frames: still held, but pressed is true only on the
        // first frame after it went down.
        phone.down(Phone.SELECT);
        phone.frames(2);
        assertTrue(BaseScreen.isHeld(GameView.SOFT_LEFT));
        assertFalse(BaseScreen.isPressed(GameView.SOFT_LEFT));
        phone.up(Phone.SELECT);
        phone.frames(2);
        assertTrue(BaseScreen.isTapped(GameView.SOFT_LEFT));
        phone.down(Phone.BACK);
        phone.up(Phone.BACK);
        phone.frames(1);
        assertTrue(BaseScreen.isPressed(GameView.SOFT_RIGHT));
    }

    @Test
    public void stringsAndTextsComeInTheActiveLanguage() {
        new Phone();
        int language = BaseScreen.activeLanguage;
        try {
            // Statics outlive the test, so the language is restored in finally for later tests.
            BaseScreen.activeLanguage = 2;
            assertArrayEquals(new String[] { "Leicht", "Normal", "Schwer" },
                BaseScreen.loadStrings("messages.loc", "diffMenu", 3));
            assertEquals("", BaseScreen.loadStrings("messages.loc", "endScreenUnlock", 3)[2]);
            BaseScreen.activeLanguage = 4;
            assertEquals("Argentina", BaseScreen.loadStrings("messages.loc", "longTeamName", 10)[9]);
            assertEquals(4, BaseScreen.loadStrings("messages.loc", "audioModes", 4).length);
        } finally {
            BaseScreen.activeLanguage = language;
        }
        // loadText picks the section for a language code; the Italian text must not run on into
        // the text marked [es].
        String italian = BaseScreen.loadText("/help.cmh", "it");
        assertTrue(italian.startsWith("Vinci il torneo"));
        assertFalse(italian.indexOf("[es]") >= 0);
        assertTrue(BaseScreen.loadText("/help.cmh", "es").endsWith("derecha vuelve.\n"));
    }

    @Test
    public void settingsReadZeroUntilWrittenAndKeepTheLastValue() {
        new Phone();
        // A key never written reads 0; a later write replaces the earlier value, and negative
        // values are kept.
        assertEquals(0, BaseScreen.readSetting("never"));
        BaseScreen.writeSetting(5, "a");
        BaseScreen.writeSetting(-1, "b");
        BaseScreen.writeSetting(7, "a");
        assertEquals(7, BaseScreen.readSetting("a"));
        assertEquals(-1, BaseScreen.readSetting("b"));
    }

    @Test
    public void textWrapsAtWordsToTheWidthAndAtNewlines() {
        new Phone();
        BitmapFont font = BaseScreen.defaultFont;
        Graphics g = Image.createImage(176, 220).getGraphics();
        // This width fits two words per line, so three words take 2 lines and one pixel less takes
        // 3.
        int width = font.width(new StringBuffer("aaa bbb"));
        assertEquals(2, font.drawAligned(g, new StringBuffer("aaa bbb ccc"), 0, 0, width, 0, true, false));
        assertEquals(3, font.drawAligned(g, new StringBuffer("aaa bbb ccc"), 0, 0, width - 1, 0, true, false));
        // The empty line between newlines counts and the trailing newline adds none; a word wider
        // than the limit stays on one line.
        assertEquals(3, font.drawAligned(g, new StringBuffer("aaa\n\nbbb\n"), 0, 0, 500, 0, true, false));
        assertEquals(1, font.drawAligned(g, new StringBuffer("wordwiderthanthewidth"), 0, 0, 5, 0, true, false));
        // drawScrolled leaves the number of wrapped lines in lineCount until reset clears it.
        font.drawScrolled(g, new StringBuffer("aaa bbb ccc ddd"), 0, 0, width, 1, 1);
        assertEquals(2, font.lineCount);
        font.reset();
        assertEquals(0, font.lineCount);
    }
}
