/*
 * Guesses the text encoding of a file, a path or a stream with the chardet nsDetector, reading
 * 1024-byte chunks. The path and file overloads funnel into the stream version, and the file
 * overload closes its stream. The result travels from the observer callback through the static
 * fields found and foundCharset, which are shared by every call.
 */
package com.dalsalix.messenger.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class CharsetDetectorUtils {
    private static final String NO_MATCH = "gb2312";
    /**
     * The observer in detectCharset writes found and foundCharset, and they are read after
     * DataEnd; found is reset to false before each return.
     */
    private static boolean found = false;
    private static String foundCharset;

    public static String detectCharset(String filePath) throws IOException {
        return detectCharset(new File(filePath));
    }

    public static String detectCharset(File file) throws IOException {
        // The FileInputStream opened here is closed once detection returns or fails.
        InputStream in = new FileInputStream(file);
        try {
            return detectCharset(in);
        } finally {
            in.close();
        }
    }

    public static String detectCharset(InputStream inputStream) throws IOException {
        if (inputStream != null) {
            nsDetector detector = new nsDetector();
            nsICharsetDetectionObserver observer = new nsICharsetDetectionObserver() {
                @Override
                public void Notify(final String charset) {
                    found = true;
                    foundCharset = charset;
                }
            };

            detector.Init(observer);

            BufferedInputStream bis = new BufferedInputStream(inputStream);
            byte[] buf = new byte[1024];
            int length = 0;
            boolean done = false;
            boolean isAscii = true;
            // A chunk goes to DoIt only once some chunk has shown non-ASCII bytes, and only until
            // DoIt reports done; after that the loop just drains the stream.
            while ((length = bis.read(buf, 0, buf.length)) != -1) {
                if (isAscii) {//如果仍然可能为ascii编码
                    isAscii = detector.isAscii(buf, length);
                }

                if (!isAscii) {//只有在可能不是ascii编码时才有必要继续检测下去
                    if (!done) {//如果检测过程没有完成
                        done = detector.DoIt(buf, length, false);
                    }
                }
            }
            detector.DataEnd();
            // The result is "ascii" only if every chunk passed isAscii. An empty stream never
            // enters the loop, so it also returns "ascii".
            if (isAscii) {
                found = false;
                return "ascii";
            }

            if (!found) {
                // When the observer never fired, the detector's first probable charset is used.
                String prob[] = detector.getProbableCharsets();
                foundCharset = prob[0];
            }
            // Resetting found lets the next call start fresh; foundCharset is simply overwritten
            // next time.
            found = false;
            return foundCharset;
        }
        return NO_MATCH;//输入流为空时，返回未匹配值
    }
}
