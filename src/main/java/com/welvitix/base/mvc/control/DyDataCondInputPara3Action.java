/*
 * Builds the data for a dynamic report's condition form: it reads company, copy, user,
 * single-table and search-type parameters and returns five delimited sections joined by "####",
 * covering permitted tables, their fields, code dictionaries, table kinds and the user's saved
 * conditions. All five getters share one pooled connection and one SQLFetcher, so they must run
 * one after another. Each query follows the same sequence: sf.init, then conn.commit, then
 * getResultAsArray. The permission queries union rows where copy_code is null with rows for the
 * given copy_code, taking both direct user grants and user-group grants. User "0" skips the
 * permission joins entirely.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

//动态报表旧条件（接口的3）
public class DyDataCondInputPara3Action extends Action {
	/**
	 * Returns either the "####"-joined sections or, on a SQLException from any getter, the XML
	 * template with its error element filled in; the sections already built are then discarded.
	 */
	public String execute(HttpServletRequest req) {
		// The loop below relies on getNames and getAllValues being parallel arrays, so that index
		// i of one matches index i of the other.
		BaseVO vo = new BaseVO(req);
		// This template is only returned on failure; only its error placeholder gets replaced, so
		// msg, total and the table parts stay empty.
		String xml="<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String[] names=vo.getNames();
        String[] values=vo.getAllValues();
        // A parameter that is absent stays as the empty string. An empty user_id is not "0", so it
        // still takes the permission branch of the queries.
        String comp_code="";
        String copy_code="";
        String user_id = "";
        String single_table="";//单表查询类型的分区主表内码
        String search_type="";//单表查询类型(查员工类型dpt,查部门类型dty,查员工部门类型emp)
        // If a name repeats, the last value wins, because each match simply overwrites the
        // variable.
        for(int i=0;i<names.length;i++){
        	 if(names[i].equals("comp_code")) comp_code=values[i];
        	 else if(names[i].equals("copy_code")) copy_code=values[i];
        	 else if(names[i].equals("user_id")) user_id=values[i];
        	 else if(names[i].equals("single_table")) single_table=values[i];
        	 else if(names[i].equals("search_type")) search_type=values[i];
        }
        String table_list="";
        String field_list="";
        String code_list="";
        String table_kind_list="";
        String common_cond_list="";
        // The connection is given back in the finally block, so it is released on both the success
        // and the error path.
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try{
        	 // The calls go in this fixed order because each one reuses the fetcher left by the
        	 // previous call. An exception in any of them skips the calls after it.
        	 table_list=getTableList(comp_code,copy_code,user_id,single_table,search_type,xml,conn,sf);
        	 field_list=getFieldList(comp_code,copy_code,user_id,single_table,search_type,xml,conn,sf);
        	 code_list=getCodeList(comp_code,copy_code,user_id,single_table,search_type,xml,conn,sf);
        	 table_kind_list=getTableKindList(comp_code,copy_code,user_id,single_table,search_type,xml,conn,sf);
        	 // Saved conditions depend only on the user, so company, copy and the filters are not
        	 // passed.
        	 common_cond_list=getCommonCondlist(user_id,xml,conn,sf);
		} catch (SQLException ex) {
			// The converted exception text takes the place of the first and only error placeholder
			// in the template.
			return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}
		// Example: tables "k1@t1@A^", fields "t1@f1@B@s@@@^" and no saved conditions give
		// "k1@t1@A^####t1@f1@B@s@@@^####...####...####". An empty section leaves two separators
		// next to each other.
		return table_list+"####"+field_list+"####"+code_list+"####"+table_kind_list+"####"+common_cond_list;
	}
	  
    //1.取表(分类)信息，返回表的分类、表id和中文名(返回信息格式：tablekind1@tableid1@table1^tablekind2@tableid2@table2^.....tablekindM@tableidM@tableM)(及所选的单表本身)
    public String getTableList(String comp_code,String copy_code,String user_id,String single_table,String search_type,String xml,Connection conn,SQLFetcher sf )throws SQLException{
    	// Output rows are tablekind@tableid@tablename, each ending in "^", ordered by kind index
    	// and then table index.
    	String sql="";
    	// User "0" gets every table, with no permission check.
    	if(user_id.equals("0")){
    	    sql="Select a.table_id,a.table_name,a.table_kind_id from sys_hr_table_content a left join sys_hr_table_kind d on a.table_kind_id=d.table_kind_id order by d.table_kind_index,a.table_index";
    	}else{
		 	// A table is kept when the direct grant or the group grant has find_flag=1, either
		 	// outside any copy (copy_code is null) or inside the given copy. UNION removes
		 	// duplicates, and the outer join to the kind table supplies the sort order.
		 	sql = "Select  m.table_id,m.table_name,m.table_kind_id from (Select a.table_id,a.table_name,a.table_kind_id,a.table_index from sys_hr_table_content a " 
		 	    +"left join (select  distinct table_id,find_flag from sys_hr_user_table where user_id="+literal(user_id)+" and comp_code="+literal(comp_code)+" and copy_code is null) b " //数据套外的表权限
		        +"on a.table_id=b.table_id " 
		        +"left join (select distinct table_id,find_flag from sys_hr_user_group_table s,sys_user_group t " 
		        +" where s.group_id=t.group_id and t.user_id="+literal(user_id)+" and s.comp_code="+literal(comp_code)+" and s.copy_code is null and s.find_flag = 1) c " //表组套外的表权限		        
		        +"on a.table_id=c.table_id where (b.find_flag=1 or c.find_flag=1) "
		     //数据套内的表权限包含数据套外的表权限
			 +"Union "
			 +"Select a.table_id,a.table_name,a.table_kind_id,a.table_index from sys_hr_table_content a "
             +"left join (select  table_id,find_flag from sys_hr_user_table where user_id="+literal(user_id)+" and comp_code="+literal(comp_code)+"  and copy_code="+literal(copy_code)+") b "//数据套内的表权限
             +"on a.table_id=b.table_id " 
             +"left join (select distinct table_id,find_flag from sys_hr_user_group_table s,sys_user_group t  " 
        	 +"where s.group_id=t.group_id and t.user_id="+literal(user_id)+" and s.comp_code="+literal(comp_code)+"  and s.copy_code="+literal(copy_code)+" and s.find_flag = 1) c " //数据套内的表组权限
        	 +"on a.table_id=c.table_id where  (b.find_flag=1 or c.find_flag=1)" 
             +") m left join  sys_hr_table_kind d on m.table_kind_id=d.table_kind_id order by d.table_kind_index,m.table_index";	
    	}
        String tableid="";//表ID
        String tablename="";//表名
        String tablekind="";//表分类
        String sqlTemp="";
        StringBuffer sb = new StringBuffer("");
		String returnString="";
		try {
		    // Each query is run, then committed, then read as a string matrix; the three columns
		    // are id, name and kind.
		    sf.init(sql,null);
		    conn.commit();
		    String[][] commonCondlist=sf.getResultAsArray();
		   for(int i=0;i<commonCondlist.length;i++){
			   tableid=commonCondlist[i][0];
			   tablename=commonCondlist[i][1];
			   tablekind=commonCondlist[i][2];
			   // With a single table chosen, only that table is kept, plus sys_dept and sys_emp,
			   // which are always kept. For example, with single_table "t1", row sys_emp is kept
			   // and row t2 is skipped.
			   if(!"".equals(single_table)&&!single_table.equals(tableid)&&!tableid.equals("sys_dept")&&!tableid.equals("sys_emp")){
                   continue;
			   }		   
			   // For "dpt", each row costs an extra call to the database function. The table is
			   // kept if the function returns "dpt", or if the table is sys_emp or sys_emp_duty.
			   // The code reads cell [0][0], so the function must return a row.
			   if(search_type.equals("dpt")){
				   sf.init("select dbo.GetTableTypeByTableid("+literal(tableid)+")",null);
				   conn.commit();
				   if(!sf.getResultAsArray()[0][0].equals("dpt")&&!tableid.equals("sys_emp")&&!tableid.equals("sys_emp_duty")) continue;
			   }
			   // For "dty", the table is kept if its type is "dty" or it is sys_dept.
			   if(search_type.equals("dty")){
				   sf.init("select dbo.GetTableTypeByTableid("+literal(tableid)+")",null);
				   conn.commit();
				   if(!sf.getResultAsArray()[0][0].equals("dty")&&!tableid.equals("sys_dept")) continue;
			   }         		         
			   // Every entry ends with "^", including the last, e.g. "k1@t1@A^k1@t2@B^".
			   sb.append(tablekind).append("@").append(tableid).append("@").append(tablename).append("^");
		   }
		} catch (SQLException ex) {
			throw ex;
		}
		returnString = sb.toString();
		// substring(0, length) returns the whole string, so the trailing "^" stays in the result.
		returnString = returnString.substring(0,returnString.length());	
		return returnString;
    	
    }
    
  //2.取字段信息，返回字段的表id，字段id，字段名称，字段类型，代码id，代码字段，名称字段(返回信息格式：tableid1@fieldid1@fieldname1@s@codeid1@code1@name1^......tableidN@fieldidN@fieldnameN@o@codeidN@codeN@nameN)(及所选的单表本身)
    public String getFieldList(String comp_code,String copy_code,String user_id,String single_table,String search_type,String xml,Connection conn,SQLFetcher sf )throws SQLException{
    	// Output rows are tableid@fieldid@fieldname@type@codeid@code_field@name_field, each ending
    	// in "^".
    	String sql="";  
    	// User "0" gets every field except comp_code and copy_code. The code columns are joined in
    	// only from sys_table rows whose hr_kind_id is set.
    	if(user_id.equals("0")){
    		sql="Select a.table_id,a.field_id,a.field_name,a.field_kind,a.code_id,f.code_field,f.name_field from sys_hr_table_structure a " 
    		    +"left join sys_hr_table_content d  on a.table_id=d.table_id " 
                +"left join sys_hr_table_kind e on d.table_kind_id=e.table_kind_id "
                +"left join (select * from sys_table where hr_kind_id is not null) f on a.code_id=f.table_id where a.field_id<>'comp_code' and a.field_id<>'copy_code' order by e.table_kind_index,d.table_index,a.field_index";
    	}else{
		 	// This is the same union of grants as for tables, but checked per field. The inner
		 	// select carries field_index, table_index and table_kind_index so that the outer ORDER
		 	// BY can sort the union result.
		 	sql = "Select m.table_id,m.field_id,m.field_name,m.field_kind,m.code_id,n.code_field,n.name_field from (Select a.table_id,a.field_id,a.field_name,a.field_kind,a.code_id,a.field_index,d.table_index,e.table_kind_index from sys_hr_table_structure a " 
		 	    +"left join (select  distinct table_id,field_id,find_flag from sys_hr_user_field where user_id="+literal(user_id)+" and comp_code="+literal(comp_code)+" and copy_code is null) b " //数据套外的字段权限
		        +"on a.table_id=b.table_id and a.field_id=b.field_id " 
		        +"left join (select  distinct table_id,field_id,find_flag from sys_hr_user_group_field s,sys_user_group t " 
		        +"where s.group_id=t.group_id and t.user_id="+literal(user_id)+" and s.comp_code="+literal(comp_code)+" and s.copy_code is null and s.find_flag = 1) c " //数据套外的字段组权限
		        +"on a.table_id=c.table_id and a.field_id=c.field_id " 
		        +"left join sys_hr_table_content d  on a.table_id=d.table_id left join sys_hr_table_kind e on d.table_kind_id=e.table_kind_id where (b.find_flag=1 or c.find_flag =1) "
			    +"union "
			    +"Select a.table_id,a.field_id,a.field_name,a.field_kind,a.code_id,a.field_index,d.table_index,e.table_kind_index from sys_hr_table_structure a "
		   	    +"left join (select  table_id,field_id,find_flag from sys_hr_user_field where user_id="+literal(user_id)+" and comp_code="+literal(comp_code)+" and copy_code="+literal(copy_code)+") b " //数据套内的字段权限
		        +"on a.table_id=b.table_id and a.field_id=b.field_id " 
		        +"left join (select distinct table_id,field_id,find_flag from sys_hr_user_group_field s,sys_user_group t  " +
	        	"where s.group_id=t.group_id and t.user_id="+literal(user_id)+" and s.comp_code="+literal(comp_code)+" and s.copy_code="+literal(copy_code)+" and s.find_flag = 1) c" //数据套内的字段组权限包含数据套外字段组权限
	        	+" on a.table_id=c.table_id and a.field_id=c.field_id " 
	        	+"left join sys_hr_table_content d  on a.table_id=d.table_id " 
				+"left join sys_hr_table_kind e on d.table_kind_id=e.table_kind_id where (b.find_flag =1 or c.find_flag =1)"
		        +") m left join (select * from sys_table where hr_kind_id is not null) n on m.code_id=n.table_id where m.field_id<>'comp_code' and m.field_id<>'copy_code' order by table_kind_index,table_index,field_index";
    	}
        String tableid="";//表ID
        String fieldid="";//字段id
        String fieldname="";//字段名称
        String fieldkind="";//字段类型
        String codeid="";//导航表id
        String code_field="";
        String name_field="";
        String stype="";//类型
        StringBuffer sb = new StringBuffer("");
		String returnString="";
		try {
		    sf.init(sql,null);
		    conn.commit();
		    String[][] commonCondlist=sf.getResultAsArray();
		   for(int i=0;i<commonCondlist.length;i++){
			   tableid=commonCondlist[i][0];
			   fieldid=commonCondlist[i][1];
			   fieldname=commonCondlist[i][2]; 
			   fieldkind=commonCondlist[i][3];
			   codeid=commonCondlist[i][4];
			   code_field=commonCondlist[i][5];
			   name_field=commonCondlist[i][6];
			   // The single-table filter is the same as in getTableList, so the fields listed
			   // match the tables listed.
			   if(!"".equals(single_table)&&!single_table.equals(tableid)&&!tableid.equals("sys_dept")&&!tableid.equals("sys_emp")){
				   continue;
			   }
			   // The per-row type checks are also the same as in getTableList, so fields are only
			   // shown for tables that survive the table filter.
			   if(search_type.equals("dpt")){
				   sf.init("select dbo.GetTableTypeByTableid("+literal(tableid)+")",null);
				   conn.commit();
				   if(!sf.getResultAsArray()[0][0].equals("dpt")&&!tableid.equals("sys_emp")&&!tableid.equals("sys_emp_duty")) continue;
			   }
			   if(search_type.equals("dty")){
                   sf.init("select dbo.GetTableTypeByTableid("+literal(tableid)+")",null);
				   conn.commit();
				   if(!sf.getResultAsArray()[0][0].equals("dty")&&!tableid.equals("sys_dept")) continue;
			   }
			   sb.append(tableid).append("@").append(fieldid).append("@").append(fieldname).append("@");
			   // Maps the stored kind label to one letter: character to s, date to d, numeric to
			   // n, text to b, yes/no to c, and anything else to o.
			   if(fieldkind.equals("字符型")) stype="s";
		       else if(fieldkind.equals("日期型")) stype="d";
		       else if(fieldkind.equals("数值型")) stype="n";
		       else if(fieldkind.equals("文本型")) stype="b";
		       else if(fieldkind.equals("是否型")) stype="c";
		       else stype="o";
		       sb.append(stype).append("@");
			   // In sys_dept, dept_code and dept_name use sys_dept itself as their code source,
			   // with dept_code as the code column and dept_name as the name column.
			   if(tableid.equals("sys_dept") && (fieldid.equals("dept_code")||fieldid.equals("dept_name"))){
				   //部门表中，只有部门简称和部门全称有数据字典，而且是指sys_dept的前两个字段
			       sb.append("sys_dept").append("@").append("dept_code").append("@").append("dept_name").append("^");
			   }else{
				   // Any other field gets its own code table id and that table's code and name
				   // columns, as found by the join.
				   sb.append(codeid).append("@").append(code_field).append("@").append(name_field).append("^");
			   }
		   }
		} catch (SQLException ex) {
			throw ex;
		}
		returnString = sb.toString();
		returnString = returnString.substring(0,returnString.length());	
		return returnString;    	
    }

    //3.取代码信息，返回各代码表的登记栏目(返回信息格式：<table_id1>登记栏目1</><table_id2>登记栏目2</>....<table_idM>登记栏目M</>)
    public String getCodeList(String comp_code,String copy_code,String user_id,String single_table,String search_type,String xml,Connection conn,SQLFetcher sf )throws SQLException{
    	// slry_time_item is left out here because it is added below, split by company and copy.
    	String sql="Select table_id,hr_code_memo,table_level from sys_table where hr_kind_id is not null and table_id<>'slry_time_item' ";//slry_time_item单独处理

        String table_id="";//表ID
        String hr_code_memo="";//登记栏标题描述
        String table_level="";//按企业还是集团
        StringBuffer sb = new StringBuffer("");
		String returnString="";
		try {
		    sf.init(sql,null);
		    conn.commit();
		    String[][] commonCondlist=sf.getResultAsArray();
		    for(int i=0;i<commonCondlist.length;i++){
        	   table_id=commonCondlist[i][0];
        	   hr_code_memo=commonCondlist[i][1];
        	   table_level=commonCondlist[i][2];
        	   // For level-1 (group-wide) tables, the memo is appended exactly as stored.
        	   if(table_level.equals("1")) sb.append(hr_code_memo);//集团登记栏目(固定值)
        	   // A level-2 memo holds a segment per company, written "<comp>...</>". Only the
        	   // segment for comp_code is kept and rewrapped in the table's own tag. Example: memo
        	   // "<c01>A</><c02>B</>" with comp_code "c02" and table "t" gives "<t>B</>". Tables
        	   // with no segment for this company, or with any other level, add nothing.
        	   if(table_level.equals("2")){//企业登记栏目(分企业)
        		   String s1="<"+table_id+">";
        		   String s2="<"+comp_code+">";
               	   if(hr_code_memo.indexOf(s2)!=-1){
               		 hr_code_memo=hr_code_memo.substring(hr_code_memo.indexOf(s2)+s2.length(),hr_code_memo.indexOf("</>",hr_code_memo.indexOf(s2)));
               		 sb.append(s1+hr_code_memo+"</>");
               	   }
        	   }
           }
		   // A fixed yes/no dictionary is always appended, even when no code tables match.
		   sb.append("<dvhyesno>0,1,是,1*0,2,否,0*</>");//是否type
		} catch (SQLException ex) {
			throw ex;
		}		
        
        //项目栏目，为工资处理用(分企业分帐套)
    	String tempSql=" select uid,cid,item_name,item_code from slry_time_item "
                     +" where comp_code="+literal(comp_code)+" and copy_code="+literal(copy_code)+" "
                     +" and acct_year=(select max(acct_year) from slry_time_item where comp_code="+literal(comp_code)+" and copy_code="+literal(copy_code)+") order by item_code";
    	try {
    		sf.init(tempSql,null);
    		conn.commit();
    		String[][] tempList=sf.getResultAsArray();
    		// The slry_time_item block is added only when rows exist. Each item is written as
    		// "uid,cid,item_name,item_code*" and the block is closed with "</>".
    		if(tempList!=null&&tempList.length!=0){
    	    	sb.append("<slry_time_item>");
    	        for(int j=0;j<tempList.length;j++){
                    sb.append(tempList[j][0]).append(",");
                    sb.append(tempList[j][1]).append(",");
                    sb.append(tempList[j][2]).append(",");
                    sb.append(tempList[j][3]).append("*");
                }
    	        sb.append("</>");
    		}
    	} catch (SQLException ex) {
			throw ex;
		}		
		returnString = sb.toString();
		returnString = returnString.substring(0,returnString.length());	
		return returnString;    	
    }

    //4.取表分类信息，返回表分类id和表分类名称(返回信息格式：table_kind_id1@table_kind_name1^table_kind_id2@table_kind_name2...)
    public String getTableKindList(String comp_code,String copy_code,String user_id,String single_table,String search_type,String xml,Connection conn,SQLFetcher sf )throws SQLException{
    	// When a single table is given, its kind is looked up first. The table must exist in
    	// sys_hr_table_content, because cell [0][0] is read directly.
    	String single_table_kind="";
    	if(!"".equals(single_table)){
    		String sql_single_table_kind="select table_kind_id from sys_hr_table_content where table_id="+literal(single_table);
    		try {
    			sf.init(sql_single_table_kind,null);
    			conn.commit();
    			single_table_kind=sf.getResultAsArray()[0][0];
    		} catch (SQLException ex) {
    			throw ex;
    		}
        }
    	String sql="";
    	if(user_id.equals("0")){
    		// User "0" gets every kind, ordered by table_kind_index.
    		sql="Select  table_kind_id, table_kind_name from sys_hr_table_kind  order by table_kind_index";
    	}else{
    		// Kinds are taken from the tables the user may see, using the same union as
    		// getTableList. table_kind_index is selected because, with DISTINCT, the ORDER BY
    		// column must appear in the select list.
    		sql="Select  distinct d.table_kind_id,d.table_kind_name,d.table_kind_index from (Select a.table_id,a.table_name,a.table_kind_id from sys_hr_table_content a "
			    +"left join (select  distinct table_id,find_flag from sys_hr_user_table where user_id="+literal(user_id)+" and comp_code="+literal(comp_code)+" and copy_code is null) b "//数据套外的表权限
	            +"on a.table_id=b.table_id "
	            +"left join (select distinct table_id,find_flag from sys_hr_user_group_table s,sys_user_group t  " 
                +"where s.group_id=t.group_id and t.user_id="+literal(user_id)+" and s.comp_code="+literal(comp_code)+" and s.copy_code is null and s.find_flag = 1) c " //数据套外的表组权限
	            +"on a.table_id=c.table_id where (b.find_flag=1 or c.find_flag =1) "
	            +"Union "
	            +"Select a.table_id,a.table_name,a.table_kind_id from sys_hr_table_content a "
	            +"left join (select  table_id,find_flag from sys_hr_user_table where user_id="+literal(user_id)+" and comp_code="+literal(comp_code)+"  and copy_code="+literal(copy_code)+") b "//数据套内的表权限
	    		+"on a.table_id=b.table_id "
	    		+"left join (select distinct table_id,find_flag from sys_hr_user_group_table s,sys_user_group t  "
	    		+"where s.group_id=t.group_id and t.user_id="+literal(user_id)+" and s.comp_code="+literal(comp_code)+"  and s.copy_code="+literal(copy_code)+" and s.find_flag = 1) c " //数据套内的表组权限
	    		+"on a.table_id=c.table_id where (b.find_flag =1 or c.find_flag =1)"
	    		+") m left join sys_hr_table_kind d on m.table_kind_id=d.table_kind_id order by d.table_kind_index";
    	}
        String tablekind="";//表分类
        String tablekindname="";//表分类中文
        StringBuffer sb = new StringBuffer("");
		String returnString="";
		try {
		    sf.init(sql,null);
		    conn.commit();
		    String[][] commonCondlist=sf.getResultAsArray();
		    for(int i=0;i<commonCondlist.length;i++){
        	   tablekind=commonCondlist[i][0];
        	   tablekindname=commonCondlist[i][1];
        	   // With a single table chosen, only its own kind is kept, plus hr_emp and hr_dpt.
        	   if(!"".equals(single_table)){
        		   if(single_table_kind.equals(tablekind)||tablekind.equals("hr_emp")||tablekind.equals("hr_dpt")){
        	           sb.append(tablekind).append("@").append(tablekindname).append("^");
        		   }
        	   }else{
        	       if(search_type.equals("dpt")){
        	    	   // The database function runs for every row before the test. The fixed kinds
        	    	   // hr_emp, hr_dpt and hr_dty pass regardless of its result.
        	    	   sf.init("select dbo.TableTypeHaveDptTable("+literal(tablekind)+")",null);
        	    	   conn.commit();
        	    	   if(tablekind.equals("hr_emp")||tablekind.equals("hr_dpt")||tablekind.equals("hr_dty")||sf.getResultAsArray()[0][0].equals("true")){
        	    		   sb.append(tablekind).append("@").append(tablekindname).append("^");
        	    	   }
        	       }
        	       if(search_type.equals("dty")){
        	    	   // For "dty", hr_dpt and hr_dty always pass; any other kind passes only if
        	    	   // the function returns "true".
        	    	   sf.init("select dbo.TableTypeHaveDtyTable("+literal(tablekind)+")",null);
                       conn.commit();
        	    	   if(tablekind.equals("hr_dpt")||tablekind.equals("hr_dty")||sf.getResultAsArray()[0][0].equals("true")){
        	    		   sb.append(tablekind).append("@").append(tablekindname).append("^");
        	    	   }
        	       }
        	       // For "emp", every kind is kept except hr_dty.
        	       if(search_type.equals("emp")&&!tablekind.equals("hr_dty")){
        	    	   sb.append(tablekind).append("@").append(tablekindname).append("^");
        	       }
        	       // An empty search type keeps every kind; any search type not handled above
        	       // keeps none.
        	       if(search_type.equals("")){
        	    	   sb.append(tablekind).append("@").append(tablekindname).append("^");
        	       }
        	   }
           }
		} catch (SQLException ex) {
			throw ex;
		}		
		returnString = sb.toString();
		returnString = returnString.substring(0,returnString.length());	
		return returnString;    	    	
    }

    //5.取预设条件方案(返回信息格式：cond_title1@cond_desc1@cond_list1@cond1^cond_title2@cond_desc2@cond_list2@cond2...)
    public String getCommonCondlist(String user_id,String xml,Connection conn,SQLFetcher sf )throws SQLException{
		// Saved conditions are read for the user alone, without any company or copy filter.
		String sql="select cond_id,user_id,cond_title,cond_desc,cond_list,cond from sys_hr_user_common_cond where user_id="+literal(user_id);
        StringBuffer sb = new StringBuffer("");
		String returnString="";
        try {
		    sf.init(sql,null);
		    conn.commit();
		    String[][] commonCondlist=sf.getResultAsArray();
		    if (commonCondlist!=null && commonCondlist.length>0) {
				for(int i=0;i<commonCondlist.length;i++){
					// Columns 2 to 5 (title, description, list, condition) are written out;
					// cond_id and user_id are read but not returned.
					sb.append(commonCondlist[i][2]).append("@").append(commonCondlist[i][3]).append("@").append(commonCondlist[i][4]).append("@").append(commonCondlist[i][5]).append("^");
				}
				returnString = sb.toString();
				// Unlike the other getters, this one drops the trailing "^". With no rows, it
				// returns the empty string.
				returnString = returnString.substring(0,returnString.length()-1);
			}
		    return returnString;
		} catch (SQLException ex) {
			throw ex;
		}			
	}
    
    /**
     * Builds a quoted SQL literal by doubling each single quote, so "a'b" becomes 'a''b'. Null
     * becomes the unquoted keyword NULL.
     */
    private static String literal(String value) {
        if (value == null) return "NULL";
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Runs the same substring extraction that getCodeList uses: the text after "<aaa2>" (index
     * 6+6=12) up to the next "</>" (index 17), which prints "11111".
     */
    public static void main(String[] args) {

 String s = "<aaa1><aaa2>11111</></><bbb1><bbb2>22222</></><ccc1><ccc2>33333</></>";
 s = s.substring(s.indexOf("<aaa2>")+"<aaa2>".length(),s.indexOf("</>",s.indexOf("<aaa2>")));
 System.out.println(s);
 
}
	
}
