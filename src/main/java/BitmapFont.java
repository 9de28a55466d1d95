/*
 * Draws text with a MIDP font picked from the font name, and wraps words to a pixel width for both
 * the aligned and the scrolled draws. Every draw uses the current colour, which setColor changes
 * and reset returns to the construction colour while also clearing lineCount.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A named game font in one colour. The glyph art of the fonts is missing, so the text is drawn
 * with the MIDP system font of the nearest size: main14pt large, any other small.
 */
public class BitmapFont {

    public int textColor;
    public int shadowColor = 0;
    /**
     * This is the pixel height of one line in the chosen font. drawScrolled steps by it, and
     * drawAligned adds its spacing on top.
     */
    public int lineHeight;
    /** All wrapped lines of the last drawScrolled; reset clears it. */
    public int lineCount = 0;
    /**
     * The colour used for drawing, while textColor keeps the one given at construction for reset
     * to restore.
     */
    private int color;
    private Font font;

    public BitmapFont(String name, int color) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            "main14pt".equals(name) ? Font.SIZE_LARGE : Font.SIZE_SMALL);
        textColor = color;
        this.color = color;
        lineHeight = font.getHeight();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int width(StringBuffer text) {
        return font.stringWidth(text.toString());
    }

    /** Draws one line; align 0 starts it at x, 1 centres it on x. */
    public void draw(Graphics g, StringBuffer text, int x, int y, int align) {
        draw(g, text.toString(), x, y, align);
    }

    private void draw(Graphics g, String text, int x, int y, int align) {
        g.setFont(font);
        g.setColor(color);
        // Any align other than 1 anchors the text on the left, and y is always its top edge.
        g.drawString(text, x, y, Graphics.TOP | (align == 1 ? Graphics.HCENTER : Graphics.LEFT));
    }

    /**
     * Wraps text to width and, when visible, draws the lines from y down, centred on x or
     * starting at it, spacing extra pixels apart. Returns the number of lines.
     */
    public int drawAligned(Graphics g, StringBuffer text, int x, int y, int width, int spacing,
            boolean centred, boolean visible) {
        String[] lines = wrap(text.toString(), width);
        // With visible false the text is still wrapped, so callers get the line count without
        // drawing.
        for (int i = 0; visible && i < lines.length; ++i) {
            draw(g, lines[i], x, y + i * (lineHeight + spacing), centred ? 1 : 0);
        }
        return lines.length;
    }

    /**
     * Wraps text to width, sets lineCount to all its lines and draws only the lines from
     * firstLine on, at most count of them, each at its place below y.
     */
    public void drawScrolled(Graphics g, StringBuffer text, int x, int y, int width, int firstLine, int count) {
        String[] lines = wrap(text.toString(), width);
        lineCount = lines.length;
        // Lines keep their full-text position, so with firstLine 3 and lineHeight 12 the first
        // line drawn sits at y + 36. Callers scroll by moving y up themselves.
        for (int i = firstLine; i < lines.length && i < firstLine + count; ++i) {
            draw(g, lines[i], x, y + i * lineHeight, 0);
        }
    }

    public void reset() {
        lineCount = 0;
        color = textColor;
    }

    /**
     * Splits text into lines no wider than width: at each newline, and between words where the
     * next word would not fit. A word wider than width stands alone on its line.
     */
    String[] wrap(String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // The test uses <= so that the word after the last separator is still handled.
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') end++;
            String word = text.substring(start, end);
            // A break comes before a word only when appending it with a space would exceed width.
            // An empty line never breaks, so an over-wide word stays alone on its line.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
            if (end >= text.length() || text.charAt(end) == '\n') {
                // At a newline the line is always added, even when empty, so "a\n\nb" gives "a",
                // "", "b". At the end of the text an empty line is dropped, so "" gives no lines
                // and "a\n" gives one.
                if (end < text.length() || line.length() > 0) lines.addElement(line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
