/*
 * A single shared popup that fits a block of wrapped text to the canvas, draws it with a shadow
 * and border, and scrolls it when it is too tall. setText measures the text with the current font,
 * so setFont must come first, and draw relies on the size and scroll state that setText left
 * behind. show sets mode 2, lays out the text and then waits or sleeps.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBox {

	/**
	 * Whether newlines are kept: multiLineAlt applies in mode 1, multiLine in every other mode.
	 */
	static boolean multiLine = false;
	static boolean multiLineAlt = false;	
	
	private int x, y, width, height;
	private int textHeight = 0;
	private int mode = 0;
	private String text = "";
	private Font font = null;
	private boolean scrollable = false;
	private Scroller scroller = new Scroller();
	
	private static MessageBox instance = null;
	
	static MessageBox getInstance() {
		if(instance == null)
			instance = new MessageBox();
		return instance;
	}
	
	private MessageBox() {}
	
	private void drawScroll(Graphics g) {
		DrawUtils.drawScrollbar(g, -scroller.getOffset(), textHeight, x, y, width, height);
	}

	public void draw(Graphics g) {
		g.setColor(0);
		// The black fill sits two pixels right of and below the white box, leaving a shadow on two
		// sides.
		g.fillRect(x+2, y, width, height + 1);
		g.setColor(16777215);
		g.fillRect(x, y-2, width, height);
		g.setColor(0);
		g.drawRect(x, y-2, width, height);
		
		int offset = 0;		
		if(scrollable) {
			updateScroll();
			// The scroller offset is zero or negative, so adding it moves the text up inside the
			// box.
			offset = scroller.getOffset();
		}
		
		// Text is clipped to the box, and the clip is reset to the whole canvas before the
		// scrollbar is drawn.
		g.setClip(x, y, width, height);		
		g.setFont(font);
		DrawUtils.drawWrappedText(g, font, text, x + 5, y + 2 + offset, x + 5 + width - 2);
		g.setClip(0, 0, MainMidlet.instance.canvas.canvasWidth, MainMidlet.instance.canvas.canvasHeight);	
		if(scrollable)
			drawScroll(g);
	}
	
	public void scrollBy(int dir) {
		scroller.fling(dir);
	}
	
	
	private void updateScroll() {
		if(!scrollable)
			return;
		if(!scroller.isMoving())
			return;
		scroller.step();
	}
	
	public void setFont(Font font) {
		this.font = font;
	}
		
	public void setMode(int mode) {
		this.mode = mode;
	}
		
	public void setText(String text) {
		// 922/1024 is about 90 percent: on a 240 pixel canvas the width is 216 and x is 12, which
		// centres the box.
		width = (MainMidlet.instance.canvas.canvasWidth * 922) >> 10;
		x = (MainMidlet.instance.canvas.canvasWidth - width) >> 1;
		int maxHeight = ((MainMidlet.instance.canvas.canvasHeight - MainMidlet.instance.canvas.statusHeight) * 922) >> 10;
		this.text = text;
		this.text = this.text.replace('\r', ' ');
		boolean multi = multiLine;
		if(mode == 1)
			multi = multiLineAlt;
		if(!multi)
			this.text = this.text.replace('\n', ' ');
		textHeight = DrawUtils.measureWrappedText(font, this.text, x + 5, x + 5 + width - 2);		
		// Ten pixels of padding are added to the measured height.
		textHeight += 10;
		// A too-tall text fixes the box at the limit and gives the scroller box height then text
		// height, so its lower bound is negative, e.g. 200 - 350 = -150.
		if(textHeight > maxHeight) {
			height = maxHeight;
			scrollable = true;
			scroller.setSizes(height, textHeight);
		} else {
			height = textHeight;
			scrollable = false;
		}
		// The box is centred vertically in the area above the status bar.
		y = (MainMidlet.instance.canvas.canvasHeight - MainMidlet.instance.canvas.statusHeight - height) >> 1;
	}

	public static void show(String text, long waitMillis) {
		MessageBox.getInstance().setMode(2);
		MessageBox.getInstance().setText(text);
		MainMidlet.instance.canvas.messageShown = true;
		// A wait of -1 yields until something clears canvas.messageShown; any other value only
		// sleeps and leaves the flag set.
		if(waitMillis == -1) {
			
			while(MainMidlet.instance.canvas.messageShown) {
				Thread.yield();
			}
		} else {
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
	}	
	
}
