/*
 * Mutable holder that pairs a module code string with that module's validation-result XML string;
 * both fields start as null and have no logic beyond plain getters and setters.
 */
package com.welvitix.uploadreport.manager.model.xml.validate;

/**
 * 模块信息
 */
public class ModuleInfo
{
    private String strModule;     //模块编码
    private String strModuleXml;      //模块校验结果
    
    public String getStrModule()
    {
        return strModule;
    }
    public void setStrModule(String strModule)
    {
        this.strModule = strModule;
    }
    public String getStrModuleXml()
    {
        return strModuleXml;
    }
    public void setStrModuleXml(String strModuleXml)
    {
        this.strModuleXml = strModuleXml;
    }
    
    
}
