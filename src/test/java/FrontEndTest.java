/*
 * JUnit tests that start the MIDlet through a Phone, press or hold keys on it, and then check the
 * front end's state number, fields read by name through get, the shared BaseScreen statics and the
 * record stores. restart checks what the settings store keeps across a new start. The constants
 * are the front end's state numbers that state returns.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The front end's own screens, driven as a player would from the MIDlet's start. */
public class FrontEndTest {

    private static final int MAIN = 0, OPTIONS = 4, GAME_MENU = 13, HELP = 14, SCORES = 15,
        AUDIO = 16, ABOUT = 18, EXIT_DIALOG = 19, LANGUAGE = 20;

    private static String[] strings(Phone phone, String name) {
        return (String[]) phone.get(name);
    }

    private static int number(Phone phone, String name) {
        return ((Integer) phone.get(name)).intValue();
    }

    @Test
    public void startGoesThroughLanguageAndAudioToTheMainMenuWithMusic() {
        Phone phone = new Phone();
        assertEquals(LANGUAGE, phone.state());
        assertEquals(-1, BaseScreen.sound.track);
        phone.press(Phone.FIRE);
        assertEquals(AUDIO, phone.state());
        phone.press(Phone.FIRE);
        assertEquals(MAIN, phone.state());
        assertEquals(0, BaseScreen.sound.track);
    }

    @Test
    public void languageMenuPreviewsAndKeepsTheChoiceForTheNextStart() {
        // DOWN moves from English to French, so the screen names are previewed at once. UP twice
        // then wraps from French past English to Spanish, index 4.
        Phone phone = new Phone();
        phone.press(Phone.DOWN);
        assertEquals("Langue", strings(phone, "screenNames")[22]);
        phone.press(Phone.UP, Phone.UP);
        assertEquals("Idioma", strings(phone, "screenNames")[22]);
        phone.press(Phone.FIRE);
        assertEquals(4, BaseScreen.readSetting("lg"));
        // After a restart the language menu still shows first, but with the saved Spanish choice
        // already applied.
        phone.restart();
        assertEquals(LANGUAGE, phone.state());
        assertEquals("Idioma", strings(phone, "screenNames")[22]);
        assertEquals("Jugar", strings(phone, "mainMenuItems")[0]);
    }

    @Test
    public void audioChoiceLeftIsOnRightIsOffAndFireSavesIt() {
        Phone phone = new Phone();
        // Fire passes the language menu, and RIGHT then fire chooses effects off.
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(MAIN, phone.state());
        assertEquals(0, BaseScreen.readSetting("fx"));
        phone.restart();
        phone.press(Phone.FIRE);
        assertEquals(0, BaseScreen.sound.sfxLevel);
        // After the restart the audio screen starts from the saved off, and LEFT then fire saves
        // level 5.
        phone.press(Phone.LEFT, Phone.FIRE);
        assertEquals(5, BaseScreen.readSetting("fx"));
    }

    @Test
    public void mainMenuOpensEachScreenAndBackReturns() {
        Phone phone = new Phone().toMainMenu();
        int[] screens = { GAME_MENU, OPTIONS, SCORES, HELP, ABOUT };
        // DOWN is pressed once per item and never reset, so the main menu keeps its selection
        // after each BACK.
        for (int i = 0; i < screens.length; ++i) {
            if (i > 0) phone.press(Phone.DOWN);
            phone.press(Phone.SELECT);
            assertEquals(screens[i], phone.state());
            phone.press(Phone.BACK);
            assertEquals(MAIN, phone.state());
        }
    }

    @Test
    public void exitDialogReturnsOnNoAndEndsTheMidletOnYes() {
        Phone phone = new Phone();
        phone.press(Phone.BACK);
        assertEquals(EXIT_DIALOG, phone.state());
        // BACK in the exit dialog returns to the screen it was opened from, first the language
        // menu, later the audio one.
        phone.press(Phone.BACK);
        assertEquals(LANGUAGE, phone.state());
        phone.press(Phone.FIRE, Phone.BACK);
        assertEquals(EXIT_DIALOG, phone.state());
        phone.press(Phone.FIRE);
        assertEquals(AUDIO, phone.state());
        phone.press(Phone.FIRE, Phone.BACK);
        assertEquals(EXIT_DIALOG, phone.state());
        // Fire alone answers no, so LEFT moves to yes, and fire then stops the loop and the music.
        phone.press(Phone.LEFT, Phone.FIRE);
        assertFalse(BaseScreen.canvas.running);
        assertEquals(-1, BaseScreen.sound.track);
    }

    @Test
    public void optionsChangeVolumeEffectsAndLanguageAndHoldAfterARestart() {
        Phone phone = new Phone().toMainMenu();
        // The second main item opens Options, and each LEFT lowers music by 25, from 100 to 75 and
        // then down to Off.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.LEFT);
        String[] labels = strings(phone, "optionLabels");
        assertEquals("Music : 75%", labels[0]);
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals("Music : Off", labels[0]);
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("Effects : Off", labels[1]);
        phone.press(Phone.DOWN, Phone.RIGHT);
        // The language changes in Options, but the main menu strings switch only once BACK leaves
        // Options.
        assertEquals("Langue: français", labels[2]);
        assertEquals("Play", strings(phone, "mainMenuItems")[0]);
        phone.press(Phone.BACK);
        assertEquals(MAIN, phone.state());
        assertEquals("Jouer", strings(phone, "mainMenuItems")[0]);
        phone.restart();
        assertEquals(0, BaseScreen.sound.volume);
        assertEquals(0, BaseScreen.sound.sfxLevel);
        assertEquals(1, BaseScreen.activeLanguage);
    }

    @Test
    public void helpShowsTheChosenLanguageAndScrollsWhileHeld() {
        Phone phone = new Phone();
        // French is chosen, and the fourth main item opens Help.
        phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(HELP, phone.state());
        assertTrue(BaseScreen.helpText.startsWith("Gagnez le tournoi"));
        phone.hold(Phone.DOWN, 5);
        // Five held frames of DOWN give 60, 12 per frame, and two of UP go back to 36.
        assertEquals(60, number(phone, "helpScroll"));
        phone.hold(Phone.UP, 2);
        assertEquals(36, number(phone, "helpScroll"));
        phone.hold(Phone.DOWN, 300);
        int end = number(phone, "helpScrollMax") * BaseScreen.defaultFont.lineHeight;
        assertTrue(number(phone, "helpScroll") >= end);
        // Scrolling stops within one 12-pixel step past the last line.
        assertTrue(number(phone, "helpScroll") < end + 12);
    }

    @Test
    public void aboutShowsItsTextWithTheVersionAndScrolls() {
        Phone phone = new Phone().toMainMenu();
        // UP from the first item wraps to the last, About.
        phone.press(Phone.UP, Phone.FIRE);
        assertEquals(ABOUT, phone.state());
        assertEquals("1.0.1", phone.get("versionString"));
        assertTrue(((String) phone.get("aboutText")).startsWith("A football tournament"));
        phone.hold(Phone.DOWN, 300);
        int end = number(phone, "aboutScrollMax") * BaseScreen.defaultFont.lineHeight;
        assertTrue(end > 0);
        assertTrue(number(phone, "aboutScroll") >= end);
    }

    @Test
    public void highScoresShowTheDefaultTableFromTheScoreStore() throws Exception {
        Phone phone = new Phone().toMainMenu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(SCORES, phone.state());
        RecordStore store = RecordStore.openRecordStore("score", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Opening the table writes a default record of five rows of four ints each.
        for (int row = 0; row < 5; ++row) {
            assertEquals(65, in.readInt());
            assertEquals(65, in.readInt());
            assertEquals(65, in.readInt());
            assertEquals(0, in.readInt());
        }
        assertEquals(69, BaseScreen.readSetting("sF"));
    }

    @Test
    public void pauseStopsMusicAndOnlyADirectionOrFireResumes() {
        Phone phone = new Phone().toMainMenu();
        BaseScreen.midlet.pauseApp();
        assertEquals(-1, BaseScreen.sound.track);
        // While paused, BACK does not open the exit dialog.
        phone.press(Phone.BACK);
        assertEquals(MAIN, phone.state());
        assertEquals(Boolean.TRUE, phone.get("paused"));
        phone.press(Phone.DOWN);
        assertEquals(Boolean.FALSE, phone.get("paused"));
        assertEquals(0, BaseScreen.sound.track);
        // DOWN only resumes the music without moving the selection, which stays at 0.
        assertEquals(0, number(phone, "mainMenuSel"));
    }
}
