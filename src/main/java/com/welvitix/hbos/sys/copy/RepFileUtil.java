/*
 * Builds relative report paths under "Data/" from module, company, copy and year names, and
 * provides small helpers for file copy, first-match renaming, previous-year text and the system
 * template folder. None of these methods keeps state.
 */
package com.welvitix.hbos.sys.copy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class RepFileUtil {

	private static final String ROOT_PATH = "Data/";

	private static final String TEMPLE_DIR = "Sys_Report_Mod/";

	/**
	 * Module directory names visible to this package and to subclasses.
	 */
	protected static final String[] REP_MODULE_PATH = { "Mod", "ModBak",
			"ReportData", "ReportSum", "Receive", "Temp" };

	/**
	 * Example: ("ReportData","C1","K2") gives "Data/C1/ReportData/K2/". Callers append a year and
	 * a slash when needed.
	 */
	public static String getRepPath(String report_path, String comp_code, String copy_code) {
		// Data/{comp_code}/{report_path}/{copy_code}/
		return ROOT_PATH + comp_code + "/" + report_path + "/"+ copy_code + "/";
	}

	/**
	 * Example: ("Mod","C1","K2","A7") gives "Data/C1/Mod/K2/A7/Mod/".
	 */
	public static String getFullRepPath(String report_path, String comp_code, String copy_code,
			String acct_year) {
		// Data/{comp_code}/{report_path}/{copy_code}/{acct_year}/Mod/
		return ROOT_PATH + comp_code + "/" + report_path + "/"+ copy_code + "/" + acct_year
			+ "/Mod/";
	}

	/**
	 * Copies the whole source by transferTo from position 0 through its size, then closes both
	 * channels.
	 */
	public static void copyFile(File in, File out) throws IOException {
		FileChannel sourceChannel = new FileInputStream(in).getChannel();
		FileChannel destinationChannel = new FileOutputStream(out).getChannel();
		sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
		sourceChannel.close();
		destinationChannel.close();
	}

	/**
	 * Replaces only the first match of regex, so later matches in the name stay unchanged.
	 */
	public static String getFileName(String fileName, String regex,
			String repalce) {
		return fileName.replaceFirst(regex, repalce);
	}

	/**
	 * Example: "10" gives "9". Non-numeric input throws NumberFormatException.
	 */
	public static String getPreYear(String curYear) {
		return String.valueOf(Integer.parseInt(curYear) - 1);
	}

	/**
	 * Example: "C1" gives "Data/Sys_Report_Mod/C1/".
	 */
	public static String getSysTempleDir(String co_code) {
		return ROOT_PATH + TEMPLE_DIR + co_code + "/";
	}
}
