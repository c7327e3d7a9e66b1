/*
 * Accepts any file or directory whose name, once lowercased, ends in .xml, so Report.XML also
 * passes.
 */
package com.welvitix.uploadreport.common.filefilter;

import java.io.File;
import java.io.FileFilter;

public class XmlFileFilter implements FileFilter {

	@Override
	public boolean accept(File pathname) {
		String strFileName = pathname.getName().toLowerCase();
	 
		if(strFileName.endsWith(".xml"))
		{
			return true;
		}
		return false;
	}

}
