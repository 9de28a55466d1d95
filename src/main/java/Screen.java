/*
 * The screen shows the player's team name and the score, plus the opponent's name and goals
 * outside practice, all centred, and keeps the two goal counts in its own fields until the match
 * ends. On fire or the left soft key it copies them into the shared ownScore and oppScore, reloads
 * the menu's assets and calls finishRound. On the back key it reloads them and restarts the menu,
 * and in versus mode it first copies the match state into the legacy fields with migrateNeeded set
 * to 1. A resumed match replaces the given mode and score with the values saved under cGT, pS and
 * eS.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * STAND-IN for the football match, which is not part of this code. It shows both teams and the
 * score and lets the player set it: UP/DOWN the player's goals, LEFT/RIGHT the opponent's (not in
 * practice, mode 3). Fire ends the match and hands the score to the front end; back leaves it
 * unfinished, and in a tournament hands its state over so that continue resumes it.
 */
public class Screen extends BaseScreen {

    private int mode;
    private int own = 0;
    private int opp = 0;

    /** Loads the player sprite sheet, which the front end's celebration draws from. */
    public void loadAssets() {
        // This replaces any sheet already held in the shared celebrateSheet.
        celebrateSheet = SpriteLoader.load("/players.csp");
    }

    /**
     * Starts a match in mode 0, 1 or 2 (the three games), 3 (practice) or 4 (the unlockable
     * game). A resumed match takes its game and score from the saved settings.
     */
    public void start(boolean resume, int mode) {
        this.mode = mode;
        if (resume) {
            // On resume the mode argument is ignored and the saved game is used instead.
            this.mode = readSetting("cGT");
            lastMatch = this.mode + 1;
            own = readSetting("pS");
            opp = readSetting("eS");
        }
        enterScreen();
    }

    public void handleInput() {
        if (isPressed(GameCanvas.UP_PRESSED)) own++;
        // Goals never go below 0.
        if (isPressed(GameCanvas.DOWN_PRESSED) && own > 0) own--;
        if (mode != 3) {
            if (isPressed(GameCanvas.RIGHT_PRESSED)) opp++;
            if (isPressed(GameCanvas.LEFT_PRESSED) && opp > 0) opp--;
        }
        CardGameScreen menu = display.menu;
        // Because of the else-if, fire or the left soft key wins when back is pressed in the same
        // frame.
        if (isTapped(GameCanvas.FIRE_PRESSED) || isPressed(GameView.SOFT_LEFT)) {
            ownScore = own;
            oppScore = opp;
            // The menu's assets were released by showGame, so they are reloaded before finishRound
            // runs.
            menu.loadAssets();
            menu.finishRound();
        } else if (isPressed(GameView.SOFT_RIGHT)) {
            if (versusMode) {
                legacyPlayerScore = own;
                legacyEnemyScore = opp;
                legacyMatch = mode;
                legacyPlayerTeam = myTeam;
                legacyEnemyTeam = oppTeam;
                migrateNeeded = 1;
            }
            menu.loadAssets();
            menu.startGame();
        }
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth(), screenHeight());
        g.setColor(2605376);
        g.fillRect(0, 0, screenWidth(), screenHeight());
        // longTeamNames must be filled by then, because a StringBuffer built from a null name
        // throws.
        StringBuffer text = new StringBuffer(longTeamNames[myTeam]);
        defaultFont.draw(g, text, screenWidth() / 2, 40, 1);
        text.setLength(0);
        text.append(own);
        if (mode != 3) {
            text.append(" - ").append(opp);
            defaultFont.draw(g, new StringBuffer(longTeamNames[oppTeam]), screenWidth() / 2, 100, 1);
        }
        defaultFont.draw(g, text, screenWidth() / 2, 70, 1);
    }
}
