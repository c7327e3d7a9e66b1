package com.welvitix.uploadreport.manager.model;

/**
 * 数据库表字段内容
 */
public class TableFieldValue {
    /**
     * 字段
     */
    private String strField;
    /**
     * 数值
     */
    private Object objValue;

    /**
     * @return Returns the strField.
     */
    public String getStrField() {
        return strField;
    }

    /**
     * @param strField
     *            The strField to set.
     */
    public void setStrField(String strField) {
        this.strField = strField;
    }

    /**
     * @return Returns the objValue.
     */
    public Object getObjValue() {
        return objValue;
    }

    /**
     * @param objValue
     *            The objValue to set.
     */
    public void setObjValue(Object objValue) {
        this.objValue = objValue;
    }



}
