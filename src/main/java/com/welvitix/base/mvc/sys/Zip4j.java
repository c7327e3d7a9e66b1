/*
 * Keeps a zip path and a target folder, and extractAllFile unpacks the whole archive into that
 * folder.
 */
package com.welvitix.base.mvc.sys;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Extracts a zip file into a directory with zip4j.
 */
public class Zip4j {
	private String fileName;
	private String toPath;

	public Zip4j(String fileName, String toPath) {
		this.fileName = fileName;
		this.toPath = toPath;
	}

	public void extractAllFile() {
		try {
			new ZipFile(fileName).extractAll(toPath);
		} catch (ZipException e) {
			// Wraps zip4j's checked ZipException in an unchecked exception that names the file.
			throw new RuntimeException("解压失败：" + fileName, e);
		}
	}
}
