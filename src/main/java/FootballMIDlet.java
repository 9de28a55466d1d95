/*
 * Builds the shared objects in dependency order on the first startApp and runs the frame loop on
 * its own thread. Pausing is passed to the menu, and destroying stops the loop and the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its first start creates the shared objects, shows the canvas, loads and starts the
 * front end and starts the frame loop; a later start, after a pause, changes nothing.
 */
public class FootballMIDlet extends MIDlet {

    private boolean started = false;

    protected void startApp() {
        // Guards against a second startApp after a pause, which must not build a second canvas or
        // loop.
        if (started) return;
        started = true;
        BaseScreen.midlet = this;
        BaseScreen.canvas = new GameView();
        Display.getDisplay(this).setCurrent(BaseScreen.canvas);
        BaseScreen.sound = new Sound();
        CardGameScreen menu = new CardGameScreen();
        // The controller must exist before the menu loads or starts, since screens reach each
        // other through BaseScreen.display.
        BaseScreen.display = new DisplayController(menu);
        menu.loadAssets();
        menu.startGame();
        // The thread starts last because frame reads display.current at once, so a screen must
        // already be current.
        new Thread(BaseScreen.canvas).start();
    }

    protected void pauseApp() {
        BaseScreen.display.menu.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        // The loop sees this at its next check and returns, and a frame already running skips its
        // flush.
        BaseScreen.canvas.running = false;
        BaseScreen.sound.stopMusic();
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
