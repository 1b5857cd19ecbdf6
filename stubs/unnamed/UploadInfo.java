// Stand-in for the renamed cloud upload manager's response info.
package unnamed;

public class UploadInfo {
    public int statusCode = -1;
    public String error;

    public boolean isOK() {
        return statusCode == 200;
    }
}
