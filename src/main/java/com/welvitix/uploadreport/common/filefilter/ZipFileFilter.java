/*
 * Accepts any file or directory whose name, once lowercased, ends in .zip, so Data.ZIP also
 * passes.
 */
package com.welvitix.uploadreport.common.filefilter;

import java.io.File;
import java.io.FileFilter;

public class ZipFileFilter implements FileFilter{
	

	@Override
	public boolean accept(File pathname) {
		String strFileName = pathname.getName().toLowerCase();
	 
		if(strFileName.endsWith(".zip"))
		{
			return true;
		}
		return false;
	}

}
