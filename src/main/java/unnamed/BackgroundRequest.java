package unnamed;

import com.sellalin.ppb.m2.MainMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Reads a source on its own thread and hands itself to the callback when done. A resource path
 * is the packed content file: it is loaded into ResourceCache and the data is the pack's
 * index.xml. An http:// url, with the JAD's ports and rewrite rules applied as HttpLoader does,
 * is downloaded and the data is the body. status is 1 when the data
 * was read, 0 when it failed.
 */
public class BackgroundRequest extends Thread {

	public static Vector methodQueue;
	public static Vector listenerQueue;
	public static Vector urlQueue;
	public static Vector dataQueue;
	public static Vector pendingRequests = new Vector();
	public static Vector completedRequests = new Vector();

	private String url;
	private ParseCallback callback;
	private String midletClass;
	private byte[] data = null;

	public int status = 0;
	public int readBytes = 0;
	public int totalBytes = 0;

	public BackgroundRequest(String url, String postData, ParseCallback callback) {
		this(url, postData, callback, null);
	}

	public BackgroundRequest(String url, String postData, ParseCallback callback, String midletClass) {
		this.url = url;
		this.callback = callback;
		this.midletClass = midletClass;
	}

	public byte[] getData() {
		return data;
	}

	public String getUrl() {
		return url;
	}

	public int getProgress() {
		if (totalBytes <= 0)
			return 0;
		return readBytes * 100 / totalBytes;
	}

	public void run() {
		pendingRequests.addElement(this);
		try {
			if (url.startsWith("http://")) {
				HttpLoader http = MainMidlet.instance.canvas.historyNav;
				HttpConnection c = (HttpConnection) Connector.open(http.applyRewriteRules(http.applyPort(TextFilter.filterText(url))));
				try {
					totalBytes = (int) c.getLength();
					data = read(c.openInputStream());
				} finally {
					c.close();
				}
			} else {
				InputStream in = midletClass != null ? Class.forName(midletClass).getResourceAsStream(url)
						: MainMidlet.loadResource(url);
				totalBytes = in.available();
				new ResourceCache((byte) 0).load(read(in));
				data = ResourceCache.get("index.xml", (byte) 0);
			}
			status = 1;
		} catch (Exception e) {
			Log.log("request " + url + " ex=" + e.toString());
		} catch (LoadException e) {
			Log.log("request " + url + " ex=" + e.toString());
		}
		pendingRequests.removeElement(this);
		completedRequests.addElement(this);
		callback.handle(this);
	}

	private byte[] read(InputStream in) throws IOException {
		ExposedByteBuffer out = new ExposedByteBuffer(totalBytes > 0 ? totalBytes : 1024);
		byte[] buf = new byte[1024];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				readBytes += n;
			}
		} finally {
			in.close();
		}
		if (readBytes > totalBytes)
			totalBytes = readBytes;
		return out.toByteArray();
	}
}
