package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one line of text scrolling left at speed pixels per second, with an optional image at its
 * left edge. Each frame is rendered offscreen and then copied to the screen. setFont and setWidth
 * must come before configure and setText: configure reads the font height and starts offset at
 * width, and setText measures with the font. Each paint moves offset by the elapsed time and
 * repeats the text to fill the width.
 */
public class ScrollingText {

    int textWidth; // full width of text
    int separatorWidth;
    int height;
    int width;
    int offset;
    int padding;
    int speed; // pixels/second

    String text = null;
    int textColor;
    int backgroundColor;
    Image image = null;

    long lastUpdate = 0;
    Font font;

    void setFont(Font font) {
        this.font = font;
    }

    void setWidth(int width) {
        this.width = width;
    }

    int getHeight() {
        return height;
    }

    /**
     * The height is the taller of the image and the font.
     */
    int updateHeight() {
        if (image != null && image.getHeight() > font.getHeight()) {
            height = image.getHeight();
        } else {
            height = font.getHeight();
        }
        return height;
    }

    void configure(int textColor, int backgroundColor, int speed, int padding,
                   String imageName) {
        // The image is decoded from ResourceCache only once; later configure calls keep the first
        // image.
        if (image == null && imageName != null && imageName.length() > 0) {
            // Create the image from the data
            byte[] data = ResourceCache.get(imageName, (byte) 0);
            if (data != null) {
                image = Image.createImage(data, 0, data.length);
            }
            data = null;
        }

        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        if (image != null && image.getHeight() > font.getHeight()) {
            this.height = image.getHeight();
        } else if (font != null) {
            this.height = font.getHeight(); 
        }
        // Starting offset at width places the text just past the right edge, so it scrolls in.
        this.offset = width;
        this.speed = speed; // pixels/second
        this.padding = padding;
    }

    void setText(String text) {
        this.text = text;
        if (font != null) {
            this.textWidth = font.stringWidth(this.text);
            // The gap between repeated copies equals the width of " - ", but only blank space is
            // left there; the string itself is not drawn.
            this.separatorWidth = font.stringWidth(" - ");
        }
    }

    void paint(Graphics g, int screenX, int screenY) {
        if (text == null) return;

        long now = System.currentTimeMillis();
        long timeDelta = now - lastUpdate;
        // Gaps over one second, including the first paint when lastUpdate is 0, move the text as
        // if only 50 ms had passed. Example: speed 40 and a 250 ms gap move it 10 pixels.
        if (timeDelta > 1000) {
            timeDelta = 50; // cap the movement.
        }

        long displacement = timeDelta * speed / 1000;
        lastUpdate = now;

        offset -= (int) displacement; // timeDelta is in milliseconds
        // Once the text has scrolled fully past the left edge, offset jumps forward by one text
        // width plus the gap, so the following copy takes its place without a jump.
        if (-offset > textWidth) {
            offset = offset + textWidth + separatorWidth;
        }
        
        Image offscreenImage = null;
        int yimg = 0;
        // yimg vertically centers the text band against a taller image.
        if (image != null && image.getHeight() > font.getHeight()) {
            yimg = (image.getHeight() - font.getHeight()) / 2;
        } 
        Graphics og = null;
        try {
            // A new offscreen image is made on every paint; if that fails, this frame is skipped.
            offscreenImage = Image.createImage(width, height);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        og = offscreenImage.getGraphics();
        og.setClip(0, 0, width, height);
        og.setColor(backgroundColor);
        og.fillRect(0, yimg, width, font.getHeight() + 1);
        og.setFont(font);
        og.setColor(textColor);
        og.drawString(text, offset, yimg + 1, Graphics.LEFT | Graphics.TOP);
        // repeat the text to fill the remaining width
        int remWidth = width - (textWidth + offset);
        while (remWidth > 0) {
            og.drawString(text, (width - remWidth) + separatorWidth, yimg + 1, Graphics.LEFT | Graphics.TOP);
            remWidth -= textWidth + separatorWidth;
        }
        // The image is drawn last at the top left, so it covers any text beneath it.
        if (image != null) {
            og.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(offscreenImage, screenX, screenY, Graphics.LEFT | Graphics.TOP);

        offscreenImage = null;
        og = null;
    }

}
