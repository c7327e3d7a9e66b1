/*
 * Writes a file or a directory tree into a zip archive, recursing through the private overloads
 * with a growing entry path. Entry names are encoded in GBK.
 */
package com.welvitix.base.mvc.sys;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ZipCompresser {
	/**
	 * Private constructor; the class is used only through its static methods.
	 */
	private ZipCompresser() {
		super();
	}

	/**
	 * 
	 * @param fromFileName String
	 * @param toZipFileName String
	 * @throws Exception
	 */
	public static void zip(String fromFileName, String toZipFileName) throws Exception {
		String zipFileName = toZipFileName;
		zip(new File(fromFileName), zipFileName);
	}

	/**
	 * 
	 * @param fromInputFile File
	 * @param toZipFileName String
	 * @throws Exception
	 */
	private static void zip(File fromInputFile, String toZipFileName) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(toZipFileName));
		out.setEncoding("gbk");
		// A directory starts with an empty base so that its entries are relative to it, while a
		// single file is stored under its own name.
		zip(fromInputFile, out, fromInputFile.isDirectory() ? "" : fromInputFile.getName());
		out.close();
	}

	/**
	 * 
	 * @param fromInputFile File
	 * @param out ZipOutputStream
	 * @param base String
	 * @throws Exception
	 */
	private static void zip(File fromInputFile, ZipOutputStream out, String base) throws Exception {
		if (fromInputFile.isDirectory()) {
			File[] fileList = fromInputFile.listFiles();
			// A separator is appended only to a non-empty base, so top-level entries carry no
			// leading separator. For example, a.txt inside subfolder x becomes x, then
			// File.separatorChar, then a.txt.
			base = base.length() == 0 ? "" : base + File.separatorChar;
			for (int i = 0; i < fileList.length; i++) {
				zip(fileList[i], out, base + fileList[i].getName());
			}
		} else {
			// Entries are created only for files, so empty directories are not stored.
			out.putNextEntry(new ZipEntry(base));
			FileInputStream in = new FileInputStream(fromInputFile);
			BufferedInputStream bin = new BufferedInputStream(in);
			int count = 0;
			int BUFFER = 1024;
			byte bufferData[] = new byte[BUFFER];
			while ((count = bin.read(bufferData, 0, BUFFER)) != -1) {
				out.write(bufferData, 0, count);
			}
			in.close();
		}
	}

	public static void main(String[] args) {
		try {
			ZipCompresser.zip("d:\\测试", "D:\\打包测试.zip");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
