/*
 * Builds a printable voucher XML from one query result. Rows that share the value in column 0 form
 * one voucher, which is split into tables of at most totalRows detail rows. getViewXml loads the
 * rows into the result field through setData, then getSplitXml walks them and calls getTable once
 * per page. getTable assembles the header, detail rows, total and footer from fixed column
 * positions. The total carries across the pages of a voucher and is printed, with its amount in
 * Chinese numerals, only on the last page.
 */
package com.welvitix.hbos.acct.vouch.model;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Vector;

import org.apache.log4j.Logger;

public class VouchBO {
	private static Logger log = Logger.getLogger(VouchBO.class);
	/**
	 * Rows from the last setData call; every builder method indexes into it, so setData must run
	 * first.
	 */
	private String[][] result = null;
	/**
	 * Detail rows per printed page; getPageNum also uses it to number pages.
	 */
	private int totalRows = 6;

	public VouchBO() {
	}

	public String getViewXml(BaseVO vo) {
		setData(vo);
		StringBuffer strXml = new StringBuffer("<?xml version='1.0' encoding='GBK'?>");
		strXml.append("<root>");
		strXml.append(getSplitXml());
		strXml.append("</root>");
		return strXml.toString();
	}

	private void setData(BaseVO value) {
		// Every request value is bound as a query parameter in request order, against the query
		// registered under the request ID.
		String[] paras = value.getAllValues();
		Vector vt = new Vector();

		for (int i = 0; i < paras.length; i++) {
			vt.addElement(paras[i]);
		}

		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);

		try {
			sf.init(SQLComplex.fetch(value.getID()), vt);
			conn.commit();
			result = sf.getResultAsArray();
		} catch (SQLException ex) {
			log.error("", ex);
			// An empty array gives getSplitXml no pages, so the output is a bare root element.
			result = new String[0][];
			return;
		} finally {
			ConnectionPool.release(conn);
		}
	}

	private String getSplitXml() {
		StringBuffer strXml = new StringBuffer("");
		double sum = 0; // running total for "合计"
		int i = 0;
		// i is the first row of the current page and j the offset within it; after a page is
		// written, i jumps past it and j is set to -1 so the loop increment restarts it at 0.
		for (int j = 0; (i + j) < result.length; j++) {
			// Column 8 holds the amount and must parse as a number.
			sum += Double.parseDouble(result[i + j][8]);
			// A page closes at the end of data, at a change of voucher key, or on reaching
			// totalRows; the end check comes first so the next-row lookup never runs past the
			// array.
			if (((i + j + 1) == result.length) || !(result[i + j][0].equals(result[i + j + 1][0]))
					|| ((j + 1) == totalRows)) {
				strXml.append(getTable(i, j + 1, sum));
				// The sum survives a page break inside one voucher: with 8 rows of one key, page
				// one holds rows 0-5 with no total, and page two holds rows 6-7 with the sum of
				// all 8.
				if (((i + j + 1) == result.length) || !(result[i + j][0].equals(result[i + j + 1][0])))
					sum = 0;
				i += (j + 1);
				j = -1;
			}
		}
		return strXml.toString();
	}

	private String getTable(int begin, int len, double sum) {
		DecimalFormat moneyFormat = new DecimalFormat("##0.00");
		StringBuffer strXml = new StringBuffer("<table>");
		strXml.append(getTop(begin));
		for (int i = 0; i < len; i++)
			strXml.append(getRow(begin + i));

		strXml.append("<sum>");
		strXml.append("<td>合计：</td>");// 合计
		// Same last-page test as in getSplitXml; earlier pages of a voucher get three empty total
		// cells.
		if (((begin + len) == result.length) || !result[begin + len - 1][0].equals(result[begin + len][0])) {
			// The sum is rounded to two decimals before conversion, so the Chinese amount matches
			// the printed figure.
			strXml.append("<td>" + getChineseNum(Double.parseDouble(moneyFormat.format(sum))) + "</td>");
			strXml.append("<td>" + moneyFormat.format(sum) + "</td>");
			strXml.append("<td>" + moneyFormat.format(sum) + "</td>");
		} else {
			strXml.append("<td></td>");
			strXml.append("<td></td>");
			strXml.append("<td></td>");
		}
		strXml.append("</sum>");
		strXml.append(getBottom(begin));
		strXml.append("</table>");
		return strXml.toString();
	}

	private String getTop(int begin) {
		StringBuffer strXml = new StringBuffer("<top>");
		strXml.append("<td>" + Preference.getComName() + "</td>"); // the
		// company
		// name
		strXml.append("<td>" + result[begin][0] + "</td>");
		strXml.append("<td>" + result[begin][1] + "</td>");
		strXml.append("<td>" + result[begin][2] + "</td>");
		strXml.append("<td>" + getPageNum(begin) + "</td>");
		strXml.append("<td>" + result[begin][11] + "</td>"); // the amount of
		// accessories
		strXml.append("</top>");
		return strXml.toString();
	}

	private String getBottom(int begin) {
		StringBuffer strXml = new StringBuffer("<bottom>");
		strXml.append("<td>" + result[begin][3] + "</td>");
		strXml.append("<td>" + result[begin][4] + "</td>");
		strXml.append("<td>" + result[begin][5] + "</td>");
		strXml.append("<td>" + result[begin][10] + "</td>"); // the remark
		strXml.append("<td>" + result[begin][12] + "</td>"); // accountant
		// Timestamp.toString begins with yyyy-mm-dd, so its first 10 characters are today's date.
		strXml.append("<td>" + (new java.sql.Timestamp(java.util.Calendar.getInstance().getTime().getTime()))
				.toString().substring(0, 10) + "</td>"); // get current date

		strXml.append("</bottom>");
		return strXml.toString();
	}

	private String getRow(int index) {
		StringBuffer strXml = new StringBuffer("<tr>");
		strXml.append("<td>" + result[index][6] + "</td>");
		strXml.append("<td>" + result[index][7] + "</td>");
		strXml.append("<td>" + result[index][8] + "</td>");
		strXml.append("<td>" + result[index][9] + "</td>");
		strXml.append("</tr>");
		return strXml.toString();
	}

	/**
	 * Spells an amount in Chinese financial numerals. digit counts the integer places and falls by
	 * one per character. Each character gets a digit word, plus a unit chosen by its place; the
	 * point sits at place 0, where there is neither. Zeros are padded until the fen place (-2) is
	 * written. For 12.0, "12.0" yields 壹拾贰元零角零分, which the cleanup turns into 壹拾贰元整. A negative
	 * value gets a 负 prefix.
	 */
	private String getChineseNum(double num) {
		StringBuffer ChineseNum = new StringBuffer();
		String strNum;
		if (num < 0) {
			ChineseNum.append("负");
			strNum = BigDecimal.valueOf(-num).toPlainString();
		} else {
			strNum = BigDecimal.valueOf(num).toPlainString();
		}
		// 整数部分
		int digit = strNum.indexOf('.') == -1 ? strNum.length() : strNum.indexOf('.');
		for (int i = 0; i < strNum.length() || (digit > -3); i++, digit--) {
			// 数字部分
			if (i < strNum.length()) {
				switch (strNum.charAt(i)) {
				case '0':
					ChineseNum.append("零");
					break;
				case '1':
					ChineseNum.append("壹");
					break;
				case '2':
					ChineseNum.append("贰");
					break;
				case '3':
					ChineseNum.append("叁");
					break;
				case '4':
					ChineseNum.append("肆");
					break;
				case '5':
					ChineseNum.append("伍");
					break;
				case '6':
					ChineseNum.append("陆");
					break;
				case '7':
					ChineseNum.append("柒");
					break;
				case '8':
					ChineseNum.append("捌");
					break;
				case '9':
					ChineseNum.append("玖");
					break;
				}
			} else {
				ChineseNum.append("零");
			}
			// 单位部分
			switch (digit) {
			// 角分部分
			case -2:
				ChineseNum.append("分");
				break;
			case -1:
				ChineseNum.append("角");
				break;
			case 1:
				ChineseNum.append("元");
				break;
			case 2:
				ChineseNum.append("拾");
				break;
			case 3:
				ChineseNum.append("佰");
				break;
			case 4:
				ChineseNum.append("仟");
				break;
			case 5:
				ChineseNum.append("万");
				break;
			case 6:
				ChineseNum.append("拾");
				break;
			case 7:
				ChineseNum.append("佰");
				break;
			case 8:
				ChineseNum.append("仟");
				break;
			case 9:
				ChineseNum.append("亿");
				break;
			case 10:
				ChineseNum.append("拾");
				break;
			}
		}
		// 整理多余的零
		return ChineseNum.toString().replaceAll("零亿", "亿").replaceAll("零万", "万").replaceAll("零拾万", "万")
				.replaceAll("零佰万", "万").replaceAll("零仟万", "零").replaceAll("零零", "零").replaceAll("零仟", "零")
				.replaceAll("零零", "零").replaceAll("零佰", "零").replaceAll("零零", "零").replaceAll("零拾", "零")
				.replaceAll("零零", "零").replaceAll("零元", "元").replaceAll("零角零分", "整");
	}

	/**
	 * get the page number
	 */
	private String getPageNum(int begin) {
		// Counts how many rows before begin (i) and after it (j) share its voucher key; both
		// counts grow in the same pass until neither neighbour matches.
		int i = 0;// pre
		int j = 0;// post
		while (((begin - i) > 0 && (result[begin - i][0].equals(result[begin - i - 1][0])))
				|| ((begin + j) < result.length - 1 && result[begin + j][0].equals(result[begin + j + 1][0]))) {
			if ((begin - i) > 0 && (result[begin - i][0].equals(result[begin - i - 1][0]))) {
				i++;
			}
			if ((begin + j) < result.length - 1 && result[begin + j][0].equals(result[begin + j + 1][0])) {
				j++;
			}
		}
		// The page is i / totalRows + 1, and the page count is the group size rounded up to whole
		// pages: for begin at row 6 of an 8-row group, i = 6 and j = 1, giving "2/2".
		return (i / totalRows + 1) + "/" + (((i + j + 1) % totalRows == 0) ? ((i + j + 1) / totalRows)
				: ((i + j + 1) / totalRows + 1));
	}
}
