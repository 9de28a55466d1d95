/*
 * Holds the screen the frame loop runs and the menu screen, draws a loading bar straight onto the
 * canvas buffer, and switches to a match after releasing the menu's assets.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Knows which screen the frame loop runs, draws the loading bar, and hands over between the
 * front end and the match.
 */
public class DisplayController {

    /** The screen the frame loop runs. */
    public BaseScreen current;
    /** The front end, which the match returns to. */
    public CardGameScreen menu;
    private int steps = 1;
    /**
     * step runs from 0 up to steps, one per update call.
     */
    private int step = 0;

    public DisplayController(CardGameScreen menu) {
        this.menu = menu;
    }

    /** Starts a loading bar of the given number of steps. */
    public void startLoading(int steps) {
        this.steps = steps;
        step = 0;
    }

    /** Draws the loading bar one step further over what is on the canvas, and flushes. */
    public void update() {
        // step stops at steps once reached. steps must be at least 1, or the fill width divides by
        // zero.
        if (step < steps) step++;
        Graphics g = BaseScreen.canvas.graphics;
        int x = BaseScreen.offsetX + 28;
        int y = BaseScreen.offsetY + BaseScreen.imageHeight - 40;
        g.setClip(0, 0, BaseScreen.screenWidth(), BaseScreen.screenHeight());
        g.setColor(2316848);
        g.fillRect(x, y, 120, 8);
        g.setColor(16774656);
        // Example: with steps 4 after one update, the fill is 118 * 1 / 4 = 29 pixels wide.
        g.fillRect(x + 1, y + 1, 118 * step / steps, 6);
        BaseScreen.canvas.flushGraphics();
    }

    /** Leaves the front end for a match in the given mode, or resumes the saved one. */
    public void showGame(boolean resume, int mode) {
        // The menu's assets are released before the match starts. Screen reloads them through
        // menu.loadAssets when it hands control back.
        CardGameScreen.releaseAssets();
        new Screen().start(resume, mode);
    }

    /** Leaves the front end for a practice with no opponent. */
    public void showPractice() {
        showGame(false, 3);
    }
}
