/*
 * Holds the static state that every screen shares, from layout and assets to the tournament
 * bracket and team tables, along with the helpers built on that state. The helpers are key edge
 * tests over the two key masks that the frame loop fills, text read from resources and split by
 * section and language, and a small key-to-integer store kept in one RMS record. Screens extend
 * the class and implement handleInput and paint, which the frame loop calls in that order each
 * frame on whichever screen enterScreen made current. Each setting read reloads the whole store
 * and each write rewrites it. The saved tournament is a fixed run of such settings under numbered
 * keys.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * A screen the frame loop runs. The state shared between the front end and the match is static,
 * because both screens and the static helpers of the front end read the same values.
 */
public abstract class BaseScreen {

    // --- Layout ---
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int imageWidth = 176;
    public static int imageHeight = 208;
    public static int topMargin = 0;
    public static int bottomMargin = 0;
    public static Image backgroundImage;

    // --- Assets ---
    public static SpriteLoader sprites;
    public static SpriteLoader celebrateSheet;
    public static Sprite celebrate;
    public static BitmapFont defaultFont = new BitmapFont("main9pt", 16777215);

    // --- Objects the MIDlet creates ---
    public static DisplayController display;
    public static GameView canvas;
    public static FootballMIDlet midlet;
    public static Sound sound;

    // --- Time, chance and keys ---
    /** Frames since the start; the frame loop adds one each frame. */
    public static long now = 0L;
    /**
     * One generator serves every randomInt call, across all screens.
     */
    private static Random random = new Random();
    /** Key bits of this frame and of the frame before, set by the frame loop. */
    public static int keys = 0;
    public static int lastKeys = 0;

    // --- Tournament and match ---
    public static boolean versusMode = false;
    /**
     * Screen sets this to the resumed game's mode plus one, so mode 2 gives 3.
     */
    public static int lastMatch = 0;
    public static int ownScore = 0;
    public static int oppScore = 0;
    public static int totalScore = 0;
    public static int round = 0;
    public static int myTeam = 0;
    public static int oppTeam = 0;
    public static int difficulty = 0;
    /**
     * saveTournament stores these six under keys t0 to t5, in this order.
     */
    public static int match1Own, match1Opp, match2Own, match2Opp, match3Own, match3Opp;
    public static int match1Points, match2Points, match3Points;
    public static int roundPoints1, roundPoints2, roundPoints3;
    public static int tier1, tier2, tier3;
    /**
     * A slot holding -1 has no team yet. The eight slots are saved under dA0 to dA7, the
     * semi-final ones under dB0 to dB3 and the final ones under dC0 and dC1.
     */
    public static int[] quarterFinalTeams = { -1, -1, -1, -1, -1, -1, -1, -1 };
    public static int[] semiFinalTeams = { -1, -1, -1, -1 };
    public static int[] finalTeams = { -1, -1 };

    // --- Team data, one entry per team ---
    public static int[] statA = { 8, 7, 9, 6, 8, 10, 5, 7, 6, 4 };
    public static int[] statB = { 7, 8, 8, 9, 6, 7, 6, 5, 7, 6 };
    public static int[] statC = { 6, 7, 8, 7, 9, 8, 4, 6, 5, 7 };
    /** Small ranks: a pair of computer teams is decided by randomInt(25 + rank2 - rank1). */
    public static int[] teamRank = { 3, 4, 5, 3, 4, 5, 1, 2, 2, 1 };
    /**
     * This starts with the same values as teamRank but is a separate array, so a change to one
     * leaves the other as it is.
     */
    public static int[] teamStrength = { 3, 4, 5, 3, 4, 5, 1, 2, 2, 1 };
    /** One row per difficulty; a round's scaled points are compared against them for the tier. */
    public static int[] thresholdLow = { 300, 600, 1200 };
    /**
     * Each row is indexed by difficulty, so difficulty must stay between 0 and 2. Each value
     * doubles from one difficulty to the next, for example 800, 1600, 3200.
     */
    public static int[] thresholdMid = { 800, 1600, 3200 };
    public static int[] thresholdHigh = { 1400, 2800, 5600 };
    public static String[] longTeamNames = new String[10];

    // --- Language and text ---
    public static int activeLanguage = 0;
    /**
     * activeLanguage indexes this array and is also the number of '|' fields that loadStrings
     * skips, so this order must match the column order of the string files.
     */
    public static String[] languageCodes = { "en", "fr", "de", "it", "es" };
    public static String helpText = "";
    public static String titleText = "";
    public static String[] commandLabels = new String[3];
    public static String[] softKeyLabels = new String[2];

    // --- Hand-over between the match and the front end ---
    /** False until the first start of this run has shown the language menu. */
    public static boolean firstRun = false;
    /**
     * Screen sets this to 1 when a tournament match is left by the back key, together with the
     * legacy fields below.
     */
    public static int migrateNeeded = 0;
    public static int legacyPlayerScore, legacyEnemyScore, legacyPlayerTotal, legacyEnemyTotal;
    public static int legacyMatch, legacyPlayerTeam, legacyEnemyTeam;

    public abstract void handleInput();

    public abstract void paint(Graphics graphics);

    /** Makes this screen the one the frame loop runs. */
    public final void enterScreen() {
        // The frame loop reads display.current again after handleInput, so a screen switched to
        // here is painted in that same frame.
        display.current = this;
    }

    public static int screenWidth() {
        // Both size helpers read the canvas, so they work only after the MIDlet has created it.
        return canvas.getWidth();
    }

    public static int screenHeight() {
        return canvas.getHeight();
    }

    /** A number from 0 to n - 1. */
    public static int randomInt(int n) {
        // n must be positive, because Random.nextInt throws for zero or less.
        return random.nextInt(n);
    }

    /** The key is down this frame. */
    public static boolean isHeld(int bit) {
        return (keys & bit) != 0;
    }

    /** The key went down since the last frame. */
    public static boolean isPressed(int bit) {
        // For example, with keys 0b0110 and lastKeys 0b0010, keys & ~lastKeys is 0b0100, so only
        // bit 4 counts as pressed, and only for that one frame.
        return (keys & ~lastKeys & bit) != 0;
    }

    /** The key was released since the last frame. */
    public static boolean isTapped(int bit) {
        // This is true for one frame after the release. Screen uses it for fire, so a match ends
        // when fire is let go.
        return (lastKeys & ~keys & bit) != 0;
    }

    // ───────────────────────────────────────────────────────────────
    // TEXT
    // ───────────────────────────────────────────────────────────────

    /**
     * Reads a UTF-8 resource whole. A name without a leading slash is taken from the root.
     */
    public static String readResource(String path) {
        StringBuffer text = new StringBuffer();
        try {
            // If the resource is absent, getResourceAsStream gives null, the reader constructor
            // throws and the catch returns the empty text. A read error partway through keeps what
            // was already read.
            InputStream in = BaseScreen.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                // Carriage returns are dropped so that files with CRLF endings still match the
                // "]\n" headings searched by loadStrings and loadText.
                if (c != '\r') text.append((char) c);
            }
            reader.close();
        } catch (Exception exception) {
        }
        return text.toString();
    }

    /**
     * The first count strings of a section in the active language. A section starts with a line
     * [name]; each following line holds one string in every language, separated by '|', in the
     * order of languageCodes.
     */
    public static String[] loadStrings(String file, String section, int count) {
        String text = readResource(file);
        // Entries that no line fills stay null, for example the last two when count is 5 and the
        // text ends after three lines.
        String[] strings = new String[count];
        // The heading must be followed directly by a newline, so "[menu] " with a trailing space
        // is not found and every entry stays null.
        int start = text.indexOf("[" + section + "]\n");
        if (start < 0) return strings;
        start = text.indexOf('\n', start) + 1;
        // The loop does not stop at the next heading, so count must not exceed the number of lines
        // in the section.
        for (int i = 0; i < count && start > 0 && start < text.length(); ++i) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = text.substring(start, end);
            int from = 0;
            // Example: for the line "Play|Jouer|Spielen" and activeLanguage 1, the first '|' is at
            // 4, so from becomes 5 and the string ends at the next '|' at 10, giving "Jouer".
            for (int field = 0; field < activeLanguage && from >= 0; ++field) {
                from = line.indexOf('|', from);
                if (from >= 0) from++;
            }
            // A line with too few fields falls back to its first column: with activeLanguage 4 and
            // "Play|Jouer|Spielen", the third search fails, so the result is "Play".
            if (from < 0) from = 0;
            int to = line.indexOf('|', from);
            strings[i] = line.substring(from, to < 0 ? line.length() : to);
            start = end + 1;
        }
        return strings;
    }

    /**
     * The text of one language: the lines after [languageCode] up to the next such heading.
     */
    public static String loadText(String path, String languageCode) {
        String text = readResource(path);
        int start = text.indexOf("[" + languageCode + "]\n");
        // A language with no heading in the file gives the empty string.
        if (start < 0) return "";
        start = text.indexOf('\n', start) + 1;
        int end = text.indexOf("\n[", start);
        // end + 1 keeps the last newline of the section: "[en]\nHi\n[fr]\n" gives "Hi\n", and the
        // last section runs to the end of the text.
        return text.substring(start, end < 0 ? text.length() : end + 1);
    }

    public static String loadText(String path) {
        // Returns the whole file, with no section or language filtering.
        return readResource(path);
    }

    // ───────────────────────────────────────────────────────────────
    // SETTINGS
    // ───────────────────────────────────────────────────────────────

    /**
     * All settings as key to Integer, read from the one record of the store "settings".
     */
    private static Hashtable loadSettings() {
        // The record holds an int count followed by that many pairs of a UTF key and an int value,
        // which is the layout writeSetting produces.
        Hashtable settings = new Hashtable();
        RecordStore store = null;
        try {
            // Opening with create true makes an empty store on first use. getRecord(1) then
            // throws, and the catch leaves the table empty.
            store = RecordStore.openRecordStore("settings", true);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int n = in.readInt(); n > 0; --n) {
                settings.put(in.readUTF(), new Integer(in.readInt()));
            }
        } catch (Exception exception) {
            // no settings written yet
        } finally {
            try {
                // The store is closed whether reading worked or not, and any error while closing
                // is ignored.
                if (store != null) store.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        return settings;
    }

    /** The value last written under key, 0 when none was. */
    public static int readSetting(String key) {
        // Every call reloads the whole record, so reading many keys in a row reads the store once
        // per key.
        Integer value = (Integer) loadSettings().get(key);
        return value == null ? 0 : value.intValue();
    }

    public static void writeSetting(int value, String key) {
        Hashtable settings = loadSettings();
        // put replaces an earlier value under the same key, so each key appears once in the
        // record.
        settings.put(key, new Integer(value));
        RecordStore store = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(settings.size());
            // Hashtable enumeration order does not matter, because loadSettings rebuilds the table
            // by key.
            for (java.util.Enumeration e = settings.keys(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                out.writeUTF(name);
                out.writeInt(((Integer) settings.get(name)).intValue());
            }
            byte[] data = buffer.toByteArray();
            store = RecordStore.openRecordStore("settings", true);
            try {
                // Record 1 is overwritten if it exists. Otherwise addRecord creates it, and the
                // first record added to a store gets ID 1, the ID that loadSettings reads.
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException ex) {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception exception) {
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception exception) {
            }
        }
    }

    // ───────────────────────────────────────────────────────────────
    // SAVED TOURNAMENT
    // ───────────────────────────────────────────────────────────────

    /** Saves the tournament in progress in settings, for the continue option. */
    public static void saveTournament() {
        // The position of each value in this list fixes its key, t0 to t16. loadSavedGame must
        // read the same positions back.
        int[] values = { match1Own, match1Opp, match2Own, match2Opp, match3Own, match3Opp,
            match1Points, match2Points, match3Points, totalScore,
            roundPoints1, roundPoints2, roundPoints3, tier1, tier2, tier3, difficulty };
        // Each writeSetting call reloads and rewrites the whole record, so a full save makes 31
        // such rewrites: 17 values plus 8, 4 and 2 bracket slots.
        for (int i = 0; i < values.length; ++i) writeSetting(values[i], "t" + i);
        for (int i = 0; i < 8; ++i) writeSetting(quarterFinalTeams[i], "dA" + i);
        for (int i = 0; i < 4; ++i) writeSetting(semiFinalTeams[i], "dB" + i);
        for (int i = 0; i < 2; ++i) writeSetting(finalTeams[i], "dC" + i);
    }

    /** Reads back what saveTournament saved. */
    public static void loadSavedGame() {
        // readSetting gives 0 for keys that were never written, so loading with nothing saved
        // zeroes every field.
        match1Own = readSetting("t0");
        match1Opp = readSetting("t1");
        match2Own = readSetting("t2");
        match2Opp = readSetting("t3");
        match3Own = readSetting("t4");
        match3Opp = readSetting("t5");
        match1Points = readSetting("t6");
        match2Points = readSetting("t7");
        match3Points = readSetting("t8");
        totalScore = readSetting("t9");
        roundPoints1 = readSetting("t10");
        roundPoints2 = readSetting("t11");
        roundPoints3 = readSetting("t12");
        tier1 = readSetting("t13");
        tier2 = readSetting("t14");
        tier3 = readSetting("t15");
        difficulty = readSetting("t16");
        // Absent bracket keys read back as 0, not as the -1 that marks an empty slot.
        for (int i = 0; i < 8; ++i) quarterFinalTeams[i] = readSetting("dA" + i);
        for (int i = 0; i < 4; ++i) semiFinalTeams[i] = readSetting("dB" + i);
        for (int i = 0; i < 2; ++i) finalTeams[i] = readSetting("dC" + i);
    }
}
