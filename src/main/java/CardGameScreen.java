/*
 * Runs the game's front-end menus as one integer-driven state machine. handleInput reads keys and
 * moves the shared state field between menus, options, a three-round knockout tournament, quick
 * matches, help, about and high-score screens, and paint draws whatever that state selects.
 * loadAssets must run before startGame, because startGame measures labels with titleFont, which
 * loadAssets creates. Choosing a match hands control to the display through selectAction.
 * finishRound is the entry point on return: it turns ownScore and oppScore, for the slot recorded
 * in lastMatch, into points, tiers and the next state. Tournament progress lives in the
 * quarter-final, semi-final and final team arrays, which resetRound draws and advanceRound fills
 * round by round; settings go through readSetting and writeSetting, and the high-score table is
 * kept in a record store named score.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every screen is one value of the state field, read by both handleInput and paint, so a new
 * screen needs a case in each. The label arrays below are replaced wholesale whenever strings are
 * reloaded, so their initial sizes matter only as the counts handed to loadStrings.
 */
public final class CardGameScreen extends BaseScreen {

    // --- UI item labels from messages.loc ---
    private String[] mainMenuItems = new String[5];
    private String[] gameMenuItems = new String[3];
    private String[] quickMenuItems = new String[4];
    private String[] diffMenuItems = new String[3];
    private String[] newMenuItems = new String[2];
    private String[] selectMenuItems = new String[4];
    private String[] matchMenuItems = new String[4];
    private String[] optionsMenuItems = new String[5];
    /**
     * Indices 0 to 9 are read by paint and startGame: 0 is the audio screen title, 1 to 3 are the
     * high-score headings, 4 and 5 the audio choices, 6 and 7 the two dialog buttons, 8 the exit
     * question and 9 the start-over prompt.
     */
    private String[] miscMessages = new String[10];
    private String[] endScreenItems = new String[2];
    private String[] endScreenUnlockItems = new String[3];
    /**
     * Filled by loadStrings with 24 entries, and paint, startGame and setLanguage index it from 0
     * to 23. For example, 10 is the title caption, 11 the left soft-key label, and 12 and 13 the
     * right-hand ones.
     */
    private String[] screenNames = new String[24];
    /**
     * Display names for the language menu and the options row. Their order must line up with
     * languageCodes and with the index saved under "lg", and their count must equal languageCount.
     */
    private String[] languageNames = { "english", "français", "deutsch", "italiano", "español" };
    /**
     * Placed between the player's score and the opponent's score on the match list and on the
     * round results screen.
     */
    private String scoreSeparator = " - ";
    /**
     * Set in startGame and appended after the word Version at the end of the about text.
     */
    private String versionString = "";

    // Widths of the two soft-key labels drawn at the bottom right
    private int exitLabelWidth = 0;
    /**
     * Both widths are measured with titleFont from screenNames[13] and screenNames[12], in
     * startGame and again in setLanguage. paint subtracts them from the right edge so the label
     * ends 5 pixels inside the image.
     */
    private int backLabelWidth = 0;

    /**
     * Direction codes used by the quick-menu check are 1 up, 2 right, 3 down and 4 left. Read in
     * order, the compared entries are left, left, right, right, up, down, left, right.
     */
    private int[] keySequence = { 4, 4, 2, 2, 1, 3, 4, 2, 2 };
    /**
     * Position reached in keySequence. It resets to 0 on any wrong direction, and whenever the
     * game menu or the team picker opens the quick menu.
     */
    private byte keySequenceIndex = 0;
    /**
     * Time of the last matching press. A frame with no direction keeps the progress only while
     * this stamp is within 33 units of now, so a long gap between presses restarts the sequence.
     */
    private long keySequenceTime = 0L;
    /**
     * The fonts are static, so they outlive this instance. loadAssets builds titleFont and
     * headingFont only when they are null, and releaseAssets nulls them so the next load rebuilds
     * them.
     */
    public static BitmapFont titleFont;
    public static BitmapFont headingFont;
    /**
     * Points at defaultFont after loadAssets. It draws screen headings, the help and about text,
     * and the caption on the loading screen.
     */
    public static BitmapFont bodyFont;
    /**
     * Decides whether the quick menu offers its fourth entry. startGame seeds it from the "u2"
     * setting; completing keySequence also sets it, but that path writes nothing to storage.
     */
    private boolean bonusUnlocked = false;
    /**
     * True from the moment the tournament bonus is granted until 66 time units pass on the round
     * results screen. While it is set, that screen ignores fire and paint shows the unlock panel.
     */
    private boolean bonusAwarded = false;
    /**
     * Set only when a tournament round ends with at most one match lost. State 12 needs it,
     * together with round 2, to move to the final results screen.
     */
    private boolean roundWon = false;
    /**
     * Counts results in the current round where the opponent scored zero. It is shown on the round
     * results screen and cleared once fire leaves that screen.
     */
    private int perfectCount = 0;
    /**
     * A single scratch buffer shared by every text draw. Each use starts with setLength(0), so one
     * draw call must be finished with the buffer before the next text is built in it.
     */
    private StringBuffer textBuffer = new StringBuffer(12);

    // Retry loop control
    private boolean retryPending = false;

    // Menu handling
    private int menuAction = 0;
    /**
     * Whether the last tournament round was passed. finishRound sets it together with roundWon. In
     * state 12 it chooses between advancing the bracket and ending the tournament, and it controls
     * whether tier 0 draws an icon.
     */
    private boolean roundSuccess = false;
    /**
     * Set by pauseGame. While it is true, handleInput only looks for a resume key and skips the
     * state machine.
     */
    public boolean paused = false;

    // UI state, settings
    private int state = 0;
    /**
     * The screen the exit dialog (state 19) returns to when it is dismissed. Each screen that
     * opens the dialog stores itself here first.
     */
    private int returnState = 0;
    /**
     * The current choice in the exit dialog. It is reset to false every time the dialog opens, and
     * fire with it set ends the application.
     */
    private boolean confirmExit = false;
    /**
     * The current choice in the start-over prompt: left sets it and right clears it. Fire with it
     * set goes to difficulty selection to begin a new tournament; it is not reset when the prompt
     * opens.
     */
    private boolean confirmStartOver = false;
    /**
     * One less than the number of lines the start-over prompt wraps to. State 21 raises the prompt
     * by this many line heights so the wrapped text stays above its buttons.
     */
    private int textLines = 0;

    // Option row indices
    private static byte itemMusic = 0;
    /**
     * Row indices into optionLabels, which also serve as the options cursor values. The row drawn
     * at position n is optionLabels[n], so music is the top row.
     */
    private static byte itemSfx = 1;
    private static byte itemLanguage = 2;
    /**
     * The team shown in the picker. It keeps its value between visits and wraps over longTeamNames
     * in both directions.
     */
    private int teamIndex = 0;

    // Menu navigation
    private int mainMenuCount = 5;
    /**
     * Vertical offsets of the five main-menu rows inside the image, 30 pixels apart. The language
     * menu reuses them for its five names.
     */
    private int[] mainMenuY = { 45, 75, 105, 135, 165 };
    private int diffMenuCount = 3;
    private int[] diffMenuY = { 71, 105, 139 };
    /**
     * Kept between visits, so the difficulty menu reopens on the last choice made.
     */
    private int diffMenuSel = 0;
    private int gameMenuCount = 3;
    private int[] gameMenuY = { 71, 105, 139 };
    private int gameMenuSel = 0;
    /**
     * Reset to 0 by startGame and finishRound, so the main menu reopens on its first row after
     * every match.
     */
    private int mainMenuSel = 0;
    private int newMenuCount = 2;
    private int[] newMenuY = { 85, 119 };
    private int newMenuSel = 0;
    /**
     * Not fixed. paint sets it to 3 or 4 on the quick menu and to 3 on the match list, and both
     * screens wrap their cursor by it.
     */
    private int quickMenuCount = 4;
    /**
     * Holds four rows. drawQuickMenu reads entry 3 even when only three rows are active, in order
     * to draw the locked fourth entry.
     */
    private int[] quickMenuY = { 58, 88, 118, 148 };
    /**
     * Shared by the quick menu and the tournament match list; on the match list, 0 to 2 name the
     * three matches of the round.
     */
    private int quickMenuSel = 0;
    /**
     * Left edge of the option rows inside the image. The selected row is also drawn one pixel
     * further right.
     */
    private int menuX = 30;
    /**
     * Top of the option rows, recomputed in startGame so the three rows are centred. With
     * imageHeight 208 and 20-pixel rows it becomes 104 - 30 = 74.
     */
    private int menuY = 90;
    private int optionRowHeight = 20;
    /**
     * Three prebuilt strings, each joining an optionsMenuItems caption with its current value. The
     * options cursor wraps by the length of this array.
     */
    private String[] optionLabels = new String[3];
    private int optionSel = 0;
    /**
     * Must equal languageNames.length. The language menu wraps by this count, while the language
     * row on the options screen wraps by languageCodes.length.
     */
    private int languageCount = 5;
    private int languageIndex = 0;

    // Screen timers
    private long resultStartTime = 0L;
    /**
     * Each timer stores now when its screen opens. The screen then moves on by itself once now
     * passes the stamp by 66 units, or by 200 units for resultStartTime.
     */
    private long bracketStartTime = 0L;
    private long previewStartTime = 0L;
    private long waitStartTime = 0L;
    /**
     * Stamped when the tournament bonus is granted; state 12 keeps the unlock panel up until 66
     * units after it.
     */
    private long bonusStartTime = 0L;

    // Scroll positions
    private int helpScrollMax;
    /**
     * Pixel offsets of the help and about text, moved 12 pixels at a time. The limit is the
     * matching max, counted in lines, times the line height, and paint recomputes each max after
     * drawing the text.
     */
    private int helpScroll = 0;
    private int aboutScrollMax;
    private int aboutScroll = 0;
    /**
     * Loaded once in loadAssets without a language code, unlike helpText, so it does not change
     * when the language changes.
     */
    private String aboutText;

    // High-score table and input buffer
    private int[][] scores = {
        { 65, 65, 65, 0 },
        { 65, 65, 65, 0 },
        { 65, 65, 65, 0 },
        { 65, 65, 65, 0 },
        { 65, 65, 65, 0 }
    };
    /**
     * The row that storeInitials writes, chosen by checkHighScore. Each scores row holds three
     * character codes followed by a score; 65 is the code of A, so the default table shows AAA
     * with 0.
     */
    private int newScoreRow = 0;
    /**
     * Character codes of the three initials being entered, kept from one entry to the next. They
     * cycle between 32 (space) and 90 (Z).
     */
    private int initialLetter1 = 65;
    private int initialLetter2 = 65;
    private int initialLetter3 = 65;
    /**
     * Which of the three initials the cursor is on, from 0 to 2. paint moves the highlight 20
     * pixels per step.
     */
    private int initialIndex = 0;

    // ───────────────────────────────────────────────────────────────
    // LIFECYCLE: loadAssets / releaseAssets
    // ───────────────────────────────────────────────────────────────

    public final void loadAssets() {
        // loadAssets prepares images, sprites, fonts, the splash screen and the text pages. A
        // failure to load the background image is swallowed here, and the lines that follow read
        // that image's size.
        try {
            backgroundImage = Image.createImage("/background.png");
        } catch (Exception exception) {
        }
        // The sprite sheet is loaded only when it is absent. A call after releaseAssets reloads
        // it, while a second call without a release reuses the existing sheet.
        if (sprites == null) {
            sprites = SpriteLoader.load("/sensi_frontend.csp");
        }

        // Reads the stored language first, so languageIndex and activeLanguage are in place before
        // any strings or the help text are loaded.
        loadLanguage();

        // These two tables are needed before the loading screen appears, because drawTitle prints
        // screenNames[10]. The remaining menus are loaded later, in startGame.
        miscMessages = loadStrings("messages.loc", "misc", miscMessages.length);
        screenNames = loadStrings("messages.loc", "screenNames", screenNames.length);
        bodyFont = defaultFont;

        // Centres the image on the screen: with a 240-pixel-wide screen and a 176-pixel image,
        // offsetX is 120 - 88 = 32. All later drawing adds offsetX and offsetY.
        offsetX = screenWidth() / 2 - backgroundImage.getWidth() / 2;
        offsetY = screenHeight() / 2 - backgroundImage.getHeight() / 2;
        imageWidth = backgroundImage.getWidth();
        imageHeight = backgroundImage.getHeight();

        // Margins are set only when the screen is taller than the image, and the extra height is
        // split evenly: 320 - 208 = 112 gives 56 above and 56 below.
        int extraVertical = screenHeight() - backgroundImage.getHeight();
        if (extraVertical > 0) {
            bottomMargin = extraVertical / 2;
            topMargin = extraVertical / 2;
        }

        // The loading screen is painted and flushed before the fonts are built, so it is on screen
        // during the slower work that follows.
        display.startLoading(5);
        drawTitle(canvas.graphics);
        canvas.flushGraphics();
        display.update();

        // Each font is created only when absent. Both use the same face, with the colour given as
        // a packed RGB integer.
        if (titleFont == null) {
            titleFont = new BitmapFont("main14pt", 16777215);
        }
        if (headingFont == null) {
            headingFont = new BitmapFont("main14pt", 3043890);
        }

        display.update();

        // The Screen instance is used for one loadAssets call and is not stored.
        Screen screen = new Screen();
        screen.loadAssets();

        // The celebration sprite is rebuilt on every load and placed at the image's horizontal
        // centre, 30 pixels above the bottom.
        celebrate = new Sprite();
        celebrate.setSheet(celebrateSheet);
        celebrate.play("celebrate");
        celebrate.x = offsetX + imageWidth / 2;
        celebrate.y = offsetY + imageHeight - 30;

        // Help text is loaded for the current language code; setLanguage reloads it when a
        // language choice is committed.
        helpText = loadText("/help.cmh", languageCodes[languageIndex]);
        aboutText = loadText("/about.cmh");
    }

    /**
     * Static. Frees both sprite sheets and nulls them along with the two created fonts, so the
     * next loadAssets rebuilds all of them. bodyFont is left pointing at defaultFont.
     */
    public static void releaseAssets() {
        celebrateSheet.release();
        celebrate = null;
        sprites.release();
        sprites = null;
        titleFont = null;
        headingFont = null;
        // Requests a collection right away, so the released images can be reclaimed before
        // anything else is loaded.
        System.gc();
    }

    /**
     * Paints the splash used as a loading screen: clip to the image, the centred background, the
     * caption screenNames[10] and sprite 0. The caption is drawn in the font's shadow colour and
     * then the colour is set back to textColor, so later bodyFont text is not left in the shadow
     * colour. It does not flush the canvas; loadAssets, setLanguage and resetRound flush it after
     * calling.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setClip(offsetX, offsetY, imageWidth, imageHeight);
        graphics.drawImage(backgroundImage, screenWidth() / 2, screenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

        textBuffer.setLength(0);
        textBuffer.append(screenNames[10]);
        bodyFont.setColor(bodyFont.shadowColor);
        bodyFont.draw(graphics, textBuffer, offsetX + 96, offsetY + 100, 1);

        bodyFont.setColor(bodyFont.textColor);
        sprites.get(0).draw(graphics, offsetX + 61, offsetY + 11);
    }

    // ───────────────────────────────────────────────────────────────
    // LIFECYCLE: startGame
    // ───────────────────────────────────────────────────────────────

    public final void startGame() {
        // Depends on loadAssets having run, since it measures text with titleFont and reads
        // screenNames, both of which are set up there.
        enterScreen();
        int slot;

        // saveScores writes 69 to sF after a successful write, so a nonzero value means the score
        // record exists and is read back. On the first start the default table is saved instead,
        // which creates the record.
        slot = readSetting("sF");
        if (slot != 0) {
            loadScores();
        } else {
            saveScores();
        }
        // When migrateNeeded is 1, the legacy values are copied into their settings keys once and
        // gE is set to 1. The flag is then cleared, so later starts skip this block.
        if (migrateNeeded == 1) {
            writeSetting(legacyPlayerScore, "pS");
            writeSetting(legacyEnemyScore, "eS");
            writeSetting(legacyPlayerTotal, "pTS");
            writeSetting(legacyEnemyTotal, "eTS");
            writeSetting(legacyMatch, "cGT");
            writeSetting(legacyPlayerTeam, "pTN");
            writeSetting(legacyEnemyTeam, "eTN");
            writeSetting(1, "gE");
            migrateNeeded = 0;
        }

        display.update();

        // Each menu table is replaced by the loaded array, and the current array length is passed
        // as the number of strings to read.
        mainMenuItems = loadStrings("messages.loc", "mainMenu", mainMenuItems.length);
        gameMenuItems = loadStrings("messages.loc", "gameMenu", gameMenuItems.length);
        quickMenuItems = loadStrings("messages.loc", "quickMenu", quickMenuItems.length);
        diffMenuItems = loadStrings("messages.loc", "diffMenu", diffMenuItems.length);
        newMenuItems = loadStrings("messages.loc", "newMenu", newMenuItems.length);
        selectMenuItems = loadStrings("messages.loc", "selectMenu", selectMenuItems.length);
        matchMenuItems = loadStrings("messages.loc", "matchMenu", matchMenuItems.length);
        endScreenItems = loadStrings("messages.loc", "endScreen", endScreenItems.length);
        endScreenUnlockItems = loadStrings("messages.loc", "endScreenUnlock", endScreenUnlockItems.length);
        longTeamNames = loadStrings("messages.loc", "longTeamName", longTeamNames.length);
        optionsMenuItems = loadStrings("messages.loc", "optionsMenu", optionsMenuItems.length);

        // The two right-hand label widths are measured here and again on every language change;
        // paint right-aligns the labels with them.
        textBuffer.setLength(0);
        textBuffer.append(screenNames[13]);
        backLabelWidth = titleFont.width(textBuffer);
        textBuffer.setLength(0);
        textBuffer.append(screenNames[12]);
        exitLabelWidth = titleFont.width(textBuffer);

        // The title and command labels take their text from screenNames, and setLanguage reassigns
        // them the same way.
        titleText = screenNames[10];
        commandLabels[0] = screenNames[16];
        commandLabels[1] = screenNames[18];
        commandLabels[2] = screenNames[4];
        softKeyLabels[0] = screenNames[14];
        softKeyLabels[1] = screenNames[15];

        // drawAligned draws the wrapped start-over prompt and also returns its line count. The
        // drawing here is only a side effect; the count minus one is what is kept, so a prompt
        // that wraps to three lines gives textLines 2.
        textBuffer.setLength(0);
        textBuffer.append(miscMessages[9]);
        textLines = titleFont.drawAligned(canvas.graphics, textBuffer,
            offsetX + imageWidth / 2, offsetY + 90, imageWidth - 15, 0, true, true);
        textLines--;

        // The audio mode names are read using selectMenuItems.length, which is 4, as their count.
        sound.setModes(loadStrings("messages.loc", "audioModes", selectMenuItems.length));
        versionString = "1.0.1";

        // u2 equals 69 once the bonus is unlocked, and bonusUnlocked follows it at start.
        slot = readSetting("u2");
        if (slot == 69) {
            bonusUnlocked = true;
        } else {
            bonusUnlocked = false;
        }

        // Needs optionsMenuItems and the restored sound settings, both of which are in place by
        // this point.
        refreshOptionLabels();
        quickMenuSel = 0;
        newMenuSel = 0;
        mainMenuSel = 0;

        // Picks the first screen. If firstRun is already true, the main menu opens and music track
        // 0 starts; otherwise firstRun is set and the language menu (state 20) opens, so choosing
        // a language comes before the main menu.
        if (firstRun) {
            state = 0;
            sound.play(0, -1);
        } else {
            firstRun = true;
            state = 20;
        }

        // Centres the three option rows: half the image height minus one and a half row heights.
        menuY = imageHeight / 2 - 3 * optionRowHeight / 2;
    }

    // ───────────────────────────────────────────────────────────────
    // GAME LOGIC: finishRound
    // ───────────────────────────────────────────────────────────────

    public final void finishRound() {
        // Runs on return from a match. It reloads the screen and the score table before
        // interpreting ownScore and oppScore.
        enterScreen();
        int slot = readSetting("sF");
        if (slot != 0) {
            loadScores();
        } else {
            saveScores();
        }

        // roundWon is cleared on every call and set again only when a tournament round is passed.
        roundWon = false;
        display.update();

        // Tournament branch. lastMatch, which selectAction copies from menuAction, says which of
        // the three match slots (1 to 3) this result fills.
        if (versusMode) {
            refreshOptionLabels();
            quickMenuSel = 0;
            newMenuSel = 0;
            mainMenuSel = 0;

            // A loss scores 0. Otherwise the margin is worth 100 per point, doubled when the
            // opponent scored zero, which also increments perfectCount: 3-1 gives 200 and 2-0
            // gives 400. A draw above zero scores 0 but does not count as a loss.
            if (lastMatch == 1) {
                match1Opp = oppScore;
                match1Own = ownScore;
                if (oppScore > ownScore) {
                    match1Points = 0;
                } else {
                    match1Points = 100 * (ownScore - oppScore);
                    if (oppScore == 0) {
                        perfectCount++;
                        match1Points *= 2;
                    }
                }
                // totalScore keeps summing raw match points; the round code below scales it once
                // all three matches are played.
                totalScore += match1Points;
            } else if (lastMatch == 2) {
                match2Opp = oppScore;
                match2Own = ownScore;
                if (oppScore > ownScore) {
                    match2Points = 0;
                } else {
                    match2Points = 100 * (ownScore - oppScore);
                    if (oppScore == 0) {
                        perfectCount++;
                        match2Points *= 2;
                    }
                }
                totalScore += match2Points;
            } else if (lastMatch == 3) {
                match3Opp = oppScore;
                match3Own = ownScore;
                if (oppScore > ownScore) {
                    match3Points = 0;
                } else {
                    match3Points = 100 * (ownScore - oppScore);
                    if (oppScore == 0) {
                        perfectCount++;
                        match3Points *= 2;
                    }
                }
                totalScore += match3Points;
            }

            // Some match of this round has not been played yet
            if (((match1Own <= 0 && match1Opp <= 0) || (match2Own <= 0 && match2Opp <= 0)) || (match3Own <= 0 && match3Opp <= 0)) {
                // A match counts as played once either score is nonzero. The cursor goes to the
                // first unplayed match: with match 1 played and match 2 still at 0-0, it lands on
                // row 1.
                if (match1Own == 0 && match1Opp == 0) {
                    quickMenuSel = 0;
                } else if (match2Own == 0 && match2Opp == 0) {
                    quickMenuSel = 1;
                } else {
                    quickMenuSel = 2;
                }
                // Returns to the match list so the rest of the round can be played.
                state = 8;
            } else {
                // All three matches are played, so the round is scored. More than one loss ends
                // the tournament.
                int matchesLost = 0;
                if (match1Opp > match1Own) matchesLost++;
                if (match2Opp > match2Own) matchesLost++;
                if (match3Opp > match3Own) matchesLost++;

                int thresholdRow = 0;
                int multiplier = 1;
                // The difficulty menu only stores 0, 3 or 6; these select threshold row 0, 1 or 2
                // and multiplier 1, 2 or 4. Any other value keeps row 0 and multiplier 1.
                switch (difficulty) {
                    case 0:
                        thresholdRow = 0;
                        multiplier = 1;
                        break;
                    case 3:
                        thresholdRow = 1;
                        multiplier = 2;
                        break;
                    case 6:
                        thresholdRow = 2;
                        multiplier = 4;
                        break;
                }

                // A stronger opponent raises the factor: teamStrength 5 against 3 gives 5 - 3 + 1
                // = 3. An equal or weaker opponent gives 1 after the clamp.
                int strengthFactor = teamStrength[oppTeam] - teamStrength[myTeam];
                strengthFactor++;
                if (strengthFactor < 1) strengthFactor = 1;

                // Round points are this round's raw match points times the factor and the
                // multiplier, and totalScore is then replaced by the sum of the scaled rounds. For
                // example, 600 raw points at factor 2 and multiplier 2 give roundPoints1 = 2400
                // and totalScore 2400. A result below thresholdLow leaves the tier unchanged.
                if (round == 0) {
                    roundPoints1 = totalScore * strengthFactor * multiplier;
                    totalScore = roundPoints1;
                    if (roundPoints1 >= thresholdHigh[thresholdRow]) {
                        tier1 = 3;
                    } else if (roundPoints1 >= thresholdMid[thresholdRow]) {
                        tier1 = 2;
                    } else if (roundPoints1 >= thresholdLow[thresholdRow]) {
                        tier1 = 1;
                    }
                } else if (round == 1) {
                    // totalScore still holds the scaled earlier round plus this round's raw
                    // points, so subtracting roundPoints1 leaves the raw part. For example, 2700 -
                    // 2400 = 300 raw points scale to 1200 at factor 2 and multiplier 2, and
                    // totalScore becomes 3600.
                    roundPoints2 = (totalScore - roundPoints1) * strengthFactor * multiplier;
                    totalScore = roundPoints2 + roundPoints1;
                    if (roundPoints2 >= thresholdHigh[thresholdRow]) {
                        tier2 = 3;
                    } else if (roundPoints2 >= thresholdMid[thresholdRow]) {
                        tier2 = 2;
                    } else if (roundPoints2 >= thresholdLow[thresholdRow]) {
                        tier2 = 1;
                    }
                } else if (round == 2) {
                    // The final is scored the same way, subtracting both earlier scaled rounds to
                    // get the raw part.
                    roundPoints3 = (totalScore - (roundPoints2 + roundPoints1)) * strengthFactor * multiplier;
                    totalScore = roundPoints3 + roundPoints2 + roundPoints1;
                    if (roundPoints3 >= thresholdHigh[thresholdRow]) {
                        tier3 = 3;
                    } else if (roundPoints3 >= thresholdMid[thresholdRow]) {
                        tier3 = 2;
                    } else if (roundPoints3 >= thresholdLow[thresholdRow]) {
                        tier3 = 1;
                    }
                }

                // Writing FT as 0 makes the game menu skip the new-or-continue screen next time,
                // going straight to difficulty selection.
                if (matchesLost > 1) {
                    writeSetting(0, "FT");
                    roundSuccess = false;
                    state = 12;
                } else {
                    // At most one loss passes the round.
                    roundWon = true;
                    roundSuccess = true;

                    // If u2 already holds 69, bonusUnlocked is cleared here. Otherwise, winning
                    // the final round with every tier at 2 or more writes 69 to u2 and starts the
                    // timed bonus panel.
                    slot = readSetting("u2");
                    if (slot == 69) {
                        bonusUnlocked = false;
                    } else if (round == 2 && tier1 >= 2 && tier2 >= 2 && tier3 >= 2) {
                        writeSetting(69, "u2");
                        bonusUnlocked = true;
                        bonusAwarded = true;
                        bonusStartTime = now;
                    }
                    state = 12;
                }
            }

            // Every tournament result is saved, including the one that ends the tournament.
            saveTournament();
        } else {
            // Quick-match branch. A win plays the celebration and opens the results screen; a draw
            // or a loss returns to the main menu.
            refreshOptionLabels();
            if (ownScore > oppScore) {
                celebrate.play("celebrate");
                // bonusUnlocked is cleared while u2 holds 69; state 5 sets it back from u2 when it
                // leaves.
                slot = readSetting("u2");
                if (slot == 69) {
                    bonusUnlocked = false;
                }
                state = 5; // show results screen
            } else {
                state = 0;
            }
            quickMenuSel = 0;
            newMenuSel = 0;
            mainMenuSel = 0;
            // Stamped in both outcomes, but only the results screen reads it, waiting 200 units.
            resultStartTime = now;
        }
        // Music track 0 restarts after every match.
        sound.play(0, -1);
    }

    // ───────────────────────────────────────────────────────────────
    // INPUT / STATE MACHINE
    // ───────────────────────────────────────────────────────────────

    public final void handleInput() {
        // Directions and the right soft key use isPressed, fire uses isTapped, and the scrolling
        // and dialog screens use isHeld for continuous input. The left soft key counts as fire and
        // the right soft key as back.
        boolean right = isPressed(GameCanvas.RIGHT_PRESSED);
        boolean left = isPressed(GameCanvas.LEFT_PRESSED);
        boolean up = isPressed(GameCanvas.UP_PRESSED);
        boolean down = isPressed(GameCanvas.DOWN_PRESSED);
        boolean fire = false, back = false;
        if (isTapped(GameCanvas.FIRE_PRESSED) || isPressed(GameView.SOFT_LEFT)) {
            fire = true;
        }
        if (isPressed(GameView.SOFT_RIGHT)) {
            back = true;
        }

        // Any key resumes after a pause
        if (paused) {
            // Back alone does not resume. The method returns either way, so the key that resumes
            // is not also handled by the current screen.
            if ((right || left || up || down || fire) && paused) {
                paused = false;
                sound.play(0, -1);
            }
            return;
        }

        switch (state) {
            // Each menu wraps its cursor at both ends. Back opens the exit dialog and records this
            // screen in returnState.
            case 0: {   // Main menu
                if (up) {
                    if (mainMenuSel > 0) mainMenuSel--;
                    else mainMenuSel = mainMenuCount - 1;
                }
                if (down) {
                    if (mainMenuSel < mainMenuCount - 1) mainMenuSel++;
                    else mainMenuSel = 0;
                }
                if (back) {
                    confirmExit = false;
                    returnState = state;
                    state = 19;
                }
                if (fire) {
                    // The main-menu rows lead to the game menu (13), options (4), high scores
                    // (15), help (14) and about (18).
                    switch (mainMenuSel) {
                        case 0: state = 13; break;
                        case 1: state = 4; break;
                        case 2: state = 15; break;
                        case 3: state = 14; break;
                        case 4: state = 18; break;
                    }
                    break;
                }
                break;
            }

            // Moving the cursor switches the language at once with a partial reload (false), which
            // is enough to relabel this screen. Fire does the full reload, stores the choice under
            // "lg" and moves on to the audio screen.
            case 20: {  // Language choice menu
                if (up) {
                    if (languageIndex > 0) languageIndex--;
                    else languageIndex = languageCount - 1;
                    setLanguage(languageIndex, false);
                }
                if (down) {
                    if (languageIndex < languageCount - 1) languageIndex++;
                    else languageIndex = 0;
                    setLanguage(languageIndex, false);
                }
                if (back) {
                    confirmExit = false;
                    returnState = state;
                    state = 19;
                }
                if (fire) {
                    setLanguage(languageIndex, true);
                    saveLanguage();
                    state = 16;
                }
                break;
            }

            // Row 0 asks for confirmation before a new tournament replaces the saved one; row 1
            // continues the saved tournament.
            case 1: {   // New / continue choice
                if (up) {
                    if (newMenuSel > 0) newMenuSel--;
                    else newMenuSel = newMenuCount - 1;
                }
                if (down) {
                    if (newMenuSel < newMenuCount - 1) newMenuSel++;
                    else newMenuSel = 0;
                }
                if (fire) {
                    if (newMenuSel == 0) {
                        state = 21;
                    } else if (newMenuSel == 1) {
                        // round and both teams come from the values written when the bracket was
                        // built or advanced.
                        round = readSetting("cR");
                        myTeam = readSetting("pTN");
                        oppTeam = readSetting("eTN");
                        // gE 0 resumes at the match list, with the cursor on the first unplayed
                        // match. Any other value starts a match straight away through menuAction
                        // 4, which opens the game with its first argument true.
                        int slot = readSetting("gE");
                        if (slot == 0) {
                            loadSavedGame();
                            if (match1Own == 0 && match1Opp == 0) {
                                quickMenuSel = 0;
                            } else if (match2Own == 0 && match2Opp == 0) {
                                quickMenuSel = 1;
                            } else {
                                quickMenuSel = 2;
                            }
                            state = 8;   // match list
                        } else {
                            menuAction = 4;
                            loadSavedGame();
                            selectAction();
                        }
                    }
                }
                // Back returns to the game menu rather than the main menu.
                if (back) {
                    state = 13;
                }
                break;
            }

            case 2: {   // Quick menu
                // The key sequence is tracked only while the bonus is locked. seq is 0 when no
                // direction was pressed this frame.
                if (!bonusUnlocked) {
                    int seq = 0;
                    if (up) seq = 1;
                    else if (right) seq = 2;
                    else if (down) seq = 3;
                    else if (left) seq = 4;

                    // A matching press advances the sequence, and an idle frame within 33 units
                    // keeps the progress; anything else, including an idle frame after that
                    // window, restarts it. The same direction presses also move the menu cursor.
                    if (keySequence[keySequenceIndex] == seq) {
                        keySequenceIndex++;
                        keySequenceTime = now;
                    } else if (seq == 0 && keySequenceTime >= now - 33L) {
                        // keep previous
                    } else {
                        keySequenceIndex = 0;
                    }
                    // Eight matching presses complete the sequence, so only the first eight
                    // entries of keySequence are checked. Completion sets bonusUnlocked, which paint
                    // turns into a fourth quick-menu entry.
                    if (keySequenceIndex == 8) {
                        keySequenceIndex = 0;
                        bonusUnlocked = true;
                    }
                }

                // Wrapping uses quickMenuCount as the last paint set it, so the fourth row is
                // skipped while it is locked.
                if (up) {
                    if (quickMenuSel > 0) quickMenuSel--;
                    else quickMenuSel = quickMenuCount - 1;
                }
                if (down) {
                    if (quickMenuSel < quickMenuCount - 1) quickMenuSel++;
                    else quickMenuSel = 0;
                }
                // Each quick-menu row stores its menuAction and goes to difficulty selection. The
                // match itself starts later, from state 9 through selectAction.
                if (fire) {
                    if (quickMenuSel == 0) {
                        menuAction = 1; state = 11;
                    } else if (quickMenuSel == 1) {
                        menuAction = 2; state = 11;
                    } else if (quickMenuSel == 2) {
                        menuAction = 3; state = 11;
                    } else if (quickMenuSel == 3) {
                        menuAction = 6; state = 11;
                    }
                }
                // Back returns to the game menu.
                if (back) {
                    state = 13;
                }
                break;
            }

            case 3: {   // Team picker
                // Left and right wrap over every entry of longTeamNames.
                if (left) {
                    if (teamIndex > 0) teamIndex--;
                    else teamIndex = longTeamNames.length - 1;
                }
                if (right) {
                    if (teamIndex < longTeamNames.length - 1) teamIndex++;
                    else teamIndex = 0;
                }
                if (back) {
                    // Back from tournament setup returns to the main menu. In a quick match it
                    // returns to the quick menu with the key sequence reset.
                    if (versusMode) { state = 0; }
                    else { keySequenceIndex = 0; keySequenceTime = 0L; state = 2; }
                } else if (fire) {
                    // myTeam must be set before resetRound, which places it into the bracket, and
                    // the bracket must exist before findOpponentTeam runs. Both teams are saved
                    // for the continue option.
                    if (versusMode) {
                        myTeam = teamIndex;
                        bracketStartTime = now;
                        state = 6;
                        resetRound();
                        oppTeam = findOpponentTeam();
                        writeSetting(myTeam, "pTN");
                        writeSetting(oppTeam, "eTN");
                        break;
                    }
                    // Quick match: the opponent is drawn at random. If it equals the player's team
                    // it is moved by one, upward unless it is 9, so 4 becomes 5 and 9 becomes 8.
                    myTeam = teamIndex;
                    oppTeam = randomInt(longTeamNames.length);
                    if (myTeam == oppTeam) {
                        if (oppTeam < 9) oppTeam++;
                        else oppTeam--;
                    }
                    // Opens the match preview, which starts the match after 66 units or on fire.
                    waitStartTime = now;
                    state = 9;
                }
                break;
            }

            case 4: {   // Options screen
                // Leaving options commits everything: the language is fully reloaded, the language
                // and sound settings are stored, and the music restarts.
                if (back) {
                    setLanguage(languageIndex, true);
                    saveLanguage();
                    sound.save();
                    sound.play(0, -1);
                    state = 0;
                    break;
                }

                // Up and down wrap over the three option rows.
                if (up) {
                    optionSel--;
                    if (optionSel < 0) optionSel = optionLabels.length - 1;
                }
                if (down) {
                    optionSel++;
                    if (optionSel >= optionLabels.length) optionSel = 0;
                }

                // Left gives -1, and right or fire gives +1. The music and language rows use the
                // sign, while the effects row toggles whatever the sign.
                int delta = 0;
                if (left) delta = -1;
                else if (right || fire) delta = 1;

                if (delta != 0) {
                    // Music volume moves by 25 per press, so 50 becomes 75 and the label reads
                    // 75%. At 0 the label shows optionsMenuItems[0] instead of a percentage.
                    if (optionSel == itemMusic) {
                        sound.setVolume(sound.volume + 25 * delta);
                        if (sound.volume == 0) {
                            optionLabels[itemMusic] = new StringBuffer("").append(optionsMenuItems[2]).append(" : ").append(optionsMenuItems[0]).toString();
                        } else {
                            optionLabels[itemMusic] = new StringBuffer("").append(optionsMenuItems[2]).append(" : ").append(sound.volume).append("%").toString();
                        }
                        sound.play(0, -1);
                        break;
                    } else if (optionSel == itemSfx) {
                        // Effects switch between level 0 and level 5, whatever the direction, and
                        // the label shows optionsMenuItems[1] or optionsMenuItems[0] to match.
                        if (sound.sfxLevel == 0) {
                            sound.setSfxLevel(5);
                            optionLabels[itemSfx] = new StringBuffer("").append(optionsMenuItems[3]).append(" : ").append(optionsMenuItems[1]).toString();
                        } else {
                            sound.setSfxLevel(0);
                            optionLabels[itemSfx] = new StringBuffer("").append(optionsMenuItems[3]).append(" : ").append(optionsMenuItems[0]).toString();
                        }
                        sound.play(0, -1);
                        break;
                    } else if (optionSel == itemLanguage) {
                        // The language index wraps over languageCodes: one past the last entry
                        // goes back to 0, and below 0 goes to the last.
                        languageIndex += delta;
                        if (languageIndex >= languageCodes.length) {
                            languageIndex = 0;
                        } else if (languageIndex < 0) {
                            languageIndex = languageCodes.length - 1;
                        }

                        // The partial reload replaces optionsMenuItems, so all three labels are
                        // rebuilt in the new language, not only this row.
                        setLanguage(languageIndex, false);
                        optionLabels[itemLanguage] = new StringBuffer("").append(optionsMenuItems[4]).append(": ").append(languageNames[languageIndex]).toString();

                        if (sound.sfxLevel != 0) {
                            optionLabels[itemSfx] = new StringBuffer("").append(optionsMenuItems[3]).append(" : ").append(optionsMenuItems[1]).toString();
                        } else {
                            optionLabels[itemSfx] = new StringBuffer("").append(optionsMenuItems[3]).append(" : ").append(optionsMenuItems[0]).toString();
                        }
                        if (sound.volume == 0) {
                            optionLabels[itemMusic] = new StringBuffer("").append(optionsMenuItems[2]).append(" : ").append(optionsMenuItems[0]).toString();
                        } else {
                            optionLabels[itemMusic] = new StringBuffer("").append(optionsMenuItems[2]).append(" : ").append(sound.volume).append("%").toString();
                        }
                    }
                    break;
                }
                break;
            }

            case 5: {   // Results screen
                // Nothing happens until 200 units have passed since resultStartTime.
                if (resultStartTime < now - 200L) {
                    if (versusMode) {
                        // After the final round the tournament is over: FT is cleared, and the
                        // player either enters initials or sees the table.
                        if (round == 2) {
                            writeSetting(0, "FT");
                            if (checkHighScore()) {
                                resultStartTime = now;
                                state = 17; // enter initials
                            } else {
                                resultStartTime = now;
                                state = 15; // high-score table
                            }
                        } else if (match1Own <= 0 && match1Opp <= 0 || match2Own <= 0 && match2Opp <= 0 || match3Own <= 0 && match3Opp <= 0) {
                            // With a match still unplayed, retryPending moves straight on to the
                            // next bracket round; otherwise the match list reopens. When all three
                            // matches are played, the next round is set up below.
                            if (retryPending) {
                                retryPending = false;
                                bracketStartTime = now;
                                state = 6;
                                advanceRound();
                                oppTeam = findOpponentTeam();
                                writeSetting(myTeam, "pTN");
                                writeSetting(oppTeam, "eTN");
                            } else {
                                state = 8; // match list
                            }
                        } else {
                            bracketStartTime = now;
                            state = 6;
                            advanceRound();
                            oppTeam = findOpponentTeam();
                            writeSetting(myTeam, "pTN");
                            writeSetting(oppTeam, "eTN");
                        }
                    } else {
                        // Quick match: bonusUnlocked is restored from u2 before returning to the
                        // main menu, undoing the clear made in finishRound.
                        int slot = readSetting("u2");
                        if (slot == 69) {
                            bonusUnlocked = true;
                        }
                        state = 0; // back to main menu
                    }
                }
                break;
            }

            case 6: {   // Tournament bracket
                // Moves on to the match preview after 66 units or on fire.
                if (!(bracketStartTime < now - 66L) && !fire) break;
                state = 7;
                previewStartTime = now;
                break;
            }

            case 7: {   // Match preview
                // Moves on to the match list by the same rule.
                if (!(previewStartTime < now - 66L) && !fire) break;
                state = 8;
                break;
            }

            case 8: {   // Match list
                // The cursor only steps onto matches that are still 0-0. From row 2, up goes to
                // row 1 if match 2 is unplayed, otherwise to row 0 if match 1 is unplayed; if
                // neither is, it stays.
                if (up) {
                    if (quickMenuSel == 1) {
                        if (match1Own == 0 && match1Opp == 0) quickMenuSel--;
                    } else if (quickMenuSel == 2) {
                        if (match2Own == 0 && match2Opp == 0) {
                            quickMenuSel--;
                        } else if (match1Own == 0 && match1Opp == 0) {
                            quickMenuSel = 0;
                        }
                    }
                }
                // Down mirrors this: from row 0 it goes to row 1 if match 2 is unplayed, otherwise
                // to row 2 if match 3 is unplayed.
                if (down) {
                    if (quickMenuSel == 1) {
                        if (match3Own == 0 && match3Opp == 0) quickMenuSel++;
                    } else if (quickMenuSel == 0) {
                        if (match2Own == 0 && match2Opp == 0) {
                            quickMenuSel++;
                        } else if (match3Own == 0 && match3Opp == 0) {
                            quickMenuSel = 2;
                        }
                    }
                }
                if (fire) {
                    // Starts the selected match. menuAction 1 to 3 becomes lastMatch, which
                    // finishRound uses to place the result.
                    if (quickMenuSel == 0) {
                        menuAction = 1;
                        selectAction();
                    } else if (quickMenuSel == 1) {
                        menuAction = 2;
                        selectAction();
                    } else if (quickMenuSel == 2) {
                        menuAction = 3;
                        selectAction();
                    }

                    // After a match is started, FT is set to 69 if it was 0, which later lets the
                    // game menu offer the continue choice.
                    int slot = readSetting("FT");
                    if (slot == 0) {
                        writeSetting(69, "FT");
                    }
                }
                if (back) {
                    // Writing gE as 0 makes the continue choice return to this match list.
                    writeSetting(0, "gE");
                    state = 13;
                }
                break;
            }

            case 9: {   // Match preview before a quick match
                // Starts the quick match after 66 units or on fire, using the menuAction chosen on
                // the quick menu.
                if (waitStartTime >= now - 66L && !fire) break;
                selectAction();
                break;
            }

            case 10: {
                // This state has no paint case; back or fire returns to the main menu.
                if (!back && !fire) break;
                state = 0;
                break;
            }

            case 11: {  // Difficulty selection
                if (up) {
                    if (diffMenuSel > 0) {
                        diffMenuSel--;
                    } else {
                        diffMenuSel = diffMenuCount - 1;
                    }
                }
                if (down) {
                    if (diffMenuSel < diffMenuCount - 1) {
                        diffMenuSel++;
                    } else {
                        diffMenuSel = 0;
                    }
                }
                if (fire) {
                    // The three rows store difficulty 0, 3 or 6, which finishRound and the match
                    // list map to multiplier 1, 2 or 4. Every choice then opens the team picker.
                    if (diffMenuSel == 0) {
                        difficulty = 0;
                        state = 3;  // team picker
                    } else if (diffMenuSel == 1) {
                        difficulty = 3;
                        state = 3;
                    } else if (diffMenuSel == 2) {
                        difficulty = 6;
                        state = 3;
                    }
                }
                if (back) {
                    state = 13;
                }
                break;
            }

            case 12: {  // Round results screen
                // While the bonus panel is up, input is ignored. Once 66 units pass, the flag
                // clears and the panel disappears.
                if (bonusAwarded) {
                    if (bonusStartTime < now - 66L) {
                        bonusAwarded = false;
                    }
                    break;
                }
                if (fire) {
                    // A won final goes to the celebration results screen, and a passed earlier
                    // round advances the bracket. Anything else ends the tournament through the
                    // high-score check.
                    if (round == 2 && roundWon) {
                        state = 5;
                        resultStartTime = now;    // final results
                    } else if (versusMode && roundSuccess) {
                        bracketStartTime = now;
                        state = 6;                 // next round
                        advanceRound();
                        oppTeam = findOpponentTeam();
                        writeSetting(myTeam, "pTN");
                        writeSetting(oppTeam, "eTN");
                    } else {
                        if (checkHighScore()) {
                            resultStartTime = now;
                            state = 17;    // enter initials
                        } else {
                            resultStartTime = now;
                            state = 15;    // high-score table
                        }
                    }
                    // perfectCount starts again from zero however the screen is left.
                    perfectCount = 0;
                }
                break;
            }

            case 13: {  // Game menu
                if (up) {
                    if (gameMenuSel > 0) {
                        gameMenuSel--;
                    } else {
                        gameMenuSel = gameMenuCount - 1;
                    }
                }
                if (down) {
                    if (gameMenuSel < gameMenuCount - 1) {
                        gameMenuSel++;
                    } else {
                        gameMenuSel = 0;
                    }
                }
                if (back) {
                    state = 0; // back to main menu
                    break;
                }
                if (fire) {
                    // Tournament: a nonzero FT offers new or continue first; otherwise difficulty
                    // selection begins a new tournament.
                    if (gameMenuSel == 0) {
                        versusMode = true;
                        int slot = readSetting("FT");
                        if (slot != 0) {
                            state = 1;
                        } else {
                            state = 11;
                        }
                    } else if (gameMenuSel == 1) {
                        // Quick match clears versusMode and the key sequence before opening the
                        // quick menu.
                        versusMode = false;
                        keySequenceIndex = 0;
                        keySequenceTime = 0L;
                        state = 2;
                    } else if (gameMenuSel == 2) {
                        // menuAction 5 leads to the practice display through selectAction.
                        versusMode = false;
                        menuAction = 5;
                        selectAction();
                    }
                }
                break;
            }

            case 14: {  // Help text screen
                // Scrolls 12 pixels per frame while a key is held. The lower bound uses
                // defaultFont, which bodyFont points at after loadAssets, and the helpScrollMax
                // computed by the last paint: 30 lines with 10 visible gives 20, and 20 × 12 = 240
                // pixels.
                if (isHeld(GameCanvas.UP_PRESSED) && helpScroll > 0) {
                    helpScroll -= 12;
                }
                if (isHeld(GameCanvas.DOWN_PRESSED) && helpScroll < helpScrollMax * defaultFont.lineHeight) {
                    helpScroll += 12;
                }
                if (back) {
                    state = 0;
                }
                break;
            }

            case 15: {  // High-score table screen
                if (back) {
                    state = 0;
                }
                break;
            }

            case 16: {  // Audio settings screen
                // While held, left sets effects level 1 and right sets level 0. Fire turns any
                // nonzero level into 5, saves, refreshes the option labels and opens the main
                // menu.
                if (isHeld(GameCanvas.LEFT_PRESSED)) sound.setSfxLevel(1);
                if (isHeld(GameCanvas.RIGHT_PRESSED)) sound.setSfxLevel(0);

                if (fire) {
                    if (sound.sfxLevel != 0) sound.setSfxLevel(5);
                    sound.save();
                    refreshOptionLabels();
                    state = 0;
                    sound.play(0, -1);
                }
                // Back opens the exit dialog with this screen as the place to return to.
                if (back) {
                    confirmExit = false;
                    returnState = state;
                    state = 19;
                }
                break;
            }

            case 17: {  // Enter high-score initials
                // Left and right move across the three initials, wrapping at both ends.
                if (right) {
                    initialIndex++;
                    if (initialIndex > 2) initialIndex = 0;
                }
                if (left) {
                    initialIndex--;
                    if (initialIndex < 0) initialIndex = 2;
                }
                if (up) {
                    // Up lowers the character code and down raises it, wrapping between 32 and 90.
                    // The range therefore runs from space through digits and punctuation to Z;
                    // from A (65), up gives @ (64).
                    if (initialIndex == 0) {
                        initialLetter1--;
                        if (initialLetter1 < 32) initialLetter1 = 90;
                    } else if (initialIndex == 1) {
                        initialLetter2--;
                        if (initialLetter2 < 32) initialLetter2 = 90;
                    } else if (initialIndex == 2) {
                        initialLetter3--;
                        if (initialLetter3 < 32) initialLetter3 = 90;
                    }
                }
                if (down) {
                    if (initialIndex == 0) {
                        initialLetter1++;
                        if (initialLetter1 > 90) initialLetter1 = 32;
                    } else if (initialIndex == 1) {
                        initialLetter2++;
                        if (initialLetter2 > 90) initialLetter2 = 32;
                    } else if (initialIndex == 2) {
                        initialLetter3++;
                        if (initialLetter3 > 90) initialLetter3 = 32;
                    }
                }
                if (fire) {
                    // Writes the initials into the row checkHighScore chose, stores the table and
                    // shows it.
                    storeInitials();
                    saveScores();
                    resultStartTime = now;
                    state = 15; // show high scores
                }
                break;
            }

            case 18: {  // About screen
                // Scrolls the same way as help, bounded by the aboutScrollMax computed by the last
                // paint.
                if (isHeld(GameCanvas.UP_PRESSED) && aboutScroll > 0) {
                    aboutScroll -= 12;
                }
                if (isHeld(GameCanvas.DOWN_PRESSED) && aboutScroll < aboutScrollMax * defaultFont.lineHeight) {
                    aboutScroll += 12;
                }
                if (back) {
                    state = 0;
                }
                break;
            }

            case 19: {  // Yes/no dialog reached with the back key
                // confirmExit holds the dialog choice here. Fire with it set ends the application;
                // otherwise both fire and back return to returnState.
                if (isHeld(GameCanvas.LEFT_PRESSED)) confirmExit = true;
                if (isHeld(GameCanvas.RIGHT_PRESSED)) confirmExit = false;
                if (fire) {
                    if (confirmExit) {
                        // Music is stopped before the application exits.
                        sound.stopMusic();
                        midlet.exit();
                        break;
                    }
                    state = returnState;
                }
                if (back) {
                    state = returnState;
                    break;
                }
                break;
            }

            case 21: {  // Yes/no prompt before starting over
                // While held, left selects yes and right selects no. Yes goes to difficulty
                // selection, after which the team picker rebuilds the bracket; no, or back,
                // returns to the new-or-continue menu.
                if (isHeld(GameCanvas.LEFT_PRESSED)) confirmStartOver = true;
                if (isHeld(GameCanvas.RIGHT_PRESSED)) confirmStartOver = false;
                if (fire) {
                    if (confirmStartOver) {
                        state = 11;
                    } else {
                        state = 1;
                    }
                }
                if (back) {
                    state = 1;
                    break;
                }
                break;
            }
        }
    }

    // ───────────────────────────────────────────────────────────────
    // LANGUAGE / STRINGS
    // ───────────────────────────────────────────────────────────────

    private void setLanguage(int language, boolean reload) {
        // activeLanguage is set before the first loadStrings call. The three tables read here are
        // the ones the language menu and the options screen show, so a preview with reload false
        // is enough to relabel them. Garbage collection is requested between stages to free the
        // replaced arrays.
        System.gc();
        activeLanguage = language;
        miscMessages = loadStrings("messages.loc", "misc", miscMessages.length);
        screenNames = loadStrings("messages.loc", "screenNames", screenNames.length);
        optionsMenuItems = loadStrings("messages.loc", "optionsMenu", optionsMenuItems.length);
        System.gc();

        // A full reload shows the loading screen with 7 steps and calls display.update after each
        // group. helpText is chosen by languageIndex, which is the value every caller passes as
        // language.
        if (reload) {
            display.startLoading(7);
            drawTitle(canvas.graphics);
            canvas.flushGraphics();
            display.update();

            helpText = loadText("/help.cmh", languageCodes[languageIndex]);
            display.update();

            mainMenuItems = loadStrings("messages.loc", "mainMenu", mainMenuItems.length);
            gameMenuItems = loadStrings("messages.loc", "gameMenu", gameMenuItems.length);
            display.update();

            quickMenuItems = loadStrings("messages.loc", "quickMenu", quickMenuItems.length);
            diffMenuItems = loadStrings("messages.loc", "diffMenu", diffMenuItems.length);
            display.update();

            newMenuItems = loadStrings("messages.loc", "newMenu", newMenuItems.length);
            selectMenuItems = loadStrings("messages.loc", "selectMenu", selectMenuItems.length);
            display.update();

            matchMenuItems = loadStrings("messages.loc", "matchMenu", matchMenuItems.length);
            display.update();

            endScreenItems = loadStrings("messages.loc", "endScreen", endScreenItems.length);
            endScreenUnlockItems = loadStrings("messages.loc", "endScreenUnlock", endScreenUnlockItems.length);
            longTeamNames = loadStrings("messages.loc", "longTeamName", longTeamNames.length);
            display.update();

            // screenNames was replaced above, so the title and command labels are reassigned from
            // it.
            titleText = screenNames[10];
            commandLabels[0] = screenNames[16];
            commandLabels[1] = screenNames[18];
            commandLabels[2] = screenNames[4];
            softKeyLabels[0] = screenNames[14];
            softKeyLabels[1] = screenNames[15];

            // Recomputes textLines for the prompt text in the new language, as startGame does.
            textBuffer.setLength(0);
            textBuffer.append(miscMessages[9]);
            textLines = titleFont.drawAligned(canvas.graphics, textBuffer,
                offsetX + imageWidth / 2, offsetY + 90, imageWidth - 15, 0, true, true);
            textLines--;

            sound.setModes(loadStrings("messages.loc", "audioModes", selectMenuItems.length));
        }
        System.gc();

        // Label widths are measured on both paths, because screenNames changes even in a preview.
        textBuffer.setLength(0);
        textBuffer.append(screenNames[13]);
        backLabelWidth = titleFont.width(textBuffer);
        textBuffer.setLength(0);
        textBuffer.append(screenNames[12]);
        exitLabelWidth = titleFont.width(textBuffer);
        System.gc();
    }

    /**
     * Stores languageIndex under "lg"; loadLanguage reads it back at the next loadAssets.
     */
    private void saveLanguage() {
        writeSetting(languageIndex, "lg");
    }

    /**
     * Restores languageIndex and makes it the active language.
     */
    private void loadLanguage() {
        languageIndex = readSetting("lg");
        activeLanguage = languageIndex;
    }

    // ───────────────────────────────────────────────────────────────
    // RENDERING
    // ───────────────────────────────────────────────────────────────

    public final void paint(Graphics graphics) {
        // The whole screen is cleared to black first, then the clip is narrowed to the image so
        // the margins stay black.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth(), screenHeight());
        graphics.setClip(offsetX, offsetY, imageWidth, imageHeight);
        graphics.drawImage(backgroundImage, screenWidth() / 2, screenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

        // Left label: the listed screens draw none, except initials entry, which shows
        // screenNames[17]. Every other screen shows screenNames[11].
        if (state == 5 || state == 17 || state == 14 || state == 18 ||
            state == 7 || state == 9 || state == 6 || state == 15) {
            if (state == 17) {
                textBuffer.setLength(0);
                textBuffer.append(screenNames[17]);
                titleFont.draw(graphics, textBuffer, offsetX + 8, offsetY + imageHeight - 24, 0);
            }
        } else {
            textBuffer.setLength(0);
            textBuffer.append(screenNames[11]);
            titleFont.draw(graphics, textBuffer, offsetX + 8, offsetY + imageHeight - 24, 0);
        }

        // Right label: the main, audio and language screens show screenNames[12], and other
        // screens not excluded here show screenNames[13]. Each is right-aligned at imageWidth -
        // width - 5, so a 40-pixel label in a 176-pixel image starts at 131.
        if (state == 0 || state == 16 || state == 20) {
            textBuffer.setLength(0);
            textBuffer.append(screenNames[12]);
            titleFont.draw(graphics, textBuffer, offsetX + imageWidth - exitLabelWidth - 5, offsetY + imageHeight - 24, 0);
        } else if (state != 17 && state != 5 && state != 6 && state != 7 && state != 9 && state != 12) {
            textBuffer.setLength(0);
            textBuffer.append(screenNames[13]);
            titleFont.draw(graphics, textBuffer, offsetX + imageWidth - backLabelWidth - 5, offsetY + imageHeight - 24, 0);
        }

        switch (state) {
            case 0: { // Main menu
                sprites.get(0).draw(graphics, offsetX + 61, offsetY + 11);
                drawMenu(graphics, mainMenuCount, mainMenuSel, mainMenuItems, mainMenuY);
                drawHeading(graphics, screenNames[0]);
            } break;

            case 1: { // New/continue menu
                drawMenu(graphics, newMenuCount, newMenuSel, newMenuItems, newMenuY);
                drawHeading(graphics, screenNames[2]);
            } break;

            case 2: { // Quick menu
                sprites.get(0).draw(graphics, offsetX + 61, offsetY + 11);
                // quickMenuCount is set here rather than in handleInput, and the quick menu wraps
                // its cursor by this value. The fourth entry can therefore be reached only after a
                // frame has been painted with bonusUnlocked set.
                if (bonusUnlocked && state == 2) {
                    quickMenuCount = 4;
                } else {
                    quickMenuCount = 3;
                }
                drawQuickMenu(graphics);
            } break;

            case 3: { // Team selection
                drawHeading(graphics, selectMenuItems[0]);

                // Sprite 8 replaces sprite 9 while fire is held or the left soft key is tapped.
                if (isHeld(GameCanvas.FIRE_PRESSED) || isTapped(GameView.SOFT_LEFT))
                    sprites.get(8).draw(graphics, offsetX + 66, offsetY + 41);
                else
                    sprites.get(9).draw(graphics, offsetX + 66, offsetY + 41);

                // Team sprites start at index 10, so team 3 uses sprite 13.
                sprites.get(10 + teamIndex).draw(graphics, offsetX + 71, offsetY + 47);

                // Three stacked fills draw a framed bar, each one starting lower and shorter than
                // the one before.
                graphics.setColor(2316848);
                graphics.fillRect(offsetX + 3, offsetY + 80, 170, 24);
                graphics.setColor(16774656);
                graphics.fillRect(offsetX + 3, offsetY + 81, 170, 22);
                graphics.setColor(2605376);
                graphics.fillRect(offsetX + 3, offsetY + 83, 170, 18);
                textBuffer.setLength(0);
                textBuffer.append(longTeamNames[teamIndex]);
                titleFont.draw(graphics, textBuffer, offsetX + imageWidth / 2, offsetY + 80, 1);

                // Each of the three stat rows shows stat / 2 sprites, 16 pixels apart. A stat of 7
                // gives 3, drawing sprites 20 to 22 at x 85, 101 and 117. Rows are 23 pixels
                // apart.
                for (int row = 0; row < 3; ++row) {
                    int barLength;
                    int statOffset;

                    graphics.setColor(2316070);
                    graphics.fillRect(offsetX + 3, offsetY + 111 + row * 23, 170, 22);
                    graphics.setColor(2802243);
                    graphics.fillRect(offsetX + 3, offsetY + 113 + row * 23, 170, 18);

                    barLength = 0;
                    switch (row) {
                        case 0: barLength = 0 + statA[teamIndex] / 2; break;
                        case 1: barLength = 0 + statB[teamIndex] / 2; break;
                        case 2: barLength = 0 + statC[teamIndex] / 2; break;
                    }
                    for (statOffset = 0; statOffset < barLength; ++statOffset) {
                        sprites.get(20 + statOffset)
                            .draw(graphics, offsetX + 85 + statOffset * 16, offsetY + 114 + row * 23);
                    }
                    textBuffer.setLength(0);
                    textBuffer.append(selectMenuItems[1 + row]);
                    titleFont.draw(graphics, textBuffer, offsetX + 15, offsetY + 110 + row * 23, 0);
                }

                // Each arrow sprite gets an overlay while its direction is held.
                sprites.get(4).draw(graphics, offsetX + 30, offsetY + 41);
                if (isHeld(GameCanvas.LEFT_PRESSED)) sprites.get(6).draw(graphics, offsetX + 39, offsetY + 48);
                sprites.get(5).draw(graphics, offsetX + 112, offsetY + 41);
                if (isHeld(GameCanvas.RIGHT_PRESSED)) sprites.get(7).draw(graphics, offsetX + 119, offsetY + 48);
            } break;

            case 4: { // Options screen
                byte optionCount = (byte)optionLabels.length;
                // The selected row is drawn a second time, one pixel to the right, which thickens
                // it. Text on this screen goes to canvas.graphics rather than to the graphics
                // argument.
                for (int row = 0; row < optionCount; ++row) {
                    if (optionSel == row) {
                        textBuffer.setLength(0);
                        textBuffer.append(optionLabels[row]);
                        titleFont.draw(canvas.graphics, textBuffer,
                            offsetX + (menuX + 1), offsetY + (menuY + optionRowHeight * row), 0);
                    }
                    textBuffer.setLength(0);
                    textBuffer.append(optionLabels[row]);
                    titleFont.draw(canvas.graphics, textBuffer,
                        offsetX + menuX, offsetY + (menuY + optionRowHeight * row), 0);
                }
                drawHeading(graphics, screenNames[3]);
            } break;

            case 5: { // Results screen
                drawHeading(graphics, endScreenItems[0]);

                textBuffer.setLength(0);
                textBuffer.append(endScreenItems[1]);
                // The box around endScreenItems[1] is sized from the text width: a 100-pixel text
                // gets a 108-pixel outer fill and a 104-pixel inner one, centred a third of the
                // way down the image.
                int textW = headingFont.width(textBuffer);
                graphics.setColor(1916704);
                graphics.fillRect(offsetX + imageWidth / 2 - textW / 2 - 4,
                    offsetY + imageHeight / 3 - headingFont.lineHeight / 2 - 4, textW + 8, headingFont.lineHeight + 8);
                graphics.setColor(16777215);
                graphics.fillRect(offsetX + imageWidth / 2 - textW / 2 - 2,
                    offsetY + imageHeight / 3 - headingFont.lineHeight / 2 - 2, textW + 4, headingFont.lineHeight + 4);
                headingFont.draw(graphics, textBuffer,
                    offsetX + imageWidth / 2, offsetY + imageHeight / 3 - headingFont.lineHeight / 2, 1);

                // The celebration advances one step per frame, plus one more when Settings.tier is
                // 2 or two more when it is 3.
                celebrate.update();
                if (Settings.tier == 2) {
                    celebrate.update();
                } else if (Settings.tier == 3) {
                    celebrate.update();
                    celebrate.update();
                }

                // celebrate.x and celebrate.y are shifted right by 16 to get pixels. x is offset
                // from the image's centre, and y is subtracted from a point 30 pixels above the
                // bottom, so a larger y draws higher. The translate is undone after the loop.
                int originX = (celebrate.x >> 16) + offsetX + imageWidth / 2;
                int originY = offsetY + imageHeight - 30 - (celebrate.y >> 16);
                graphics.translate(originX, originY);

                SpriteLoader sheet = celebrate.frames.loader;
                // frameData is read in triples of x, y and a packed value whose bits 8 to 15 hold
                // the frame number, so 0x1E00 gives 30. Frame 255 is skipped.
                byte frameCount = (byte)celebrate.frameData.length;
                for (int idx = 0; idx < frameCount; idx += 3) {
                    int frame = celebrate.frameData[idx + 2] >> 8 & 0xFF;
                    if (frame != 255) {
                        // Frames 30 and 31 are swapped for the player's team colours
                        if (frame == 30) {
                            // Frames 30 and 31 are replaced by the player's team variant. A team
                            // value with no case here keeps the default frame.
                            switch (myTeam) {
                                case 0: frame = 61; break;
                                case 1: frame = 67; break;
                                case 2: frame = 65; break;
                                case 3: frame = 77; break;
                                case 4: frame = 69; break;
                                case 5: frame = 74; break;
                                case 7: frame = 71; break;
                                case 8: frame = 76; break;
                                case 9: frame = 63; break;
                            }
                        } else if (frame == 31) {
                            switch (myTeam) {
                                case 0: frame = 62; break;
                                case 1: frame = 68; break;
                                case 2: frame = 66; break;
                                case 3: frame = 78; break;
                                case 4: frame = 70; break;
                                case 5: frame = 73; break;
                                case 7: frame = 72; break;
                                case 8: frame = 75; break;
                                case 9: frame = 64; break;
                            }
                        }
                        // Each part is drawn at its own x and y, relative to the translated
                        // origin.
                        sheet.draw(graphics, frame, celebrate.frameData[idx], celebrate.frameData[idx + 1]);
                    }
                }
                graphics.translate(-originX, -originY);
            } break;

            case 6: { // Tournament bracket
                // The bracket screen shows the round name matchMenuItems[round], where round is 0
                // to 2, above the board.
                drawHeading(graphics, screenNames[7]);

                graphics.setColor(2316848);
                graphics.fillRect(offsetX + 3, offsetY + 35, 170, 24);
                graphics.setColor(16774656);
                graphics.fillRect(offsetX + 3, offsetY + 36, 170, 22);
                graphics.setColor(2605376);
                graphics.fillRect(offsetX + 3, offsetY + 38, 170, 18);
                textBuffer.setLength(0);
                textBuffer.append(matchMenuItems[round]);
                titleFont.draw(graphics, textBuffer, offsetX + imageWidth / 2, offsetY + 35, 1);

                drawBoard(graphics);
            } break;

            case 7:
            case 9: { // Match preview
                drawHeading(graphics, screenNames[20]);

                graphics.setColor(2316848);
                graphics.fillRect(offsetX + 3, offsetY + 35, 170, 24);
                graphics.setColor(16774656);
                graphics.fillRect(offsetX + 3, offsetY + 36, 170, 22);
                graphics.setColor(2605376);
                graphics.fillRect(offsetX + 3, offsetY + 38, 170, 18);
                textBuffer.setLength(0);
                // Tournament previews name the current round, while quick matches use
                // matchMenuItems[3].
                if (versusMode) textBuffer.append(matchMenuItems[round]);
                else textBuffer.append(matchMenuItems[3]);
                titleFont.draw(graphics, textBuffer, offsetX + imageWidth / 2, offsetY + 35, 1);

                // Team panels
                graphics.setColor(16774656);
                graphics.fillRect(offsetX + 11, offsetY + 71, 64, 53);
                graphics.setColor(2316070);
                graphics.fillRect(offsetX + 11, offsetY + 148, 64, 53);
                graphics.fillRect(offsetX + 75, offsetY + 71, 91, 53);
                graphics.fillRect(offsetX + 75, offsetY + 148, 91, 53);

                graphics.setColor(2802243);
                graphics.fillRect(offsetX + 13, offsetY + 73, 60, 49);
                graphics.fillRect(offsetX + 13, offsetY + 150, 60, 49);
                graphics.setColor(16774656);
                graphics.fillRect(offsetX + 26, offsetY + 83, 36, 26);
                sprites.get(36).draw(graphics, offsetX + 21, offsetY + 114);

                // The player's team is drawn in the upper panel and the opponent in the lower one,
                // each as sprite 10 plus the team index.
                sprites.get(10 + myTeam).draw(graphics, offsetX + 28, offsetY + 85);
                sprites.get(10 + oppTeam).draw(graphics, offsetX + 28, offsetY + 164);

                // Stat rows for both teams, using the same stat / 2 count as the team picker, with
                // rows 17 pixels apart.
                for (int row = 0; row < 3; ++row) {
                    int myStatOffset, oppStatOffset;
                    graphics.setColor(2802243);
                    graphics.fillRect(offsetX + 75, offsetY + 73 + row * 17, 89, 15);
                    graphics.fillRect(offsetX + 75, offsetY + 150 + row * 17, 89, 15);

                    myStatOffset = 0;
                    oppStatOffset = 0;
                    switch (row) {
                        case 0:
                            myStatOffset = 0 + statA[myTeam] / 2;
                            oppStatOffset = 0 + statA[oppTeam] / 2;
                            break;
                        case 1:
                            myStatOffset = 0 + statB[myTeam] / 2;
                            oppStatOffset = 0 + statB[oppTeam] / 2;
                            break;
                        case 2:
                            myStatOffset = 0 + statC[myTeam] / 2;
                            oppStatOffset = 0 + statC[oppTeam] / 2;
                            break;
                    }
                    for (int a = 0; a < myStatOffset; ++a) {
                        sprites.get(20 + a).draw(graphics, offsetX + 80 + a * 16, offsetY + 73 + row * 17);
                    }
                    for (int b = 0; b < oppStatOffset; ++b) {
                        sprites.get(20 + b).draw(graphics, offsetX + 80 + b * 16, offsetY + 150 + row * 17);
                    }
                }
            } break;

            case 8: { // Match list
                // Forces quickMenuCount back to 3 while the match list is shown. A quick menu
                // opened later then wraps over three rows until its own paint sets the count
                // again.
                quickMenuCount = 3;
                for (int row = 0; row < 3; ++row) {
                    // The cursor row gets a differently coloured frame. Scores are shown only for
                    // matches already played.
                    if (quickMenuSel == row) {
                        graphics.setColor(16776960);
                    } else {
                        graphics.setColor(2316070);
                    }
                    graphics.fillRect(offsetX + 3, offsetY + 76 + row * 23, 170, 22);
                    graphics.setColor(2802243);
                    graphics.fillRect(offsetX + 3, offsetY + 78 + row * 23, 170, 18);
                    textBuffer.setLength(0);
                    textBuffer.append(quickMenuItems[row]);
                    titleFont.draw(graphics, textBuffer, offsetX + 13, offsetY + 75 + row * 23, 0);
                }

                if (match1Own != 0 || match1Opp != 0) {
                    textBuffer.setLength(0);
                    textBuffer.append(match1Own);
                    textBuffer.append(scoreSeparator);
                    textBuffer.append(match1Opp);
                    titleFont.draw(graphics, textBuffer, offsetX + 118, offsetY + 76, 0);
                }
                if (match2Own != 0 || match2Opp != 0) {
                    textBuffer.setLength(0);
                    textBuffer.append(match2Own);
                    textBuffer.append(scoreSeparator);
                    textBuffer.append(match2Opp);
                    titleFont.draw(graphics, textBuffer, offsetX + 118, offsetY + 99, 0);
                }
                if (match3Own != 0 || match3Opp != 0) {
                    textBuffer.setLength(0);
                    textBuffer.append(match3Own);
                    textBuffer.append(scoreSeparator);
                    textBuffer.append(match3Opp);
                    titleFont.draw(graphics, textBuffer, offsetX + 118, offsetY + 122, 0);
                }

                graphics.setColor(2316078);
                graphics.fillRect(offsetX + 101, offsetY + 158, 55, 22);
                graphics.setColor(2802243);
                graphics.fillRect(offsetX + 104, offsetY + 161, 49, 16);

                // Projects the round score with finishRound's formula: 200 + 400 raw points at
                // factor 1 and multiplier 2 give 1200. No earlier rounds are subtracted, because
                // advanceRound clears the match points at the start of each round.
                int totalMatchScore = match1Points + match2Points + match3Points;
                int diffMultiplier = 1;
                switch (difficulty) {
                    case 0: diffMultiplier = 1; break;
                    case 3: diffMultiplier = 2; break;
                    case 6: diffMultiplier = 4; break;
                }
                int strengthFactor = teamStrength[oppTeam] - teamStrength[myTeam];
                strengthFactor++;
                if (strengthFactor < 1) strengthFactor = 1;
                int finalScore = totalMatchScore * strengthFactor * diffMultiplier;
                textBuffer.setLength(0);
                textBuffer.append(finalScore);
                titleFont.draw(graphics, textBuffer, offsetX + 106, offsetY + 158, 0);

                drawHeading(graphics, screenNames[1]);
            } break;

            case 11: { // Difficulty menu
                drawMenu(graphics, diffMenuCount, diffMenuSel, diffMenuItems, diffMenuY);
                drawHeading(graphics, screenNames[2]);
            } break;

            case 12: { // Round result screen
                // Round results show all three scores, including 0-0 ones, and the scaled points
                // of the round just finished. round still names that round, because it only
                // advances after this screen.
                drawHeading(graphics, screenNames[9]);

                for (int row = 0; row < 3; ++row) {
                    graphics.setColor(2316070);
                    graphics.fillRect(offsetX + 3, offsetY + 76 + row * 23, 170, 22);
                    graphics.setColor(2802243);
                    graphics.fillRect(offsetX + 3, offsetY + 78 + row * 23, 170, 18);
                    textBuffer.setLength(0);
                    textBuffer.append(quickMenuItems[row]);
                    titleFont.draw(graphics, textBuffer, offsetX + 13, offsetY + 75 + row * 23, 0);
                }

                textBuffer.setLength(0);
                textBuffer.append(match1Own).append(scoreSeparator).append(match1Opp);
                titleFont.draw(graphics, textBuffer, offsetX + 118, offsetY + 76, 0);
                textBuffer.setLength(0);
                textBuffer.append(match2Own).append(scoreSeparator).append(match2Opp);
                titleFont.draw(graphics, textBuffer, offsetX + 118, offsetY + 99, 0);
                textBuffer.setLength(0);
                textBuffer.append(match3Own).append(scoreSeparator).append(match3Opp);
                titleFont.draw(graphics, textBuffer, offsetX + 118, offsetY + 122, 0);

                graphics.setColor(2316078);
                graphics.fillRect(offsetX + 101, offsetY + 158, 55, 22);
                graphics.setColor(2802243);
                graphics.fillRect(offsetX + 104, offsetY + 161, 49, 16);

                int points = 0;
                switch (round) {
                    case 0: points = roundPoints1; break;
                    case 1: points = roundPoints2; break;
                    case 2: points = roundPoints3; break;
                }
                textBuffer.setLength(0);
                textBuffer.append(points);
                titleFont.draw(graphics, textBuffer, offsetX + 106, offsetY + 158, 0);

                // Pick a tier icon based on the current round's result
                int tierIcon = 0;
                // The icon follows the round's tier: sprite 37 plus the tier, drawn at x 62 for
                // tier 0 and at x 53 otherwise.
                switch (round) {
                    case 0: tierIcon = tier1; break;
                    case 1: tierIcon = tier2; break;
                    case 2: tierIcon = tier3; break;
                }

                int tx = 0, ty = 0, icon = 0;
                switch (tierIcon) {
                    case 0: tx = 62; ty = 154; icon = 0; break;
                    case 1: tx = 53; ty = 154; icon = 1; break;
                    case 2: tx = 53; ty = 154; icon = 2; break;
                    case 3: tx = 53; ty = 154; icon = 3; break;
                }

                // After a successful round, tier 0 draws no icon
                if (!roundSuccess || icon != 0) {
                    sprites.get(37 + icon).draw(graphics, offsetX + tx, offsetY + ty);
                }

                // Count of matches won without conceding
                if (perfectCount > 0) {
                    // Sprite 43, an x and the count show how many results this round had the
                    // opponent on zero.
                    sprites.get(43).draw(graphics, offsetX + 18, offsetY + 149);
                    textBuffer.setLength(0);
                    textBuffer.append("x");
                    bodyFont.draw(graphics, textBuffer, offsetX + 46, offsetY + 152, 0);
                    textBuffer.setLength(0);
                    textBuffer.append(perfectCount);
                    titleFont.draw(graphics, textBuffer, offsetX + 50, offsetY + 147, 0);
                }

                // “Bonus unlocked” panel
                if (bonusUnlocked && bonusAwarded) {
                    // Language index 2 uses a shorter panel, 45 pixels high instead of 63.
                    if (activeLanguage == 2) {
                        graphics.setColor(1916704);
                        graphics.fillRect(offsetX + 32, offsetY + 69, 112, 45);
                        graphics.setColor(16777215);
                        graphics.fillRect(offsetX + 34, offsetY + 71, 108, 41);
                    } else {
                        graphics.setColor(1916704);
                        graphics.fillRect(offsetX + 32, offsetY + 69, 112, 63);
                        graphics.setColor(16777215);
                        graphics.fillRect(offsetX + 34, offsetY + 71, 108, 59);
                    }
                    textBuffer.setLength(0);
                    textBuffer.append(endScreenUnlockItems[0]);
                    // Three lines of unlock text, 20 pixels apart and centred.
                    headingFont.draw(graphics, textBuffer, offsetX + imageWidth / 2, offsetY + 71, 1);
                    textBuffer.setLength(0);
                    textBuffer.append(endScreenUnlockItems[1]);
                    headingFont.draw(graphics, textBuffer, offsetX + imageWidth / 2, offsetY + 91, 1);
                    textBuffer.setLength(0);
                    textBuffer.append(endScreenUnlockItems[2]);
                    headingFont.draw(graphics, textBuffer, offsetX + imageWidth / 2, offsetY + 111, 1);
                }
            } break;

            case 13: { // Game menu
                drawMenu(graphics, gameMenuCount, gameMenuSel, gameMenuItems, gameMenuY);
                drawHeading(graphics, screenNames[1]);
            } break;

            case 14: { // Instructions viewer
                drawHeading(graphics, screenNames[4]);

                graphics.setColor(2316078);
                graphics.fillRect(offsetX + 27, offsetY + 44, 122, 3);
                graphics.fillRect(offsetX + 27, offsetY + 174, 122, 3);
                graphics.setColor(2514748);
                graphics.fillRect(offsetX + 27, offsetY + 47, 122, 127);

                // Arrows appear above when the text is scrolled down, and below while more text
                // remains.
                if (helpScroll != 0) {
                    sprites.get(41).draw(graphics, offsetX + 83, offsetY + 35);
                }
                if (helpScroll < helpScrollMax * bodyFont.lineHeight) {
                    sprites.get(42).draw(graphics, offsetX + 83, offsetY + 180);
                }

                textBuffer.setLength(0);
                textBuffer.append(helpText);
                // The text is shifted up by helpScroll, and drawScrolled receives the first line
                // index: a scroll of 36 with 12-pixel lines gives 3. helpScrollMax is then
                // recomputed as lineCount minus the lines that fit in 120 pixels, and
                // bodyFont.reset is called afterwards.
                bodyFont.drawScrolled(graphics, textBuffer, offsetX + 29, offsetY + 50 - helpScroll,
                    120, helpScroll / bodyFont.lineHeight, 10);
                helpScrollMax = bodyFont.lineCount - 120 / bodyFont.lineHeight;
                bodyFont.reset();
            } break;

            case 15: { // High scores table
                graphics.setColor(2316070);
                graphics.fillRect(offsetX + 3, offsetY + 34, 170, 22);
                graphics.setColor(2802243);
                graphics.fillRect(offsetX + 3, offsetY + 36, 170, 18);

                textBuffer.setLength(0);
                textBuffer.append(miscMessages[1]);
                titleFont.draw(graphics, textBuffer, offsetX + 88, offsetY + 33, 1);

                drawHeading(graphics, screenNames[5]);

                // The top three rows get medal sprites 44 to 46. Each row shows its rank, the
                // three initials as characters and the score, 15 pixels apart.
                for (int rank = 0; rank < 5; ++rank) {
                    if (rank == 0) sprites.get(44).draw(graphics, offsetX + 25, offsetY + 101 + rank * 15, 0);
                    else if (rank == 1) sprites.get(45).draw(graphics, offsetX + 25, offsetY + 101 + rank * 15, 0);
                    else if (rank == 2) sprites.get(46).draw(graphics, offsetX + 25, offsetY + 101 + rank * 15, 0);

                    textBuffer.setLength(0);
                    textBuffer.append((char)scores[rank][0]);
                    textBuffer.append((char)scores[rank][1]);
                    textBuffer.append((char)scores[rank][2]);
                    titleFont.draw(graphics, textBuffer, offsetX + 58, offsetY + 95 + rank * 15, 0);

                    textBuffer.setLength(0);
                    textBuffer.append(scores[rank][3]);
                    titleFont.draw(graphics, textBuffer, offsetX + 116, offsetY + 95 + rank * 15, 0);

                    textBuffer.setLength(0);
                    textBuffer.append(rank + 1);
                    titleFont.draw(graphics, textBuffer, offsetX + 40, offsetY + 95 + rank * 15, 0);
                }

                textBuffer.setLength(0);
                textBuffer.append(miscMessages[2]);
                titleFont.draw(graphics, textBuffer, offsetX + 53, offsetY + 75, 0);
                textBuffer.setLength(0);
                textBuffer.append(miscMessages[3]);
                titleFont.draw(graphics, textBuffer, offsetX + 114, offsetY + 75, 0);
            } break;

            case 16: { // Audio options
                textBuffer.setLength(0);
                textBuffer.append(miscMessages[0]);
                titleFont.draw(graphics, textBuffer, offsetX + 88, offsetY + 90, 1);

                graphics.setColor(16777215);
                graphics.fillRect(offsetX + 57, offsetY + 112, 63, 21);
                graphics.setColor(2316078);
                graphics.fillRect(offsetX + 58, offsetY + 113, 30, 19);
                graphics.fillRect(offsetX + 89, offsetY + 113, 30, 19);

                // Which of the two choices is drawn in headingFont depends only on whether
                // sfxLevel is 0.
                if (sound.sfxLevel == 0) {
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[4]);
                    headingFont.draw(graphics, textBuffer, offsetX + 74, offsetY + 112, 1);
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[5]);
                    titleFont.draw(graphics, textBuffer, offsetX + 104, offsetY + 112, 1);
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[4]);
                    titleFont.draw(graphics, textBuffer, offsetX + 74, offsetY + 112, 1);
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[5]);
                    headingFont.draw(graphics, textBuffer, offsetX + 104, offsetY + 112, 1);
                }
                drawHeading(graphics, screenNames[3]);
            } break;

            case 17: { // Initials entry
                graphics.setColor(2316070);
                graphics.fillRect(offsetX + 3, offsetY + 112, 170, 22);
                graphics.setColor(2802243);
                graphics.fillRect(offsetX + 3, offsetY + 114, 170, 18);

                drawHeading(graphics, screenNames[6]);

                graphics.setColor(16776960);
                // The highlight box moves 20 pixels per initial, and so do the arrow sprites 41
                // and 42 above and below it.
                graphics.fillRect(offsetX + 56 + initialIndex * 20, offsetY + 112, 20, 22);
                graphics.setColor(1916704);
                graphics.fillRect(offsetX + 57 + initialIndex * 20, offsetY + 114, 18, 18);

                textBuffer.setLength(0);
                textBuffer.append((char)initialLetter1).append(" ");
                titleFont.draw(graphics, textBuffer, offsetX + 60, offsetY + 112, 0);
                textBuffer.setLength(0);
                textBuffer.append((char)initialLetter2).append(" ");
                titleFont.draw(graphics, textBuffer, offsetX + 80, offsetY + 112, 0);
                textBuffer.setLength(0);
                textBuffer.append((char)initialLetter3);
                titleFont.draw(graphics, textBuffer, offsetX + 100, offsetY + 112, 0);

                sprites.get(41).draw(graphics, offsetX + 60 + initialIndex * 20, offsetY + 99);
                sprites.get(42).draw(graphics, offsetX + 60 + initialIndex * 20, offsetY + 139);
            } break;

            case 18: { // About screen
                drawHeading(graphics, screenNames[19]);

                graphics.setColor(2316078);
                graphics.fillRect(offsetX + 27, offsetY + 44, 122, 3);
                graphics.fillRect(offsetX + 27, offsetY + 174, 122, 3);
                graphics.setColor(2514748);
                graphics.fillRect(offsetX + 27, offsetY + 47, 122, 127);

                if (aboutScroll != 0) {
                    sprites.get(41).draw(graphics, offsetX + 83, offsetY + 35);
                }
                if (aboutScroll < aboutScrollMax * bodyFont.lineHeight) {
                    sprites.get(42).draw(graphics, offsetX + 83, offsetY + 180);
                }

                textBuffer.setLength(0);
                textBuffer.append(aboutText);
                // The version is appended after the about text, and aboutScrollMax allows one line
                // more than the help screen's formula.
                textBuffer.append("Version ").append(versionString);
                bodyFont.drawScrolled(graphics, textBuffer, offsetX + 29, offsetY + 50 - aboutScroll,
                    120, aboutScroll / bodyFont.lineHeight, 10);
                aboutScrollMax = bodyFont.lineCount - 120 / bodyFont.lineHeight + 1;
                bodyFont.reset();
            } break;

            case 19: { // Yes/no dialog
                textBuffer.setLength(0);
                textBuffer.append(miscMessages[8]);
                titleFont.draw(graphics, textBuffer, offsetX + 88, offsetY + 90, 1);

                graphics.setColor(16777215);
                graphics.fillRect(offsetX + 57, offsetY + 112, 63, 21);
                graphics.setColor(2316078);
                graphics.fillRect(offsetX + 58, offsetY + 113, 30, 19);
                graphics.fillRect(offsetX + 89, offsetY + 113, 30, 19);

                // The two dialog buttons swap fonts according to confirmExit, in the same layout
                // as the audio screen.
                if (!confirmExit) {
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[6]);
                    headingFont.draw(graphics, textBuffer, offsetX + 74, offsetY + 112, 1);
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[7]);
                    titleFont.draw(graphics, textBuffer, offsetX + 104, offsetY + 112, 1);
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[6]);
                    titleFont.draw(graphics, textBuffer, offsetX + 74, offsetY + 112, 1);
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[7]);
                    headingFont.draw(graphics, textBuffer, offsetX + 104, offsetY + 112, 1);
                }
                drawHeading(graphics, screenNames[21]);
            } break;

            case 21: { // Yes/no prompt before starting over
                textBuffer.setLength(0);
                textBuffer.append(miscMessages[9]);

                // The prompt is raised by textLines line heights so the extra wrapped lines end
                // above the buttons: 2 extra lines at 16 pixels each start the text at 90 - 32 =
                // 58.
                titleFont.drawAligned(graphics, textBuffer, offsetX + imageWidth / 2,
                    offsetY + 90 - textLines * titleFont.lineHeight, imageWidth - 15, 0, true, true);

                graphics.setColor(16777215);
                graphics.fillRect(offsetX + 57, offsetY + 112, 63, 21);
                graphics.setColor(2316078);
                graphics.fillRect(offsetX + 58, offsetY + 113, 30, 19);
                graphics.fillRect(offsetX + 89, offsetY + 113, 30, 19);

                if (!confirmStartOver) {
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[6]);
                    headingFont.draw(graphics, textBuffer, offsetX + 74, offsetY + 112, 1);
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[7]);
                    titleFont.draw(graphics, textBuffer, offsetX + 104, offsetY + 112, 1);
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[6]);
                    titleFont.draw(graphics, textBuffer, offsetX + 74, offsetY + 112, 1);
                    textBuffer.setLength(0);
                    textBuffer.append(miscMessages[7]);
                    headingFont.draw(graphics, textBuffer, offsetX + 104, offsetY + 112, 1);
                }
                drawHeading(graphics, screenNames[23]);
            } break;
        }

        // The language menu has no case in the switch and is drawn last, reusing the main menu's
        // row positions for its five names.
        if (state == 20) { // Language menu
            drawMenu(graphics, languageCount, languageIndex, languageNames, mainMenuY);
            drawHeading(graphics, screenNames[22]);
        }
    }

    /**
     * Draws a screen title in bodyFont at a fixed spot near the top left of the image.
     */
    private void drawHeading(Graphics graphics, String text) {
        textBuffer.setLength(0);
        textBuffer.append(text);
        bodyFont.draw(graphics, textBuffer, offsetX + 26, offsetY + 8, 0);
    }

    // ───────────────────────────────────────────────────────────────
    // HELPER METHODS
    // ───────────────────────────────────────────────────────────────

    private static void drawBoard(Graphics graphics) {
        // Static; reads the shared bracket arrays, round and myTeam. The board is wider than the
        // image, so in the final round it is translated 103 pixels left to bring the final column
        // into view. It is also moved 3 pixels up, and both shifts are undone at the end.
        int shiftX;

        // The final is scrolled into view in the last round
        if (round != 0 && round != 1) {
            shiftX = 103;
        } else {
            shiftX = 0;
        }
        graphics.translate(-shiftX, -3);

        // Four quarter-final boxes, 28 pixels apart, each holding the pair in slots idx and idx +
        // 1. The player's pair is highlighted only in round 0, and the small team icons are
        // sprites 25 onward.
        for (int idx = 0; idx < 8; idx += 2) {
            graphics.setColor(2316848);
            graphics.fillRect(offsetX + 65, offsetY + 90 + (idx / 2) * 28, 24, 2);

            if ((quarterFinalTeams[idx] == myTeam || quarterFinalTeams[idx + 1] == myTeam) && round == 0) {
                graphics.setColor(16774656);
                graphics.fillRect(offsetX + 12, offsetY + 77 + (idx / 2) * 28, 55, 28);
            }
            graphics.setColor(2316848);
            graphics.fillRect(offsetX + 14, offsetY + 79 + (idx / 2) * 28, 51, 24);
            graphics.setColor(2802243);
            graphics.fillRect(offsetX + 16, offsetY + 81 + (idx / 2) * 28, 47, 20);
            sprites.get(25 + quarterFinalTeams[idx]).draw(graphics, offsetX + 19, offsetY + 84 + (idx / 2) * 28);
            sprites.get(25 + quarterFinalTeams[idx + 1]).draw(graphics, offsetX + 43, offsetY + 84 + (idx / 2) * 28);
        }

        // Two semi-final boxes, 61 pixels apart, with connector lines. idx * 61 / 2 equals (idx /
        // 2) * 61 for idx 0 and 2, giving 0 and 61.
        for (int idx = 0; idx < 4; idx += 2) {
            graphics.setColor(2316848);
            graphics.fillRect(offsetX + 89, offsetY + 104 + (idx / 2) * 56, 34, 2);
            graphics.fillRect(offsetX + 165, offsetY + 104 + (idx / 2) * 56, 22, 2);
            if ((semiFinalTeams[idx] == myTeam || semiFinalTeams[idx + 1] == myTeam) && round == 1) {
                graphics.setColor(16774656);
                graphics.fillRect(offsetX + 121, offsetY + 72 + (idx / 2) * 61, 46, 61);
            }
            graphics.setColor(2316848);
            graphics.fillRect(offsetX + 123, offsetY + 74 + (idx / 2) * 61, 42, 57);
            graphics.setColor(2802243);
            graphics.fillRect(offsetX + 125, offsetY + 76 + (idx / 2) * 61, 38, 53);

            // advanceRound fills the whole semiFinalTeams column in one call, so checking slot 0 shows
            // whether the second column is known. The -1 set by clearBracket means undecided and draws
            // placeholder sprite 35.
            if (semiFinalTeams[0] != -1) {
                sprites.get(10 + semiFinalTeams[idx]).draw(graphics, offsetX + 128, offsetY + 79 + idx * 61 / 2);
                sprites.get(10 + semiFinalTeams[idx + 1]).draw(graphics, offsetX + 128, offsetY + 104 + idx * 61 / 2);
            } else {
                graphics.setColor(2316848);
                graphics.fillRect(offsetX + 128, offsetY + 79 + (idx / 2) * 61, 32, 22);
                graphics.fillRect(offsetX + 128, offsetY + 104 + (idx / 2) * 61, 32, 22);
                sprites.get(35).draw(graphics, offsetX + 140, offsetY + 82 + idx * 61 / 2);
                sprites.get(35).draw(graphics, offsetX + 140, offsetY + 108 + idx * 61 / 2);
            }
        }

        // Connector lines that join the columns.
        graphics.setColor(2316848);
        graphics.fillRect(offsetX + 187, offsetY + 132, 12, 3);
        graphics.fillRect(offsetX + 185, offsetY + 106, 2, 54);
        graphics.fillRect(offsetX + 87, offsetY + 92, 2, 26);
        graphics.fillRect(offsetX + 87, offsetY + 148, 2, 26);

        // The final box is always drawn highlighted; its two teams appear once advanceRound has
        // filled finalTeams.
        graphics.setColor(16774656);
        graphics.fillRect(offsetX + 197, offsetY + 103, 46, 61);
        graphics.setColor(2316848);
        graphics.fillRect(offsetX + 199, offsetY + 105, 42, 57);
        graphics.setColor(2802243);
        graphics.fillRect(offsetX + 201, offsetY + 107, 38, 53);

        if (finalTeams[0] != -1) {
            sprites.get(10 + finalTeams[0]).draw(graphics, offsetX + 204, offsetY + 110);
            sprites.get(10 + finalTeams[1]).draw(graphics, offsetX + 204, offsetY + 135);
        }

        graphics.translate(shiftX, 3);
    }

    /**
     * lastMatch keeps menuAction so finishRound knows which slot to fill, and only 1 to 3 match a
     * slot. The splash is painted to the canvas before control passes to the display. Actions 1 to
     * 3 and 6 open a game with false and index 0, 1, 2 or 4; action 4 opens one with true; action
     * 5 opens practice.
     */
    private void selectAction() {
        lastMatch = menuAction;
        drawTitle(canvas.graphics);

        switch (menuAction) {
            case 1: display.showGame(false, 0); break;
            case 2: display.showGame(false, 1); break;
            case 3: display.showGame(false, 2); break;
            case 4: display.showGame(true, 0); break;
            case 5: display.showPractice(); break;
            case 6: display.showGame(false, 4); break;
        }
    }

    /**
     * Also true for negative odd values, since -1 % 2 is -1.
     */
    private static boolean isOdd(int n) {
        return (n % 2 != 0);
    }

    /**
     * Looks up the player's slot in the column for the current round; if several slots match, the
     * last one wins. Any round other than 0 to 2 returns 0.
     */
    private int findOpponentTeam() {
        int slot = 0;
        if (round == 0) {
            for (int i = 0; i < 8; ++i) {
                if (quarterFinalTeams[i] == myTeam) slot = i;
            }
            // Bracket pairs occupy adjacent slots (0,1), (2,3) and so on, so the opponent is the
            // other slot of the pair that holds myTeam. If myTeam is not found, slot stays 0 and
            // slot 1 is returned.
            return isOdd(slot) ? quarterFinalTeams[slot - 1] : quarterFinalTeams[slot + 1];
        } else if (round == 1) {
            // The same pairing applies in the semi-final column, so slots 2 and 3 face each other.
            for (int i = 0; i < 4; ++i) {
                if (semiFinalTeams[i] == myTeam) slot = i;
            }
            return isOdd(slot) ? semiFinalTeams[slot - 1] : semiFinalTeams[slot + 1];
        } else if (round == 2) {
            // The final has a single pair, so the opponent is simply the other entry.
            return (finalTeams[0] == myTeam) ? finalTeams[1] : finalTeams[0];
        }
        return 0;
    }

    /**
     * -1 marks an empty bracket slot, and drawBoard and findOpponentTeam depend on that marker.
     * round goes back to 0 and all match scores are cleared.
     */
    private void clearBracket() {
        // Also clears the round flags, totalScore and retryPending. The tiers and roundPoints are
        // left for resetRound to clear.
        roundSuccess = false;
        roundWon = false;
        totalScore = 0;
        match1Points = 0;
        match2Points = 0;
        match3Points = 0;
        retryPending = false;

        round = 0;
        for (int i = 0; i < 8; ++i) quarterFinalTeams[i] = -1;
        for (int i = 0; i < 4; ++i) semiFinalTeams[i] = -1;
        for (int i = 0; i < 2; ++i) finalTeams[i] = -1;

        match1Own = 0;
        match1Opp = 0;
        match2Own = 0;
        match2Opp = 0;
        match3Own = 0;
        match3Opp = 0;
    }

    private void resetRound() {
        // clearBracket runs first so the bracket is empty before new teams are drawn. The tiers and the
        // per-round points are cleared here as well.
        this.clearBracket();

        // Clears the per-round tiers and scaled points, which clearBracket does not touch.
        tier3 = tier1 = tier2 = 0;
        match3Points = match2Points = match1Points = 0;
        totalScore = 0;
        roundPoints1 = roundPoints2 = roundPoints3 = 0;

        // Draw eight distinct teams for the first round
        for (int slot = 0; slot < 8; ++slot) {
            // Teams are drawn from 0 to 9. On a clash the candidate steps up by one, wrapping 9 to
            // 0, and the scan restarts; with 3 and 4 taken, a draw of 3 becomes 4 and then 5.
            // Eight slots out of ten values always leave a free one.
            int candidate = randomInt(10);
            int unique = 0;
            if (slot != 0) {
                while (unique == 0) {
                    unique = 1;
                    for (int j = 0; j < slot; ++j) {
                        if (candidate == quarterFinalTeams[j]) {
                            unique = 0;
                            if (candidate < 9) ++candidate;
                            else candidate = 0;
                        }
                    }
                }
            }
            quarterFinalTeams[slot] = candidate;
        }

        // If the player's team was not drawn, it overwrites a random slot. The entry replaced
        // cannot be myTeam, so the eight teams stay distinct.
        int present = 0;
        for (int i = 0; i < 8; ++i) {
            if (quarterFinalTeams[i] == myTeam) present = 1;
        }
        if (present == 0) {
            quarterFinalTeams[randomInt(8)] = myTeam;
        }

        // Shows a loading screen, then stores round 0 under cR and saves the bracket, updating the
        // display between steps.
        display.startLoading(3);
        drawTitle(canvas.graphics);
        canvas.flushGraphics();
        display.update();
        writeSetting(round, "cR");
        display.update();
        saveTournament();
        display.update();
    }

    /**
     * Clears this round's match points and scores, but keeps totalScore and the scaled round
     * points, which finishRound needs to score the next round.
     */
    private void advanceRound() {
        match1Points = 0;
        match2Points = 0;
        match3Points = 0;
        match1Own = 0;
        match2Own = 0;
        match3Own = 0;
        match1Opp = 0;
        match2Opp = 0;
        match3Opp = 0;

        int quarterFinalRank, semiFinalRank;
        if (round == 0) {
            for (int slot = 0; slot < 8; slot += 2) {
                // Pairs without the player are decided at random: the first team wins when a roll
                // in [0, 25 + rankB - rankA) is below 16. Equal ranks give 16 chances in 25; if
                // the second team's rank is 5 higher, the range widens to 30, giving 16 in 30.
                if (quarterFinalTeams[slot] != myTeam && quarterFinalTeams[slot + 1] != myTeam) {
                    quarterFinalRank = teamRank[quarterFinalTeams[slot]];
                    int roll = randomInt(25 + (teamRank[quarterFinalTeams[slot + 1]] - quarterFinalRank));
                    if (roll < 16) {
                        // The winner of pair n goes to slot n. This keeps each next-round pair in
                        // adjacent slots, which findOpponentTeam and drawBoard expect.
                        semiFinalTeams[slot / 2] = quarterFinalTeams[slot];
                    } else {
                        semiFinalTeams[slot / 2] = quarterFinalTeams[slot + 1];
                    }
                } else {
                    // The player's pair sends myTeam on without a roll.
                    semiFinalTeams[slot / 2] = myTeam;
                }
            }
        } else if (round == 1) {
            for (int slot = 0; slot < 4; slot += 2) {
                if (semiFinalTeams[slot] != myTeam && semiFinalTeams[slot + 1] != myTeam) {
                    semiFinalRank = teamRank[semiFinalTeams[slot]];
                    int roll = randomInt(25 + (teamRank[semiFinalTeams[slot + 1]] - semiFinalRank));
                    // Semi-finals use a threshold of 13, so equal ranks give 13 chances in 25.
                    if (roll < 13) {
                        finalTeams[slot / 2] = semiFinalTeams[slot];
                    } else {
                        finalTeams[slot / 2] = semiFinalTeams[slot + 1];
                    }
                } else {
                    finalTeams[slot / 2] = myTeam;
                }
            }
        }
        // round moves on and is stored under cR, and the bracket is saved, so continue resumes in
        // the new round.
        ++round;
        writeSetting(round, "cR");
        saveTournament();
    }

    /**
     * Fills in the initials of the row checkHighScore reserved; the score is already in place.
     */
    private void storeInitials() {
        scores[newScoreRow][0] = initialLetter1;
        scores[newScoreRow][1] = initialLetter2;
        scores[newScoreRow][2] = initialLetter3;
    }

    /**
     * Inserts totalScore into the descending table when it reaches the lowest entry, blanking the
     * initials with spaces (32) and recording the row in newScoreRow. The new entry bubbles up
     * past every row it equals or beats, so a tie goes above the older entry. With a table of 500,
     * 400, 300, 200, 100 and a total of 350, 300 and 200 are pushed down and the new entry lands
     * in row 2.
     */
    private boolean checkHighScore() {
        if (scores[4][3] <= totalScore) {
            scores[4][3] = totalScore;
            scores[4][0] = 32;
            scores[4][1] = 32;
            scores[4][2] = 32;
            this.newScoreRow = 4;

            for (int i = 1; i < 5; ++i) {
                if (totalScore >= scores[4 - i][3]) {
                    scores[4 - (i - 1)][3] = scores[4 - i][3];
                    scores[4 - (i - 1)][0] = scores[4 - i][0];
                    scores[4 - (i - 1)][1] = scores[4 - i][1];
                    scores[4 - (i - 1)][2] = scores[4 - i][2];
                    scores[4 - i][3] = totalScore;
                    scores[4 - i][0] = 32;
                    scores[4 - i][1] = 32;
                    scores[4 - i][2] = 32;
                    this.newScoreRow = 4 - i;
                }
            }
            return true;
        }
        // When the score does not qualify, the table is unchanged and newScoreRow is reset to 0.
        this.newScoreRow = 0;
        return false;
    }

    /**
     * Replaces the score record store with the five rows of four ints, 80 bytes in all. Because
     * the store is deleted first, setRecord on ID 1 throws on the new store and addRecord creates
     * the record. sF is set to 69 only after the write succeeds; any exception skips that and the
     * rest without notice, and the store is closed in finally.
     */
    private void saveScores() {
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore("score");
            } catch (RecordStoreNotFoundException ex) {
                // ignore
            }
            store = RecordStore.openRecordStore("score", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < 4; ++j) {
                    out.writeInt(scores[i][j]);
                }
            }
            out.flush();
            byte[] data = buffer.toByteArray();
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (InvalidRecordIDException ex) {
                store.addRecord(data, 0, data.length);
            }
            writeSetting(69, "sF");
            out.close();
            buffer.close();
        } catch (Exception ex) {
            // swallow
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception ex) {
                // swallow
            }
        }
    }

    /**
     * Reads the 20 ints back in the order saveScores wrote them, row by row. The store is opened
     * with create set to true. If the record is missing or short, the exception is swallowed, and
     * the values not yet read stay as they were.
     */
    private void loadScores() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("score", true);
            ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(buffer);
            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < 4; ++j) {
                    scores[i][j] = in.readInt();
                }
            }
            in.close();
            buffer.close();
        } catch (Exception ex) {
            // swallow
        } finally {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception ex) {
                // swallow
            }
        }
    }

    /**
     * Draws the active rows, with sprite 2 for the cursor row and sprite 1 for the rest, and the
     * text centred one pixel above each row offset.
     */
    private void drawQuickMenu(Graphics graphics) {
        for (int i = 0; i < quickMenuCount; ++i) {
            if (quickMenuSel == i) {
                sprites.get(2).draw(graphics, offsetX + 4, offsetY + quickMenuY[i]);
            } else {
                sprites.get(1).draw(graphics, offsetX + 4, offsetY + quickMenuY[i]);
            }
            textBuffer.setLength(0);
            textBuffer.append(quickMenuItems[i]);
            titleFont.draw(graphics, textBuffer, offsetX + imageWidth / 2, offsetY + quickMenuY[i] - 1, 1);
        }
        // The fourth entry is shown greyed out while still locked
        if (quickMenuCount == 3) {
            sprites.get(1).draw(graphics, offsetX + 4, offsetY + quickMenuY[3]);
            textBuffer.setLength(0);
            textBuffer.append(quickMenuItems[3]);
            headingFont.draw(graphics, textBuffer, offsetX + imageWidth / 2, offsetY + quickMenuY[3] - 1, 1);
        }
    }

    /**
     * Generic list drawing: count must not exceed the length of items or ys, which hold the texts
     * and the row offsets. The selected row uses sprite 2 and the others sprite 1, with the text
     * centred one pixel above the row offset.
     */
    private void drawMenu(Graphics graphics, int count, int sel, String[] items, int[] ys) {
        for (int i = 0; i < count; ++i) {
            if (sel == i) {
                sprites.get(2).draw(graphics, offsetX + 4, offsetY + ys[i]);
            } else {
                sprites.get(1).draw(graphics, offsetX + 4, offsetY + ys[i]);
            }
            textBuffer.setLength(0);
            textBuffer.append(items[i]);
            titleFont.draw(graphics, textBuffer, offsetX + imageWidth / 2, offsetY + ys[i] - 1, 1);
        }
    }

    /**
     * Builds all three option labels from optionsMenuItems and the current sound and language
     * values, matching what the options screen builds after each change. The language label uses
     * ": " where the other two use " : ".
     */
    private void refreshOptionLabels() {
        optionLabels[itemMusic] = (sound.volume == 0)
            ? new StringBuffer("").append(optionsMenuItems[2]).append(" : ").append(optionsMenuItems[0]).toString()
            : new StringBuffer("").append(optionsMenuItems[2]).append(" : ").append(sound.volume).append("%").toString();

        optionLabels[itemLanguage] = new StringBuffer().append(optionsMenuItems[4]).append(": ").append(languageNames[languageIndex]).toString();

        if (sound.sfxLevel != 0) {
            optionLabels[itemSfx] = new StringBuffer("").append(optionsMenuItems[3]).append(" : ").append(optionsMenuItems[1]).toString();
        } else {
            optionLabels[itemSfx] = new StringBuffer("").append(optionsMenuItems[3]).append(" : ").append(optionsMenuItems[0]).toString();
        }
    }

    /**
     * Stops the music and sets paused. handleInput restarts the music when a direction or fire
     * ends the pause.
     */
    public final void pauseGame() {
        paused = true;
        sound.stopMusic();
    }
}
