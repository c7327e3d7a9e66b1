/*
 * Applies one set of submitted field values to many rows, or deletes many rows, in one dynamic
 * T-SQL batch and answers with XML. The pk_ value "mode##table" picks the mode, names[0] is the
 * key column and values[0] is a comma-separated id list. Each row's statement is assembled as a
 * string variable inside the batch and run with exec, which is why submitted values are escaped
 * twice. An update then refreshes each submitted field's "_cn" column, and contract checks
 * collected in sql2 are placed ahead of everything. The batch runs without bound parameters and is
 * committed once.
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

/**
 * 功能:动态显示的表格的数据批量提交
 * 根据前端发过来的pk_里的值是否为"updateBatch"区分批量更新和批量删除
 */

public class DyDataAdjustBatchAction extends Action {
    /*
     * 通过前端传过来的字串进行判断,如果是updateBatch,说明要执行的是批量更新功能
     * 否则要执行的是批量删除功能
     */
    @Override
    public String execute(HttpServletRequest request) {
        BaseVO vo = new BaseVO(request);

        String xml = "<?xml version='1.0' encoding='GBK'?><root><msg/>" + "<error/>" + "<record><total/></record>"+ "<activeHead/><thead/><tbody></tbody>" + "</root>";

        String[] names = vo.getNames();
        String[] values = vo.getAllValues();

        StringBuffer sql = new StringBuffer("");
        String sql2="";
        String bdate="";
      	String edate="";
        String val = "",pk ="",pkvalue="";
        // Status 1 ("updateBatch") takes the update path; any other pk_ value deletes.
        int status = getReqStatus(vo);
        boolean is_update = false;
        switch (status) {
        case 1: is_update = true;break;
        case 2: is_update = false;break;
        default:
        	return xml.replaceAll("<error/>", "<error>本页面提交的数据缺少关键信息，无法进行操作!</error>");
        }
        Vector<Object> vt = new Vector<Object>();
        if(is_update){//更新数据
        
        	// The loop has no break, so the last pk_ field wins if several are sent.
        	for(int i=0;i<names.length;i++){
        		if(names[i].indexOf("pk_")==0){
        		pkvalue = values[i];
        		}
        	}
        	String[] keyMess = pkvalue.split("##");
        	sql.append("\n   declare @sql1 varchar(8000)  ");
        	sql.append("\n   declare @sql2 varchar(8000)  ");
			sql.append("\n declare @userid varchar(40) \n ");
			sql.append("\n declare @empid varchar(40) \n ");
			String userCode=Preference.getUserCode(request);
			String ccode=Preference.getUnitCode(request);
        	// A values[0] of "12,15" produces two update blocks, one per id; an empty list writes
        	// no row statements.
        	if(values[0].length()>0){
        		String[] ridlist = values[0].split(",");
        		for(int i=0;i<ridlist.length;i++){
                	sql.append("\n     ");
                	sql.append("\n   set @sql1 = ''  ");
					sql.append("\n   set @sql2 = ''  ");
                	sql.append("\n     ");
                	// Identifiers are escaped once because they sit inside the outer literal.
                	// Values get sqlText twice: once for the inner statement's literal and once
                	// for the outer literal that holds it.
                	sql.append("\n   set @sql1 = ' update "+sqlText(quoteName(keyMess[1]))+" set '  ");
                	sql.append("\n   set @sql2 = ' where "+sqlText(quoteName(names[0]))+"=''"+sqlText(sqlText(ridlist[i]))+"'' '  ");
                	for(int j = 1;j<names.length;j++){
                		if (names[j].indexOf("pk_") != -1 && names[j].indexOf("pk_") <= 0) {
        					
        				} else {
        					
        					sql.append("\n     ");
        					// For contract tables the sign_times column is left out entirely, with
        					// neither its name nor its value added; an empty value in any other
        					// field becomes null.
        					if(!names[j].equals("sign_times")||!(keyMess[1].indexOf("hr_pct")>=0)){
        					sql.append("\n      set @sql1 = @sql1 + '" + sqlText(quoteName(names[j]))+"=" + "'  ");
        					}
        					if(values[j].equals("")&&!names[j].equals("sign_times")){
        						sql.append("\n      set @sql1 = @sql1 + 'null,'  ");
        					}
        					else if(!names[j].equals("sign_times")||!(keyMess[1].indexOf("hr_pct")>=0))
        					sql.append("\n      set @sql1 = @sql1 + "+"'''"+ sqlText(sqlText(values[j]))+"'',' "+ " ");
        					
        					     if("bdate".equals(names[j]))
           					    {
           					     bdate = values[j];
           					    }
           					   if("edate".equals(names[j]))
           					    {
           					     edate = values[j];
           					    }
        				}
                	}
                	 // 合同相关表先执行合同更新校验
   		    		if(keyMess[1].indexOf("hr_pct")>=0){
   		    		
   		    		// Adds one check per id, using the single bdate and edate from the submission.
   		    		// Because sql2 is prepended at execution, all checks run before any update.
   		    		sql2 += "\n exec hr_empDocumentContractinfoMain_update_check '"
   		    		      +sqlText(bdate)+"','"+sqlText(edate)+"','"+sqlText(Preference.getUnitCode(request))+"','"+sqlText(keyMess[1])+"','"+sqlText(ridlist[i])+"' \n";
   		    		
   		    		}
                	
                	sql.append("\n     ");
					// A start of 0 makes SUBSTRING return len-1 characters, which drops the
					// trailing comma of the set list.
					sql.append("\n   set @sql1 = substring( @sql1, 0, len(@sql1) )  ");
				
					sql.append("\n     ");
					sql.append("\n   exec(@sql1+@sql2)   ");
					sql.append("\n  select @userid=user_id from sys_user where user_code='"+sqlText(userCode)+"' \n");
					// The employee id is read from hr_pct_pact whatever table pk_ names, and
					// hr_changetableRelate is called with -1 as its last argument.
					sql.append("\n  select @empid=empid from hr_pct_pact where rid='"+sqlText(ridlist[i])+"' \n");
				
					sql.append("\n if('"+sqlText(ridlist[i])+"'!='') \n begin \n exec hr_changetableRelate '"+sqlText(keyMess[1])+"','"+sqlText(ccode)+"',@empid,@userid,-1  \n end \n");
					sql.append("\n     ");
					sql.append("\n     ");
					sql.append("\n     ");
                }
        	}
        	sql.append("\n   declare @sql3 varchar(8000)  ");
        	sql.append("\n   declare @code_id varchar(50)  ");
			sql.append("\n   declare @code_field varchar(50)  ");
			sql.append("\n   declare @name_field varchar(50)  ");
			for(int j = 1;j<names.length;j++){
				if (names[j].indexOf("pk_") != -1 && names[j].indexOf("pk_") <= 0) {
					
				} else {
		        	sql.append("\n     ");
		        	sql.append("\n   set @sql3 = ''  ");
		        	sql.append("\n   set @code_id = ''  ");
					sql.append("\n   set @code_field = ''  ");
					sql.append("\n   set @name_field = ''  ");

					// For each non-pk field, its code table and that table's code and name columns
					// are looked up. A joined update then copies the name into the field's "_cn"
					// column for every row of the table whose code matches, not only for the
					// listed ids.
					sql.append("\n   select @code_id=code_id from sys_hr_table_structure where table_id='"+sqlText(keyMess[1])+"' and field_id='"+sqlText(names[j])+"' and field_id !='comp_code' and field_id !='copy_code' and field_id !='dept_code' and field_id !='duty_code'  ");
					sql.append("\n   select @code_field=code_field,@name_field=name_field from sys_table where table_id=@code_id  ");
	                sql.append("\n   set @sql3 = ' update "+sqlText(quoteName(keyMess[1]))+" set "+sqlText(quoteName(names[j]+"_cn"))+" = '+@code_id+'.'+@name_field+' from "+sqlText(quoteName(keyMess[1]))+",'+@code_id+' where "+sqlText(quoteName(keyMess[1]))+"."+sqlText(quoteName(names[j]))+"='+@code_id+'.'+@code_field  ");
	                sql.append("\n   exec(@sql3)  ");
				}
			}
        }
        else{//删除数据
        for(int i=0;i<names.length;i++){
        		if(names[i].indexOf("pk_")==0){
        		pkvalue = values[i];
        		}
        	}
        	String[] keyMess = pkvalue.split("##");          
        	sql.append("\n   declare @sql1 varchar(8000)  ");
        	if(values[0].length()>0){
        		
        		String[] ridlist = values[0].split(",");
        		for(int i=0;i<ridlist.length;i++){
                	sql.append("\n     ");
                	sql.append("\n   set @sql1 = ''  ");
                	sql.append("\n     ");
                	// Deletes where names[0] equals the id, with one exec per id in the list.
                	sql.append("\n   set @sql1 = ' delete from "+sqlText(quoteName(keyMess[1]))+"  where "+sqlText(quoteName(names[0]))+"=''"+sqlText(sqlText(ridlist[i]))+"'' '  ");
                	sql.append("\n     ");
					sql.append("\n   exec(@sql1)   ");
					sql.append("\n     ");
                }
        	}
        	
        }
        
        Connection conn = ConnectionPool.get();
		SQLFetcher sf = new SQLFetcher(conn);
		try {
			// Everything is inline text, so no parameter vector is passed. An SQLException becomes
			// the error text and the connection is always released.
			sf.init(sql2+sql.toString(), null);
			conn.commit();
			return 
			xml.replaceAll("<msg/>", "<msg>" + "操作成功" + "</msg>");
		} catch (SQLException ex) {
			return 
			xml.replaceAll("<error/>",SQLUtils.convertSQLException(ex));
		} finally {
			ConnectionPool.release(conn);
		}
	}
    private static String sqlText(String value) {
        // Doubles single quotes; it is applied twice in a row to values nested inside a dynamic
        // string.
        return value == null ? null : value.replace("'", "''");
    }

    private static String quoteName(String name) {
        // Brackets an identifier and doubles any "]", so "a]b" becomes "[a]]b]".
        return "[" + name.replace("]", "]]") + "]";
    }

    /**
     * @name getReqStatus
     * @param vo
     * @return 1:批量更新 2:批量删除 -1:缺少pk_参数
     */
    private int getReqStatus(BaseVO vo){
    	String[] names=vo.getNames();
    	for(int i=0;i<names.length;i++){
    		if(names[i].startsWith("pk_")){
    			String[] values=vo.getAllValues()[i].split("##");
    			// Only the part before "##" of the first pk_ field is compared.
    			if("updateBatch".equals(values[0])){
    			
    				return 1;
    			} else return 2;
    		}
    	}
    	return -1;
    }
  
    
}
