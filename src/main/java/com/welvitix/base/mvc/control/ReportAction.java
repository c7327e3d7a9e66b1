/*
 * Replaces a budget report group with the sheets of an uploaded Excel workbook. execute stores the
 * request values in static fields, checks the ones used in file paths, then runs delOriReport and,
 * only if that succeeds, initSheet. Both read the static fields, so the synchronized execute is
 * the only entry point that fills them. Each method uses its own pooled connection and commits on
 * its own, so a failed import runs after the old definitions are already deleted. Each sheet
 * yields an acct_def row, an acct_def_data row and a copied cll file.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.DBOper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * 导入Excel报表。
 * 基本过程：
 * 1.删除原有的报表（报表定义、数据及cll文件）
 * 2.按Excel的每个sheet生成报表定义
 * 3.把ReportData中的cll文件复制到Mod文件夹中
 */
public class ReportAction
    extends Action {
  private static String path = "data";
  /**
   * Filled by execute and read by delOriReport and initSheet; calling those public methods
   * directly uses whatever the last request left here.
   */
  private static String comp_code = "";
  private static String copy_code = "";
  private static String budg_year = "";
  private static String report_code = "";
  private static String excel_name = "";
  private static String data_period = "" ;
  /**
   * 请求的参数放在静态字段中，所以同一时间只做一个导入
   * @param request HttpServletRequest
   * @return String
   */
  public synchronized String execute(HttpServletRequest request) {
    BaseVO value = new BaseVO(request);
    value.getXML();
    value.getNames();
    // Positions used: 0 company, 1 copy, 2 year, 3 report code, 5 workbook file name, 6 data
    // period; position 4 is not read.
    String[] values = value.getAllValues();
    comp_code = values[0];
    copy_code = values[1];
    budg_year = values[2];
    report_code = values[3];
    excel_name = values[5];
    data_period = values[6];
    // report_code is not checked because it reaches only SQL parameters and the "010" comparison,
    // never a file path.
    if (!isPlainName(comp_code) || !isPlainName(copy_code) || !isPlainName(budg_year) || !isPlainName(data_period)
        || !isPlainName(excel_name))
      return "my name is testuser";
    
    // Short-circuit order means the import is skipped when deletion fails; rejected names and
    // success return the same string, so only a delete or import failure produces an error
    // element.
    if (!delOriReport() || !initSheet())
      return "<error>报表导入失败</error>";
    return "my name is testuser";
  }
  /**
   * 文件名和目录名中不能含有上级或下级目录
   */
  private static boolean isPlainName(String name) {
    // Rejects names containing either separator and the exact name ".."; a name such as "a..b"
    // passes.
    return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.equals("..");
  }
  /**
   * 初始化Sheet，导入upload目录下的excel文件
   * @return boolean 导入失败时为false，已插入的报表定义回滚
   */
  public boolean initSheet() {

    Connection conn = null;
    try {
      InputStream in = new FileInputStream(ActionServlet.getWebInfPath()+"upload/"+excel_name);
      HSSFWorkbook workbook = new HSSFWorkbook(in, true);
      conn = ConnectionPool.get();
      String sql = "";
      String temp = "";
      int j = 0;
      for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
        // Sheet index plus one, left-padded and cut to its last three digits: sheet 0 gives "001",
        // which becomes "9991001" when report_code is "010" and "9992001" otherwise.
        temp = "000" + (i + 1);
        temp = temp.substring(temp.length() - 3);
        if (report_code.equals("010")) {
          temp = "9991" + temp;
        } else {
          temp = "9992" + temp;
        }

        // The sheet name fills both report_name and note, and report_code is stored as group_code,
        // which delOriReport selects on.
        sql = " insert into  acct_def(mod_code,comp_code,copy_code,acct_year,report_code,report_name,report_type,report_hzfs,"+
        "note,is_backup,group_code) values('09',?,?,?,?,?,'4','1',?,'0',?)";
        j = updateWithParams(conn, sql, comp_code, copy_code, budg_year, temp,
            workbook.getSheetName(i), workbook.getSheetName(i), report_code);
        // data_period is fixed at '20' here, and the company code is reused as comp_subj_code.
        sql = "insert into acct_def_data(mod_code,comp_code,copy_code,acct_year,report_code,data_period,comp_subj_code,is_check) "+
               "values('09',?,?,?,?,'20',?,'0')";
        j = updateWithParams(conn, sql, comp_code, copy_code, budg_year, temp, comp_code);

        // The source file carries the request's data period in its name; the target name
        // year_code.cll matches the Mod path that delOriReport deletes.
        String oldpath = ActionServlet.getWebInfPath()+"Data/"+comp_code+"/budget/"+copy_code+"/"+budg_year+"/ReportData/"+temp+"_"+comp_code+"_"+budg_year+"_"+data_period+".cll";
        String newpath1 = ActionServlet.getWebInfPath()+"Data/"+comp_code+"/budget/"+copy_code+"/"+budg_year+"/Mod/"+budg_year+"_"+temp+".cll";
      // copyFile only prints IO errors, so a missing source file does not fail the import.
      copyFile(oldpath,newpath1);
      }
      // One commit after all sheets; any exception rolls back every inserted row, but files
      // already copied stay in place.
      conn.commit();
    }
    catch (SQLException ce) {
      System.out.println("SQLException:" + ce.getMessage());
      DBOper.rollback(conn);
      return false;
    }
    catch (Exception e) {
      System.out.println(e.toString());
      DBOper.rollback(conn);
      return false;
    }finally{
      ConnectionPool.release(conn);
    }
    return true;
  }
  /**
   * 删除已有的报表，包括CLL文件，data文件，报表定义文件（只删当前年度的）
   * @return boolean 删除失败时为false
   */
  public boolean delOriReport() {
    Connection conn = null;
    try {
      // Existing reports are found by group_code equal to the request's report code.
      String sql = "select report_code,report_name from acct_def where group_code = ? and mod_code = '09' and comp_code = ? and copy_code = ? and acct_year = ?";
       conn = ConnectionPool.get();
      PreparedStatement statement = conn.prepareStatement(sql);
      statement.setString(1, report_code);
      statement.setString(2, comp_code);
      statement.setString(3, copy_code);
      statement.setString(4, budg_year);
      ResultSet res=null;
      res =statement.executeQuery();
      String temp="";
      while (res.next()){
        temp = res.getString(1);
        // Deletes the Mod, ModBak and ReportData cll files for each existing report before its
        // rows go.
        String cllpath = ActionServlet.getWebInfPath() + "Data/" + comp_code +
        "/budget/" + copy_code + "/" + budg_year + "/Mod/" +budg_year+"_"+temp+".cll";
        delFile(cllpath);
        String cllbakpath = ActionServlet.getWebInfPath() + "Data/" + comp_code +
            "/budget/" + copy_code + "/" + budg_year + "/ModBak/"+budg_year+"_"+temp+".cll";
        delFile(cllbakpath);
        String cllreportcll = ActionServlet.getWebInfPath() + "Data/" + comp_code +
            "/budget/" + copy_code + "/" + budg_year + "/ReportData/"+temp+"_"+comp_code+"_"+budg_year+".cll";
        delFile(cllreportcll);
      }
      // Child tables are cleared first and acct_def last, because each of these subqueries finds
      // its report codes in acct_def.
      sql = "delete from acct_def_detail_data where mod_code = '09' and comp_code = ? and  copy_code = ? and acct_year = ? and "+
                "report_code in (select report_code from acct_def where group_code = ? and comp_code = ? and copy_code = ? and acct_year = ?)";
      updateWithParams(conn, sql, comp_code, copy_code, budg_year, report_code, comp_code, copy_code, budg_year);
      sql = "delete from acct_def_data where mod_code = '09' and comp_code = ? and copy_code = ? and acct_year = ? and "+
              "report_code in (select report_code from acct_def where group_code = ? and comp_code = ? and copy_code = ? and acct_year = ?)";
      updateWithParams(conn, sql, comp_code, copy_code, budg_year, report_code, comp_code, copy_code, budg_year);
      sql = "delete from acct_def_detail where mod_code = '09' and comp_code = ? and copy_code = ? and "+
                    "report_code in (select report_code from acct_def where group_code  = ? and comp_code = ? and copy_code = ? and acct_year = ?)";
      // Takes six values because its outer filter has no acct_year.
      updateWithParams(conn, sql, comp_code, copy_code, report_code, comp_code, copy_code, budg_year);
      sql = "delete from Acct_def where group_code = ? and comp_code = ? and copy_code = ? and acct_year = ? and mod_code = '09'";
      updateWithParams(conn, sql, report_code, comp_code, copy_code, budg_year);
      conn.commit();
    }catch (SQLException ce) {
      System.out.println("SQLException:" + ce.getMessage());
      DBOper.rollback(conn);
      return false;
    }finally {
      ConnectionPool.release(conn);
    }
    return true;
  }
  /**
   * 以参数方式执行更新语句
   * @param conn Connection
   * @param sql String
   * @param params String[]
   * @return int
   * @throws SQLException
   */
  private int updateWithParams(Connection conn, String sql, String... params) throws SQLException {
    // Binds each string by position and closes the statement even when the update throws.
    PreparedStatement ps = conn.prepareStatement(sql);
    try {
      for (int k = 0; k < params.length; k++) {
        ps.setString(k + 1, params[k]);
      }
      return ps.executeUpdate();
    } finally {
      ps.close();
    }
  }
  /**
   * 删除文件，如果文件已经存在
   * @param cllpath String
   */
  public void delFile(String cllpath){
  File file= new File(cllpath);
  // Missing paths and directories are skipped, and the result of delete is ignored.
  if (file.exists()&&file.isFile()) {
    file.delete();
  }
  }
/**
 * 拷贝文件
 * @param oldpath String
 * @param newpath String
 */
  public void copyFile(String oldpath,String newpath){
    // Copies in 1 KB chunks, overwriting any existing target; try-with-resources closes both
    // streams.
    byte[] buf = new byte[1024];
    try {
      File basefile = new File(oldpath);
      File destfile = new File(newpath);
      try (InputStream is = new BufferedInputStream(new FileInputStream(basefile));
          OutputStream os = new BufferedOutputStream(new FileOutputStream(destfile))) {
      int readLen = 0;
      while ( (readLen = is.read(buf, 0, 1024)) != -1) {
        os.write(buf, 0, readLen);
      }
      }
    }
    catch (IOException ioe) {
      // Failures are only printed, so callers see no error.
      System.out.println(ioe.toString());
    }
  }
}
