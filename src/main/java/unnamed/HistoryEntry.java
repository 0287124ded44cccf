/*
 * Holds a name, a timestamp and an index through plain accessors; the index can only be set, never
 * read, here.
 */
package unnamed;

/**
 * A simple record holding a name, a point in time and an index.
 */

class HistoryEntry
{
  private String name;
  private long timestamp;
  private int index;

  String getName()
  {
    return name;
  }

  void setName(String v)
  {
    name = v;
  }

  long getTimestamp()
  {
    return timestamp;
  }

  void setTimestamp(long v)
  {
    timestamp = v;
  }

  void setIndex(int v)
  {
    index = v;
  }
}
