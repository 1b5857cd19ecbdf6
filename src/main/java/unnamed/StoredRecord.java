/*
 * Serializable record of a name, content, time and count, with no logic.
 */
package unnamed;

import java.io.Serializable;

public class StoredRecord implements Serializable{

    public String name;
    public String content;
    public long time;
    public int count;
}
