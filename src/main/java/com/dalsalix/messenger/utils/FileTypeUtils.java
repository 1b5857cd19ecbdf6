package com.dalsalix.messenger.utils;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * The MIME type of a file from the extension of its name, or any type when it is not known.
 */
public class FileTypeUtils {

    public static String getFileFormatByFileName(String fileName) {
        String type = null;
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            // Locale.US keeps the lowercasing the same on every device locale, so "PNG" matches
            // "png".
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type == null ? "*/*" : type;
    }

    public static String getMIMEType(File file) {
        // Only the name is looked at; the content is never read.
        return getFileFormatByFileName(file.getName());
    }
}
