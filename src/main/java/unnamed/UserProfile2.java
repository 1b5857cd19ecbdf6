/*
 * Serializable user profile holding an id, a name, an identity number, and lists of School and
 * ClassInfo, the types the choose dialogs build their rows from.
 */
package unnamed;

import java.io.Serializable;
import java.util.List;

public class UserProfile2 implements Serializable {

    private String id;
    private String name;
    private String idNo;
    /**
     * Both lists are stored and returned by reference.
     */
    private List<School> schools;
    private List<ClassInfo> classes;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Reads the idNo field, which setIdNo writes, even though the getter and setter names differ.
     */
    public String getIdCard() {
        return idNo;
    }

    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }

    public List<School> getSchools() {
        return schools;
    }

    public void setSchools(List<School> schools) {
        this.schools = schools;
    }

    public List<ClassInfo> getClasses() {
        return classes;
    }

    public void setClasses(List<ClassInfo> classes) {
        this.classes = classes;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
