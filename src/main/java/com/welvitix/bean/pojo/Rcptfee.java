package com.welvitix.bean.pojo;

import java.io.Serializable;

/**
 * Used as a TreeMap key in AcctSubjInfoServiceImpl, so serial_no decides both the key order and
 * equality there.
 */
public class Rcptfee implements Serializable, Comparable {
    private Integer serial_no;
    private String fee_class_code;
    private String fee_class_name;

    //helpCode
    private String inputCode;
    private String inputCode_wb;

    private String compCode;//单位编码与账套编码
    private String copyCode;

    /**
     * @return Returns the inputCode.
     */
    public String getInputCode() {
        return inputCode;
    }

    /**
     * @param inputCode The inputCode to set.
     */
    public void setInputCode(String inputCode) {
        this.inputCode = inputCode;
    }

    /**
     * @return Returns the inputCode_wb.
     */
    public String getInputCode_wb() {
        return inputCode_wb;
    }

    /**
     * @param inputCode_wb The inputCode_wb to set.
     */
    public void setInputCode_wb(String inputCode_wb) {
        this.inputCode_wb = inputCode_wb;
    }

    /**
     * @return Returns the compCode.
     */
    public String getCompCode() {
        return compCode;
    }

    /**
     * @param compCode The compCode to set.
     */
    public void setCompCode(String compCode) {
        this.compCode = compCode;
    }

    /**
     * @return Returns the copyCode.
     */
    public String getCopyCode() {
        return copyCode;
    }

    /**
     * @param copyCode The copyCode to set.
     */
    public void setCopyCode(String copyCode) {
        this.copyCode = copyCode;
    }

    public Integer getSerial_no() {
        return serial_no;
    }

    public void setSerial_no(Integer serial_no) {
        this.serial_no = serial_no;
    }

    public String getFee_class_code() {
        return fee_class_code;
    }

    public void setFee_class_code(String fee_class_code) {
        this.fee_class_code = fee_class_code;
    }

    public String getFee_class_name() {
        return fee_class_name;
    }

    public void setFee_class_name(String fee_class_name) {
        this.fee_class_name = fee_class_name;
    }

    @Override
    public int compareTo(Object rcptfeeObj) {
        Rcptfee rcptfee = (Rcptfee) rcptfeeObj;
        return this.serial_no.compareTo(rcptfee.serial_no);
    }
}
