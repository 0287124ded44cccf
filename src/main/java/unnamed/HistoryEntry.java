/*
 * Holds a page's url, a time and an index through plain accessors; the index can only be set, never
 * read, here.
 */
package unnamed;

/**
 * A simple record holding a url, a point in time and an index.
 */

class HistoryEntry
{
  private String url;
  private long time;
  private int index;

  String getUrl()
  {
    return url;
  }

  void setUrl(String v)
  {
    url = v;
  }

  long getTime()
  {
    return time;
  }

  void setTime(long v)
  {
    time = v;
  }

  void setIndex(int v)
  {
    index = v;
  }
}
