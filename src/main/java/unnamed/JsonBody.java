/*
 * Serializable base for JSON-backed models; the default toJson returns null, so subclasses such as
 * AccountInfo2 override it.
 */
package unnamed;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class JsonBody<T> implements Serializable
{
    public JSONObject toJson()
    {
        return null;
    }
}
