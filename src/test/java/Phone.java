/*
 * Boots the MIDlet under headless MicroEmulator, halts its own frame loop and lets tests step
 * frames and inject keys one at a time. The constructor and restart both end in started(), which
 * stops the canvas loop and caches the front-end menu. Every later call relies on BaseScreen's
 * static state. Keys reach either the emulator display or the canvas. get and set read and write
 * the menu's private fields by reflection.
 */
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game as a new run in MicroEmulator headless, with record stores in memory, stops
 * its frame loop and then drives it frame by frame, pressing keys through the emulator's display
 * (arrows, fire) or the canvas (soft keys).
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    final Common emulator;
    CardGameScreen menu;

    Phone() {
        // A run before this one, in the same JVM, has set the statics up; the first has not.
        if (MIDletBridge.getMicroEmulator() != null) BaseScreen.firstRun = false;
        // With the system class loader the MIDlet runs on the same classes as the tests, which is
        // why tests can read and write BaseScreen's statics directly.
        Headless.main(new String[] { "--appclassloader", "system", "FootballMIDlet" });
        emulator = (Common) MIDletBridge.getMicroEmulator();
        started();
    }

    private void started() {
        // Clearing running under the canvas's lock stops its own loop, so from here frames advance
        // only through frames().
        synchronized (BaseScreen.canvas) {
            BaseScreen.canvas.running = false;
        }
        // Re-read on every start so that get and set act on the menu of the current run.
        menu = BaseScreen.display.menu;
    }

    /** Ends the MIDlet and starts it again as a new run, keeping the record stores. */
    void restart() {
        BaseScreen.midlet.exit();
        BaseScreen.firstRun = false;
        emulator.initMIDlet(true);
        started();
    }

    /** From the first start through the language and audio screens to the main menu. */
    Phone toMainMenu() {
        press(FIRE, FIRE);
        return this;
    }

    void frames(int count) {
        for (int i = 0; i < count; ++i) BaseScreen.canvas.frame();
    }

    /** Each key goes down and up between two frames, which are then run. */
    void press(int... keys) {
        // Down and up both land before any frame runs, so each press is shorter than a frame; the
        // second frame lets the release be seen as a tap.
        for (int key : keys) {
            down(key);
            up(key);
            frames(2);
        }
    }

    /** Keeps a key down for the given number of frames; the last one sees it latched. */
    void hold(int key, int count) {
        // With count 1 the key is released before any frame runs, which is press with one frame
        // fewer.
        down(key);
        frames(count - 1);
        up(key);
        frames(1);
    }

    void down(int key) {
        if (key == SELECT || key == BACK) BaseScreen.canvas.keyPressed(key);
        else display().keyPressed(key);
    }

    void up(int key) {
        if (key == SELECT || key == BACK) BaseScreen.canvas.keyReleased(key);
        else display().keyReleased(key);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(BaseScreen.midlet).getDisplayAccess();
    }

    int state() {
        // The field must hold an Integer, otherwise the cast throws ClassCastException.
        return ((Integer) get("state")).intValue();
    }

    /** A private field of the front end. */
    Object get(String name) {
        try {
            Field field = CardGameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(menu);
        } catch (Exception e) {
            // Any reflection failure, such as a missing field or a wrong value type, fails the
            // test with the cause attached.
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            Field field = CardGameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(menu, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
