/*
 * Keeps a locally installed web resource bundle current. checkAndUpdate fetches the URL and
 * compares its version header with the stored version; if they differ or the stored folder lacks
 * index.html, it downloads a zip into a per-version folder. The zip's SHA-256 is checked against a
 * header and the archive unzipped in place. Only then are the folder and version saved to
 * preferences, which getPatchPath reads back, empty until an install succeeds.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalsalix.base.download.DownloadCallback;

import java.io.File;
import java.io.FileInputStream;

import okhttp3.Response;

/**
 * Downloads, verifies and installs the local resources for Web Patch.
 */
public class WebPatchManager {

    /**
     * Both keys are written only after a verified, successful unzip.
     */
    private static final String KEY_PATCH_RESOURCE_CODE = "WebPatchResourceCodeKey";
    private static final String KEY_PATCH_RESOURCE_PATH = "WebPatchResourcePathKey";

    public static void checkAndUpdate(Context context, String httpUrl) {
        Response response = HttpUtils.getResponse(httpUrl);
        if (response != null) {
            final String uts = response.header("IMEWebApp.uts");
            final String curUts = WebPatchManager.getPatchCode();
            if (needsUpdate(curUts, uts)) {
                // Download
                downloadPatch(context, response);
            }
        } else {
            Log.e("test", "webpath 获取失败");
        }
    }

    public static String getPatchPath() {
        return PreferenceUtils.getInstance()
                .getString(KEY_PATCH_RESOURCE_PATH, "");
    }

    private static void downloadPatch(Context context, Response response) {
        final String uts = response.header("IMEWebApp.uts");
        final String sha256 = response.header("IMEWebApp.sha256");
        final String downloadUrl = response.header("IMEWebApp.all");
        final String name = response.header("IMEWebApp.name");
        // For example, name "app" with uts "42" gives folder "app.42" and zip "42.zip".
        final String fileName = String.format("%s.%s", name, uts);
        final String savedFileName = String.format("%s.zip", uts);
        // Each name must be a single path element so header values cannot place files outside the
        // web folder; otherwise the update stops.
        if (!isSingleName(fileName) || !isSingleName(savedFileName)) {
            Log.e("test", "webpath name invalid");
            return;
        }
        final String targetDir = resolvePatchDir(context, fileName);
        if (targetDir != null) {
            // Install happens in the callback, so checkAndUpdate returns before it finishes; a
            // failed download changes no state.
            HttpUtils.downloadFile(downloadUrl, new File(targetDir, savedFileName).getPath(), new DownloadCallback() {
                @Override
                public void onFailed(String s) {

                }

                @Override
                public void onCompleted(File path) {
                    if (path != null) {
                        WebPatchManager.verifyAndUnzip(path, targetDir, sha256, uts);
                    }
                }

                @Override
                public void onProgress(String url, int progress) {
                    Log.e("test", progress + "  下载进度  webpath");
                }
            });
        }
    }

    private static void verifyAndUnzip(File path, String targetDir, String originSHA256, String uts) {
        String sha256 = CryptoUtils2.sha256Hex(path);
        // A mismatched or missing hash leaves preferences unchanged, so the next check still sees
        // a differing version.
        if (!sha256.equals(originSHA256)) {
            Log.e("test", "sha不一致  webpath");
            return;
        }

        try {
            if (ZipUtils.unzip(new FileInputStream(path), new File(targetDir))) {
                savePatchPath(targetDir);
                savePatchCode(uts);
                // Delete the file
                FileUtils2.deleteFile(path);
            } else {
                Log.e("test", "解压失败  webpath");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String resolvePatchDir(Context context, String fileName) {
        // For example, "app.42" becomes "web/app.42/"; external storage is used only when the
        // private directory is unavailable.
        final String targetPath = String.format("%s%s/", "web/", fileName);
        String targetDir = FileUtils2.getPrivateDir(context, targetPath);
        if (targetDir == null) {
            targetDir = FileUtils2.getExternalDir(context, targetPath);
            if (targetDir == null) {
                return null;
            }
        }

        return targetDir;
    }

    private static boolean isSingleName(String name) {
        // Rejects empty names, names with a path separator (getName would strip the leading part),
        // backslashes, and "." or "..".
        return !TextUtils.isEmpty(name)
                && name.equals(new File(name).getName())
                && name.indexOf('\\') < 0
                && !".".equals(name)
                && !"..".equals(name);
    }

    /**
     * True when the versions differ or the stored folder lacks index.html, so a damaged install is
     * redone even at the same version; stored "41" against header "42" gives true, and a missing
     * header also counts as different.
     */
    private static boolean needsUpdate(String curVersion, String nextVersion) {
        String curPath = getPatchPath();
        boolean isPathValid = true;
        if (TextUtils.isEmpty(curPath) || !new File(curPath, "index.html").exists()) {
            isPathValid = false;
        }
        return !curVersion.equals(nextVersion) || !isPathValid;
    }

    private static String getPatchCode() {
        return PreferenceUtils.getInstance()
                .getString(KEY_PATCH_RESOURCE_CODE, "");
    }

    private static void savePatchPath(String path) {
        PreferenceUtils.getInstance().putString(KEY_PATCH_RESOURCE_PATH, path);
    }

    private static void savePatchCode(String patchCode) {
        PreferenceUtils.getInstance().putString(KEY_PATCH_RESOURCE_CODE, patchCode);
    }
}
