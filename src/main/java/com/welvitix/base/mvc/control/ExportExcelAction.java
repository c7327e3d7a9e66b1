/*
 * Runs a registered query, writes its result with JExcelAPI to an .xls file under the web root,
 * and returns the file's path for the caller to fetch. execute reads the request values, checks
 * permission, builds the parameter vector and fetches the rows. One exportExcel overload writes
 * chosen columns in a chosen order. The other keeps every column whose name does not start with an
 * underscore and passes them to the first. A SQL error returns an XML message in place of the
 * path.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.mvc.perm.PermChecker;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * 
 *  导出Excel
 */
public class ExportExcelAction extends Action{

	private String [] head;
	private String [] cols;

	/**
	 * Request values are positional: paras[0] is the query id, paras[1] and paras[2] are comma
	 * lists of header texts and 1-based column numbers, and the rest are query parameters.
	 */
	public String execute(HttpServletRequest request){
		Vector vt = new Vector();
		BaseVO vo = new BaseVO(request);
		String[] paras = vo.getAllValues();
		head = null;
		cols = null;
		// Both lists must be non-empty to be used; otherwise head stays null and the columns come
		// from the result's own names.
		if(!paras[1].equals("")&&!paras[2].equals("")){
			head = paras[1].split(",");
			cols = paras[2].split(",");
		}
		// The permission check receives the query id with flag "1", or "0" when isCheck is false.
		String[] action = new String[]{"1",paras[0]};
		if(request.getParameter("isCheck")!=null&&request.getParameter("isCheck").trim().equals("false"))
			action[0] = "0";
		PermChecker.check(request,action);
		for(int i = 3; i < paras.length; i++){
			vt.addElement(paras[i]);
		}
		if("true".equals(SQLComplex.fetchOper(paras[0])))
			vt.addElement(Preference.getEmpCode(vo.getRequest()));
		if("true".equals(SQLComplex.fetchUnit(paras[0]))){
			vt.addElement(Preference.getUnitCode(vo.getRequest()));
			vt.addElement(Preference.getCopyCode(vo.getRequest()));
		}
		if ("true".equals(SQLComplex.fetchAcctYear(paras[0])))
			vt.addElement(Preference.getAcctYear(vo.getRequest()));
		Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		String xml = "<?xml version='1.0' encoding='GBK'?>" +
		"<root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
		String result[][] = null;
		String columnNames[] = null;
		String sql = SQLComplex.fetch(paras[0]);
		try{
			sf.init(sql,vt);
			conn.commit();
			result = sf.getResultAsArray();
			columnNames = sf.getAllColumnName();
			String webRoot = request.getRealPath("/");
			if (!webRoot.endsWith(File.separator)) webRoot += File.separator;
			// There is one file per query id, so repeated exports of the same query overwrite it.
			String filePath = webRoot + "Data/export/excel_"+paras[0]+".xls";
			// Two exports of the same list do not write its file at once.
			synchronized (ExportExcelAction.class) {
			if(head==null)
				exportExcel(result, columnNames, filePath, paras[0]);
			else
				exportExcel(result, head, cols, filePath, paras[0]);
			}
		}catch(SQLException ex){
			// The converted SQL error text replaces the empty error element of the template.
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		}catch(Exception ex){
			return "<errors>导出Excel出错！</errors>";
		} finally {
			ConnectionPool.release(conn);
		}
		ConnectionPool.release(conn);
		// The returned path is relative to the web root and matches filePath.
		return "/Data/export/excel_"+paras[0]+".xls";
	}

	/**
	 * 将数据写进Excel文件，并保存到服务器的某个目录下
	 * 
	 * @param data
	 *            当前页面的表格数据
	 * @param excelFieldTitle
	 *            列名（页面数据表头）
	 * @param cols
	 *            要导出的列顺序
	 * @param filePath
	 *            保存excel文件的路徑
	 * @param fileName
	 *            文件名
	 * @throws Exception
	 */
	private void exportExcel(String[][] data, String excelFieldTitle[],
			String[] cols, String filePath, String fileName) throws Exception {
		//创建Excel文件
		FileOutputStream fos = new FileOutputStream(filePath);
		//创建工作薄
		WritableWorkbook workBook = Workbook.createWorkbook(fos);

		//创建新的一页
		WritableSheet ws = workBook.createSheet(fileName, 0);

		//创建文本单元格
		Label label = null;
		//将表头写到第一行
		if (excelFieldTitle != null && excelFieldTitle.length > 0) {
			// Header texts fill row 0, starting at column 0.
			for (int i = 0; i < excelFieldTitle.length; i++) {
				ws.addCell(new Label(i, 0, excelFieldTitle[i]));
			}
		}

		//将数据区写到第二行
		if (data != null && data.length > 0) {
			for (int i = 0; i < data.length; i++) {
				String[] iData = data[i];
				// cols maps output column j to 1-based result column cols[j], e.g. cols 3,1 puts
				// result column 3 first and result column 1 second. Null values are written as
				// empty text, and data row i goes to sheet row i + 1.
				for (int j = 0; j < cols.length; j++) {
					String jData = data[i][Integer.parseInt(cols[j]) - 1];
					label = new Label(j, i + 1, jData == null ? "" : jData);
					//加入单元格内容
					ws.addCell(label);
				}
			}
		}
		// The workbook is written and closed before the stream it writes to is closed.
		workBook.write();
		//刷新
		fos.flush();
		workBook.close();
		fos.close();
	}
	private void exportExcel(String[][] data, String excelFieldTitle[],
			String filePath, String fileName) throws Exception {
		StringBuffer head = new StringBuffer("");
		StringBuffer cols = new StringBuffer("");
		int headCnt = 0;
		// Columns whose names start with _ are left out; the rest keep their order and 1-based
		// position, e.g. ID, _KEY, NAME gives head ID,NAME and cols 1,3.
		for (int i=0;i<excelFieldTitle.length;i++){
			if (!excelFieldTitle[i].startsWith("_")) {
				if (headCnt == 0) {
					head.append(excelFieldTitle[i]);
					cols.append(String.valueOf(i + 1));
				} else {
					head.append(",").append(excelFieldTitle[i]);
					cols.append(",").append(String.valueOf(i + 1));
				}
				headCnt++;
			}
		}
		exportExcel(data, head.toString().split(","), cols.toString()
				.split(","), filePath, fileName);
	}




}
