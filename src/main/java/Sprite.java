/**
 * Plays a named animation of a sheet. frameData holds the parts of the current step.
 */
public class Sprite {

    public int x;
    public int y;
    public SpriteLoader.Animation frames;
    /**
     * Empty until play is called, then the x, y, packed triples of the current step.
     */
    public int[] frameData = new int[0];
    private SpriteLoader sheet;
    private int step;

    public void setSheet(SpriteLoader sheet) {
        this.sheet = sheet;
    }

    public void play(String name) {
        // setSheet must come first, and name must exist in the sheet, or frames is null and the
        // next line throws.
        frames = sheet.animation(name);
        step = 0;
        frameData = frames.steps[0];
    }

    /** Moves on to the next step, back to the first after the last. */
    public void update() {
        // With three steps the index runs 0, 1, 2, 0 and so on.
        step = (step + 1) % frames.steps.length;
        frameData = frames.steps[step];
    }
}
