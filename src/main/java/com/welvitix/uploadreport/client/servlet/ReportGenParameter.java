/*
 * Carries the parameters of one report-generation request from the parsed request XML through
 * validation, generation and the upload-record insert. The nine-argument constructor copies its
 * arguments and derives the page-facing type from reportTypeCode. The zip name is set only after
 * generation has produced it.
 */
package com.welvitix.uploadreport.client.servlet;

public class ReportGenParameter {
    private String strRequestKey;
    private String reportPerson;
    private String year;
    private String month;
    private String isUpLoad;
    private String sCopy;
    private String sComp;
    private String jdorgcode;
    private String type; //生成文件所需要提供给页面的报表类型
    private String reportTypeCode;//生成文件需要提供给查询方法的报表类型
    /**
     * Filled in after generation from the report zip name. It is stored in the upload record
     * as ZipFileID.
     */
    private String zipname;

    public String getReportTypeCode() {
        return reportTypeCode;
    }

    public void setReportTypeCode(String reportTypeCode) {
        this.reportTypeCode = reportTypeCode;
    }

    public String getZipname() {
        return zipname;
    }

    public void setZipname(String zipname) {
        this.zipname = zipname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStrRequestKey() {
        return strRequestKey;
    }

    public void setStrRequestKey(String strRequestKey) {
        this.strRequestKey = strRequestKey;
    }

    public String getReportPerson() {
        return reportPerson;
    }

    public void setReportPerson(String reportPerson) {
        this.reportPerson = reportPerson;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getIsUpLoad() {
        return isUpLoad;
    }

    public void setIsUpLoad(String isUpLoad) {
        this.isUpLoad = isUpLoad;
    }

    /**
     * The getter and setter names keep the field's leading lowercase s, giving getsCopy and
     * setsComp rather than a capitalised form.
     */
    public String getsCopy() {
        return sCopy;
    }

    public void setsCopy(String sCopy) {
        this.sCopy = sCopy;
    }

    public String getsComp() {
        return sComp;
    }

    public void setsComp(String sComp) {
        this.sComp = sComp;
    }

    public String getJdorgcode() {
        return jdorgcode;
    }

    public void setJdorgcode(String jdorgcode) {
        this.jdorgcode = jdorgcode;
    }

    /**
     * reportTypeCode must be non-null because equals is called on it, so a null value throws
     * NullPointerException here. Type is derived from it: "4" gives "01", "2" gives "02", and any
     * other code leaves type null.
     */
    public ReportGenParameter(String strRequestKey, String reportPerson, String year, String month, String isUpLoad, String sCopy, String sComp, String jdorgcode,String reportTypeCode) {
        this.strRequestKey = strRequestKey;
        this.reportPerson = reportPerson;
        this.year = year;
        this.month = month;
        this.isUpLoad = isUpLoad;
        this.sCopy = sCopy;
        this.sComp = sComp;
        this.jdorgcode = jdorgcode;
        this.reportTypeCode = reportTypeCode;
        String BASETYPE = "4";
        String WEISHENGTYPE = "2";
        if (reportTypeCode.equals(BASETYPE))
            this.type = "01";
        if (reportTypeCode.equals(WEISHENGTYPE))
            this.type = "02";
    }

    /**
     * Leaves every field null, type included, because the mapping from reportTypeCode runs only in
     * the other constructor; a later setReportTypeCode call does not update type.
     */
    public ReportGenParameter() {

    }
}
