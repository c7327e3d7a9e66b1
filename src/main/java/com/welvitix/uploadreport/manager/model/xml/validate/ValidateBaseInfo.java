/*
 * Mutable bean carrying the header of one validation result: file count, unit code and name, data
 * date, report id, upload time, and a list of per-module results held as ModuleInfo objects. It
 * only stores and returns values, with no checks or conversions.
 */
package com.welvitix.uploadreport.manager.model.xml.validate;

import java.util.List;

/**
 * 校验基础信息
 */
public class ValidateBaseInfo
{
    /**
     * The file count is kept as text, so callers must parse it themselves before doing arithmetic.
     */
    private String strFileNums;     //报文总数
    private String strUnitCode;     //单位编码
    private String strUnitName;     //单位名称
    private String strDataDate;     //数据日期
    private String strReportId;     //报文ID
    /**
     * Primitive long, so it reads 0 until setUploadTime is called, unlike the String fields, which
     * read null.
     */
    private long lUploadTime;
    private List<ModuleInfo> listModuleInfo;      //模块信息
    
    public String getStrFileNums()
    {
        return strFileNums;
    }
    public void setStrFileNums(String strFileNums)
    {
        this.strFileNums = strFileNums;
    }
    public String getStrUnitCode()
    {
        return strUnitCode;
    }
    public void setStrUnitCode(String strUnitCode)
    {
        this.strUnitCode = strUnitCode;
    }
    public String getStrUnitName()
    {
        return strUnitName;
    }
    public void setStrUnitName(String strUnitName)
    {
        this.strUnitName = strUnitName;
    }
    public List<ModuleInfo> getListModuleInfo()
    {
        return listModuleInfo;
    }
    /**
     * The list reference is stored as given, so later changes the caller makes to that list are
     * seen through getListModuleInfo.
     */
    public void setListModuleInfo(List<ModuleInfo> listModuleInfo)
    {
        this.listModuleInfo = listModuleInfo;
    }
    public String getStrDataDate()
    {
        return strDataDate;
    }
    public void setStrDataDate(String strDataDate)
    {
        this.strDataDate = strDataDate;
    }
    public String getStrReportId()
    {
        return strReportId;
    }
    public void setStrReportId(String strReportId)
    {
        this.strReportId = strReportId;
    }
    
    /**
     * Accessor pair named without the field's l prefix, unlike the other getters and setters; code
     * that relies on bean naming must use UploadTime.
     */
    public long getUploadTime()
    {
        return lUploadTime;
    }
    
    public void setUploadTime(long lUploadTime)
    {
        this.lUploadTime = lUploadTime;
    }
    
}
