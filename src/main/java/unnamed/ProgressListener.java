/*
 * Callback for request progress states and for the final CacheRecord result.
 */
package unnamed;

public interface ProgressListener {
    void onProgress(int state);
    void onResult(CacheRecord record);
}
