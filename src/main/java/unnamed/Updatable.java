package unnamed;

public interface Updatable {

	// update element if necessary and return true if so
	public boolean update(long now);
	public void reset();
	public boolean isExpired();
	public boolean isUpdated();
	public boolean isEnabled();
	public long getInterval();
	public long getLastUpdate();
}
