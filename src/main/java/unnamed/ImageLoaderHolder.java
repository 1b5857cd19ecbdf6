/*
 * Holds one shared ImageLoader, built lazily from a fixed config with double-checked locking; the
 * volatile field keeps other threads from seeing a half-built loader.
 */
package unnamed;

public class ImageLoaderHolder {

    public static ImageLoaderConfig config = new ImageLoaderConfig.Builder()
            .setMemoryCacheSize(256*1024)
            .setDiskCacheSize(512*1024)
            .setThreadCount(10)
            .setTimeoutSeconds(0x3C)
            .build();

    public static volatile ImageLoader instance;

    public static ImageLoader getLoader() {
        if (instance == null) {
            synchronized (ImageLoaderHolder.class) {
                if (instance == null) {
                    instance = new ImageLoader(config);
                }
            }
        }
        return instance;
    }
}
