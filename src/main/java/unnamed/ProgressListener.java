package unnamed;

public interface ProgressListener {
    void onProgress(int percentComplete);
    void onResult(CacheRecord record);
}
