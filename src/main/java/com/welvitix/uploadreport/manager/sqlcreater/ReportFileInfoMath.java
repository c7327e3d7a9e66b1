/*
 * Declares an empty public class with no fields or methods.
 */
package com.welvitix.uploadreport.manager.sqlcreater;

public class ReportFileInfoMath {
	
}
