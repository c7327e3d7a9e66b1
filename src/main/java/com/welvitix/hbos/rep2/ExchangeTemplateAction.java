/*
 * Handles report exchange between organisations. It copies report template files and report data
 * files between per-organisation folder trees under the WEB-INF Data root, and records each copy
 * through named SQL statements. It also deletes received data files. execute picks a handler by
 * request ID and hands it one pooled connection, which every handler and helper shares. It then
 * wraps the handler's message or the error text into a fixed XML reply. Handlers read organisation
 * code, copy code and account year from the session, and other values from the request. Each
 * handler commits only after its whole loop finishes. Every file path is built by
 * genCellFileDirName and kept inside the Data root by checkDataPath.
 */
package com.welvitix.hbos.rep2;

import com.welvitix.base.mvc.control.Action;
import com.welvitix.base.mvc.control.ActionServlet;
import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLComplex;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExchangeTemplateAction extends Action {
	/**
	 * Platform separator used when joining folder segments into file paths.
	 */
	private static String PATH_SEP=File.separator;
	/**
	 * Separates organisation codes inside report_compes. String.split reads it as a regular
	 * expression; none of its three characters is special, so it matches literally.
	 */
	private static String FIELD_SEP="`~'";
	/**
	 * Reply skeleton. The empty msg or error element is replaced with the handler result or the
	 * error text.
	 */
	private static final String xml="<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
	public ExchangeTemplateAction() {
		super();
	}
	//根据请求标识分发到对应的处理方法
	public String execute(HttpServletRequest request){
		BaseVO vo=new BaseVO(request);
		String result="";
		// The connection is taken before the try, so the finally releases it on every path,
		// including error returns.
		Connection conn=ConnectionPool.get();
		try{
			// An ID that matches none of these branches leaves result empty, so the reply carries
			// an empty msg element.
			if("repExchangeTemplate_send".equals(vo.getID())){
				result=doTemplateSend(request,conn,vo);
			}else  if("repExchangeTemplate_receive".equals(vo.getID())){
				result=doTemplateReceive(request,conn,vo);
			}else if("repExchangeOfficeReport_upreport".equals(vo.getID())){
				result=doOfficeUpReport(request,conn,vo);
			}else if("repExchangeOfficeReport_receive".equals(vo.getID())){
				result=doOfficeReceive(request,conn,vo);
			}else if("repExchangeOfficeReport_receive_del".equals(vo.getID())){
				result=doOfficeDelete(request,conn,vo);
			}else if("repExchangeOfficeReport_receive_delall".equals(vo.getID())){
				result=doOfficeDeleteAll(request,conn,vo);
			}
		}catch(SQLException e){
			// The SQL error is turned into error element text by SQLUtils; msg stays empty in
			// error replies.
			return ExchangeTemplateAction.xml.replaceAll("<error/>",SQLUtils.convertSQLException(e));
		}catch(Exception e){
			return ExchangeTemplateAction.xml.replaceAll("<error/>","<error>"+e.getLocalizedMessage()+"</error>");
		}finally{
			ConnectionPool.release(conn);
		}
		// The handler's message becomes the text of msg.
		return xml.replaceAll("<msg/>","<msg>"+result+"</msg>");
	}
	protected String doTemplateSend(HttpServletRequest request,Connection conn,BaseVO vo) throws IllegalArgumentException,IllegalStateException,SQLException {
		// Bind order must match the placeholders of the statement fetched as ID plus "_dest_rep":
		// organisation, copy, year, report codes, target organisations.
		Vector rvt=new Vector();
		rvt.addElement((String)request.getSession().getAttribute("CompCode"));
		rvt.addElement((String)request.getSession().getAttribute("CopyCode"));
		rvt.addElement((String)request.getSession().getAttribute("acct_year"));
		rvt.addElement(vo.get("report_codes"));
		rvt.addElement(vo.get("report_compes"));
		SQLFetcher rsf=new SQLFetcher(conn);
		//查找目标机构
		rsf.init(SQLComplex.fetch(vo.getID()+"_dest_rep"),rvt);
		//复制报表模板文件并插入记录
		String[][] result=rsf.getResultAsArray();
		int len=0;
		// No matching rows returns a notice without committing anything.
		if(result==null)
			return "没有需要操作的数据!";
		len=result.length;
		for(int i=0;i<result.length;i++){
			try{
				// Result columns map to copyCellTemplate as [0] source organisation, [1] source
				// copy, [4] year, [6] module code, [5] module folder, [7] report code, [2] target
				// organisation, [3] target copy.
				copyCellTemplate(conn
						,result[i][0]
						,result[i][1]
						,result[i][4]
						,result[i][6]
						,result[i][5]
						,result[i][7]
						,result[i][2]
						,result[i][3]);
			}catch(Exception e){
				// The rollback undoes records already inserted for earlier rows on this
				// connection; template files copied before the failure are not removed here.
				// SQLException is rethrown as is so execute formats it through SQLUtils; anything
				// else becomes an IllegalStateException carrying only the message.
				conn.rollback();
				if(e instanceof SQLException)
					throw (SQLException)e;
				throw new IllegalStateException(e.getLocalizedMessage());
			}
		}
		// One commit after all rows, so the inserted records land together.
		conn.commit();
		return "成功复制"+String.valueOf(len)+"张报表模板!";
	}
	/**
	 * Each record element of the posted XML names one source template. The target is the session
	 * organisation and copy, and the source year is kept. There is no rollback here; an exception
	 * reaches execute, which releases the connection without committing.
	 */
	protected String doTemplateReceive(HttpServletRequest request,Connection conn,BaseVO vo) throws IllegalArgumentException,SQLException, Exception {
		String destComp=(String)request.getSession().getAttribute("CompCode");
		String destCopy=(String)request.getSession().getAttribute("CopyCode");
		// getElementsByTagName finds record elements at any depth of the posted document.
		NodeList res=vo.getDocument().getElementsByTagName("record");
		int len=res.getLength();
		for(int i=0;i<len;i++){
			copyCellTemplate(conn
					,getParaText(res.item(i),"comp_code") //srcComp
					,getParaText(res.item(i),"copy_code") //srcCopy
					,getParaText(res.item(i),"acct_year") //srcYear
					,getParaText(res.item(i),"mod_code")  //srcMode
					,getParaText(res.item(i),"report_path")//srcModeDir
					,getParaText(res.item(i),"report_code")//srcReport
					,destComp //destComp
					,destCopy); //destCopy
		}
		conn.commit();
		return "成功复制"+String.valueOf(len)+"张报表模板!";
	}
	/**
	 * Each row copies a data file from the source tree's ReportData folder to the target tree's
	 * Receive folder, then runs the upreport_dest_tab statement for it.
	 */
	protected String doOfficeUpReport(HttpServletRequest request,Connection conn,BaseVO vo) throws SQLException,Exception {
		SQLFetcher sf=new SQLFetcher(conn);
		// Bind order must match the placeholders of the selected _sel_report statement.
		Vector vt=new Vector();
		vt.add(vo.get("period_type"));
		vt.add(vo.get("report_code"));
		vt.add(vo.get("data_period"));
		vt.add(vo.get("mode_code"));
		vt.add(vo.get("report_compes"));
		vt.add((String)request.getSession().getAttribute("CompCode"));
		vt.add((String)request.getSession().getAttribute("CopyCode"));
		vt.add((String)request.getSession().getAttribute("acct_year"));
		int len=0;
		String sqlId=vo.getID()+"_sel_report";
		// The compared string is five separators in a row, that is, report_compes with every code
		// slot empty.
		if((FIELD_SEP+FIELD_SEP+FIELD_SEP+FIELD_SEP+FIELD_SEP).equals(vo.get("report_compes")))//选择所有下级报表时sql更换
			sqlId=vo.getID()+"_sel_report2";
		sf.init(SQLComplex.fetch(sqlId),vt);
		String[][] result=sf.getResultAsArray();
		len=result.length;
		for(int i=0;i<result.length;i++){
			copyCellData(conn
					,result[i][0] //srcComp
					,result[i][1] //srcCopy
					,result[i][6] //srcYear
					,result[i][5] //srcMode
					,result[i][10]//srcModeDir
					,result[i][8] //periodType
					,result[i][9] //report_period
					,result[i][7]//srcReport
					,result[i][2] //destComp
					,result[i][3] //destCopy
					,result[i][4] //subComp
					,"ReportData"
					,"Receive"
					,"repExchangeOfficeReport_upreport_dest_tab");
		}
		conn.commit();
		return "成功上报"+String.valueOf(len)+"张报表数据!";
	}
	/**
	 * For each subordinate code, copies a data file from the session organisation's Receive folder
	 * to its own ReportData folder, because source and target organisation are the same. For
	 * example, report_compes "A`~'B" yields two copies and the message counts 2.
	 */
	protected String doOfficeReceive(HttpServletRequest request,Connection conn,BaseVO vo) throws SQLException,Exception{
		String srcComp=(String)request.getSession().getAttribute("CompCode");
		String srcCopy=(String)request.getSession().getAttribute("CopyCode");
		String srcYear=(String)request.getSession().getAttribute("acct_year");
		String srcMode=vo.get("mode_code");
		String srcReport=vo.get("report_code");
		String periType=vo.get("period_type");
		String periData=vo.get("data_period");
		String subComs=vo.get("report_compes");
		// Empty when the module lookup fails; see getReportPathByMod.
		String dir=ExchangeTemplateAction.getReportPathByMod(conn,srcMode); //根据模块找到报表模板文件所在文件夹
		String[] subArray=subComs.split(FIELD_SEP);
		int len=0;
		// split never returns null. A value made only of separators, such as "`~'`~'", drops all
		// trailing empty strings and gives a zero-length array, which reaches this branch.
		if(subArray==null || subArray.length==0 )
			return "没有需要操作的数据!";
		len=subArray.length;
		for(int i=0;i<subArray.length;i++){
			copyCellData(conn
					,srcComp //srcComp
					,srcCopy //srcCopy
					,srcYear //srcYear
					,srcMode
					,dir
					,periType //periodType
					,periData //report_period
					,srcReport//srcReport
					,srcComp //destComp
					,srcCopy //destCopy
					,subArray[i] //subComp
					,"Receive"
					,"ReportData"
					,"repExchangeOfficeReport_receive_dest_tab");
		}
		conn.commit();
		return "成功接收"+String.valueOf(len)+"张报表数据!";
	}
	/**
	 * For each subordinate code, runs the receive_del statement and deletes the matching data file
	 * in the Receive folder.
	 */
	protected String doOfficeDelete(HttpServletRequest request,Connection conn,BaseVO vo) throws IllegalArgumentException,IllegalStateException,SQLException{
		String srcComp=(String)request.getSession().getAttribute("CompCode");
		String srcCopy=(String)request.getSession().getAttribute("CopyCode");
		String srcYear=(String)request.getSession().getAttribute("acct_year");
		String srcMode=vo.get("mode_code");
		String srcReport=vo.get("report_code");
		String periType=vo.get("period_type");
		String periData=vo.get("data_period");
		String subComs=vo.get("report_compes");
		String pathDir=ExchangeTemplateAction.getReportPathByMod(conn,srcMode);
		String[] subArray=subComs.split(FIELD_SEP);
		int len=0;
		if(subArray==null || subArray.length==0 )
			return "没有需要操作的数据!";
		len=subArray.length;
		for(int i=0;i<subArray.length;i++){
			deleteCellData(request,conn
					,srcComp //srcComp
					,srcCopy //srcCopy
					,srcYear //srcYear
					,srcMode
					,srcReport//srcReport
					,periType //periodType
					,periData //report_period
					,subArray[i] //subComp
					,"Receive"
					,"repExchangeOfficeReport_receive_del");
		}
		conn.commit();
		return "成功删除"+String.valueOf(len)+"张报表数据!";
	}
	/**
	 * Looks up every received row for the session organisation, copy, year and request module,
	 * then deletes each one. The request period type is used for all rows.
	 */
	protected String doOfficeDeleteAll(HttpServletRequest request,Connection conn,BaseVO vo) throws IllegalArgumentException,IllegalStateException,SQLException{
		String srcComp=(String)request.getSession().getAttribute("CompCode");
		String srcCopy=(String)request.getSession().getAttribute("CopyCode");
		String srcYear=(String)request.getSession().getAttribute("acct_year");
		String srcMode=vo.get("mode_code");
		String periType=vo.get("period_type");
		SQLFetcher sf=new SQLFetcher(conn);
		Vector vt=new Vector();
		// Bind order: module, organisation, copy, year.
		vt.add(srcMode);
		vt.add(srcComp);
		vt.add(srcCopy);
		vt.add(srcYear);
		sf.init(SQLComplex.fetch("repExchangeOfficeReport_receive_delall"),vt);
		String[][] result=sf.getResultAsArray();
		if(result==null || result.length==0)
			return "没有需要操作的数据!";
		int len=result.length;
		for(int i=0;i<result.length;i++){
			deleteCellData(request,conn
					,srcComp //srcComp
					,srcCopy //srcCopy
					,srcYear //srcYear
					,srcMode  //modCode
					,result[i][0]//srcReport
					,periType    //periodType
					,result[i][2] //report_period
					,result[i][1] //subComp
					,"Receive"
					,"repExchangeOfficeReport_receive_del");
		}
		String subComs=vo.get("report_compes");
		String[] subArray=subComs.split(FIELD_SEP);
		conn.commit();
		// The count is the number of rows found, not the number of files actually deleted.
		return "成功清除"+String.valueOf(len)+"张报表数据!";
	}
	/**
	 * 删除报表数据方法
	 * @param request 当前请求对象
	 * @param conn 数据库连接
	 * @param srcComp 源机构代码
	 * @param srcCopy 源方案
	 * @param srcYear 源帐套年度
	 * @param modCode 模块编码
	 * @param srcReport 报表编码
	 * @param periType 期间类型
	 * @param periData 期间数据
	 * @param subComp 下级机构代码
	 * @param subDir 数据所在目录
	 * @param sqlId 相关操作数据库sql标识符
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws SQLException
	 */
	private void deleteCellData(HttpServletRequest request,Connection conn,String srcComp,String srcCopy,String srcYear,String modCode,String srcReport,String periType,String periData,String subComp,String subDir,String sqlId) throws IllegalArgumentException,IllegalStateException,SQLException{
			// The module folder is looked up again on each call, once per deleted item.
			String pathDir=ExchangeTemplateAction.getReportPathByMod(conn,modCode);
			SQLFetcher sf=new SQLFetcher(conn);
			Vector vt=new Vector();
			// Bind order for the delete statement: module, organisation, copy, subordinate, year,
			// report, period.
			vt.add(modCode);
			vt.add(srcComp);
			vt.add(srcCopy);
			vt.add(subComp);
			vt.add(srcYear);
			vt.add(srcReport);
			vt.add(periData);
			// The statement runs before the file is removed.
			sf.init(SQLComplex.fetch(sqlId),vt);
			String fileName=getCellDataFileName(srcComp
					,srcCopy
					,srcYear //srcYear
					,pathDir
					,srcReport//srcReport
					,periType //periodType
					,periData //report_period
					,subComp //subComp
					,subDir);
		File file=new File(fileName);
		// File.delete returns false for a missing file; that result is not checked, so the loop
		// continues either way.
		file.delete();
	}
	/**
	 * Copies the template from the source organisation's Mod folder to the same year, module
	 * folder and report name under the target organisation. For example, the file is at
	 * Data/<org>/<module folder>/<copy>/<year>/Mod/<year>_<report>.cll. The fixed send_dest_tab
	 * statement then creates the target record, whichever handler calls this.
	 */
	private void copyCellTemplate(Connection conn,String srcComp,String srcCopy,String srcYear,String srcMode,String modeDir,String srcReport,String destComp,String destCopy) throws IllegalArgumentException,SQLException, Exception{
		RepDefineResumeAction.copyFile(
				ExchangeTemplateAction.getCellTemplateFileName(srcComp
						,srcCopy
						,srcYear
						,modeDir
						,srcReport)
				,ExchangeTemplateAction.getCellTemplateFileName(destComp
						,destCopy
						,srcYear
						,modeDir
						,srcReport)
				);
		SQLFetcher sf=new SQLFetcher(conn);
		Vector vt=new Vector();
		vt.add(srcComp);
		vt.add(srcCopy);
		vt.add(destComp);
		vt.add(destCopy);
		vt.add(srcYear);
		vt.add(srcMode);
		vt.add(srcReport);
		//创建新报表记录
		sf.init(SQLComplex.fetch("repExchangeTemplate_send_dest_tab"),vt);
	}
	/**
	 * 复制表格数据
	 * @param srcComp 源机构代码
	 * @param srcCopy 源机构方案
	 * @param srcYear 源帐套年度
	 * @param srcMode  源模块编码
	 * @param modeDir 源模块报表目录
	 * @param periodType 期间类型
	 * @param repPeriod 期间数据
	 * @param srcReport 报表编码
	 * @param destComp 目标机构代码
	 * @param destCopy 目标机构方案
	 * @param subComp 下级报表机构代码
	 * @param srcDir 源文件路径
	 * @param destDir 目标文件路径
	 * @param sqlId 数据库相关操作语句标识
	 * @throws SQLException
	 * @throws Exception
	 */
	private void copyCellData(Connection conn,String srcComp,String srcCopy,String srcYear,String srcMode,String modeDir,String periodType,String repPeriod,String srcReport,String destComp,String destCopy,String subComp,String srcDir,String destDir,String sqlId) throws SQLException, Exception{
			// Source and target names differ only in organisation, copy and subfolder (srcDir or
			// destDir); year, module folder, report, period type, period and subordinate are
			// shared.
			RepDefineResumeAction.copyFile(
					ExchangeTemplateAction.getCellDataFileName(srcComp
							,srcCopy
							,srcYear
							,modeDir
							,srcReport //srcReport
							,periodType //periodType
							,repPeriod //repPeriod
							,subComp //subComp
							,srcDir)
					,ExchangeTemplateAction.getCellDataFileName(destComp
							,destCopy
							,srcYear
							,modeDir
							,srcReport//srcReport
							,periodType//periodType
							,repPeriod //repPeriod
							,subComp //subComp
							,destDir)
					);
			SQLFetcher sf=new SQLFetcher(conn);
			Vector vt=new Vector();
			// Bind order: source organisation, source copy, target organisation, target copy,
			// subordinate, year, module, report, period.
			vt.add(srcComp);
			vt.add(srcCopy);
			vt.add(destComp);
			vt.add(destCopy);
			vt.add(subComp);
			vt.add(srcYear);
			vt.add(srcMode);
			vt.add(srcReport);
			vt.add(repPeriod);
			sf.init(SQLComplex.fetch(sqlId),vt);
	}
	/**
	 * Only direct children are checked, and tag names are compared case-insensitively. The first
	 * match returns its first child's value; no match returns an empty string.
	 */
	private String getParaText(Node node,String tag){
		NodeList list=node.getChildNodes();
		for(int i=0;i<list.getLength();i++){
			if(tag.equalsIgnoreCase(list.item(i).getNodeName()))
				return list.item(i).getFirstChild().getNodeValue();
		}
		return "";
	}
	public static String getCellTemplateFileName(String compCode,String copyCode,String acctYear,String modPath,String reportCode){//得到模板文件存放位置
		// Produces <base>/Mod/<year>_<report>.cll, for example Mod/<year>_R01.cll.
		return checkDataPath(genCellFileDirName(compCode,copyCode,acctYear,modPath,reportCode,"Mod")+acctYear+"_"+reportCode+".cll"); //得到文件名称
	}
	public static String getCellDataFileName(String compCode,String copyCode,String acctYear,String modPath,String reportCode,String periodType,String reportPeriod,String subComp,String dir){//得到数据文件存放位置
		String path=genCellFileDirName(compCode,copyCode,acctYear,modPath,reportCode,dir);
		// Period type "4" leaves the period out: R01_S1_<year>.cll. Other types append it:
		// R01_S1_<year>_03.cll.
		if("4".equals(periodType))
			return checkDataPath(path+reportCode+"_"+subComp+"_"+acctYear+".cll"); //得到文件名称
		else
			return checkDataPath(path+reportCode+"_"+subComp+"_"+acctYear+"_"+reportPeriod+".cll");
	}
	/**
	 * Canonicalising resolves ".." and symbolic links before comparing, so a segment such as
	 * "../x" cannot leave the Data root. The root itself is accepted. The separator added to the
	 * prefix stops a sibling such as "Data2" from passing. The original, non-canonical path is
	 * returned.
	 */
	private static String checkDataPath(String path){ //文件须位于Data目录之内
		try{
			String root=new File(ActionServlet.getWebInfPath()+"Data").getCanonicalPath();
			String target=new File(path).getCanonicalPath();
			String prefix=root.endsWith(File.separator)?root:root+File.separator;
			if(!target.equals(root) && !target.startsWith(prefix))
				throw new IllegalArgumentException("非法路径！");
		}catch(IOException e){
			throw new IllegalArgumentException(e.getMessage());
		}
		return path;
	}
	/**
	 * Builds Data/<org>/<module folder>/<copy>/<year>, creates the six standard subfolders on
	 * every call, and returns the base plus dir with a trailing separator.
	 */
	private static String genCellFileDirName(String compCode,String copyCode,String acctYear,String modPath,String reportCode,String dir){ //按照规则生成目录并取得存放路径
		StringBuffer sb=new StringBuffer();
		sb.append(ActionServlet.getWebInfPath()+"Data");
		sb.append(PATH_SEP+compCode+PATH_SEP+modPath+PATH_SEP+copyCode+PATH_SEP+acctYear);
		// The check runs before mkdirs, so folders are created only inside the Data root.
		checkDataPath(sb.toString());
		new File(sb.toString()+PATH_SEP+"Mod").mkdirs(); //模板文件
		new File(sb.toString()+PATH_SEP+"ModBak").mkdirs();
		new File(sb.toString()+PATH_SEP+"ReportData").mkdirs();
		new File(sb.toString()+PATH_SEP+"ReportSum").mkdirs();
		new File(sb.toString()+PATH_SEP+"Receive").mkdirs();
		new File(sb.toString()+PATH_SEP+"Temp").mkdirs();
		sb.append(PATH_SEP+dir+PATH_SEP);
		return checkDataPath(sb.toString());
	}
	public static String getReportPathByMod(Connection conn,String mod){
		try{
		SQLFetcher sf=new SQLFetcher(conn);
		Vector vt=new Vector();
		vt.add(mod);
		sf.init(SQLComplex.fetch("repExchangeOfficeReport_get_report_path"),vt);
		String[][] result=sf.getResultAsArray();
		// Any failure, including an empty result that makes the index fail, returns an empty
		// string instead of throwing.
		return result[0][0];
		}catch(Exception e){
			return "";
		}
	}
}
