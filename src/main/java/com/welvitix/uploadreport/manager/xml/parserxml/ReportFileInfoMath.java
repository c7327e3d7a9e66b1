/*
 * Declares an empty class with no fields or methods.
 */
package com.welvitix.uploadreport.manager.xml.parserxml;

public class ReportFileInfoMath {
}
