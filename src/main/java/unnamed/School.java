/*
 * Serializable school record. SchoolChooseDialog shows its name and reports both id and name when
 * its row is tapped.
 */
package unnamed;

import java.io.Serializable;

public class School implements Serializable {
    private String id;
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
