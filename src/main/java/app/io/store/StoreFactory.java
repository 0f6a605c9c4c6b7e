package app.io.store;

/**
 * Creates data sources on the store
 */
public final class StoreFactory {

    /**
     * Get data source for the store at specified path
     * @param path full path of the store
     * @param writable <b>true</b> to read and write, <b>false</b> to read only
     * @return store data source
     */
    public static SeekableSource create(String path, boolean writable) {
        // Nothing is opened or checked here, so a bad path fails only on first use.
        return new SeekableSource(path, writable);
    }
}
