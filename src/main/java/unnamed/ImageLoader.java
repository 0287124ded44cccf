/*
 * Resolves one image per instance. setUrl strips the query, keeping its h value as cacheKey, and
 * lowercases non-persistent names. startLoading then checks the shared in-memory list and then the
 * FileStore. If both miss, it either asks the canvas's history navigation to fetch a persistent
 * image or decodes bytes from ResourceCache. Decoded images are appended to the static memCache,
 * with their url at the same index in memCacheKeys. The static loading flag is left true while a
 * persistent request is outstanding.
 */
package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 	Loads image from the memory cache, RMS cache or resources.
 *  Also keeps a memory cache of loaded images.
 */
public class ImageLoader {

	protected String url = null;
	protected String cacheKey = null;
	private int width = 0;
	private int height = 0;
	private Image image = null;	
	private boolean persistent;

	/** event receiver */
	Element listener = null;

	static FileStore store = null;
	
	/** store mapping of file name to image for loaded images */
	public static Vector memCache = new Vector();
	/**
	 * Parallel to memCache: index i holds the url of memCache element i.
	 */
	public static Vector memCacheKeys = new Vector();
	
	/** indicates that an image load is in progress */
	static boolean loading = false;

	public ImageLoader(int width, int height) {
		this.width = width;
		this.height = height;

		if (store == null)
			store = FileStore.getInstance("PPFileStore");
	}

	/**
	 * @return Returns the image.
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * @param image
	 *            The image to set.
	 */
	public void setImage(Image image) {
		this.image = image;
	}

	/**
	 * Reports the requested size until an image exists, and the image's real size after that.
	 */
	public int getWidth() {
		if (image != null)
			return image.getWidth();
		else
			return width;
	}

	public int getHeight() {
		if (image != null)
			return image.getHeight();
		else
			return height;
	}

	/**
	 * 	Sets image file name and the custom cache key from the "h" query parameter.
	 */
	public void setUrl(String url, Element e) {

		// get custom key
		int ind = url.indexOf('?');
		if (ind >= 0) {
			Hashtable vars = UrlUtils.parseQuery(url);
			if (vars != null) {
				cacheKey = (String) vars.get("h");
			}

			this.url = url.substring(0, ind);
		} else
			this.url = url;

		
		// setPersistent must be called before this for the flag to apply; only non-persistent
		// names are lowercased, e.g. /Img/A.PNG becomes /img/a.png.
		if (!isPersistent()) 
			this.url = this.url.toLowerCase();
		
		listener = e;
	}

	public void startLoading() {
		Log.log("startLoading: " + url);
		
		loading = true;
		if (loadFromCache()) { // try cache first
			loading = false;
			return;
		}

		if (isPersistent())
			MainMidlet.instance.canvas.historyNav.enqueue(url, "get", "", listener, MainMidlet.instance.canvas);
		else {
			setImageData(ResourceCache.get(url, (byte) 0), false);
			loading = false;
		}
	}
	
	private boolean loadFromCache() {

		// try memory cache
		for (int i = 0; i < memCacheKeys.size(); i++)
			if (((String) memCacheKeys.elementAt(i)).equals(url) && memCache.elementAt(i) != null) {
				Log.log("FOUND IN MEM-CACHE: " + url + " vim.size=" + memCache.size() + " index=" + i);
				image = (Image) memCache.elementAt(i);
				return true;
			}
		
		// try rms cache
		byte[] data = null;
		if (url != null && (data = store.get(url)) != null) {
			Log.log("FOUND IN RMS-CACHE: " + url);
			setImageData(data, false);
			return true;
		}

		return false;
	}

	public void setImageData(byte[] bb, boolean resize) {

		if (bb != null) {
			try {

				// Null data, a decode failure or running out of memory falls back to
				// PageCanvas.errorImage, which is never added to the memory cache.
				image = Image.createImage(bb, 0, bb.length);
				memCache.addElement(image);
				memCacheKeys.addElement(url);
			} catch (OutOfMemoryError e) {
				Log.log("createImage er=" + e.toString());			
				image = PageCanvas.errorImage;
			} catch (Exception ee) {
				Log.log("createImage bb.len=" + bb.length + " ex=" + ee.toString());
				ee.printStackTrace();				
				image = PageCanvas.errorImage;
			}

		} else {
			Log.log("Data is null for url: " + url);			
			image = PageCanvas.errorImage;
		}
	}

	public void clearImage() {
		image = null;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
}
