// Stand-in for the renamed cloud upload manager's upload options.
package unnamed;

import java.util.Map;

public class UploadRequest {
    public final Map<String, String> params;
    public final String mimeType;
    public final boolean checkCrc;
    public final ProgressCallback progress;

    public UploadRequest(Map<String, String> params, String mimeType, boolean checkCrc, ProgressCallback progress, Object cancellation) {
        this.params = params;
        this.mimeType = mimeType;
        this.checkCrc = checkCrc;
        this.progress = progress;
    }
}
