/*
 * A single background thread fetches HTTP resources one request at a time. enqueue() appends a
 * Request and wakes the worker, run() drains the queue in order and calls fetch() for each, and
 * fetch() reports progress and a CacheRecord to that request's listener. Before each connection
 * the URL goes through text filtering, the per-host port table and the rewrite rules, which the
 * constructor reads once from application properties. The queue, the current connection and the
 * cancelled flag are shared between the caller's thread and the worker, so cancel() can close the
 * live connection from outside. Redirects are followed in a loop, and a redirect target that
 * FileStore already holds is delivered without downloading.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * The thread which takes care of fetching contents from remote servers, using HTTP. Just instantiate it and tell it what to load
 * using enqueue(), passing a LoadListener object along. A tag can optionally be passed along too, making it possible to
 * distinguish between multiple loads.
 */

public class HttpLoader extends Thread
{
  /**
   * Set by cancel() and reset at the start of every fetch(), so a cancel only affects the load in
   * progress.
   */
  boolean cancelled = false;
  boolean running = true;
  /**
   * True only while run() blocks in wait(), so wakeWorker() calls notify() only when the worker is
   * actually sleeping.
   */
  boolean waiting = false;
  /**
   * Static, so it is shared by every loader; run() sets it while draining the queue, and enqueue()
   * skips waking the worker while it is set.
   */
  public static boolean busy = false;

  Vector queue = null;

  /**
   * Holds the connection of the request in progress so that cancel(), called on another thread,
   * can close it.
   */
  HttpConnection connection;

  private Hashtable ports = null; // Host-port mappings.

  public Hashtable rewriteRules = new Hashtable(); // String - String mappings.

  /**
   * Both tables are filled before start(), so the worker thread never sees them half built.
   */
  HttpLoader ()
  {
    this.loadPorts();
    this.loadRewriteRules();
    queue = new Vector(2);
    running = true;
    this.start();
  }

  /**
   * Puts a loading request on the queue.
   */

  public synchronized void enqueue (String url, String method, String params, Object tag, ProgressListener listener)
  {
    Request request = new Request();

    request.url = url;
    request.method = method;
    request.params = params;
    request.tag = tag;
    request.listener = listener;

    queue.addElement(request);

    // While busy is set, the worker is already inside its drain loop and will pick up the new
    // request without being woken.
    if (! busy)
    {
      wakeWorker();
    }
  }

  synchronized void wakeWorker ()
  {
    if (waiting)
    {
      this.notify();
    }
    // busy is set even when nobody was waiting, so further enqueues before the worker runs do not
    // try to wake it again.
    busy = true;
  }

  public synchronized void halt ()
  {
    // Clearing running and then notifying lets a waiting worker leave wait(), skip the current
    // pass and end the thread.
    running = false;
    this.notify();
  }

  /*
   * Clears the queue and interrupts current loading process.
   */

  public synchronized void cancel ()
  {
    try
    {
      // Closing the live connection makes a blocked open, response or read call in fetch() fail
      // with an IOException, which aborts the transfer.
      if (null != connection)
      {
        connection.close();
      }
    } catch (IOException io) {}
    cancelled = true;
    queue.removeAllElements();
  }

  /**
   * Implementation of Runnable. Sits and waits for requests to fetch.
   */

  public void run ()
  {
    while (running)
    {
      // The worker sleeps only when the queue is empty, checked under the monitor so that an
      // enqueue() or halt() cannot slip in before wait(); an InterruptedException is ignored because
      // the outer loop rechecks both running and the queue.
      synchronized(this)
      {
        if (running && queue.size() == 0)
        {
          try { waiting = true; this.wait(); waiting = false; }
          catch (InterruptedException ie) {}
        }
      }
      if (!running)
      {
        // continue goes back to the while test, which now fails and ends the thread.
        continue;
      }
      busy = true;
      while (queue.size() > 0)
      {
        Request request = null;
        LoadException exception = null;

        synchronized (this)
        {
          // The head is taken under the monitor so that it cannot interleave with enqueue() or
          // cancel(), which are synchronized on the same object; a cancel() since the size check
          // has emptied the queue.
          if (queue.size() == 0)
          {
            break;
          }
          request = (Request)queue.elementAt(0);
          queue.removeElementAt(0);
        }
        try
        {
          this.fetch(request);
        }
        catch (LoadException le)
        {
          exception = le;
        }
        if (null != exception)
        {
          // A LoadException (raised only for an OutOfMemoryError in fetch) is just printed; that
          // request's listener gets no result, and the loop moves on to the next request.
          exception.printStackTrace();
        }
        yield();
      }
      busy = false;
    }
  }

  /*
   * Fills the Hashtable of host - port pairs.
   */

  private void loadPorts ()
  {
    String propval = com.sellalin.ppb.m2.MainMidlet.instance.
      getAppProperty("Http-Ports");

    if (propval != null)
    {
      // If the property is missing, ports stays null and applyPort() leaves every URL unchanged.
      ports = UrlUtils.parseParams(propval, '.', ',', ':' );
    }
  }

  private void loadRewriteRules ()
  {
    String propval = com.sellalin.ppb.m2.MainMidlet.instance.
      getAppProperty("Rewrite-Rules");

    if (propval != null)
    {
      // If the property is missing, the empty table stays in place and applyRewriteRules() finds
      // no key.
      rewriteRules = UrlUtils.parseParams(propval, '.', ',', ':' );
    }
  }

  /**
   * Checks for a port number for the host in the URL.
   *
   * @param oldUrl The url to check and possibly append the port no. to.
   * @return The new URL or the old if no port found.
   */

  String applyPort (String oldUrl)
  {
    if (ports != null)
    {
      int slash1 = oldUrl.indexOf("//");
      int slash2 = oldUrl.indexOf('/', slash1+2);

      if (slash2 < 0)
      {
        slash2 = oldUrl.length();
      }
      String host = oldUrl.substring(slash1+2, slash2);
      String port = (String)ports.get(host);

      if (port != null)
      {
        oldUrl = oldUrl.substring(0, slash2) + ':' + port + oldUrl.substring(slash2);
      }
    }
    return oldUrl;
  }

  /**
   * Checks the URL for a string to be replaced for redirection purposes.
   *
   * @param oldUrl The url to check.
   * @return The rewritten URL or the old if no change to perform.
   */

  String applyRewriteRules (String oldUrl)
  {
    int index = -1;
    Enumeration keys = this.rewriteRules.keys();
    String key = null;
    String origen = null;

    // The search stops at the first key whose filtered form occurs in the URL. Keys are visited in
    // Hashtable enumeration order, which is unspecified, so the winner among overlapping keys is
    // not fixed.
    while ((index < 0) && keys.hasMoreElements())
    {
      key = (String)keys.nextElement();
      origen = TextFilter.filterText(key);
      index = oldUrl.indexOf(origen);
    }

    if (index >= 0)
    {
      String destino = (String)rewriteRules.get(key);

      destino = TextFilter.filterText(destino);
      // Only the first occurrence is replaced. For example, the rule "old" to "new" turns
      // "a/old/b" into "a/new/b".
      String newUrl = oldUrl.substring(0, index) + destino;

      newUrl += oldUrl.substring(index + origen.length());
      return newUrl;
    }
    else
    {
      return oldUrl;
    }
  }

  /**
   * Performs a single request and hands the result to the request's listener.
   */

  void fetch (Request request) throws LoadException
  {
    DataOutputStream os = null;
    DataInputStream is = null;
    CacheRecord record = new CacheRecord();
    String contentEncoding = null;

    String url = request.url;

    int redirectloop = 0;
    // Clears any cancel left over from an earlier request.
    cancelled = false;

    try
    {
      // Each pass opens one connection. A redirect sets url and continues; every other outcome
      // breaks, returns or throws.
      while (true)
      {
        // Every pass re-applies filtering, the port table and the rewrite rules to the current
        // url, including a redirect target.
        url = this.applyRewriteRules(this.applyPort(TextFilter.filterText(url)));

          // Get request.

        if ( (request.method.toLowerCase().equals("get")) && (request.params.length() > 0) )
        {
          // For GET, non-empty params become the query string. It is joined with "&" if a "?"
          // appears after position 0, otherwise with "?". For example, "srv/p?x=1" plus "y=2"
          // gives "srv/p?x=1&y=2".
          String prefix = null;

          if (url.indexOf("?") > 0)
          {
            prefix = url + "&";
          }
          else {
            prefix = url + "?";
          }

          url = prefix + request.params;
        }

        try
        {
          // The third argument asks for timeout exceptions; a timeout then arrives as an
          // InterruptedIOException and is reported as STATUS_CANCELLED.
          connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
        }
        catch (IOException io)
        {
          if (io.getMessage() != null && io.getMessage().toLowerCase().indexOf("dns") >= 0)
          {
            // The open is retried once when the message mentions DNS, and a note is added to
            // record.message; if the retry fails, its IOException reaches the outer handlers.
            record.message += "Caught DNS Error. Retrying...\n";
            connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
          }
          else
          {
            throw io;
          }
        }

        if (request.method.toLowerCase().equals("post"))
        {
          // For POST, request.params is the form-encoded body written below, and Content-Length is
          // taken from its length.
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
          connection.setRequestProperty("Content-Length", Integer.toString(request.params.length()));
        } else if (request.method.toLowerCase().equals("get")) {
          connection.setRequestMethod("GET");
        }

        connection = this.setHeaders(connection);
        request.listener.onProgress(CacheRecord.STATE_CONNECTED);

        if (request.method.toLowerCase().equals("post"))
        {
          os = ((OutputConnection)connection).openDataOutputStream();
          os.write((request.params.getBytes()));

          os.close();
          // os is nulled so that the finally block does not close it a second time.
          os=null;
        }
        

        request.listener.onProgress(CacheRecord.STATE_SENT);
        if ((connection != null) && !(this.cancelled))
        {
          synchronized(connection)
          {
            // record.responseCode holds the HTTP status code here, not a byte count, until the body is
            // read.
            record.responseCode = connection.getResponseCode();
          }
          boolean redirect = this.isRedirect(record.responseCode);
          if (redirect)
          {
            // The Location header replaces url and also request.url, so the final record's key is
            // the last URL that was requested.
            url = connection.getHeaderField("Location");
            if (url != null && url.length() > 0)
            {
              request.url = url;
              request.listener.onProgress(CacheRecord.STATE_REDIRECTED);
              // If FileStore already holds data for the redirect target, the record is completed
              // as a 200 response that is already stored (timestamp 0) and handed over at once.
              // The return skips the closing callbacks at the end of the method, although finally
              // still runs.
              byte[] data = FileStore.load(url);
              if (data != null)
              {
                record.responseCode = 200;
                record.maxAge = 0;
                record.data = data;
                record.payload = request.tag;
                record.key = request.url;
                request.listener.onProgress(CacheRecord.STATE_DONE);
                request.listener.onResult(record);
                if (null != connection)
                {
                  connection.close();
                }
                return;
              }
            }
            else
            {
              // A missing or empty Location is treated as a normal 200 response, so this
              // connection's body is read.
              record.responseCode = 200;
              redirect = false;
            }
          }

          // After five redirects in a row the last one is reported as an HTTP error below.
          if (redirect && ++redirectloop <= 5)
          {
            // The next pass opens a new connection, so this one is closed first.
            connection.close();
            continue;
          }
        } else {
          // If the request was cancelled before the response, the record is marked cancelled, no
          // response code is read and the loop ends.
          record.message += "\nRequest URL:\n"+ request.url + "\n" + "\nError message:\nConnection cancelled by user.";
          record.status = CacheRecord.STATUS_CANCELLED;
          break;
        }

        // HTTP error.

        if (record.status != -1 || (record.responseCode != 200 && record.responseCode != 0))
        {
          // A status other than 200 or 0 ends the loop here. record.status becomes STATUS_HTTP_ERROR
          // and record.message is replaced by the URL and code, for example "...\nResponse code: 404".
          record.status = CacheRecord.STATUS_HTTP_ERROR;
          record.message = request.url + "\n" + "Response code: " + record.responseCode;
          break;
        }

        // ContentConnection.getLength() returns -1 when the length is unknown, which selects the
        // chunked read below.
        int length = (int)((ContentConnection)connection).getLength();

        is = ((InputConnection)connection).openDataInputStream();
        byte bin[] = null;

        if (length > 0)
        {
          // With a known positive length, exactly that many bytes are read; readFully throws an
          // EOFException if the stream ends early.
          bin = new byte[length];
          is.readFully(bin);
        }

        else
        {
          // Without a length, the body is copied in 1500-byte chunks until end of stream; an empty
          // body leaves bin null.
          byte temp[] = new byte[1500];
          int read = 0;
          ByteArrayOutputStream o = new ByteArrayOutputStream();

          while ( (read = is.read(temp)) != -1)
          {
            o.write(temp, 0, read);
          }
          if (o.size() != 0)
          {
            bin = o.toByteArray();
          }
          o.close();
        }

        record.data = bin;

        // A status of 0 with no data means nothing usable came back, so the record is marked
        // failed.
        if (record.responseCode == 0 && record.data == null)
        {
          record.message += "\nRequest URL:\n" + request.url + "\n" + "\nError message:\nCannot open data connection.";
          record.status = CacheRecord.STATUS_FAILED;
        }

        String cacheControl = connection.getHeaderField("Cache-Control");
        if(cacheControl != null) {
          // For "max-age=300", the table maps max-age to "300". If max-age is absent,
          // parseInt(null) throws NumberFormatException and the timestamp becomes 0. If there is
          // no table, timestamp is left as it was.
          Hashtable params = UrlUtils.parseParams(cacheControl, '.', ',', '=');
          if (params != null) {
            String maxAge = (String) params.get("max-age");
            try {
              // max-age is given in seconds.
              record.maxAge = Integer.parseInt(maxAge);
              // Seconds are converted to milliseconds, so 300 becomes 300000.
              record.maxAge *= 1000L;
            } catch (NumberFormatException e) {
              record.maxAge = 0L;
            }
          }
        }

        is.close();
        is = null;
        break;
      }
    }
    catch (InterruptedIOException iioe)
    {
      // Timeouts and interrupted transfers are always reported as STATUS_CANCELLED, whether or not
      // cancel() was called.
      record.message += "\nRequest URL:\n" + request.url + "\n" +
        "\nError message:\n" + iioe.getMessage();

      iioe.printStackTrace();
      record.status = CacheRecord.STATUS_CANCELLED;
    }
    catch (IOException ioe)
    {
      record.message += "\nRequest URL:\n" + request.url + "\n" +
        "\nError message:\n" + ioe.getMessage();
      ioe.printStackTrace();
      // An IOException caused by cancel() closing the connection counts as a cancel rather than a
      // failure.
      if(cancelled)
      {
        record.status = CacheRecord.STATUS_CANCELLED;
      }
      else {
		record.status = CacheRecord.STATUS_FAILED;
	  }
    }
    catch (IllegalArgumentException iae)
    {
      record.message += "\nRequest URL:\n" + request.url + "\n" +
        "\nError message:\n" + iae.getMessage();
      record.status = CacheRecord.STATUS_FAILED;
    }
    catch (SecurityException s)
    {
      record.message += "\nRequest URL:\n" + request.url + "\n" + "\nError message:\n" + s.getMessage();
      // Thrown when the platform refuses network access, so the record is marked STATUS_DENIED.
      record.status = CacheRecord.STATUS_DENIED;
    }
    catch (Exception e)
    {
      record.message += "\nRequest URL:\n" + request.url + "\n" + "\nError message:\n" + e.getMessage();
      e.printStackTrace();
      record.status = CacheRecord.STATUS_FAILED;
    }
    catch (OutOfMemoryError e)
    {
      // Out of memory is not reported to the listener; it surfaces only as the LoadException that
      // run() prints.
      throw new LoadException(e.getMessage());
    }
    finally
    {
      try
      {
        // Whatever is still open is closed on every path, including the early return after a
        // FileStore hit.
        if (os != null)
        {
          os.close();
        }
        if (is != null)
        {
          is.close();
        }
        if (null != connection)
        {
          connection.close();
        }
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    // Every path except the FileStore shortcut and out of memory ends here: first the DONE
    // progress, then the result carrying the tag and final URL.
    request.listener.onProgress(CacheRecord.STATE_DONE);
    record.payload = request.tag;
    record.key = request.url; 
    request.listener.onResult(record);
  }

  /**
   * Assigns headers to the connection.
   */

  private HttpConnection setHeaders (HttpConnection connection) throws IOException
  {
    // Asks for any content type, sends the version setting in User-Agent, asks for keep-alive and
    // no-transform, and adds Accept-Language only when the platform reports a locale.
    connection.setRequestProperty("Accept", "*/*");
    connection.setRequestProperty("User-Agent", "uMoBo_java " + com.sellalin.ppb.m2.MainMidlet.instance.readSetting("version"));
    connection.setRequestProperty("Connection", "keep-alive");
    connection.setRequestProperty("Cache-Control", "no-transform");
    
    String locale = System.getProperty("microedition.locale");
    if(null != locale)
    {   
      connection.setRequestProperty("Accept-Language", locale);
    }
    
    return connection;
  }

  /**
   * Checks whether the response code is a redirect.
   */

  private boolean isRedirect (int code)
  {
    // Treats status codes 300, 301, 302, 303 and 307 as redirects to follow through Location.
    return ((code == javax.microedition.io.HttpConnection.HTTP_MOVED_TEMP) ||
            (code == javax.microedition.io.HttpConnection.HTTP_MOVED_PERM) ||
            (code == javax.microedition.io.HttpConnection.HTTP_MULT_CHOICE) ||
            (code == javax.microedition.io.HttpConnection.HTTP_SEE_OTHER) ||
            (code == javax.microedition.io.HttpConnection.HTTP_TEMP_REDIRECT) );

  }
}
