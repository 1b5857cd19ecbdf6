/*
 * Reads the orientation tag from a file path or from JPEG bytes and converts it to degrees through
 * one shared mapping. Input that cannot be read gives 0.
 */
package com.dalsalix.messenger.utils;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The rotation a picture's EXIF orientation asks for, in degrees (0, 90, 180 or 270).
 */
public class ExifUtils {

    public static int getExifOrientation(String path) {
        try {
            return toDegrees(new ExifInterface(path));
        } catch (IOException e) {
            return 0;
        }
    }

    public static int getExifOrientation(byte[] jpeg) {
        try {
            return toDegrees(new ExifInterface(new ByteArrayInputStream(jpeg)));
        } catch (IOException e) {
            return 0;
        }
    }

    private static int toDegrees(ExifInterface exif) {
        // A missing tag reads as normal. The mirrored orientations also fall to the default and
        // give 0, so only pure rotations are reported.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
