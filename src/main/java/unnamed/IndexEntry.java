package unnamed;

/**
 * FileStore's index entry: when the cached content expires and the record that holds it.
 */
class IndexEntry {

	long expires;
	int recordId;

	IndexEntry(long expires, int recordId) {
		this.expires = expires;
		this.recordId = recordId;
	}
}
