/*
 * Extracts a zip stream into a target directory and skips any entry whose canonical path falls
 * outside it. Each file entry is read fully into memory, then written through writeStreamToFile,
 * which ignores its own I/O errors. unzip returns true only when the entry loop finishes without
 * an IOException and the stream closes cleanly.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {

    private static void writeStreamToFile(ByteArrayOutputStream byteOutput, File file) {
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            byteOutput.writeTo(output);
            output.flush();
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is appended before the prefix test so that a sibling such as "/out2" is
        // not taken as inside "/out"; an entry like "../x" resolves outside and is rejected.
        return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    public static boolean unzip(InputStream inputStream, File targetDir) {
        boolean result = false;
        ZipInputStream zipIput = new ZipInputStream(new BufferedInputStream(inputStream));
        ZipEntry zipEntry;
        if (!targetDir.isDirectory()) targetDir.mkdirs();
        try {
            while ((zipEntry = zipIput.getNextEntry()) != null) {
                String entryName = zipEntry.getName();
                if (zipEntry.isDirectory()) {
                    File folder = new File(targetDir, entryName);
                    if (!isInsideDir(targetDir, folder)) continue;
                    folder.mkdirs();
                } else {
                    if (!isInsideDir(targetDir, new File(targetDir, entryName))) continue;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int length = 0;
                    while ((length = zipIput.read(buff)) != -1) {
                        output.write(buff, 0, length);
                    }
                    File file = new File(targetDir, entryName);
                    // Parent directories are created here for entries whose directory entries come
                    // later in the archive or are absent.
                    if (!file.getParentFile().isDirectory()) file.getParentFile().mkdirs();
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException ignored) {}
                    }
                    // An existing directory at the entry's path is not a file, so that entry's
                    // bytes are dropped.
                    if (file.isFile()) writeStreamToFile(output, file);
                }
            }
            // Reached only after the last entry; an IOException while reading jumps past this line
            // and leaves result false.
            result = true;
        } catch (IOException ignored) {

        } finally {
            if (zipIput != null)
                try {
                    zipIput.close();
                } catch (IOException e) {
                    // a failed close counts as a failed unzip
                    return false;
                }
        }
        return result;
    }
}
