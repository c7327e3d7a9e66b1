/*
 * Declares an empty public class in the report package, with no fields, constructors or methods.
 */
package com.welvitix.uploadreport.manager.report;

public class CltReportBasicInfoServer
{
}
