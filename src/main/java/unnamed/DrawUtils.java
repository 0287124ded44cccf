/*
 * Static drawing helpers for an MIDP Graphics canvas: word-wrapped text, a scrollbar, a progress
 * bar, labels with animated dots or side arrows, and a dot spinner. Both drawWrappedText and
 * measureWrappedText go through wrapAndDraw, which splits the text into paragraphs with
 * UrlUtils.splitLines and packs words greedily onto each line. The animated helpers take their
 * frame from the current time, so each repaint advances them without any stored state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DrawUtils {
	/**
	 * Draw text onto the canvas that wraps lines and adheres to
	 * a certain width by wrapping words. Returns the height used.
	 */
    private static int wrapAndDraw(Graphics g, Font font, String text, int left, int top, int width, boolean draw) {
        // Each newline-separated piece is trimmed and treated as its own paragraph. Even an empty
        // string gives one line, so the returned height is at least one font height.
        Vector lines = UrlUtils.splitLines(text);
        int space = font.stringWidth(" ");
        int h = font.getHeight();
        int x = 0;
        int y = 0;
        for (int j = 0; j < lines.size(); j++) {
        	x = left;
            String str = (String) lines.elementAt(j);
            int sp = 0;
            int next = 0;
            int end = str.length();
            int len = 0;
            int x1 = x;
            int y1 = top + y;
            // y accumulates the height used: one line for each paragraph here, plus one more line
            // for each wrap below.
            y += h;
            String line = "";
            while (sp < end) {
                // Words are cut at single spaces, so two spaces in a row give an empty word that
                // still adds a space width.
                next = str.indexOf(' ', sp);
                if (next < 0) next = end;
                // Now, substring the word.
                String word = str.substring(sp, next);
                sp = next + 1;
                len = font.stringWidth(word);
                // x starts at left and is compared with width, so width works as the right-edge
                // coordinate. A space is counted before every word, including the first. Example:
                // left 10, width 100, space 4, words 40 and 50 wide: 10+4+40=54 fits, then
                // 54+4+50=108 > 100 wraps. A word wider than the line is never split; if it comes
                // first, an empty line is emitted before it.
                if (x + space + len > width) {
                    if (draw) {
                        g.drawString(line, x1, y1, Graphics.LEFT | Graphics.TOP);
                    }
                    x1 = left;
                    y1 += h;
                    y += h;
                    x = x1;
                    line = "";
                }
                x += space + len;
                if (line.length() > 0) {
                    line += " ";
                }
                line += word;
            }
            // Print the rest of the line
            if (draw) {
                g.drawString(line, x1, y1, Graphics.LEFT | Graphics.TOP);
            }
        }
        // The total height in pixels of all paragraphs and wrapped lines.
        return y;
    }

    public static int drawWrappedText(Graphics g, Font font, String text, int left, int top, int width) {
    	return DrawUtils.wrapAndDraw(g, font, text, left, top, width, true);
    }

    public static int measureWrappedText(Font font, String text, int left, int width) {
    	// g is never touched when draw is false, so passing null only computes the height, with
    	// top fixed at 0.
    	return DrawUtils.wrapAndDraw(null, font, text, left, 0, width, false);
    }

    public static void drawScrollbar(Graphics g, int scrollPos, int contentHeight, int x1, int y1, int width, int height) {
        // Nothing is drawn when the content fits in the visible height.
        int scrollRange = contentHeight - height;
        if (scrollRange <= 0) return;
        int xbox = 0;
        int ybox = 0;
        int wbox = 2;
        int hbox = 8;
        // The track line sits at the right edge (x1 + width - 1), and the 2-pixel-wide thumb is
        // placed just to its left.
        x1 += width - 1;
        xbox = x1 - wbox;
        // The thumb offset scales scrollPos over the scroll range. Example: contentHeight 300,
        // height 100, scrollPos 100 gives range 200 and ybox 50. The offset is clamped to height -
        // 8 - 3, so the 8-pixel thumb stays inside the track.
        ybox = (scrollPos * height) / scrollRange;
        if (ybox > height - hbox - 3) ybox = height - hbox - 3;
        g.setColor(0);
        g.drawLine(x1, y1, x1, y1 + height - 4);
        g.fillRect(xbox, y1 + ybox, wbox, hbox);
        // A white line along the track beside the thumb marks the current position.
        g.setColor(0xffffff);
        g.drawLine(x1, y1 + ybox, x1, y1 + ybox + hbox);
    }

    /**
     * 
     * @param f - foreground color (fills a portion)
     * @param b - background color (fills entire space with this color)
     * @param percentage complete.
     */
    public static void drawProgressBar(Graphics g, int f, int b, int x1, int y1, int width, int height, boolean moving, int percentage) {
        // Fill length in pixels, e.g. 45% of 120 gives 54. The percentage is not clamped, so
        // values over 100 fill past the bar.
        int percentLength = percentage * width / 100;
        g.setColor(b);
        g.fillRect(x1, y1, width, height);

        g.setColor(f);
        g.fillRect(x1, y1, percentLength, height);

        // The outline is drawn in the foreground color on top of both fills.
        g.drawRect(x1, y1, width, height);
    }

    public static void drawDottedLabel(Graphics g, Font font, int fgcolor, int bgcolor, int x1,
                                int y1, int width, int height, String labelText, int percentComplete) {
        g.setColor(bgcolor);
        g.fillRect(x1, y1, width, height);
        
        g.setFont(font);
        String full = labelText;
        // The width is measured before the dots are appended, so the centered position does not
        // shift as dots appear.
        int fullwidth = font.stringWidth(full);

        // Shifting the time by 9 bits changes the value every 512 ms, and % 4 gives 0 to 3 dots,
        // cycling about every 2 seconds.
        int dotcount = (int) ((System.currentTimeMillis() >> 9) % 4);
        for (int i = 0; i < dotcount; i++) full += '.';
        g.setColor(fgcolor);
        g.setFont(font);
        g.drawString(full, x1 + ((width - fullwidth) >> 1), y1 + 1, Graphics.LEFT | Graphics.TOP);

        // The percentage is drawn right-aligned and only when above zero.
        if (percentComplete > 0) {
            String percent = Integer.toString(percentComplete) + "%";
            g.drawString(percent, x1 + width - 1, y1 + 1, Graphics.RIGHT | Graphics.TOP);
        }
    }

    public static void drawArrowLabel(Graphics g, 
                                      Font font, 
                                      int fgcolor,
                                      int bgcolor, 
                                      int x1,
                                      int y1, 
                                      int width,
                                      int height, 
                                      String leftString,
                                      String rightString,
                                      boolean drawArrows,
                                      int highlightHalf) {
        g.setFont(font);
        g.setColor(bgcolor);
        // The background fill starts at x 0, not x1, across the full width.
        g.fillRect(0, y1, width, height);
        g.setColor(fgcolor);
        int halfSpace = 0;
        if (drawArrows) {
	        // The arrows are half the label height. Example: height 20 gives arrowSize 10 and
	        // arrowHalf 5, so the triangles span y1+5 to y1+15 and the text is inset by halfSpace
	        // 12.
	        int arrowSize = height / 2;
	        int arrowHalf = arrowSize / 2;
            if (leftString != null && leftString.length() > 0) {
                g.fillTriangle(x1 + 1, y1 + arrowSize, //point
                               x1 + 1 + arrowSize, y1 + arrowSize - arrowHalf, //upleft
                               x1 + 1 + arrowSize, y1 + arrowSize + arrowHalf);//lowleft
            }
            if (rightString != null && rightString.length() > 0) {
                g.fillTriangle(x1 + width - 1, y1 + arrowSize, //point
                               x1 + width - arrowSize, y1 + arrowSize - arrowHalf, //upright
                               x1 + width - arrowSize, y1 + arrowSize + arrowHalf); //lowright
            }
            halfSpace = arrowSize + 2;
        }
        if (leftString != null) {
            // highlightHalf 1 fills the left half in the foreground color and switches the text
            // color to the background color; 2 does the same for the right half.
            if (highlightHalf == 1) {
                g.setColor(fgcolor);
                g.fillRect(0, y1, width / 2, height);
                g.setColor(bgcolor);
            }
            g.drawString(leftString, x1 + halfSpace + 2, y1 + 1, Graphics.LEFT | Graphics.TOP);
        }
        if (rightString != null) {
            if (highlightHalf == 2) {
                g.setColor(fgcolor);
                g.fillRect(width / 2, y1, width, height);
                g.setColor(bgcolor);
            }
            g.drawString(rightString, x1 + width - halfSpace, y1 + 1, Graphics.RIGHT | Graphics.TOP);
        }
    }

    public static void drawSpinner(Graphics g, int x1, int y1, int szSpinner, long time) {
    	// 71/100 approximates cos 45°, placing the diagonal dots on roughly the same circle as the
    	// axis dots.
    	int diagonal = (szSpinner * 71)/100;
        int xys[][] = {{0, -szSpinner}, {diagonal, -diagonal}, 
        			   {szSpinner, 0}, {diagonal, diagonal},
        			   {0, szSpinner}, {-diagonal, diagonal}, 
        			   {-szSpinner, 0}, {-diagonal, -diagonal}};
        // time % 800 / 100 picks the leading dot index 0 to 7, so it moves one step every 100 ms
        // and makes a full turn in 800 ms. The eight dots are then drawn around the circle from
        // that index: three white, followed by fading greys.
        int cycle = ((int) (time % 800)) /100;
        g.setColor(0xffffff);
        drawDot(g, x1 + xys[cycle][0], y1 + xys[cycle][1], 7);
        cycle = (cycle + 1) % 8;
        drawDot(g, x1 + xys[cycle][0], y1 + xys[cycle][1], 7);
        cycle = (cycle + 1) % 8;
        drawDot(g, x1 + xys[cycle][0], y1 + xys[cycle][1], 7);
        cycle = (cycle + 1) % 8;
        g.setColor(0xf0f0f0);
        drawDot(g, x1 + xys[cycle][0], y1 + xys[cycle][1], 7);
        cycle = (cycle + 1) % 8;
        g.setColor(0xd0d0d0);
        drawDot(g, x1 + xys[cycle][0], y1 + xys[cycle][1], 7);
        cycle = (cycle + 1) % 8;
        g.setColor(0xb0b0b0);
        drawDot(g, x1 + xys[cycle][0], y1 + xys[cycle][1], 7);
        cycle = (cycle + 1) % 8;
        g.setColor(0x909090);
        drawDot(g, x1 + xys[cycle][0], y1 + xys[cycle][1], 7);
        cycle = (cycle + 1) % 8;
        g.setColor(0x808080);
        drawDot(g, x1 + xys[cycle][0], y1 + xys[cycle][1], 7);
    }
    
    public static void drawDot(Graphics g, int x, int y, int sz) {
        // The dot is centered on (x, y) with diameter 2*sz - 4. For example, sz 7 gives a 10-pixel
        // dot offset by 5.
        int szdot = sz*2 - 4;
        int off = sz -2;
        g.fillArc(x - off, y - off, szdot, szdot, 0, 360);
    }
}
