/*
 * Builds and runs one SQL Server batch. The batch either updates a single row of a table named in
 * the request, or inserts one row for each comma-separated key in the first submitted field. It
 * answers with a fixed XML envelope in which either the message or the error element is filled in.
 * getReqStatus picks the mode from the pk_ field's value. isIdent screens field and table names
 * before they are spliced into SQL, and esc doubles quotes in values written as literals. The
 * update path binds values through a parameter vector, while the insert path inlines every value
 * into dynamic T-SQL and passes no parameters.
 */
package com.welvitix.base.mvc.control;

import com.welvitix.base.sql.BaseVO;
import com.welvitix.base.sql.ConnectionPool;
import com.welvitix.base.sql.SQLFetcher;
import com.welvitix.base.util.Preference;
import com.welvitix.base.util.SQLUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class DyDataInsertBatchAction extends Action {

    @Override
    public String execute(HttpServletRequest request) {
        BaseVO vo = new BaseVO(request);
        // Response template; each return replaces exactly one placeholder element, so a reply
        // carries a message or an error, not both.
        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/><error/><record><total/></record><activeHead/><thead/><tbody></tbody></root>";
        String[] names = vo.getNames();
        String[] values = vo.getAllValues();
        StringBuffer sql = new StringBuffer("");
        String sql2 = "";
        String bdate = "";
        String edate = "";
        String val = "";
        String pk = "";
        String pkvalue = "";
        int status = getReqStatus(vo);
        boolean isUpdate = false;
        switch (status) {
            case STATUS_INSERT:
                isUpdate = false;break;
            case STATUS_UPDATE:
                isUpdate = true;break;
            default:
                return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
        }

        // Every submitted name is later concatenated into SQL as a column name, so any name that
        // is not a word or dotted words aborts before anything is built.
        for(int i = 0; i < names.length; i ++ )
            if(!isIdent(names[i]))
                return xml.replaceAll("<error/>", "<error>本页面提交的数据包含无效的表名或字段名，无法进行操作!</error>");
        Vector<String> vt = new Vector<String>();
        if(isUpdate)
        {//更新操作...
            for(int i = 0; i < names.length; i ++ )
            {
                // A name counts as a column unless it begins with pk_; one containing pk_ further
                // in (dept_pk_x) is still a column. The pk_ field carries the key value and table
                // instead.
                if( names[i].indexOf("pk_") == -1 || names[i].indexOf("pk_") > 0 )
                {
                    sql.append(names[i]+"=?,");
                    vt.add(values[i]);
                }
                else if (names[i].indexOf("pk_") == 0)
                {
                    pk = names[i];
                    pkvalue = values[i];
                }
            }

            // The pk_ value is 'key##table', so '17##hr_emp' gives key 17 and table hr_emp; the
            // pk_ field's name minus its prefix becomes the WHERE column.
            String[] keyMess = pkvalue.split("##");
            if( keyMess.length >= 2 && !isIdent(keyMess[1]) )
                return xml.replaceAll("<error/>", "<error>本页面提交的数据包含无效的表名或字段名，无法进行操作!</error>");
            if( keyMess.length >= 2 )
            {
                // Drops the trailing comma of the 'col=?,' list; the key is added to vt last so it
                // binds to the final ? in the WHERE clause.
                String setClause = sql.substring( 0, sql.length()-1 );
                sql.setLength(0);
                sql.append("update "+keyMess[1]+" set "+setClause + " where " + pk.substring(3) + "=?");
                vt.add(keyMess[0]);
            }

        }
        else
        {
        	for(int i = 0; i < names.length; i ++ ){
        		if( names[i].indexOf("pk_") == 0 ){
                    pkvalue = values[i];
                }
        	}
            // In insert mode the pk_ value begins with '##' (which is why getReqStatus chose
            // insert), so keyMess[0] is empty and keyMess[1] is the table.
            String[] keyMess = pkvalue.split("##");
            if( keyMess.length >= 2 && !isIdent(keyMess[1]) )
                return xml.replaceAll("<error/>", "<error>本页面提交的数据包含无效的表名或字段名，无法进行操作!</error>");
            
        	sql.append("\n   declare @sql1 varchar(8000)  ")
        		.append("\n   declare @sql2 varchar(8000)  ")
        		.append("\n declare @userid varchar(40) \n ")
        		;
        	
        	//操作人....
        	String userCode =  Preference.getUserCode(request);
        	String ccode = Preference.getUnitCode(request);
        	
        	// values[0] holds a comma list of keys for column names[0], so 'E1,E2' yields two
        	// insert blocks; an empty first value skips inserts but still runs the _cn refresh
        	// below.
        	if(values[0].length()>0)
            {//增加一个或多个记录的情况...
        		String[] empidlist = values[0].split(",");
        		for(int i = 0; i < empidlist.length; i ++ ){
        			sql.append("\n     ").append("\n   set @sql1 = ''  ")
            			.append("\n   set @sql2 = ''  ");
                	sql.append("\n     ");
        			// Each value is escaped twice because it sits in a literal inside the batch's
        			// own literal: O'Neil becomes O''''Neil in the batch, O''Neil in @sql2 and
        			// O'Neil in the executed insert.
        			sql.append("\n   set @sql1 = ' insert into " + keyMess[1] + " (" + names[0] + ",'  ")
        				.append("\n   set @sql2 = ' values (''" + esc(esc(empidlist[i])) + "'','  ");
        			for(int j = 1; j < names.length; j ++ ){
        				if(names[j].indexOf("pk_") == -1 || names[j].indexOf("pk_") > 0){
        					sql.append("\n     ");
        					sql.append("\n      set @sql1 = @sql1 + '" + names[j] + ",'  ");
        					// Empty values become SQL null except sign_times, which on hr_pct
        					// tables takes the count from the check procedure and otherwise is
        					// inserted as its text, even when empty.
        					if(values[j].equals("") && !names[j].equals("sign_times")){
        						sql.append("\n      set @sql2 = @sql2 + 'null,'  ");
        					}
        					else if(names[j].equals("sign_times") && keyMess[1].indexOf("hr_pct") >= 0){
        						//送审次数是只读的，在插入的时候，由送审的sp进行计算
        						sql.append("\n      set @sql2 = @sql2 + ''''+convert(nvarchar(20),@max_sign_times_" + i+")+''','  ");
        					}
        					else{
        						sql.append("\n      set @sql2 = @sql2 + '''" + esc(esc(values[j])) + "'','  ");
        					}
        					
        					//记录起止日期，供后面的送审校验使用
        					if("bdate".equals(names[j])){
            					bdate = values[j];
            				}
            				if("edate".equals(names[j])){
            					edate = values[j];
            				}
        				}
        			}
                    // For hr_pct tables a per-row @max_sign_times_i is declared and filled by the
                    // check procedure in sql2, which is placed ahead of the main batch so the
                    // variable exists before the insert text refers to it.
                    if(keyMess[1].indexOf("hr_pct")>=0){
                    	sql2 += "\n declare @max_sign_times_"+i+" int";
    	            	sql2 += "\n exec hr_empDocumentContractinfoMain_insert_check '"+esc(empidlist[i])+ "','"+esc(bdate)+"','"+esc(edate)+"','"+Preference.getUnitCode(request)
    	            	+ "','"+keyMess[1]+"',@max_sign_times_"+i+" output \n";
    	            }
                    sql.append("\n     ");
        			// T-SQL SUBSTRING starting at 0 returns len-1 characters, dropping the
        			// trailing comma before the closing parenthesis is added.
        			sql.append("\n   set @sql1 = substring( @sql1, 0, len(@sql1) ) + ')'  ");
                	sql.append("\n   set @sql2 = substring( @sql2, 0, len(@sql2) ) + ')'  ");
                	sql.append("\n     ");
                	sql.append("\n   exec(@sql1+@sql2)   ");
                	sql.append("\n  select @userid=user_id from sys_user where user_code='" + userCode + "' \n");
                    // After each insert the row's key, table, unit code and resolved @userid go to
                    // hr_changetableRelate, only when the key is non-empty.
                    sql.append("\n if('" + esc(empidlist[i]) + "'!='') \n begin \n exec hr_changetableRelate '" + keyMess[1] + "','" + ccode + "','" + esc(empidlist[i]) + "',@userid,-1  \n end \n");
                	sql.append("\n     ");
                	sql.append("\n     ");
                	sql.append("\n     ");
        		}
            }
        		
        	sql.append("\n   declare @sql3 varchar(8000)  ")
        		.append("\n   declare @code_id varchar(50)  ")
        		.append("\n   declare @code_field varchar(50)  ")
        		.append("\n   declare @name_field varchar(50)  ");
        	// For each non-key column after names[0], the batch finds its code table via
        	// sys_hr_table_structure and sys_table and rewrites column_cn from that table's name
        	// field; the update has no filter beyond the join, so it touches all matching rows of
        	// the target table.
        	for( int j = 1; j < names.length; j ++ ){
        		if(names[j].indexOf("pk_") == -1 || names[j].indexOf("pk_") > 0){
        			sql.append("\n     ");
            		sql.append("\n   set @sql3 = ''  ")
            			.append("\n   set @code_id = ''  ")
            			.append("\n   set @code_field = ''  ")
            			.append("\n   set @name_field = ''  ");
            		sql.append("\n   select @code_id=code_id from sys_hr_table_structure where table_id='" + keyMess[1] + "' and field_id='" + names[j] + "' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'  ");
            		sql.append("\n   select @code_field=code_field,@name_field=name_field from sys_table where table_id=@code_id  ");
            		sql.append("\n   set @sql3 = ' update " + keyMess[1] + " set " + names[j] + "_cn = '+@code_id+'.'+@name_field+' from " + keyMess[1] + ",'+@code_id+' where " + keyMess[1] + "." + names[j] + "='+@code_id+'.'+@code_field  ");
            		sql.append("\n   exec(@sql3)  ");
            	}
            }
        }
        Connection conn = ConnectionPool.get();
        SQLFetcher sf = new SQLFetcher(conn);
        try {
        	// The update binds vt, while the insert batch has every value inlined and is sent with
        	// no parameters; the connection is released on every path once taken.
        	sf.init(sql2+sql.toString(), isUpdate ? vt : null);
            conn.commit();
            return xml.replaceAll("<msg/>", "<msg>操作成功</msg>");
        } catch (SQLException ex) {
            return xml.replaceAll("<error/>", SQLUtils.convertSQLException(ex));
        }finally{
            ConnectionPool.release(conn);
        }
    }

    /**
     * Looks only at the first name starting with pk_: an empty part before '##' means insert,
     * anything else update; no pk_ field yields -1, which execute rejects.
     */
    private int getReqStatus(BaseVO vo) {
        String[] names = vo.getNames();
        for(int i = 0; i < names.length; i ++ )
            if(names[i].startsWith("pk_")) {
                String[] values = vo.getAllValues()[i].split("##");
                if("".equals(values[0]))
                    return STATUS_INSERT;
                else return STATUS_UPDATE;
            }
        return -1;
    }

    private static boolean isIdent(String s) {
        // (?U) lets \w match letters of any script; names may be dotted as in schema.table, and
        // null is rejected.
        return s != null && s.matches("(?U)\\w+(\\.\\w+)*");
    }

    private static String esc(String s) {
        // Doubles single quotes for embedding inside a T-SQL string literal.
        return s.replace("'", "''");
    }

    private static final int STATUS_INSERT = 1;
    private static final int STATUS_UPDATE = 2;
}
