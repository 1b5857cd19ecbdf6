/*
 * Serializable holder for one child's record: name, school, class, a numeric relation code with
 * its display text, a status value and a contact phone, all behind plain getters and setters.
 */
package unnamed;

import java.io.Serializable;

public class ChildInfo implements Serializable{

    private String childName;
    private String childSchool;
    private String childClass;
    /**
     * Numeric relation code. The Relation enum below pairs codes 1 to 3 with labels, but nothing
     * here converts between the two.
     */
    private int relation;
    private String relationText;
    private int status;
    private String contactPhone;


    public enum Relation {
        FATHER(1, "爸爸"),
        MOTHER(2, "妈妈"),
        OTHER(3, "其他");

        private String label;

        public String getLabel() {
            return label;
        }

        /**
         * nodeId is accepted but not stored, so each constant keeps only its label. ordinal() is
         * its only number, which is 0 for FATHER rather than the 1 passed here.
         */
        Relation(int nodeId, String label) {
            this.label = label;
        }
    }


    public String getChildName() {
        return childName;
    }

    public void setChildName(String childName) {
        this.childName = childName;
    }

    public String getChildSchool() {
        return childSchool;
    }

    public void setChildSchool(String childSchool) {
        this.childSchool = childSchool;
    }

    public String getChildClass() {
        return childClass;
    }

    public void setChildClass(String childClass) {
        this.childClass = childClass;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public String getRelationText() {
        return relationText;
    }

    public void setRelationText(String relationText) {
        this.relationText = relationText;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(String contactPhone) {
        this.contactPhone = contactPhone;
    }
}
