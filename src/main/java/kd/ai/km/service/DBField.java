/*
 * Holds one database field's description: its name, a constraint string and the DBFieldType level
 * it belongs to. It is a plain holder, filled either through the all-fields constructor or through
 * the no-argument constructor followed by setters.
 */
package kd.ai.km.service;

public class DBField {
    private String fieldName;
    private String fieldConstraint;
    private DBFieldType fieldType;

    public DBField() {
    }

    public DBField(String fieldName, String fieldConstraint, DBFieldType fieldType) {
        this.fieldName = fieldName;
        this.fieldConstraint = fieldConstraint;
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldConstraint() {
        return fieldConstraint;
    }

    public void setFieldConstraint(String fieldConstraint) {
        this.fieldConstraint = fieldConstraint;
    }

    public DBFieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(DBFieldType fieldType) {
        this.fieldType = fieldType;
    }
}
