package unnamed;

/**
 * One persistent page-cache entry: the cache key of a group and the record store holding it.
 */
public final class CacheEntry {
    public String group;
    public String key;
    public String storeName;

    public CacheEntry(String group, String key, String storeName) {
        this.group = group;
        this.key = key;
        this.storeName = storeName;
    }
}
