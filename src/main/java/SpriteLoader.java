/*
 * Parses a whitespace-separated sheet file into an image, a table of frame rectangles and a
 * name-to-animation map, and draws any frame as a region of that image. Frame objects and
 * Animations hold a reference back to the sheet, so they draw and look up through it, and Sprite
 * steps through an Animation's step lists. release clears the image, so draws need a fresh load
 * afterwards.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames cut from one image, with named animations. A sheet file (.csp) is plain
 * text: the image path, the frame count and x y width height of each frame, then for each
 * animation its name, its step count and, per step, the part count and x y packed of each part.
 * Bits 8 to 15 of packed give the frame a part draws.
 */
public class SpriteLoader {

    private Image image;
    /**
     * Four ints per frame: x, y, width and height within the image.
     */
    private int[] rects;
    private Frame[] frames;
    private Hashtable animations = new Hashtable();

    public static SpriteLoader load(String path) {
        SpriteLoader sheet = new SpriteLoader();
        String text = BaseScreen.readResource(path);
        String[] words = words(text);
        int at = 0;
        try {
            // Only a failure to load the image is caught, replaced by a blank 1 by 1 image. The
            // frame numbers that follow are still parsed.
            sheet.image = Image.createImage(words[at++]);
        } catch (Exception exception) {
            sheet.image = Image.createImage(1, 1);
        }
        // A malformed number or a file that ends early throws from here, because nothing below is
        // caught.
        int count = Integer.parseInt(words[at++]);
        sheet.rects = new int[count * 4];
        sheet.frames = new Frame[count];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < 4; ++j) sheet.rects[i * 4 + j] = Integer.parseInt(words[at++]);
            sheet.frames[i] = new Frame(sheet, i);
        }
        while (at < words.length) {
            Animation animation = new Animation(sheet);
            String name = words[at++];
            // Example: "walk 2 1 0 0 256 1 4 0 256" makes two steps of one part each, and each
            // step holds three ints.
            animation.steps = new int[Integer.parseInt(words[at++])][];
            for (int step = 0; step < animation.steps.length; ++step) {
                int[] parts = new int[Integer.parseInt(words[at++]) * 3];
                for (int i = 0; i < parts.length; ++i) parts[i] = Integer.parseInt(words[at++]);
                animation.steps[step] = parts;
            }
            // A repeated name replaces the animation stored earlier under it.
            sheet.animations.put(name, animation);
        }
        return sheet;
    }

    private static String[] words(String text) {
        java.util.Vector words = new java.util.Vector();
        int start = -1;
        for (int i = 0; i <= text.length(); ++i) {
            // Any character up to and including the space counts as a separator, and reaching the
            // end acts as one, so the last word is flushed.
            boolean space = i == text.length() || text.charAt(i) <= ' ';
            if (space && start >= 0) {
                words.addElement(text.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    public Frame get(int index) {
        // index must be between 0 and the frame count minus 1.
        return frames[index];
    }

    public Animation animation(String name) {
        return (Animation) animations.get(name);
    }

    /** Draws a frame with its top left corner at x, y. */
    public void draw(Graphics g, int frame, int x, int y) {
        draw(g, frame, x, y, 0);
    }

    void draw(Graphics g, int frame, int x, int y, int transform) {
        // Each frame's rectangle starts at frame * 4, so frame 2 reads rects[8] to rects[11].
        int at = frame * 4;
        g.drawRegion(image, rects[at], rects[at + 1], rects[at + 2], rects[at + 3], transform, x, y,
            Graphics.TOP | Graphics.LEFT);
    }

    /** Drops the image; the sheet is loaded anew when needed again. */
    public void release() {
        // Drawing after this passes a null image to drawRegion, so the sheet must be loaded again
        // first.
        image = null;
    }

    /** One frame of a sheet. */
    public static class Frame {
        private SpriteLoader loader;
        private int index;

        Frame(SpriteLoader loader, int index) {
            this.loader = loader;
            this.index = index;
        }

        public void draw(Graphics g, int x, int y) {
            loader.draw(g, index, x, y, 0);
        }

        /** Draws the frame turned by a Sprite transform, 0 for none. */
        public void draw(Graphics g, int x, int y, int transform) {
            loader.draw(g, index, x, y, transform);
        }
    }

    /** A named animation: each step is a list of parts as x, y, packed triples. */
    public static class Animation {
        public SpriteLoader loader;
        /**
         * Left package-private so that Sprite, in the same package, reads the steps directly.
         */
        int[][] steps;

        Animation(SpriteLoader loader) {
            this.loader = loader;
        }
    }
}
