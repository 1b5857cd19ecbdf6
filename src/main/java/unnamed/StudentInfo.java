/*
 * Serializable student record that StudentListLoader fills one field at a time from a JSON object;
 * each getter returns its stored value unchanged.
 */
package unnamed;

import java.io.Serializable;

/**
 * gender is write-only here.
 */
public class StudentInfo implements Serializable {
    private  String idNo;

    /**
     * Filled with optString, so it holds an empty string, not null, when the key is missing.
     */
    private  String sid;

    private  String schoolName;

    /**
     * Filled with optInt, so it is 0 when the JSON lacks relation.
     */
    private  int relation;

    private  String studentName;

    private  int gender;

    private  String className;

    /**
     * Returns idNo, under a getter name that differs from its setter setIdNo.
     */
    public String getIdCard() {
        return idNo;
    }
    public void setIdNo(String idNo) {
        this.idNo = idNo;
    }
    public String getSid(){
        return sid;
    }
    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSchoolName() {
        return schoolName;
    }
    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public int getRelation() {
        return relation;
    }
    public void setRelation(int relation) {
        this.relation = relation;
    }

    public String getStudentName(){
        return studentName;
    }
    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getClassName() {
        return className;
    }
    public void setClassName(String className) {
        this.className = className;
    }
}
