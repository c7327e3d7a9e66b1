/*
 * Collects permission entries from XML menu files in two web-app directories and writes them to
 * sys_perm, skipping the rebuild when the newest file is older than a timestamp kept in a marker
 * row. initPerms finds the newest file time and compares it with the marker. It then rewrites the
 * marker, clears FILE_MAP and calls getPerms for each directory with its own prefix. Finally it
 * batches the collected PermItems through SQL_PERM and commits. getParentName supplies description
 * prefixes to getPerms, while getSubIdList separately runs a T-SQL batch returning module codes
 * for a module, company and account-set code.
 */
package com.welvitix.base.mvc.perm;

import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.CustomMenu;
import com.welvitix.base.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PermsUtil {
	private static Logger LOG = Logger.getLogger(PermsUtil.class);

	/**
	 * Maps each menu file's absolute path to the modification time last parsed; cleared each time
	 * initPerms rebuilds the perms.
	 */
	private static HashMap FILE_MAP = new HashMap();

	/**
	 * T-SQL upsert keyed on perm_id plus modu: an existing row only has its perm_name updated,
	 * otherwise a row is inserted, so repeated runs add no duplicates.
	 */
	private static String SQL_PERM = "declare @perm_id nvarchar(100) " +
			"declare @perm_name nvarchar(200) " +
			"declare @modu nvarchar(200) " +
			"set @perm_id = ? " +
			"set @perm_name = ? " +
			"set @modu = ? " +
			"if exists(select perm_id from sys_perm where perm_id = @perm_id and modu=@modu ) " +
			" begin " +
			"\tupdate sys_perm set perm_name = @perm_name where perm_id = @perm_id and modu=@modu " +
			" end else begin " +
			"\tinsert into sys_perm(perm_id, perm_name,modu) values(@perm_id, @perm_name, @modu) " +
			"end ";

	/**
	 * Reads copy_type from sys_copy and keeps sys_mod rows whose copyN column (N = copy_type, e.g.
	 * 2 gives copy2) is 1 and whose mod_code starts with dbo.getModuleCodeByPermId(module). For
	 * copy_type 1, each row with a copy1sql expression is deleted unless the matching sys_copy row
	 * satisfies it. Single quotes in parameters are doubled before concatenation into the dynamic
	 * SQL, and codes come back in ascending order.
	 */
	private static String SQL_SUB_ID =
			"	declare @module varchar(20) " +
            "	declare @comp_code varchar(20) " +
            "	declare @copy_code varchar(3) " +
            "	set @module = ? " +
            "	set @comp_code = ? " +
            "	set @copy_code = ? " +
            "	declare @copy_type int " +
            "	select @copy_type = copy_type from sys_copy where comp_code = @comp_code and copy_code = @copy_code " +
            "	declare @sql varchar(1000) " +
            "	create table #tmp(mod_code varchar(20), copy1sql varchar(100)) " +
            "	set @sql = 'insert into #tmp(mod_code, copy1sql) select mod_code,  copy1sql from sys_mod where copy' + convert(varchar(1), @copy_type) + ' = 1 and mod_code like dbo.getModuleCodeByPermId('''+replace(@module, '''', '''''')+''') + ''%''' " +
            "	exec(@sql) " +
            "	if(@copy_type = 1) " +
            "	begin " +
            "			declare @del_sql  varchar(200) " +
            "			declare @mod_code varchar(20) " +
            "			declare @copy1sql varchar(100) " +
            "			DECLARE list CURSOR FOR " +
            "			select mod_code, copy1sql from #tmp where copy1sql is not null " +
            "			OPEN list " +
            "			FETCH NEXT FROM list INTO @mod_code, @copy1sql " +
            "			WHILE @@FETCH_STATUS = 0 " +
            "			begin " +
            "				set @del_sql = 'delete from #tmp where mod_code = ''' + @mod_code + ''' and (select count(1) from sys_copy where comp_code = ''' + replace(@comp_code, '''', '''''') + ''' and copy_code = ''' + replace(@copy_code, '''', '''''') + ''' and (' + @copy1sql + ')) = 0' " +
            "				exec(@del_sql) " +
            "				FETCH NEXT FROM list INTO @mod_code, @copy1sql " +
            "			end " +
            "			CLOSE list " +
            "			DEALLOCATE list " +
            "	end " +
		    "	select mod_code from #tmp order by mod_code " +
		    "	drop table #tmp ";

	/**
	 * The marker row's perm_name holds the newest file time in milliseconds as decimal text.
	 */
	private static String SQL_LAST_LMT =
	"SELECT perm_name FROM sys_perm WHERE modu='_MENU_FILE_LMT_' ";

	/**
	 * Deletes every sys_perm row, not only the marker, then inserts the marker with _NNNN_
	 * replaced by the timestamp; the perms are reinserted afterwards from the files.
	 */
	private static String SQL_INIT_LMT = "DELETE FROM sys_perm "	+ "\n"
			                               	+ "INSERT INTO  sys_perm(perm_id,perm_name,modu)"
			                               	+ " values('_MENU_FILE_LMT_','_NNNN_','_MENU_FILE_LMT_') ";
	/**
	 * 从菜单配置文件里面捞取权限项，并放到 perms 中
	 * @param perms List
	 */
	private static void getPerms(List perms, List files, String prefix, boolean isCbcs){
		DOMParser parser = new DOMParser();
		Document doc = null;
		Node node = null;
		String fullPath;
		long recent; String module;

		for(int i = 0; i < files.size(); i ++){
			File file = (File) files.get(i);
			fullPath = file.getAbsolutePath();
			recent = file.lastModified();
			// Module is prefix plus the file name up to its first dot, e.g. prefix "cbcs_" and
			// "sales.menu.xml" give "cbcs_sales".
			module = prefix + file.getName().substring(0, file.getName().indexOf("."));

			if(FILE_MAP.containsKey(fullPath)){
				Long last = (Long) FILE_MAP.get(fullPath);
				// A file not changed since its last parse in this process is skipped; initPerms
				// clears the map before each rebuild.
				if(recent <= last.longValue()){ continue; }
			}

			// The time is stored before parsing, so a file that fails to parse is also skipped on
			// later calls until it changes or the map is cleared.
			FILE_MAP.put(fullPath, new Long(recent));

			try{
				// One DOMParser is reused for every file; a parse or read error is logged and that
				// file contributes nothing.
				parser.parse(fullPath);
			}catch(SAXException e){
				LOG.error("XML文件[" + fullPath + "]格式错误", e);
				continue;
			}catch(IOException e){
				LOG.error("读取XML文件[" + fullPath + "]异常", e);
				continue;
			}

			doc = parser.getDocument();
			// The document is passed to CustomMenu.injectMenu before perm elements are collected,
			// so collection sees the document as that call leaves it.
			CustomMenu.injectMenu(doc, isCbcs, "", "");
			NodeList nodes = doc.getElementsByTagName("perm");

			for(int j = 0; j < nodes.getLength(); j ++){
				node = nodes.item(j);

				NamedNodeMap attrs = node.getAttributes();
				String name = null; String desc = null;

				for(int k = 0; k < attrs.getLength(); k ++){
					Node attr = attrs.item(k);
					String attrName = attr.getNodeName().trim();
					if("name".equals(attrName)){
						// Only the name receives the prefix; a missing name or desc attribute
						// stays null.
						name = prefix + attr.getNodeValue();
					}else if("desc".equals(attrName)){
						desc = attr.getNodeValue();
					}
				}
				String parentName = getParentName(node);
				// Description is the parent path plus desc, e.g. menu_node names "Sales" then
				// "Orders" with desc "Edit" give "Sales_Orders_Edit". perms.contains uses
				// PermItem's equality; on a match the first item is kept and a warning logged.
				PermItem perm = new PermItem(name, parentName+desc, module);
				if(perms.contains(perm)){
					LOG.warn("存在同名称["+name+"]Perm");
				}else{
					perms.add(perm);
				}
			}
		}
	}

	/**
	 * Walks every ancestor up to the document, prepending each menu_node's name and an underscore,
	 * so the outermost name comes first and a non-empty result ends with "_"; no named menu_node
	 * ancestor gives "".
	 */
	private static String getParentName(Node node){
		StringBuffer buf = new StringBuffer();

		Node parent = node.getParentNode();
		while(parent != null){
			if(Node.ELEMENT_NODE == parent.getNodeType() && "menu_node".equals(parent.getNodeName())){
				NamedNodeMap attrs = parent.getAttributes();
				for(int k = 0; k < attrs.getLength(); k ++){
					Node attr = attrs.item(k);
					String attrName = attr.getNodeName().trim();
					if("name".equals(attrName)){
						buf.insert(0, attr.getNodeValue()+"_");
						break;
					}
				}
			}
			parent = parent.getParentNode();
		}
		return buf.toString();
	}
	/**
	 * 根据文件信息，初始化权限
	 * @param path String：应用根路径
	 */
	public static void initPerms(String path){
		List perms = new ArrayList();

		// 获取菜单文件列表
		List vhFiles = FileUtils.getAllFiles(path+"WEB-INF/viewhigh/menu", ".xml");
		List cbcsFiles = FileUtils.getAllFiles(path+"WEB-INF/viewhigh/cbcsmenu", ".xml");
		List allFiles = new ArrayList();
		allFiles.addAll(vhFiles);allFiles.addAll(cbcsFiles);
		Iterator allIt = allFiles.iterator();
		File file;
		// With no files max stays 0.
		long max = 0;
		while(allIt.hasNext()){
			file = (File)allIt.next();
			if(file.lastModified() > max){
				max = file.lastModified();
			}
		}

		Connection conn = null;
		PreparedStatement pstat = null;

		conn = ConnectionPool.get();
		try{
			// 检查是否需要重新初始化权限(检查文件最大更新日期来判断)
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(SQL_LAST_LMT);
			long dbmax = 0;
			if (rs.next())
			{
				// No marker row leaves dbmax at 0; the stored text must parse as a long.
				dbmax = Long.parseLong(rs.getString(1));
			}
			rs.close();
			// Only a strictly older newest file returns early; an equal time still rebuilds. The
			// finally block releases the connection on this return too.
			if(max < dbmax)
			{
				st.close();
				return; // 无需更新权限
			}
			// 更新保存新的文件最大更新日期
			st.execute(SQL_INIT_LMT.replaceAll("_NNNN_",""+max));
			FILE_MAP.clear();
			st.close();
			// 取下权限
			getPerms(perms, vhFiles, "", false);
			getPerms(perms, cbcsFiles, "cbcs_", true);
			// With no perms found the method returns before batching and committing.
			if(perms == null || perms.size() == 0){ return; }

			pstat = conn.prepareStatement(SQL_PERM);
			int count = 0;
			Iterator iter = perms.iterator();

			while(iter.hasNext()){
				PermItem perm = (PermItem) iter.next();
				LOG.debug("perm:" + perm);
				pstat.setString(1, perm.getName());
				pstat.setString(2, perm.getDesc());
				pstat.setString(3, perm.getModu());
				pstat.addBatch();
				count ++;

				// Rows are sent in batches of at most 100, with the remainder flushed after the
				// loop.
				if(count >= 100){
					pstat.executeBatch();
					count = 0;
				}
			}

			if(count > 0){
				pstat.executeBatch();
			}

			pstat.close();
			conn.commit();
			LOG.info("初始化权限信息OK");
		}catch(SQLException e){
			LOG.error("初始化权限信息时发生数据库异常", e);
			// A failure during rollback is ignored so the original error stays the logged one.
			try{ conn.rollback(); }catch(SQLException er){}
		}finally{
			ConnectionPool.release(conn);
		}
	}


	/**
	 * @param module : 模块编号
	 * @param compCode : 公司代码
	 * @param copyCode : 帐套代码
	 * @return ArrayList
	 */
	public static List getSubIdList(String module, String compCode, String copyCode) {
		ArrayList arr = new ArrayList();
		java.sql.Connection conn = null;
		java.util.Vector vt = new java.util.Vector();
		// Values are added in the order of the three ? placeholders: module, comp_code, copy_code.
		vt.addElement(module);
		vt.addElement(compCode);
		vt.addElement(copyCode);
		SQLFetcher sf = null;
		String[][] rs = null;

		try {
			conn = com.welvitix.base.sql.ConnectionPool.get();
			sf = new SQLFetcher(conn);
			sf.init(SQL_SUB_ID, vt);
			conn.commit();
			rs = sf.getResultAsArray();
		} catch (SQLException ex) {
			LOG.error("数据库错", ex);
		}
		finally {
			com.welvitix.base.sql.ConnectionPool.release(conn);
		}
		// After an SQLException rs stays null and an empty list is returned; otherwise the first
		// column of each row, a mod_code, is kept in result order.
		if (rs != null && rs.length > 0) {
			for (int i = 0; i < rs.length; i++) {
				String str = rs[i][0];
				arr.add(str);
			}
		}
		LOG.debug("Sub mod ids: " + arr);
		arr.trimToSize();
		return arr;
	}
}
