package unnamed;

/**
 * Forgets deleted cache stores: a removed store name leaves the persistent CacheIndex too.
 */
public final class StoreRegistry {
    private static StoreRegistry instance;

    public static synchronized StoreRegistry getInstance() {
        if (instance == null)
            instance = new StoreRegistry();
        return instance;
    }

    public void remove(String storeName) {
        CacheIndex.getInstance().removeStore(storeName);
    }
}
