// Stand-in for the image-loader library's display options (renamed into unnamed; no published artifact has these names).
package unnamed;

public class DisplayOptions {

    public final int loadingRes;
    public final int failRes;
    public final int emptyRes;
    public final int width;
    public final int height;

    DisplayOptions(Builder builder) {
        loadingRes = builder.loadingRes;
        failRes = builder.failRes;
        emptyRes = builder.emptyRes;
        width = builder.width;
        height = builder.height;
    }

    public static class Builder {
        int loadingRes;
        int failRes;
        int emptyRes;
        int width;
        int height;

        public Builder showImageOnLoading(int res) {
            loadingRes = res;
            return this;
        }

        public Builder showImageOnFail(int res) {
            failRes = res;
            return this;
        }

        public Builder showImageForEmptyUri(int res) {
            emptyRes = res;
            return this;
        }

        /**
         * The largest size the picture is decoded at; 0 keeps its own size.
         */
        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public DisplayOptions build() {
            return new DisplayOptions(this);
        }
    }
}
