// Stand-in for the VASA provider client library's bean ProfileDataTuple: called members only.
package com.soltevo.vasa.vvol.api0_4.beans;

import java.io.Serializable;

public class ProfileDataTuple implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private String fieldNameSpace;
    private String fieldOperator;
    private String fieldValue;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getFieldNameSpace() { return fieldNameSpace; }
    public void setFieldNameSpace(String fieldNameSpace) { this.fieldNameSpace = fieldNameSpace; }
    public String getFieldOperator() { return fieldOperator; }
    public void setFieldOperator(String fieldOperator) { this.fieldOperator = fieldOperator; }
    public String getFieldValue() { return fieldValue; }
    public void setFieldValue(String fieldValue) { this.fieldValue = fieldValue; }

    @Override
    public String toString() {
        return "ProfileDataTuple[fieldName=" + fieldName + ", fieldNameSpace=" + fieldNameSpace + ", fieldOperator=" + fieldOperator + ", fieldValue=" + fieldValue + "]";
    }
}
