/*
 * Writes a whole string to a named file with FileWriter and reports success as a boolean instead
 * of throwing. Failures to open, write or close are logged.
 */
package com.welvitix.base.mvc.control.print;

import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PrintFileUtil {
	private static Logger LOG = Logger.getLogger(PrintFileUtil.class);

	public static FileWriter getFileWriter(String fileName) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(fileName);
		} catch (IOException ex) {
			LOG.error("创建文件输出流失败", ex);
		}
		return fw;
	}

	public static boolean saveFileContent(String fileName, String buf) {
		FileWriter fw = getFileWriter(fileName);
		return saveFileContent(fw, buf);
	}

	/**
	 * Returns true only when both the write and the close succeed; a null writer counts as
	 * failure.
	 */
	public static boolean saveFileContent(FileWriter fw, String buf) {
		if (fw == null) {
			return false;
		}
		try {
			fw.write(buf);
		} catch (IOException ex) {
			LOG.error("写文件失败", ex);
			return false;
		}
		try {
			fw.close();
			return true;
		} catch (IOException ex) {
			LOG.error("关闭文件输出流失败", ex);
		}
		return false;
	}
}
