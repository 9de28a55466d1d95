/*
 * Drives the game from one thread: each frame adds one to now, builds the key mask from the canvas
 * key states plus the soft-key bits, and calls handleInput and paint on the current screen. Soft
 * keys come from key events on the UI thread and are passed to the loop through two masks under a
 * lock. The latched mask keeps a press visible for one frame even if the key is released before
 * the loop reads it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas and its frame loop: about 20 frames a second it advances now, works out
 * the key bits, lets the current screen handle input and paint, and flushes.
 */
public class GameView extends GameCanvas implements Runnable {

    /** Left soft key, read as select. */
    public static final int SOFT_LEFT = 65536;
    /** Right soft key, read as back. */
    public static final int SOFT_RIGHT = 131072;

    public Graphics graphics;
    /** The loop ends once this is false. */
    public volatile boolean running = true;
    /**
     * Guards softLatched and softActual, which the key event thread and the loop thread both
     * change.
     */
    private final Object keyLock = new Object();
    /**
     * Bits pressed since the last frame, including keys already released.
     */
    private int softLatched = 0;
    /**
     * Bits of soft keys that are down right now.
     */
    private int softActual = 0;

    public GameView() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
    }

    protected void sizeChanged(int width, int height) {
        graphics = getGraphics();
    }

    public void run() {
        while (true) {
            // running is checked under the same lock as frame, so a frame never starts after the
            // check has failed.
            synchronized (this) {
                if (!running) return;
                frame();
            }
            try {
                // With a 50 ms sleep the rate is about 20 frames a second, less the time a frame
                // takes.
                Thread.sleep(50);
            } catch (InterruptedException exception) {
            }
        }
    }

    /** One frame of the loop. */
    public void frame() {
        BaseScreen.now++;
        int soft;
        synchronized (keyLock) {
            soft = softLatched;
            // Trace: a press and release between frames leave latched 1 and actual 0, so this
            // frame sees the key and the next does not. While the key is held, actual keeps
            // latched set.
            softLatched = softActual;
        }
        // lastKeys must take the old mask before keys is overwritten, or isPressed and isTapped
        // would compare a mask with itself.
        BaseScreen.lastKeys = BaseScreen.keys;
        BaseScreen.keys = getKeyStates() | soft;
        BaseScreen screen = BaseScreen.display.current;
        screen.handleInput();
        // The input may have changed the screen, for a match or back to the menus.
        screen = BaseScreen.display.current;
        screen.paint(graphics);
        // Once the MIDlet has ended, its display no longer takes a flush.
        if (running) flushGraphics();
    }

    protected void keyPressed(int keyCode) {
        // Key codes other than -6 and -7 give 0 and leave the soft masks as they are.
        int bit = softBit(keyCode);
        synchronized (keyLock) {
            softLatched |= bit;
            softActual |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (keyLock) {
            // Only the current mask is cleared, so a latched press still reaches the next frame.
            softActual &= ~softBit(keyCode);
        }
    }

    private static int softBit(int keyCode) {
        if (keyCode == -6) return SOFT_LEFT;
        if (keyCode == -7) return SOFT_RIGHT;
        return 0;
    }
}
