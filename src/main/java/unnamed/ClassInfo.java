package unnamed;

import java.io.Serializable;

/**
 * ClassChooseDialog shows grade as the row text, but reports classId and className when a row is
 * picked.
 */
public class ClassInfo implements Serializable {
    private String classId;
    private String className;
    private String grade;

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }
}
