/*
 * Draws text inside a clipped box, with an optional outline drawn one pixel off in four
 * directions. drawWrappedText breaks the text into lines, and drawMarquee draws one line that can
 * scroll sideways. Both save the Graphics clip into static fields and put it back after drawing.
 * drawMarquee also keeps its scroll position in static fields between calls, so only one scrolling
 * string is tracked at a time.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    /**
     * A single saved set, so saveClip calls do not nest.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * scrollOffset is the marquee's x shift; lastScrollOffset and lastScrollString carry it to the
     * next mode-1 call.
     */
    private static short scrollOffset = 0;
    private static short lastScrollOffset = 0;
    private static String lastScrollString = "";

    private static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    private static void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws text broken at '&' or when a line would pass width, one line per font height plus one
     * pixel, and returns the height used. yOff is added to every y, and shadowColor below
     * zero means no outline. Only TOP|LEFT and TOP|HCENTER draw anything; any other align still
     * advances the lines and returns the height.
     */
    public static int drawWrappedText(Graphics g, String text, int yOff, int x, int y,
            int width, int height, int align, int color, int shadowColor) {
        String lineString = null;
        int lastLineStart = 0;
        int lineLength = 0;
        int renderX = x;
        int renderY = y;
        int lastLineY = 0;
        for (int i = 0; i < text.length(); i++) {
            // lineLength already includes the character just read when the tests below run.
            lineLength += g.getFont().charWidth(text.charAt(i));
            // '&' forces a line break
            if (text.charAt(i) == '&') {
                lineString = text.substring(lastLineStart, i);
                lastLineStart = i + 1;
                lineLength = 0;

            } else if (lineLength > width) // wrap
            {
                // Stepping i back leaves the overflowing character to start the next line. For
                // example, width 30 with 8-pixel characters reaches 32 on the fourth character and
                // emits three-character lines.
                i--;
                lineString = text.substring(lastLineStart, i + 1);
                lineLength = 0;
                lastLineStart = (i + 1);

            } else if (i == text.length() - 1) {
                lineString = text.substring(lastLineStart, i + 1);
                lineLength = 0;
            }
            if (lineString != null) {
                saveClip(g);
                // The clip is the box itself, without yOff, so yOff scrolls lines through a fixed
                // window.
                g.setClip(x, y, width, height);
                switch (align) {
                case Graphics.TOP | Graphics.LEFT:
                    if (shadowColor >= 0) {
                        g.setColor(shadowColor);
                        g.drawString(lineString, renderX + 1, renderY + yOff, align);
                        g.drawString(lineString, renderX - 1, renderY + yOff, align);
                        g.drawString(lineString, renderX, renderY + 1 + yOff, align);
                        g.drawString(lineString, renderX, renderY - 1 + yOff, align);
                    }
                    g.setColor(color);
                    g.drawString(lineString, renderX, renderY + yOff, align);
                    break;

                case Graphics.TOP | Graphics.HCENTER:
                    // Centered lines are anchored at the middle of the box; for example, x 10 and
                    // width 100 give 60.
                    renderX = x + (width >> 1);
                    if (shadowColor >= 0) {
                        g.setColor(shadowColor);
                        g.drawString(lineString, renderX + 1, renderY + yOff, align);
                        g.drawString(lineString, renderX - 1, renderY + yOff, align);
                        g.drawString(lineString, renderX, renderY + 1 + yOff, align);
                        g.drawString(lineString, renderX, renderY - 1 + yOff, align);
                    }
                    g.setColor(color);
                    g.drawString(lineString, renderX, renderY + yOff, align);
                    break;

                }
                lineString = null;
                // Three lines in a 12-pixel font advance renderY by 39, which is the value
                // returned.
                renderY += g.getFont().getHeight() + 1;
                lastLineY = renderY;
                restoreClip(g);
            }
        }

        return (lastLineY - y);
    }

    public final static void drawMarquee(Graphics g, String text, Rect boundary, int color,
            int shadowColor, int mode) {
        if ((text == null) || (text == "")) {
            return;
        }

        // In mode 1 the offset resumes from the last call only when the same string comes back.
        // Any other text starts at 0, so alternating two scrolling strings keeps restarting both.
        if (mode == 1) {
            if (!lastScrollString.equals(text)) {
                scrollOffset = 0;
                lastScrollString = text;
            } else {
                scrollOffset = lastScrollOffset;
            }
        } else {
            scrollOffset = 0;
        }
        saveClip(g);
        // The 3 pixels on the right of the box are left outside the clip.
        g.setClip(boundary.x, boundary.y, boundary.width - 3, boundary.height);

        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawString(text, (boundary.x) - scrollOffset + 1, boundary.y,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(text, (boundary.x) - scrollOffset - 1, boundary.y,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(text, (boundary.x) - scrollOffset, boundary.y + 1,
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(text, (boundary.x) - scrollOffset, boundary.y - 1,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(text, (boundary.x) - scrollOffset, boundary.y, Graphics.TOP
                | Graphics.LEFT);

        if (mode == 1) {
            // The text scrolls 5 pixels per call; once the offset passes the text width, it jumps
            // to minus the box width so the text enters again from the right. For example, a
            // 120-pixel text in an 80-pixel box reaches 125 and restarts at -80. Text narrower
            // than the clipped width never moves.
            scrollOffset += 5;
            if (scrollOffset > g.getFont().stringWidth(text)) {
                scrollOffset = (short) -boundary.width;
            }

            if (g.getFont().stringWidth(text) < boundary.width - 3) {
                scrollOffset = 0;
            }
            lastScrollOffset = scrollOffset;
        }

        restoreClip(g);
    }

}
