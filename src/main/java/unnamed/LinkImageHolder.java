/*
 * Holds up to three image URLs for one element, plus the ImageLoader objects that fetch them.
 * setSources only records the URLs, the listener and the cache flag. loadImages then creates or
 * reuses the loaders and starts them, the getters return their images, and release clears and
 * drops the loaders. loadImages calls startsWith on the primary and secondary URLs, so both must
 * be set non-null first; the tertiary URL is optional.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class LinkImageHolder {
    private int width = 0;
    private int height = 0;

    private ImageLoader primaryLoader = null;
    private ImageLoader secondaryLoader = null;
    private ImageLoader tertiaryLoader = null;

    private Element listener = null;
    protected String primaryUrl = null;
    protected String secondaryUrl = null;
    protected String tertiaryUrl = null;
    protected boolean cacheEnabled = false;

    public LinkImageHolder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * true selects the primary loader and false the secondary. The result is null if that loader
     * does not exist yet (before loadImages or after release); there is no fallback to the other
     * loader.
     */
    public Image getImage(boolean preferPrimary) {
        if (preferPrimary && primaryLoader != null) {
            return primaryLoader.getImage();
        } else if (!preferPrimary && secondaryLoader != null) {
            return secondaryLoader.getImage();
        } else {
            return null;
        }
    }

    public Image getTertiaryImage() {
        if (tertiaryLoader != null) return tertiaryLoader.getImage();
        return null;
    }

    public ImageLoader getLoader(boolean preferPrimary) {
        if (preferPrimary && primaryLoader != null) {
            return primaryLoader;
        } else if (!preferPrimary && secondaryLoader != null) {
            return secondaryLoader;
        } else {
            return null;
        }
    }

    public ImageLoader getTertiaryLoader() {
        if (tertiaryLoader != null) return tertiaryLoader;
        return null;
    }

    public void setSources(String primaryUrl, String secondaryUrl, String tertiaryUrl,
                           Element listener, boolean cache) {
        this.listener = listener;
        this.primaryUrl = primaryUrl;
        this.secondaryUrl = secondaryUrl;
        this.tertiaryUrl = tertiaryUrl;
        this.cacheEnabled = cache;
    }

    /**
     * Loads the actual images. "local://" sources are loaded without caching.
     */
    void loadImages() {
        Log.log("LinkImage start load");

        String pUrl = primaryUrl;
        // Loaders are created lazily with the holder's width and height and are reused by later
        // loadImages calls.
        if (primaryLoader == null) {
            primaryLoader = new ImageLoader(width, height);
        }
        if (pUrl.startsWith("local://")) {
            pUrl = pUrl.substring(8);
            primaryLoader.setPersistent(false);
        } else {
            primaryLoader.setPersistent(cacheEnabled);
        }
        primaryLoader.setUrl(pUrl, listener);
        // The stored URL is replaced with the loader's url field after setUrl.
        primaryUrl = primaryLoader.url;
        primaryLoader.startLoading();

        pUrl = secondaryUrl;
        if (secondaryLoader == null) {
            secondaryLoader = new ImageLoader(width, height);
        }
        if (pUrl.startsWith("local://")) {
            pUrl = pUrl.substring(8);
            secondaryLoader.setPersistent(false);
        } else {
            secondaryLoader.setPersistent(cacheEnabled);
        }
        secondaryLoader.setUrl(pUrl, listener);
        secondaryUrl = secondaryLoader.url;
        secondaryLoader.startLoading();

        pUrl = tertiaryUrl;
        // The tertiary image is loaded only when its URL is non-null and non-empty.
        if (pUrl != null && pUrl.length() > 0) {
            if (tertiaryLoader == null) {
                tertiaryLoader = new ImageLoader(width, height);
            }
            if (pUrl.startsWith("local://")) {
                pUrl = pUrl.substring(8);
                tertiaryLoader.setPersistent(false);
            } else {
                tertiaryLoader.setPersistent(cacheEnabled);
            }
            tertiaryLoader.setUrl(pUrl, listener);
            tertiaryUrl = tertiaryLoader.url;
            tertiaryLoader.startLoading();
        }   
    }

    /**
     * After release the getters return null, and the next loadImages builds fresh loaders.
     */
    public void release() {
        if (primaryLoader != null) {
            primaryLoader.clearImage();
        }
        if (secondaryLoader != null) {
            secondaryLoader.clearImage();
        }
        if (tertiaryLoader != null) {
            tertiaryLoader.clearImage();
        }
        primaryLoader = null;
        secondaryLoader = null;
        tertiaryLoader = null;
    }
}
