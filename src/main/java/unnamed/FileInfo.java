package unnamed;

import java.io.Serializable;

/**
 * A serializable file description; mimeType holds the file's MIME type.
 */
public class FileInfo implements Serializable
{
    public static String FILE_INFO_KEY = "fileinfo";
    public static String MIME_TEXT_PLAIN = "text/plain";

    public String name;
    public String path;
    public String extra;
    public String mimeType;
}
