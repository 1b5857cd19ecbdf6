// Stand-in for the renamed cloud upload manager's configuration (renamed into unnamed).
package unnamed;

public class ImageLoaderConfig {

    public final int threadCount;
    public final int timeoutSeconds;

    ImageLoaderConfig(Builder builder) {
        threadCount = builder.threadCount;
        timeoutSeconds = builder.timeoutSeconds;
    }

    public static class Builder {
        int threadCount = 3;
        int timeoutSeconds = 60;

        public Builder setMemoryCacheSize(int bytes) {
            return this;
        }

        public Builder setDiskCacheSize(int bytes) {
            return this;
        }

        public Builder setThreadCount(int count) {
            threadCount = count;
            return this;
        }

        public Builder setTimeoutSeconds(int seconds) {
            timeoutSeconds = seconds;
            return this;
        }

        public ImageLoaderConfig build() {
            return new ImageLoaderConfig(this);
        }
    }
}
