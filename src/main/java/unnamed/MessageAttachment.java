/*
 * Serializable holder for an attachment's bytes, name, URL, MIME type, size and timestamp, exposed
 * through a few accessors. getData returns the stored array itself, not a copy.
 */
package unnamed;

import java.io.Serializable;

public class MessageAttachment implements Serializable
{
    private byte[] data;
    private String name;
    private String url;
    private String mimeType;
    private int size;
    private long timeMillis;

    public void setTimeMillis(long time)
    {
        timeMillis = time;
    }

    public String getName()
    {
        return name;
    }

    public byte[] getData()
    {
        return data;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public void setMimeType(String mimeType)
    {
        this.mimeType = mimeType;
    }

    public String getUrl()
    {
        return url;
    }

    public void setSize(int size)
    {
        this.size = size;
    }
}
