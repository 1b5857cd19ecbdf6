/*
 * Holds one student entry parsed from an object in the server's students array, and the pager
 * reads its text fields for display. A key that is missing leaves its field null. For schoolCode,
 * schoolName, className, gradeName and role, an empty string also leaves the field null, while
 * alias, studentId and imeRegCode take the value as it is, including an empty one.
 */
package com.dalsalix.messenger.ui.stu;

import android.text.TextUtils;

import org.json.JSONObject;

public class StudentInfo {

    public String schoolName;
    public String className;
    public String gradeName;
    public String alias;
    public String studentId;
    public String role;
    public String imeRegCode;
    public String schoolCode;

    public StudentInfo(JSONObject json) {
        if (json.has("school_code")) {
            String value = json.optString("school_code");
            if (!TextUtils.isEmpty(value)) {
                this.schoolCode = value;
            }
        }
        if (json.has("school_name")) {
            String value = json.optString("school_name");
            if (!TextUtils.isEmpty(value)) {
                this.schoolName = value;
            }
        }
        if (json.has("class_name")) {
            String value = json.optString("class_name");
            if (!TextUtils.isEmpty(value)) {
                this.className = value;
            }
        }
        if (json.has("grade_name")) {
            String value = json.optString("grade_name");
            if (!TextUtils.isEmpty(value)) {
                this.gradeName = value;
            }
        }
        if (json.has("alias")) {
            String value = json.optString("alias");
            this.alias = value;
        }
        if (json.has("role")) {
            String value = json.optString("role");
            if (!TextUtils.isEmpty(value)) {
                this.role = value;
            }
        }
        if (json.has("student_id")) {
            String value = json.optString("student_id");
            this.studentId = value;
        }
        if (json.has("ime_reg_code")) {
            String value = json.optString("ime_reg_code");
            this.imeRegCode = value;
        }
    }
}
