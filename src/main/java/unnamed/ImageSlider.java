package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Smooth scrolling: an off-screen picture of the current page over its background, from which
 * the canvas copies the visible part. A null picture means the page is painted directly; the
 * canvas then hands the page over with setPage.
 */
public class ImageSlider {

	private Image background = null;
	private Image picture = null;
	private Page page = null;
	private int width;
	private int viewHeight;
	private int totalHeight;
	private int srcY = 0;

	public void setImage(Image background) {
		this.background = background;
	}

	public Image getImage() {
		return picture;
	}

	public void configure(Font font, int width, int viewHeight, int step) {
		this.width = width;
		this.viewHeight = viewHeight;
	}

	// draws the page into a new picture, at the page's scroll position
	public void setPage(Page page) {
		this.page = page;
		totalHeight = page.pageHeight;
		int h = totalHeight > viewHeight ? totalHeight : viewHeight;
		if (width <= 0 || h <= 0)
			return;
		Image image = Image.createImage(width, h);
		Graphics g = image.getGraphics();
		g.setColor(page.foreColor);
		g.fillRect(0, 0, width, h);
		if (background != null) {
			int left = (width - background.getWidth()) / 2;
			for (int y = 0; y < h; y += background.getHeight())
				g.drawImage(background, left, y, Graphics.LEFT | Graphics.TOP);
		}
		page.paintPage(g, 0, 0, false, false, -1, -1);
		picture = image;
		srcY = -page.scrollOffset;
		update();
	}

	// a new page: forget the picture and the position
	public void clear() {
		picture = null;
		page = null;
		srcY = 0;
	}

	// the page was laid out again: the picture is drawn anew on the next frame
	public void reset() {
		picture = null;
	}

	// the page's content or focus changed: draw the picture again
	public void setActive(boolean changed) {
		if (picture != null && page != null)
			setPage(page);
	}

	public void slideForward(int amount) {
		srcY += amount;
		update();
	}

	public void slideBack(int amount) {
		srcY += amount;
		update();
	}

	public void setTotalHeight(int totalHeight) {
		this.totalHeight = totalHeight;
	}

	public void setPageHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	// keeps the source rectangle inside the picture
	public void update() {
		if (picture == null)
			return;
		int max = picture.getHeight() - viewHeight;
		if (srcY > max)
			srcY = max;
		if (srcY < 0)
			srcY = 0;
	}

	public int getSrcX() {
		return 0;
	}

	public int getSrcY() {
		return srcY;
	}

	public int getSrcWidth() {
		return picture.getWidth() < width ? picture.getWidth() : width;
	}

	public int getSrcHeight() {
		int h = picture.getHeight() - srcY;
		return h < viewHeight ? h : viewHeight;
	}

	public int getY() {
		return 0;
	}
}
